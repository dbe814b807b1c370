package com.alrevia.xyren.client.model.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.ModelJobsTest;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.animation.SequenceDefinition;
import com.alrevia.xyren.client.model.definition.ModelDefinition;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/**
 * The local player's appearance block read as the server sends it, the body built from it, and
 * the player queued by the world renderer.
 */
class PlayerAppearanceTest {

    @Test
    void readsTheAppearanceAndBuildsTheBody() throws IOException {
        // Model 5 (one triangle) is the only body part: idk.dat holds one definition naming it.
        RenderModel.decode(ModelJobsTest.triangle(), 5, true);
        ByteArrayOutputStream idk = new ByteArrayOutputStream();
        new DataOutputStream(idk).writeInt(1);
        idk.write(new byte[] {2, 1, 0, 0, 0, 5, 0});
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(archive);
        out.writeShort(1);
        out.writeBytes("idk.dat\n");
        out.writeInt(idk.size());
        out.write(idk.toByteArray());
        ModelDefinition.loadFromStore(new StreamLoader(archive.toByteArray(), "config"));
        SequenceDefinition.definitions = new SequenceDefinition[0];

        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(new byte[] {0, 0, 0});
        block.write(new byte[] {1, 0});
        block.write(new byte[13]);
        block.write(new byte[5]);
        for (int i = 0; i < 7; i++) {
            block.write(new byte[] {(byte) 0xFF, (byte) 0xFF});
        }
        block.write("alice_b\n".getBytes());
        block.write(new byte[] {3, 0, 0, 0});

        Player player = new Player();
        player.readAppearance(new ByteReader(block.toByteArray()));
        assertEquals("Alice B", player.name);
        assertEquals(256, player.equippedIds[0]);
        assertEquals(-1, player.walkAnim);
        RenderModel body = player.buildBodyModel(false, 0, false);
        assertNotNull(body);
        assertEquals(3, body.vertexCount);
        assertTrue(body.colorA != null);

        // Placed as the local player on a loaded scene, the world renderer's entity pass queues it.
        Client.localPlayer = player;
        Client.scene = new ObjectGrid(new int[1][3][3]);
        Client.scene.finishBuild(0);
        try {
            XyrenWorldRenderer.drawEntities(new Client());
            assertFalse(XyrenWorldRenderer.isLayerEmpty(0));
        } finally {
            Client.localPlayer = null;
            Client.scene = null;
        }

        block.write(0);
        assertThrows(IllegalArgumentException.class, () -> player.readAppearance(new ByteReader(block.toByteArray())));
    }
}
