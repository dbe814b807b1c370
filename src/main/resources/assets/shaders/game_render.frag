#version 300 es
precision highp float;

#define GLOBALS
// HARDWARE_SHADOW_FILTERING
#define INTEL_GPU ?
#define MARITIME_STENCIL

in vec4 v_color;
in vec3 v_tex;
in vec3 v_world;
in vec3 v_normal;
in float v_clip;
in float v_depth;
out vec4 fragColor;

// Atlas layers: v_tex is (u, v, layer); layer -1 is untextured, -2 is not drawn.
uniform sampler2DArray TexSampler;
uniform float Brightness;
uniform float AlphaCutOff;
uniform float FloorBlending;
uniform vec3 WaterSkyColor;
uniform int ActiveShadowMaps;
uniform vec3 ShadowDirection;
uniform float ShadowResolution;
uniform float ShadowDensity;
uniform float ShadowInterpolationDistance;

void main() {
    if (v_tex.z < -1.5 || v_clip < 0.0) discard;
    vec4 color = v_color;
    if (v_tex.z >= 0.0) color *= texture(TexSampler, v_tex);
    color.a *= maritimeStencil(v_world);
    if (color.a <= AlphaCutOff) discard;
    vec3 normal = dot(v_normal, v_normal) > 0.0 ? normalize(v_normal) : vec3(0.0);
    float shade = 1.0;
    if (ActiveShadowMaps > 0 && dot(ShadowDirection, ShadowDirection) > 0.0) {
        float facing = max(dot(normal, -normalize(ShadowDirection)), 0.0);
        shade = mix(1.0, 0.7 + 0.3 * facing, clamp(ShadowDensity, 0.0, 1.0));
    }
    color.rgb *= shade * (Brightness > 0.0 ? Brightness : 1.0);
    color.rgb = applyLights(color.rgb, v_world, normal);
    color.rgb = applyFog(color.rgb, WaterSkyColor, v_depth);
    // Kept in use so the client can always set them.
    if (ShadowResolution < -1e30 || ShadowInterpolationDistance < -1e30 || FloorBlending < -1e30) discard;
    fragColor = color;
}
