#version 300 es
precision highp float;

// Bloom: Extract = 1 keeps what is brighter than Threshold, tinted by LightColor;
// Extract = 0 blurs BloomImage along one axis with the five Gaussian weights.
in vec2 v_uv;
out vec4 fragColor;

uniform sampler2D BloomImage;
uniform float BloomWeights[5];
uniform int Extract;
uniform float Threshold;
uniform vec4 LightColor;
uniform int Horizontal;
uniform vec2 BloomResolution;

void main() {
    if (Extract == 1) {
        vec3 color = texture(BloomImage, v_uv).rgb;
        float luma = dot(color, vec3(0.2126, 0.7152, 0.0722));
        float keep = max(luma - Threshold, 0.0) / max(1.0 - Threshold, 0.0001);
        fragColor = vec4(color * keep * mix(vec3(1.0), LightColor.rgb, 0.25 * LightColor.a), 1.0);
        return;
    }
    vec2 step = Horizontal == 1 ? vec2(1.0 / max(BloomResolution.x, 1.0), 0.0)
            : vec2(0.0, 1.0 / max(BloomResolution.y, 1.0));
    vec3 sum = texture(BloomImage, v_uv).rgb * BloomWeights[0];
    for (int i = 1; i < 5; i++) {
        sum += texture(BloomImage, v_uv + step * float(i)).rgb * BloomWeights[i];
        sum += texture(BloomImage, v_uv - step * float(i)).rgb * BloomWeights[i];
    }
    fragColor = vec4(sum, 1.0);
}
