/*
 * Checks that the baked animation row matches the pose the CPU path gives. A triangle model is
 * decoded as id 6, and frame file 8 moves one of its vertices. The model is baked for 8 << 16,
 * file 8 in the upper half and frame 0 in the lower. A baked copy posed on the CPU is then
 * compared, vertex by vertex, with the half-float texels of the bake.
 */
package com.alrevia.xyren.client.render.terrain.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alrevia.xyren.client.model.ModelJobsTest;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.animation.AnimationFrame;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class BakedAnimationTest {

    @Test
    void bakedFrameRowHoldsThePoseTheCpuPathGives() throws IOException {
        RenderModel.decode(ModelJobsTest.triangle(), 6, true);
        // Frame file 8: frame 0 moves label group 1 (vertex 2) by x = -640 stored.
        AnimationFrame.load(8, ModelJobsTest.translateFrame(-640));
        RenderModel source = RenderModel.load(6, false, true);

        AnimatedMeshBaker.BakedMesh baked = AnimatedMeshBaker.bakeAnimated(source, 8 << 16, -1, null, 512);
        assertNotNull(baked);
        RenderModel posed = RenderModel.bakedCopy(source);
        posed.bindSingleBake(source, 1L, 8 << 16, -1, 0f, null);
        posed.applyBakedPose();
        // The stored -640 comes out as -20, a factor of 32.
        assertEquals(-20f, posed.vertexX(2));
        // Each texel of the row is x, y, z and 1 - alpha of one vertex, as the shader reads it.
        for (int v = 0; v < 3; v++) {
            // Vertex v owns four halves starting at v * 4, so vertex 2 starts at 8.
            assertEquals(posed.vertexX(v), AnimatedMeshBaker.halfToFloat(baked.packedPositions.get(v * 4)));
            assertEquals(posed.vertexY(v), AnimatedMeshBaker.halfToFloat(baked.packedPositions.get(v * 4 + 1)));
            assertEquals(posed.vertexZ(v), AnimatedMeshBaker.halfToFloat(baked.packedPositions.get(v * 4 + 2)));
            // 1 - alpha of 1 means alpha 0 for every vertex.
            assertEquals(1f, AnimatedMeshBaker.halfToFloat(baked.packedPositions.get(v * 4 + 3)));
        }
    }
}
