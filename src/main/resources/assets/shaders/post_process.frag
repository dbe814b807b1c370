#version 300 es
precision highp float;

// Final composite: the scaled scene, plus the bloom layer and the outline layer.
in vec2 v_uv;
out vec4 fragColor;

uniform sampler2D Scene;
uniform sampler2D Bloom;
uniform sampler2D Outline;
uniform float Brightness;
uniform float BloomExposure;
uniform float OutlineExposure;
uniform float FXAAQuality;
uniform vec2 ScreenSize;

void main() {
    vec2 texel = 1.0 / max(ScreenSize, vec2(1.0));
    vec3 color = texture(Scene, v_uv).rgb;
    // A light cross blur on edges, weighted by the FXAA quality.
    vec3 around = (texture(Scene, v_uv + vec2(texel.x, 0.0)).rgb
            + texture(Scene, v_uv - vec2(texel.x, 0.0)).rgb
            + texture(Scene, v_uv + vec2(0.0, texel.y)).rgb
            + texture(Scene, v_uv - vec2(0.0, texel.y)).rgb) * 0.25;
    float edge = clamp(length(around - color) * 4.0, 0.0, 1.0);
    color = mix(color, around, edge * clamp(FXAAQuality, 0.0, 1.0) * 0.5);
    color += texture(Bloom, v_uv).rgb * BloomExposure * Brightness;
    vec4 outline = texture(Outline, v_uv);
    color = mix(color, outline.rgb, outline.a * OutlineExposure);
    fragColor = vec4(color, 1.0);
}
