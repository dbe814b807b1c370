#version 300 es
precision highp float;

in vec3 a_pos;
in vec4 a_color;
in vec3 a_normal;
in vec3 a_tex;
in vec2 a_info;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;
uniform vec4 ClippingPlane;

#define MARITIME_RIGGING

out vec4 v_color;
out vec3 v_tex;
out vec3 v_world;
out vec3 v_normal;
out float v_clip;
out float v_depth;

void main() {
    vec4 world = Model * vec4(maritimeRig(a_pos), 1.0);
    v_world = world.xyz;
    v_normal = mat3(Model) * a_normal;
    v_color = a_color;
    v_tex = a_tex;
    // A zero plane gives 0, which is never clipped.
    v_clip = dot(world, ClippingPlane);
    gl_Position = Projection * View * world;
    v_depth = gl_Position.w;
}
