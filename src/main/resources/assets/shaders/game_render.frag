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
// Cascades: the light's matrix over world (x, height, y), each drawn around the player out to its
// step (a ground distance), the texel size as ShadowResolution. The hardware variant compares in
// the sampler.
uniform vec3 Player;
uniform mat4 ShadowProjections[4];
uniform float ShadowMapSteps[4];
#ifdef HARDWARE_SHADOW_FILTERING
#define SHADOW_MAP sampler2DShadow
#else
#define SHADOW_MAP sampler2D
#endif
uniform SHADOW_MAP ShadowSampler0;
uniform SHADOW_MAP ShadowSampler1;
uniform SHADOW_MAP ShadowSampler2;
uniform SHADOW_MAP ShadowSampler3;

// The part of the fragment that cascade i's depth map hides from the light, over 3x3 texels.
float cascadeShadow(SHADOW_MAP map, int i) {
    vec4 p = ShadowProjections[i] * vec4(v_world, 1.0);
    vec3 c = p.xyz / p.w * 0.5 + 0.5;
    if (any(lessThan(c, vec3(0.0))) || any(greaterThan(c, vec3(1.0)))) return 0.0;
    float depth = c.z - 4.0 * ShadowResolution;
    float hidden = 0.0;
    for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
            vec2 uv = c.xy + vec2(x, y) * ShadowResolution;
#ifdef HARDWARE_SHADOW_FILTERING
            hidden += 1.0 - texture(map, vec3(uv, depth));
#else
            hidden += depth > texture(map, uv).r ? 1.0 : 0.0;
#endif
        }
    }
    return hidden / 9.0;
}

float cascadeShadow(int i) {
    if (i == 0) return cascadeShadow(ShadowSampler0, 0);
    if (i == 1) return cascadeShadow(ShadowSampler1, 1);
    if (i == 2) return cascadeShadow(ShadowSampler2, 2);
    return cascadeShadow(ShadowSampler3, 3);
}

// The first cascade whose step reaches the fragment, faded into the next (or out, past the last)
// over the interpolation distance before its step.
float shadowAmount() {
    float reach = length(v_world.xz - Player.xz);
    for (int i = 0; i < 4; i++) {
        if (i >= ActiveShadowMaps) break;
        float edge = ShadowMapSteps[i] - reach;
        if (edge < 0.0) continue;
        float hidden = cascadeShadow(i);
        if (edge < ShadowInterpolationDistance) {
            float next = i + 1 < ActiveShadowMaps ? cascadeShadow(i + 1) : 0.0;
            hidden = mix(next, hidden, edge / ShadowInterpolationDistance);
        }
        return hidden;
    }
    return 0.0;
}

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
        shade *= 1.0 - clamp(ShadowDensity, 0.0, 1.0) * shadowAmount();
    }
    color.rgb *= shade * (Brightness > 0.0 ? Brightness : 1.0);
    color.rgb = applyLights(color.rgb, v_world, normal);
    color.rgb = applyFog(color.rgb, WaterSkyColor, v_depth);
    // Kept in use so the client can always set it.
    if (FloorBlending < -1e30) discard;
    fragColor = color;
}
