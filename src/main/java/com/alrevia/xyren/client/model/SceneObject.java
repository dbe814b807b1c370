/*
 * Holds an object id and packed value, together with its tile offset from the local player and its
 * distance, all fixed at construction. compareTo orders by that distance, farthest first. equals
 * and hashCode treat values whose bits 29–30 equal 3 as the same object when the low 14 bits and
 * the plane match.
 */
package com.alrevia.xyren.client.model;

public class SceneObject implements Comparable {

    public int getPlane() {
        return plane;
    }

    public int getX() {
        return deltaX;
    }

    public int getY() {
        return deltaY;
    }

    public int getObjectId() {
        return objectId;
    }

    public long getPacked() {
        return packed;
    }

    private final int objectId;
    private final int deltaX;
    private final int deltaY;
    private final int plane;
    public SceneObject(int objectId, long packed) {
        // Defaults to not flagged and to the client's current plane.
        this(objectId, packed, false);
    }

    public SceneObject(int objectId, long packed, boolean b) {
        this(objectId, packed, b, Client.plane);
    }

    public int compareDistance(SceneObject object) {
        // The arguments are reversed, so this 3 versus other 5 gives a positive result, and
        // farther objects sort first.
        return Double.compare(object.getDistance(), this.getDistance());
    }

    @Override
    public int hashCode() {
        // type 3 objects are identified by the low 14 bits of the packed value only
        if ((packed >> 29 & 0x3) == 3) {
            // Uses only the low 14 bits and the plane, matching equals, so such objects hash alike
            // whatever their id.
            return 31 * (1610612736 | (int) (packed & 16383L)) + plane;
        } else {
            int result = 1;
            result = 31 * result + objectId;
            result = 31 * result + (int) (packed ^ packed >>> 32);
            result = 31 * result + plane;
            return result;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SceneObject other = (SceneObject) obj;
        // Both sides must be of that kind. Otherwise every field is compared.
        if ((packed >> 29 & 0x3) == 3 && (other.packed >> 29 & 0x3) == 3) {
            if (plane != other.plane) return false;
            if ((packed & 16383L) != (other.packed & 16383L)) return false;
        } else {
            if (plane != other.plane) return false;
            if (objectId != other.objectId) return false;
            if (packed != other.packed) return false;
        }
        return true;
    }

    public SceneObject(int objectId, long packed, boolean b, int plane) {
        // Player coordinates are shifted right by 7 to get tiles. Bits 0–6 and 7–13 of packed are
        // then subtracted, so player x 3200 → 25 minus 20 gives deltaX 5.
        int i = Client.localPlayer.x >> 7;
        int j = Client.localPlayer.y >> 7;
        int uid = (int) (packed & 0x7f);
        int mask = (int) (packed >> 7 & 0x7f);
        deltaX = i - uid;
        deltaY = j - mask;
        this.objectId = objectId;
        this.packed = packed;
        flagged = b;
        this.plane = plane;
        // For deltas 3 and 4 the distance is 5.0. The squares are computed in int before the
        // conversion.
        this.distance = Math.sqrt(this.deltaX * this.deltaX + this.deltaY * this.deltaY);
    }

    public double getDistance() {
        return this.distance;
    }

    private final double distance;

    public boolean isFlagged() {
        return this.flagged;
    }

    private final boolean flagged;
    private final long packed;

    @Override
    public int compareTo(Object obj) {
        return compareDistance((SceneObject) obj);
    }
}
