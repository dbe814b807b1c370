/*
 * Plain field holder for a spell model: base position, scale, rotation, offsets, three colours,
 * two animations, a mode, creation and expiry times and a priority, plus the render node cache of
 * TerrainSlots.
 */
package com.alrevia.xyren.client.model.scene;

import com.alrevia.xyren.client.model.animation.Animable;

public class SpellModelDef extends TerrainSlots {

    public int baseX;
    public int baseY;
    public int baseZ;
    public int scaleX;
    public int scaleY;
    public int scaleZ;
    public int rotX;
    public int rotY;
    public int rotZ;
    public int offsetA;
    public int offsetB;
    public int colorA;
    public int colorB;
    public int colorC;
    public Animable primaryAnim;
    public Animable secondaryAnim;
    public int mode;
    public long createdAt;
    public long expiresAt;
    public byte priority;
}
