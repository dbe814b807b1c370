// Coverage of a fragment by ship hulls; no hull cuts the scene in this pass.
float maritimeStencil(vec3 worldPos) {
    return 1.0;
}
