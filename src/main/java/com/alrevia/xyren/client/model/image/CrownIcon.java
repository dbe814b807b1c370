/*
 * Pairs a DeferredSprite loaded from a path with an IconType that nothing shown here reads.
 */
package com.alrevia.xyren.client.model.image;

/** A crown/status icon backed by {@link DeferredSprite} pixels and an {@link IconType}. */
public class CrownIcon extends DeferredSprite {

        private IconType type;

        public CrownIcon(IconType type, String path) {
                super(path);
                this.type = type;
        }
}
