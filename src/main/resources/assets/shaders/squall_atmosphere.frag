#version 300 es
precision highp float;

in vec2 v_uv;
in float v_alpha;
in float v_kind;
out vec4 fragColor;

void main() {
    // Soft edges across the quad; darker grey for the heavier squall kinds.
    float edge = 1.0 - smoothstep(0.6, 1.0, abs(v_uv.x));
    vec3 color = mix(vec3(0.62, 0.64, 0.68), vec3(0.38, 0.4, 0.46), clamp(v_kind, 0.0, 1.0));
    fragColor = vec4(color, v_alpha * edge);
}
