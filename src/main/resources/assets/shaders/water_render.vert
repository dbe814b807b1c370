#version 300 es
precision highp float;

#define WATER_FLOW_BUFFER XXX_FROM_CLIENT

in vec3 a_pos;
in vec4 a_color;
in vec3 a_normal;
in vec3 a_tex;
in vec2 a_info;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;

out vec4 v_color;
out vec3 v_world;
out vec3 v_tex;
out vec4 v_clipPos;
out float v_depth;

void main() {
    vec4 world = Model * vec4(a_pos, 1.0);
    v_world = world.xyz;
    v_color = a_color;
    v_tex = a_tex;
    gl_Position = Projection * View * world;
    v_clipPos = gl_Position;
    v_depth = gl_Position.w;
}
