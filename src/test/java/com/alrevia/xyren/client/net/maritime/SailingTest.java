package com.alrevia.xyren.client.net.maritime;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.ByteReader;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.*;

/** A world snapshot decoded into the client's maritime world, read back as the renderer does, and an order encoded. */
class SailingTest {
    /** Version 3 snapshot: header, one ship record, no actors. */
    private static byte[] snapshot(int version) {
        ByteBuffer out = ByteBuffer.allocate(43);
        out.put((byte) version).put((byte) 1).putShort((short) 0).putInt(100).put((byte) 1);
        out.putInt(7).putFloat(3045.5f).putFloat(3200.5f).putFloat(0.5f).putFloat(0f).putFloat(0f).putFloat(1f);
        out.put((byte) 1).put((byte) 3).put((byte) 1).put((byte) 1).put((byte) 1);
        out.put((byte) 0);
        return out.array();
    }

    @Test
    void snapshotIsPublishedAndOrdersAreEncoded() {
        MaritimeWorld world = Client.getMaritimeWorld();
        ByteReader reader = new ByteReader(snapshot(3));
        MaritimeCodec.decodeWorld(reader, 43, world);
        assertEquals(43, reader.position);
        world.advanceFrame();
        MaritimeWorld.Vessel ship = world.findShip(7);
        assertNotNull(ship);
        assertEquals(1, ship.classIndex);
        assertEquals(1f, ship.sailTrim);
        assertEquals(3045.5f, world.getVesselX(ship), 1e-3f);
        assertFalse(Float.isNaN(world.getWindModel().waterHeight(world.getSimTime(), 3045.5f, 3200.5f)));

        // A broken snapshot publishes nothing and still leaves the reader past it.
        ByteReader broken = new ByteReader(snapshot(2));
        assertThrows(IllegalArgumentException.class, () -> MaritimeCodec.decodeWorld(broken, 43, world));
        assertEquals(43, broken.position);
        assertNotNull(world.findShip(7));

        ByteReader order = new ByteReader(new byte[1 + MaritimeCodec.ORDER_PAYLOAD_SIZE]);
        assertTrue(MaritimeCodec.encodeOrder(order, 3, 1, 2, 0, 9));
        assertArrayEquals(new byte[] {0x38, 5, 3, 0, 0, 0, 0, 0, 9, 0, 1, 0, 2, 0}, order.buffer);
    }
}
