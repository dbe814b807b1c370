#version 300 es
precision highp float;

// Quad 0 is a squall's cloud billboard; the other quads are rain streaks around the camera.
in vec2 a_corner;
in float a_seed;

uniform mat4 u_projection;
uniform vec2 u_camera;
uniform int u_rain;
uniform vec3 u_origin;
uniform vec2 u_axis;
uniform float u_height;
// x strength, y wind phase, z squall kind
uniform vec3 u_weather;

out vec2 v_uv;
out float v_alpha;
out float v_kind;

float hash(float n) {
    return fract(sin(n) * 43758.5453);
}

void main() {
    vec3 pos;
    float alpha;
    if (u_rain == 0) {
        pos = u_origin + vec3(u_axis.x, 0.0, u_axis.y) * a_corner.x
                - vec3(0.0, u_height * a_corner.y, 0.0);
        alpha = u_weather.x * 0.6;
    } else {
        vec2 spread = (vec2(hash(a_seed * 12.9898), hash(a_seed * 78.233)) * 2.0 - 1.0) * 1024.0;
        float fall = fract(hash(a_seed * 3.17) + u_weather.y * 1.5);
        vec3 base = vec3(u_origin.x + spread.x, u_origin.y - u_height * (1.0 - fall), u_origin.z + spread.y);
        pos = base + vec3(a_corner.x * 1.5 + u_axis.x * a_corner.y * 20.0, a_corner.y * 60.0,
                u_axis.y * a_corner.y * 20.0);
        alpha = u_weather.x * 0.5;
    }
    v_alpha = alpha * (1.0 - smoothstep(4096.0, 8192.0, distance(pos.xz, u_camera)));
    v_uv = a_corner;
    v_kind = u_weather.z;
    gl_Position = u_projection * vec4(pos, 1.0);
}
