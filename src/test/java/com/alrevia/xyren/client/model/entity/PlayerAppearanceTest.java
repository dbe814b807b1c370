package com.alrevia.xyren.client.model.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.ModelJobsTest;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.Widget;
import com.alrevia.xyren.client.model.animation.AnimationFrame;
import com.alrevia.xyren.client.model.animation.SequenceDefinition;
import com.alrevia.xyren.client.model.definition.ModelDefinition;
import com.alrevia.xyren.client.model.login.LoginHeadBuilder;
import com.alrevia.xyren.client.model.login.appearance.CharacterAppearance;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The local player's appearance block read as the server sends it, the body built from it and
 * animated, and the player queued by the world renderer; a login card's head from the same look.
 */
class PlayerAppearanceTest {

    /**
     * Model 5 (one triangle) is the only body part and its head: idk.dat holds one definition
     * naming it for both. Sequences 0 (the stand) and 9840 (the login heads') play frames 1 and 2
     * of animation file 9 for 2 ticks each; the table reaches the fixed ids its loader patches.
     * Frame n moves label 1 (vertex 2) by 10 * n in x.
     */
    @BeforeAll
    static void loadLookData() throws IOException {
        RenderModel.decode(ModelJobsTest.triangle(), 5, true);
        ByteArrayOutputStream idk = new ByteArrayOutputStream();
        new DataOutputStream(idk).writeInt(1);
        idk.write(new byte[] {2, 1, 0, 0, 0, 5, 60, 0, 0, 0, 5, 0});
        ByteArrayOutputStream sequences = new ByteArrayOutputStream();
        sequences.write(new byte[] {0x3c, 0x07});
        for (int id = 0; id < 15367; id++) {
            if (id == 0 || id == 9840) {
                sequences.write(new byte[] {1, 0, 2, 0, 2, 0, 2, 0, 1, 0, 2, 0, 9, 0, 9});
            }
            sequences.write(0);
        }
        StreamLoader config = ModelJobsTest.archive("idk.dat", idk.toByteArray(), "seq.dat", sequences.toByteArray());
        ModelDefinition.loadFromStore(config);
        SequenceDefinition.loadAll(config);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(frames);
        frame.writeBytes("EMPS");
        frame.write(new byte[] {1, 1, 1, 1, 1, 0, 1, 0, 2});
        for (int id = 1; id <= 2; id++) {
            frame.write(new byte[] {0, (byte) id, 1, 0, 0, 0, 0, 0, 1, 1});
            frame.writeFloat(id * 320);
            frame.write(new byte[] {1, 0, 0, 1, 0, 0, 0, 0});
        }
        AnimationFrame.load(9, frames.toByteArray());
    }

    /** An appearance block with body part 256 in the first slot and the given name. */
    static ByteArrayOutputStream appearance(String name) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(new byte[] {0, 0, 0});
        block.write(new byte[] {1, 0});
        block.write(new byte[13]);
        block.write(new byte[5]);
        block.write(new byte[2]);
        for (int i = 1; i < 7; i++) {
            block.write(new byte[] {(byte) 0xFF, (byte) 0xFF});
        }
        block.write((name + "\n").getBytes());
        block.write(new byte[] {3, 0, 0, 0});
        return block;
    }

    @Test
    void readsTheAppearanceAndBuildsTheBody() throws IOException {
        ByteArrayOutputStream block = appearance("alice_b");

        Player player = new Player();
        player.readAppearance(new ByteReader(block.toByteArray()));
        assertEquals("Alice B", player.name);
        assertEquals(256, player.equippedIds[0]);
        assertEquals(-1, player.walkAnim);
        RenderModel body = player.buildBodyModel(false, 0, false);
        assertNotNull(body);
        assertEquals(3, body.vertexCount);
        assertTrue(body.colorA != null);

        // The client's ticks play the stand: frame 1, then after its 2 ticks frame 2.
        Client.localPlayer = player;
        Client.updateEntities();
        assertEquals(10f, player.buildBodyModel(false, 0, false).vertexX(2));
        Client.updateEntities();
        Client.updateEntities();
        assertEquals(1, player.movementFrame);
        assertEquals(20f, player.buildBodyModel(false, 0, false).vertexX(2));
        // Where the GPU bakes the frames, the body is a copy bound to them; the world draw poses it.
        RenderModel carrier = RenderModel.bakedCopy(body);
        carrier.bindTweenBake(body, 0, (9 << 16) + 2, -1, 2, 0, null);
        carrier.renderAtPoint(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, -1L, -1, 0, true);
        assertEquals(20f, carrier.vertexX(2));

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

    /** Two looks arrive whose items are not loaded yet: the last built look stays drawn meanwhile. */
    @Test
    void keepsTheLastBuiltLookWhileTwoNewLooksLoad() throws IOException {
        Player player = new Player();
        player.readAppearance(new ByteReader(appearance("bob").toByteArray()));
        assertNotNull(player.buildBodyModel(false, 0, false));
        player.equippedIds[3] = Player.itemIdBase + 500;
        player.reloadAppearance();
        assertNotNull(player.buildBodyModel(false, 0, false));
        player.equippedIds[5] = Player.itemIdBase + 501;
        player.reloadAppearance();
        assertNotNull(player.buildBodyModel(false, 0, false), "the player vanished");
        // Its head waits for the items too.
        assertNull(player.buildHeadModel());
    }

    @Test
    void buildsTheLoginHeadFromAnAppearance() {
        // A character card's look, as the account service sends it: the head posed by 9840's frame 1.
        RenderModel head = LoginHeadBuilder.buildLoginHead(
                new CharacterAppearance("alice_b", 0, -1, new int[] {256}, new int[5]), new Widget(), 0);
        assertEquals(10f, head.vertexX(2));
    }
}
