#version 300 es
precision highp float;

#define GLOBALS

in vec3 v_tex;
out vec4 fragColor;

// The selected model is drawn flat in the outline colour; the composite blends it over the scene.
uniform vec4 OutlineColor;

void main() {
    if (v_tex.z < -1.5) discard;
    fragColor = vec4(applyFog(OutlineColor.rgb, OutlineColor.rgb, 0.0), OutlineColor.a);
}
