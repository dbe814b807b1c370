/*
 * Holds a list of bone ids, each paired with its own list of weights, read from a packet as
 * unsigned shorts when Client.legacyCache or Client.extendedCache is set and as bytes otherwise.
 * Both constructors finish by recording in hasMarker whether any bone id equals 241.
 */
package com.alrevia.xyren.client.model.animation;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.PacketReader;

@SuppressWarnings("unused")
public class Skin {

    public int[] boneIds;
    public int[][] boneWeights;
    final boolean hasMarker;

    /**
     * Null arguments become empty arrays; non-null ones are stored by reference.
     */
    Skin(int[] shirt, int[][] pants) {
        this.boneIds = shirt == null ? new int[0] : shirt;
        this.boneWeights = (pants == null ? new int[0][] : pants);
        this.hasMarker = containsMarker(this.boneIds);
    }

    public Skin(PacketReader buffer) {
        if(Client.legacyCache || Client.extendedCache) {
            // The layout is the bone count, then all ids, then all weight-list lengths, then every
            // weight in bone order, which is why three passes are needed; two bones with lengths 3
            // and 1 read 1 + 2 + 2 + 4 shorts.
            int bones = buffer.readUnsignedShort();
            this.boneIds = new int[bones];
            this.boneWeights = new int[bones][];
            for(int bone = 0; bone < bones; bone++) {
                this.boneIds[bone] = buffer.readUnsignedShort();
            }
            for (int bone = 0; bone < bones; bone++) {
                this.boneWeights[bone] = new int[buffer.readUnsignedShort()];
            }
            for(int bone = 0; bone < bones; bone++) {
                for(int weight = 0; weight < this.boneWeights[bone].length; weight++) {
                    this.boneWeights[bone][weight] = buffer.readUnsignedShort();
                }
            }
        }else {
            int bones = buffer.readUnsignedByte();
            this.boneIds = new int[bones];
            this.boneWeights = new int[bones][];
            for (int bone = 0; bone < bones; ++bone) {
                this.boneIds[bone] = buffer.readUnsignedByte();
            }
            for (int bone = 0; bone < bones; ++bone) {
                this.boneWeights[bone] = new int[buffer.readUnsignedByte()];
            }
            for (int bone = 0; bone < bones; ++bone) {
                for (int weight = 0; weight < this.boneWeights[bone].length; ++weight) {
                    this.boneWeights[bone][weight] = buffer.readUnsignedByte();
                }
            }
        }

        this.hasMarker = containsMarker(this.boneIds);
    }

    /**
     * A linear scan that returns false for an empty array.
     */
    private static boolean containsMarker(int[] ids) {
        for (int id : ids) {
            if (id == 241) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes exactly like the one-argument constructor.
     */
    public Skin(PacketReader buffer, boolean flag) {
        this(buffer);
    }

}
