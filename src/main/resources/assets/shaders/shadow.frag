#version 300 es
precision highp float;

#define GLOBALS

in vec3 v_tex;
in float v_alpha;
out vec4 fragColor;

uniform sampler2DArray TexSampler;
uniform float AlphaCutOff;

void main() {
    if (v_tex.z < -1.5) discard;
    float alpha = v_alpha;
    if (v_tex.z >= 0.0) alpha *= texture(TexSampler, v_tex).a;
    if (alpha <= AlphaCutOff) discard;
    // Depth is all the cascade keeps; the colour is unused.
    fragColor = vec4(applyFog(vec3(gl_FragCoord.z), vec3(0.0), 0.0), 1.0);
}
