#version 300 es
precision highp float;

#define GLOBALS

in vec4 v_color;
in vec3 v_world;
in vec3 v_tex;
in vec4 v_clipPos;
in float v_depth;
out vec4 fragColor;

// Water targets: reflection on unit 6, depth on 7, refraction on 8.
uniform sampler2D ReflectionSampler;
uniform sampler2D DepthSampler;
uniform sampler2D RefractionSampler;
uniform vec3 WaterSkyColor;
uniform float Reflections;
uniform float WaterBrightness;
uniform float ATime;
uniform float AlphaMult;
uniform int WaterDepthOnly;

void main() {
    if (WaterDepthOnly == 1) {
        fragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    vec2 screen = v_clipPos.xy / max(v_clipPos.w, 0.0001) * 0.5 + 0.5;
    vec2 ripple = vec2(sin(v_world.x * 0.02 + ATime * 2.0), cos(v_world.z * 0.02 + ATime * 1.7)) * 0.004;
    vec3 refraction = texture(RefractionSampler, screen + ripple).rgb;
    vec3 reflection = texture(ReflectionSampler, vec2(screen.x, 1.0 - screen.y) + ripple).rgb;
    float shallow = texture(DepthSampler, screen).r;
    vec3 tint = v_color.rgb;
    vec3 color = mix(refraction, tint, 0.55 + 0.25 * shallow);
    color = mix(color, reflection, 0.35 * clamp(Reflections, 0.0, 1.0));
    color *= WaterBrightness > 0.0 ? WaterBrightness : 1.0;
    color = applyFog(color, WaterSkyColor, v_depth);
    float alpha = v_color.a * (AlphaMult > 0.0 ? AlphaMult : 1.0);
    fragColor = vec4(color, alpha);
}
