// Shared by the fragment stages: fog and the dynamic lights the client uploads.
#define MAX_LIGHTS XXX_FROM_CLIENT

// FogData[0] fog strength, [1] fog distance; the rest are pass data.
uniform float FogData[12];
uniform int LightCount;
uniform int LightData[MAX_LIGHTS];
// One 1024x1 RGBA16F row, four texels a light: colour, position, ambient/diffuse, specular.
uniform sampler2D LightSampler;

vec3 applyLights(vec3 base, vec3 worldPos, vec3 normal) {
    vec3 added = vec3(0.0);
    for (int i = 0; i < MAX_LIGHTS; i++) {
        if (i >= LightCount) break;
        int texel = LightData[i] * 4;
        vec3 color = texelFetch(LightSampler, ivec2(texel, 0), 0).rgb;
        vec3 pos = texelFetch(LightSampler, ivec2(texel + 1, 0), 0).xyz;
        vec4 power = texelFetch(LightSampler, ivec2(texel + 2, 0), 0);
        vec3 toLight = pos - worldPos;
        float dist = length(toLight);
        // The radii are in tiles (128 units), as LightSource's influence radius counts them.
        float ambient = power.x * clamp(1.0 - dist / max(power.y * 128.0, 1.0), 0.0, 1.0);
        float facing = dot(normal, normal) > 0.0 ? max(dot(normal, toLight / max(dist, 0.001)), 0.0) : 1.0;
        float diffuse = power.z * facing * clamp(1.0 - dist / max(power.w * 128.0, 1.0), 0.0, 1.0);
        added += color * (ambient + diffuse);
    }
    return base + base * added;
}

vec3 applyFog(vec3 color, vec3 fogColor, float depth) {
    float fogSum = 0.0;
    for (int i = 2; i < 12; i++) fogSum += FogData[i];
    if (fogSum > 1e30) return fogColor;
    float reach = FogData[1];
    if (reach <= 0.0) return color;
    float amount = clamp(FogData[0], 0.0, 1.0) * smoothstep(reach * 0.6, reach, depth);
    return mix(color, fogColor, amount);
}
