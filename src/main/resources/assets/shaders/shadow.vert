#version 300 es
precision highp float;

in vec3 a_pos;
in vec4 a_color;
in vec3 a_tex;
in vec2 a_info;

uniform mat4 Model;
uniform mat4 View;
uniform mat4 Projection;

// Baked animation, as game_render.vert reads it: the pose's position and 1 - alpha, and the
// hidden flag in the normal texel's w.
uniform int BakedAnimationEnabled;
uniform sampler2D BakedPositionAlpha;
uniform sampler2D BakedNormals;
uniform int BakedFrame1Row;
uniform int BakedFrame2Row;
uniform float BakedFrameProgress;

out vec3 v_tex;
out float v_alpha;

void main() {
    vec3 pos = a_pos;
    v_tex = a_tex;
    v_alpha = a_color.a;
    if (BakedAnimationEnabled == 1) {
        ivec2 first = ivec2(int(a_info.x), BakedFrame1Row);
        ivec2 second = ivec2(first.x, BakedFrame2Row);
        vec4 p = mix(texelFetch(BakedPositionAlpha, first, 0), texelFetch(BakedPositionAlpha, second, 0),
                BakedFrameProgress);
        float hidden = mix(texelFetch(BakedNormals, first, 0).w, texelFetch(BakedNormals, second, 0).w,
                BakedFrameProgress);
        pos = p.xyz;
        v_alpha *= hidden > 0.5 ? 0.0 : p.w;
    }
    gl_Position = Projection * View * Model * vec4(pos, 1.0);
}
