#version 300 es
precision highp float;

// One point sprite a particle. a_color is (r, g, b, size 0..1);
// a_tex is (alpha, type scale, atlas layer, start delay).
in vec3 a_pos;
in vec4 a_color;
in vec4 a_tex;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;
uniform float SizeMult;
uniform float WorldSizeProjection;
uniform float MaxPointSize;
uniform vec4 ClippingPlane;
uniform vec3 Player;

out vec4 v_color;
out float v_layer;
out float v_clip;

void main() {
    vec4 world = Model * vec4(a_pos, 1.0);
    gl_Position = Projection * View * world;
    // A particle of size 1 and scale 1 is 32 world units across.
    float worldSize = 32.0 * a_color.a * a_tex.y * SizeMult;
    gl_PointSize = clamp(worldSize * WorldSizeProjection / max(gl_Position.w, 1.0), 1.0, MaxPointSize);
    // Particles right at the player fade out so they do not cover the view.
    float nearPlayer = smoothstep(0.0, 96.0, distance(world.xyz, Player));
    v_color = vec4(a_color.rgb, a_tex.x * nearPlayer);
    v_layer = a_tex.z;
    v_clip = dot(world, ClippingPlane);
}
