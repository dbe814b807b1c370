#version 300 es
precision highp float;

#define GLOBALS

in vec4 v_color;
in float v_layer;
in float v_clip;
out vec4 fragColor;

uniform sampler2DArray TexSampler;
uniform float Brightness;
uniform float AlphaCutOff;

void main() {
    if (v_clip < 0.0) discard;
    vec4 sprite;
    if (v_layer >= 0.0) {
        sprite = texture(TexSampler, vec3(gl_PointCoord, v_layer));
    } else {
        // No atlas layer: a soft round dot.
        float edge = length(gl_PointCoord - vec2(0.5));
        sprite = vec4(1.0, 1.0, 1.0, 1.0 - smoothstep(0.3, 0.5, edge));
    }
    vec4 color = v_color * sprite;
    color.rgb *= Brightness;
    if (color.a <= AlphaCutOff) discard;
    fragColor = color;
}
