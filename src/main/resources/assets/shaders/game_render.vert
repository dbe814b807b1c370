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

// Baked animation: each atlas row is a frame's pose, one texel per vertex (a_info.x holds the
// vertex index): the position and 1 - alpha, and the normal as x, z, y with a hidden flag. The
// two frame rows are blended by the progress.
uniform int BakedAnimationEnabled;
uniform sampler2D BakedPositionAlpha;
uniform sampler2D BakedNormals;
uniform int BakedFrame1Row;
uniform int BakedFrame2Row;
uniform float BakedFrameProgress;

#define MARITIME_RIGGING

out vec4 v_color;
out vec3 v_tex;
out vec3 v_world;
out vec3 v_normal;
out float v_clip;
out float v_depth;

void main() {
    vec3 pos = a_pos;
    vec3 normal = a_normal;
    v_color = a_color;
    if (BakedAnimationEnabled == 1) {
        ivec2 first = ivec2(int(a_info.x), BakedFrame1Row);
        ivec2 second = ivec2(first.x, BakedFrame2Row);
        vec4 p = mix(texelFetch(BakedPositionAlpha, first, 0), texelFetch(BakedPositionAlpha, second, 0),
                BakedFrameProgress);
        vec4 n = mix(texelFetch(BakedNormals, first, 0), texelFetch(BakedNormals, second, 0), BakedFrameProgress);
        pos = p.xyz;
        normal = n.xzy;
        v_color.a *= n.w > 0.5 ? 0.0 : p.w;
    }
    vec4 world = Model * vec4(maritimeRig(pos), 1.0);
    v_world = world.xyz;
    v_normal = mat3(Model) * normal;
    v_tex = a_tex;
    // A zero plane gives 0, which is never clipped.
    v_clip = dot(world, ClippingPlane);
    gl_Position = Projection * View * world;
    v_depth = gl_Position.w;
}
