/*
 * Holds parallel arrays of skeleton labels and their groups, filled directly or decoded from a
 * stream. The decoder reads a count, then one label per entry, then every group's size, then all
 * group members in entry order, so groups[i] belongs to labels[i].
 */
package com.alrevia.xyren.client.model.animation;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.ByteReader;

/**
 * Skeleton labels and the label groups that belong to them
 */
public class LabelGroups {

    public int[] labels;

    public int[][] groups;

    LabelGroups(int[] skeletonLabels, int[][] labelGroups) {
        // Null inputs become empty arrays, so callers can loop over labels and groups without null
        // checks.
        this.labels = (skeletonLabels == null) ? new int[0] : skeletonLabels;
        this.groups = (labelGroups == null) ? new int[0][] : labelGroups;
    }

    public LabelGroups(ByteReader in) {
        // Legacy and extended data use unsigned shorts, while other data uses bytes, which limits
        // counts and values to 255.
        if (Client.legacyCache || Client.extendedCache) {
            int count = in.readUnsignedShort();
            labels = new int[count];
            groups = new int[count][];
            for (int i = 0; i < count; i++)
                labels[i] = in.readUnsignedShort();
            for (int i = 0; i < count; i++)
                groups[i] = new int[in.readUnsignedShort()];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < groups[i].length; j++)
                    groups[i][j] = in.readUnsignedShort();
            }
        } else {
            int count = in.readUnsignedByte();
            labels = new int[count];
            groups = new int[count][];
            for (int i = 0; i < count; i++)
                labels[i] = in.readUnsignedByte();
            for (int i = 0; i < count; i++)
                groups[i] = new int[in.readUnsignedByte()];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < groups[i].length; j++)
                    groups[i][j] = in.readUnsignedByte();
            }
        }
    }

    public LabelGroups(ByteReader in, boolean flag) {
        // The flag is not read; decoding matches the single-argument constructor.
        this(in);
    }

}
