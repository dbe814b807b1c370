// Ship rigging: vertices within a rig's reach above its pivot sway with the mast trim.
uniform int MaritimeRigCount;
uniform vec4 MaritimeRigPivots[24];
uniform vec4 MaritimeRigShapes[24];
uniform vec4 MaritimeMasts[3];
uniform float MaritimeRigTime;

vec3 maritimeRig(vec3 pos) {
    for (int i = 0; i < 24; i++) {
        if (i >= MaritimeRigCount) break;
        vec4 pivot = MaritimeRigPivots[i];
        vec4 shape = MaritimeRigShapes[i];
        vec4 mast = MaritimeMasts[i % 3];
        vec2 d = pos.xz - pivot.xz;
        if (dot(d, d) > pivot.w * pivot.w || pos.y > pivot.y) continue;
        float lift = pivot.y - pos.y;
        float angle = mast.x * shape.x * 0.1 + sin(MaritimeRigTime + mast.z) * shape.y * 0.02 * mast.y;
        pos.x += sin(angle) * lift * shape.z;
        pos.z += sin(angle) * lift * shape.w;
    }
    return pos;
}
