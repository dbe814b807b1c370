/*
 * Computes screen positions, hit tests and text for a HUD whose layout depends on orientation, a
 * compact flag and an extra horizontal offset. create fixes a base point, from which the
 * constructor precomputes two touch zones and a panel zone, and every position getter and instance
 * hit test derives from that base. TouchZone pairs a hit circle with a drawn rectangle and offers
 * bounds and overlap checks. CoinHistory rebuilds a 64-bit total from two 32-bit words and keeps a
 * short, time-limited list of CoinDelta changes. Static helpers map percentages and network status
 * to icon indexes and colors.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.platform.PlatformRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All fields are final and instances come only from create, so a layout never changes once built;
 * a new configuration needs a new instance.
 */
final class HudLayout {
    static final int LOW_WORD_KEY = 2088;
    static final int HIGH_WORD_KEY = 2089;
    static final int COIN_LOW_KEY = 2267;
    static final int COIN_HIGH_KEY = 2268;
    static final int COIN_FLAG_KEY = 2269;
    static final int CLICK_LEFT_ID = 64998;
    static final int CLICK_RIGHT_ID = 64999;
    static final int ACTION_KEY = 2260;
    static final int OPEN_PANEL_CODE = 37520;
    static final int CLOSE_PANEL_CODE = 37521;
    static final int ICON_BOX_SIZE = 28;
    static final int BUTTON_WIDTH = 40;
    static final int BUTTON_HEIGHT = 26;

    static final int COLOR_TIER_LOW = 0x00F15B51;
    static final int COLOR_TIER_MID = 0x00FFAD42;
    static final int COLOR_TIER_HIGH = 0x0074DF46;
    static final int COLOR_TIER_NEGATIVE = 0x00C1B69E;

    static final int PANEL_OFFSET_X = 549;
    static final int PANEL_MARGIN_X = 22;
    static final int PANEL_MARGIN_Y = 16;
    static final int PANEL_WIDTH = 194;
    static final int PANEL_HEIGHT = 164;
    static final int ICON_RADIUS = 20;
    static final int BADGE_RADIUS = 80;

    private static final int SLOT_SIZE = 43;
    private static final int SLOT_HEIGHT = 43;
    private static final int ICON_SIZE = 34;
    private static final int ICON_SIZE_HOVER = 34;
    private static final int BADGE_BODY = 77;
    private static final int BADGE_BODY_HOVER = 82;
    static final int BADGE_DIAMETER = BADGE_BODY + 1;
    static final int BADGE_EXTENT = BADGE_BODY_HOVER;
    static final int BADGE_MID = BADGE_BODY;
    private static final float ICON_SCALE_SMALL = 0.8f;
    private static final float ICON_GLOW_SCALE = 0.3f;

    /**
     * compact and extraSlots change the base point only in landscape; in portrait they are stored
     * just so matchesConfig can compare them.
     */
    private final boolean landscape;
    private final boolean compact;
    private final int extraSlots;
    private final int baseX;
    private final int baseY;
    private final TouchZone touchBoxIdle;
    private final TouchZone touchBoxActive;
    private final TouchZone panelBox;

    /**
     * A zone combines an optional hit rectangle (x, y, width, height), a drawn rectangle whose
     * size is multiplied by iconScale, and a circle used for pointer hits; a zone with zero width
     * or height leaves the hit rectangle out of its bounds.
     */
    static final class TouchZone {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final float scale;
        private final int drawX;
        private final int drawY;
        private final int drawWidth;
        private final int drawHeight;
        private final float iconScale;
        private final int padX;
        private final int padY;
        private final int circleX;
        private final int circleY;
        private final int radius;

        private TouchZone(int x, int y, int width, int height, float scale,
                          int drawX, int drawY, int drawWidth, int drawHeight,
                          float iconScale, int padX, int padY,
                          int circleX, int circleY, int radius) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scale = scale;
            this.drawX = drawX;
            this.drawY = drawY;
            this.drawWidth = drawWidth;
            this.drawHeight = drawHeight;
            this.iconScale = iconScale;
            this.padX = padX;
            this.padY = padY;
            this.circleX = circleX;
            this.circleY = circleY;
            this.radius = radius;
        }

        boolean hasSize() {
            return this.width > 0 && this.height > 0;
        }

        int getX() {
            return this.x;
        }

        int getY() {
            return this.y;
        }

        int getWidth() {
            return this.width;
        }

        int getHeight() {
            return this.height;
        }

        float getScale() {
            return this.scale;
        }

        int getDrawX() {
            return this.drawX;
        }

        int getDrawY() {
            return this.drawY;
        }

        int getDrawRight() {
            return this.drawX + this.padX;
        }

        int getDrawBottom() {
            return this.drawY + this.padY;
        }

        int getDrawWidth() {
            return this.drawWidth;
        }

        int getDrawHeight() {
            return this.drawHeight;
        }

        float getIconScale() {
            return this.iconScale;
        }

        float getScaledWidth() {
            return this.drawWidth * this.iconScale;
        }

        float getScaledHeight() {
            return this.drawHeight * this.iconScale;
        }

        int getCircleX() {
            return this.circleX;
        }

        int getCircleY() {
            return this.circleY;
        }

        int getRadius() {
            return this.radius;
        }

        boolean containsPoint(int mouseX, int mouseY) {
            return withinCircle(this.circleX, this.circleY, this.radius, mouseX, mouseY);
        }

        /**
         * The bounds are the union of the drawn area, from the smaller of drawX and drawRight to
         * the larger plus the scaled width, and the hit rectangle when it has size. For the panel
         * box, left is min(startX + 5, startX) = startX and right is max(startX + 5 + 77 * 0.3,
         * startX + 34) = startX + 34.
         */
        float getLeftBound() {
            float left = Math.min(this.drawX, getDrawRight());
            if (hasSize()) {
                left = Math.min(left, this.x);
            }
            return left;
        }

        float getTopBound() {
            float top = Math.min(this.drawY, getDrawBottom());
            if (hasSize()) {
                top = Math.min(top, this.y);
            }
            return top;
        }

        float getRightBound() {
            float right = Math.max(this.drawX, getDrawRight()) + getScaledWidth();
            if (hasSize()) {
                right = Math.max(right, this.x + this.width);
            }
            return right;
        }

        float getBottomBound() {
            float bottom = Math.max(this.drawY, getDrawBottom()) + getScaledHeight();
            if (hasSize()) {
                bottom = Math.max(bottom, this.y + this.height);
            }
            return bottom;
        }

        int getCircleLeft() {
            return this.circleX - this.radius;
        }

        int getCircleTop() {
            return this.circleY - this.radius;
        }

        int getCircleRight() {
            return this.circleX + this.radius;
        }

        int getCircleBottom() {
            return this.circleY + this.radius;
        }

        /**
         * Coordinates are widened to long before subtracting and squaring so distant or large
         * circles cannot overflow; circles that exactly touch count as overlapping.
         */
        boolean overlapsCircle(TouchZone other) {
            long dx = this.circleX - (long) other.circleX;
            long dy = this.circleY - (long) other.circleY;
            long radiusSum = this.radius + (long) other.radius;
            return dx * dx + dy * dy <= radiusSum * radiusSum;
        }

        /**
         * Strict comparisons mean rectangles that only share an edge do not overlap.
         */
        boolean overlapsRect(TouchZone other) {
            return getLeftBound() < other.getRightBound()
                    && getRightBound() > other.getLeftBound()
                    && getTopBound() < other.getBottomBound()
                    && getBottomBound() > other.getTopBound();
        }
    }

    /**
     * All access goes through synchronized methods, so an update and a snapshot on different
     * threads see the list and totals in a consistent state; pruneOld relies on being called with
     * the lock already held.
     */
    static final class CoinHistory {
        static final long WINDOW_MS = 2_500_000_000L;
        static final int MAX_ENTRIES = 6;

        private final List<CoinDelta> entries = new ArrayList<CoinDelta>();
        /**
         * lastTotal is the last accepted total, pendingLow buffers a low word until its high word
         * arrives, and initialized stays false until the first complete pair so that pair sets a
         * baseline instead of recording a change.
         */
        private long lastTotal;
        private int pendingLow;
        private boolean hasPending;
        private boolean initialized;

        // The total arrives as a low word followed by a high word; only the pair updates it.
        synchronized long update(int key, int value, boolean showGains, long timestamp) {
            // A low word only buffers; a second low word before a high word simply replaces the
            // first.
            if (key == LOW_WORD_KEY) {
                pendingLow = value;
                hasPending = true;
                return lastTotal;
            }
            // A high word with no buffered low word, or any other key, leaves the state unchanged.
            if (key != HIGH_WORD_KEY || !hasPending) {
                return lastTotal;
            }

            // Clearing the flag first means a pair whose combined value is rejected below is still
            // consumed.
            hasPending = false;
            // Both words are widened unsigned so the low word's sign bit cannot fill the high
            // half: low 5 and high 1 give 4,294,967,301. A high word with its top bit set makes
            // the result negative, and that pair is ignored.
            long newTotal = Integer.toUnsignedLong(pendingLow) | Integer.toUnsignedLong(value) << 32;
            if (newTotal < 0) {
                return lastTotal;
            }

            long delta = newTotal - lastTotal;
            lastTotal = newTotal;
            // Expired entries go first so the size cap below counts only live entries.
            pruneOld(timestamp);
            // With gains hidden the list is emptied but lastTotal still tracks the value, so
            // turning gains back on does not report the hidden change.
            if (!showGains) {
                entries.clear();
            } else if (initialized && delta != 0) {
                // The list holds at most MAX_ENTRIES; the oldest, at index 0, is evicted to make
                // room.
                if (entries.size() == MAX_ENTRIES) {
                    entries.remove(0);
                }
                entries.add(new CoinDelta(delta, timestamp));
            }
            initialized = true;
            return lastTotal;
        }

        /**
         * Returns a copy so the caller can iterate while later updates change the list; hidden
         * gains empty it just as in update.
         */
        synchronized List<CoinDelta> snapshot(boolean showGains, long now) {
            if (!showGains) {
                entries.clear();
            }
            pruneOld(now);
            return new ArrayList<CoinDelta>(entries);
        }

        synchronized void clearEntries() {
            entries.clear();
        }

        synchronized void reset() {
            lastTotal = 0;
            hasPending = false;
            initialized = false;
            entries.clear();
        }

        /**
         * Walks from the end so removing an entry does not shift the ones not yet checked; an
         * entry expires once its age reaches WINDOW_MS in the timestamps' units.
         */
        private void pruneOld(long now) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (now - entries.get(i).timestamp >= WINDOW_MS) {
                    entries.remove(i);
                }
            }
        }
    }

    static final class CoinDelta {
        final long amount;
        final long timestamp;
        final String label;

        /**
         * The label groups digits in threes and prefixes the sign: for -1234567 the digits have
         * length 7, commas go before indices 1 and 4, giving "-1,234,567 coins". Only amounts
         * above zero get a plus sign.
         */
        CoinDelta(long amount, long timestamp) {
            this.amount = amount;
            this.timestamp = timestamp;
            String digits = Long.toString(Math.abs(amount));
            StringBuilder sb = new StringBuilder(amount > 0 ? "+" : "-");
            for (int i = 0; i < digits.length(); i++) {
                if (i > 0 && (digits.length() - i) % 3 == 0) {
                    sb.append(',');
                }
                sb.append(digits.charAt(i));
            }
            sb.append(" coins");
            this.label = sb.toString();
        }

        /**
         * Opacity stays at 255 until the entry is within 500,000,000 units of WINDOW_MS, then
         * falls linearly to 0: at age 2,250,000,000 it is 255 * 250,000,000 / 500,000,000 = 127.
         * Negative ages count as zero, and ages past the window clamp to 0.
         */
        int alphaAt(long now) {
            long age = Math.max(0, now - timestamp);
            long alpha = 255L * (CoinHistory.WINDOW_MS - age) / 500_000_000L;
            return (int) Math.max(0, Math.min(255, alpha));
        }

        /**
         * A cubic ease-out from 0 to 1 over the first 700,000,000 units of age, held at 1
         * afterwards; at age 350,000,000 popT is 0.5 and the scale is 1 - 0.125 = 0.875.
         */
        float scaleAt(long now) {
            long age = Math.max(0, Math.min(700_000_000L, now - timestamp));
            float popT = 1f - (age / 700_000_000f);
            return 1f - popT * popT * popT;
        }
    }

    /**
     * The secondary and primary button positions are fixed offsets from the base point, with
     * different offsets for landscape and portrait.
     */
    int getSecondaryX() {
        return this.baseX + (this.landscape ? 180 : -80);
    }

    int getSecondaryY() {
        return this.baseY + (this.landscape ? 50 : 8);
    }

    int getPrimaryX() {
        return this.baseX + (this.landscape ? 174 : -44);
    }

    int getPrimaryY() {
        return this.baseY + (this.landscape ? 84 : 8);
    }

    /**
     * The hit area is the button rectangle grown by 2 pixels on every side, inclusive at the left
     * and top and exclusive at the right and bottom.
     */
    boolean hitsPrimary(int x, int y) {
        return x >= getPrimaryX() - 2 && x < getPrimaryX() + BUTTON_WIDTH + 2
                && y >= getPrimaryY() - 2 && y < getPrimaryY() + BUTTON_HEIGHT + 2;
    }

    /**
     * The secondary button is tested as a 28-pixel square with the same 2-pixel slack; because &&
     * binds tighter than ||, its four comparisons form one group.
     */
    boolean hitsAnyButton(int x, int y) {
        return hitsPrimary(x, y)
                || x >= getSecondaryX() - 2 && x < getSecondaryX() + 28 + 2
                && y >= getSecondaryY() - 2 && y < getSecondaryY() + 28 + 2;
    }

    static int networkIcon(PlatformRuntime.NetworkStatus status) {
        switch (status.contractConnection) {
            case WIFI:
                // Only connected Wi-Fi reflects signal strength. The other connection types pick
                // a fixed icon by whether they are connected.
                return status.contractConnected ? status.signalBars() : 4;
            case MOBILE_DATA:
                return status.contractConnected ? 5 : 6;
            case OTHER:
                return status.contractConnected ? 7 : 8;
            case OFFLINE:
                return 4;
            // Any connection value not listed above gets icon 7, the same as a connected OTHER
            // link.
            default:
                return 7;
        }
    }

    /**
     * Rounds up to whole quarters and caps at 4: 1 and 25 give 1 bar, 26 gives 2, 100 or more
     * gives 4, and zero or negative gives 0.
     */
    static int toBarCount(int percent) {
        return percent <= 0 ? 0 : Math.min(4, (percent + 24) / 25);
    }

    // While charging, the bar currently filling pulses from its partial level up to full.
    static int barColor(int percent, boolean charging, int bar, long animTime) {
        // Returns an intensity from 0 to 14 for one of four bars; a negative percent or a bar
        // index outside 0 to 3 gives 0.
        if (percent >= 0 && bar >= 0 && bar < 4) {
            if (!charging || percent >= 100) {
                return bar < toBarCount(percent) ? 14 : 0;
            }

            // filled counts complete quarters, so the bar at index filled is the partial one; 100
            // percent already returned above.
            int filled = percent / 25;
            if (bar < filled) {
                return 14;
            }
            if (bar > filled) {
                return 0;
            }

            // The period is 1,600,000,000 units: the fill ramps over the first 1,200,000,000 and
            // holds full for the rest, and negative times are treated as 0.
            long cycle = Math.min(Math.max(0L, animTime) % 1_600_000_000L, 1_200_000_000L);
            float fill = cycle / 1_200_000_000f;
            float grain = (percent % 25) / 25f;
            // Moves from the partial level toward full: 60 percent on bar 2 starts at 10 / 25 =
            // 0.4, and halfway through the ramp becomes 0.4 + 0.6 * 0.5 = 0.7, giving round(9.8) =
            // 10.
            grain += (1f - grain) * fill;
            return Math.round(14 * grain);
        }
        return 0;
    }

    /**
     * Tiers are below 0, 0 to 20, 21 to 50, and above 50, each inclusive at its upper end.
     */
    static int colorForLevel(int percent) {
        if (percent < 0) {
            return COLOR_TIER_NEGATIVE;
        }
        if (percent <= 20) {
            return COLOR_TIER_LOW;
        }
        if (percent <= 50) {
            return COLOR_TIER_MID;
        }
        return COLOR_TIER_HIGH;
    }

    /**
     * Centers a box of the given width on the panel box's center, then keeps it 6 pixels clear of
     * both screen edges; when it is too wide to fit, the left margin wins. Landscape, not compact,
     * no extra slots: the center is 731 + 17 = 748, so width 100 gives 698, and on a 765-wide
     * screen the right limit 659 applies.
     */
    int fitInset(int width, int screenWidth) {
        int centered = this.panelBox.getX() + this.panelBox.getWidth() / 2 - width / 2;
        return Math.max(6, Math.min(centered, screenWidth - width - 6));
    }

    /**
     * Rows slide from just above the panel box, never above y = 14, to below its icon as eased
     * goes from 0 to 1, spaced 20 pixels apart. With the panel at y = 12, startY is 14, targetY is
     * 64, and eased 0.5 puts index 1 at 14 + 25 + 20 = 59.
     */
    int itemY(int index, float eased) {
        int startY = Math.max(14, this.panelBox.getY() - 12);
        int targetY = this.panelBox.getY() + ICON_SIZE + 18;
        return startY + Math.round((targetY - startY) * eased) + index * 20;
    }

    private HudLayout(boolean landscape, boolean compact, int extraSlots) {
        this.landscape = landscape;
        this.compact = compact;
        // Negative slot counts are treated as zero, and matchesConfig applies the same clamp so
        // the two agree.
        this.extraSlots = Math.max(0, extraSlots);
        if (landscape) {
            this.baseX = compact ? PANEL_MARGIN_X : PANEL_OFFSET_X + this.extraSlots;
            this.baseY = compact ? PANEL_MARGIN_Y : 0;
        } else {
            this.baseX = 520;
            this.baseY = 0;
        }

        // These builders read baseX and baseY through the position getters, so they must run after
        // the base point is set.
        this.touchBoxIdle = buildTouchBox(false);
        this.touchBoxActive = buildTouchBox(true);
        this.panelBox = buildPanelBox();
    }

    static HudLayout create(boolean landscape, boolean compact, int extraSlots) {
        return new HudLayout(landscape, compact, extraSlots);
    }

    boolean isLandscape() {
        return this.landscape;
    }

    /**
     * Lets a caller keep this instance when the same arguments would produce the same layout;
     * compact and extraSlots are compared even in portrait, where they move nothing.
     */
    boolean matchesConfig(boolean landscape, boolean compact, int extraSlots) {
        return this.landscape == landscape
                && this.compact == compact
                && this.extraSlots == Math.max(0, extraSlots);
    }

    int getBaseX() {
        return this.baseX;
    }

    int getBaseY() {
        return this.baseY;
    }

    int getIconX() {
        return this.landscape ? this.baseX + 25 : this.baseX;
    }

    int getIconY() {
        return this.landscape ? this.baseY + 7 : this.baseY;
    }

    int getBadgeX() {
        return this.landscape ? this.baseX + 34 : this.baseX + 33;
    }

    int getBadgeY() {
        return this.landscape ? this.baseY + 12 : this.baseY + 9;
    }

    int getBadgeEndX() {
        return getBadgeX() + BADGE_DIAMETER;
    }

    int getBadgeEndY() {
        return getBadgeY() + BADGE_DIAMETER;
    }

    int getLabelX() {
        return this.landscape ? this.baseX + 30 : this.baseX + 10;
    }

    int getLabelY() {
        return this.landscape ? this.baseY + 12 : this.baseY + 7;
    }

    int getTrayX() {
        return this.landscape ? this.baseX - 16 : this.baseX + 168;
    }

    int getTrayY() {
        return this.landscape ? this.baseY + 48 : this.baseY + 15;
    }

    int getMenuX() {
        return this.landscape ? this.baseX - 17 : this.baseX + 181;
    }

    int getMenuY() {
        return this.landscape ? this.baseY + 86 : this.baseY + 57;
    }

    int getInfoX() {
        return this.landscape ? this.baseX - 4 : this.baseX + 178;
    }

    int getInfoY() {
        return this.landscape ? this.baseY + 122 : this.baseY + 97;
    }

    int getFooterX() {
        return this.landscape ? this.baseX + 158 : this.baseX + 6;
    }

    int getFooterY() {
        return this.baseY + 123;
    }

    int getCenterX() {
        return this.landscape ? this.baseX + 35 : this.baseX + 144;
    }

    int getCenterY() {
        return this.landscape ? this.baseY + 153 : this.baseY + 131;
    }

    TouchZone getTouchBox(boolean active) {
        return active ? this.touchBoxActive : this.touchBoxIdle;
    }

    /**
     * The hit rectangle is left empty, so bounds come from the drawn 43-pixel slot alone, and the
     * hit circle is centered in the slot with radius 21 from integer halving. In landscape the
     * active box sits 25 pixels right of the idle one; in portrait both are the same.
     */
    private TouchZone buildTouchBox(boolean active) {
        int iconX = this.landscape ? getCenterX() + (active ? 27 : 2) : this.baseX + 6;
        int iconY = this.landscape ? getCenterY() + 3 : this.baseY + 44;
        return new TouchZone(0, 0, 0, 0, 1f,
                iconX, iconY, SLOT_SIZE, SLOT_HEIGHT,
                1f,
                1, 0,
                iconX + SLOT_SIZE / 2,
                iconY + SLOT_HEIGHT / 2,
                SLOT_SIZE / 2);
    }

    TouchZone getPanelBox() {
        return this.panelBox;
    }

    /**
     * The 34-pixel hit square starts at the panel origin, the drawn area is offset by 5 and 4 and
     * sized 77 by 82 at scale 0.3, and the radius-16 hit circle sits at the square's center.
     */
    private TouchZone buildPanelBox() {
        int startX = this.landscape ? this.baseX + 182 : this.baseX - 30;
        int startY = this.landscape ? this.baseY + 12 : this.baseY + 50;
        return new TouchZone(startX, startY, ICON_SIZE, ICON_SIZE_HOVER,
                ICON_SCALE_SMALL,
                startX + 5,
                startY + 4,
                BADGE_BODY,
                BADGE_BODY_HOVER,
                ICON_GLOW_SCALE,
                0, 0,
                startX + ICON_SIZE / 2,
                startY + ICON_SIZE / 2,
                16);
    }

    // Replaces the low or high 32 bits of the total, depending on the key.
    static long withTimeWord(long total, int key, int word) {
        // The word is widened unsigned so a negative word cannot spill into the other half: total
        // 0x1_0000_0005 with low word -1 becomes 0x1_FFFF_FFFF. Other keys return the total
        // unchanged.
        if (key == LOW_WORD_KEY) {
            return (total & 0xFFFFFFFF00000000L) | Integer.toUnsignedLong(word);
        }
        if (key == HIGH_WORD_KEY) {
            return (total & 0x00000000FFFFFFFFL) | Integer.toUnsignedLong(word) << 32;
        }
        return total;
    }

    static boolean isClickKey(int key) {
        return key == CLICK_LEFT_ID || key == CLICK_RIGHT_ID;
    }

    /**
     * Values are truncated, not rounded, and change unit at 100,000, 10,000,000 and
     * 10,000,000,000: 123,456 gives 123K and 10,000,000 gives 10M. Negative values fall into the
     * first branch and print in full.
     */
    static String formatCount(long value) {
        if (value < 100_000) {
            return Long.toString(value);
        }
        if (value < 10_000_000) {
            return (value / 1000) + "K";
        }
        if (value < 10_000_000_000L) {
            return (value / 1_000_000) + "M";
        }
        return (value / 1_000_000_000) + "B";
    }

    /**
     * The tag follows the same thresholds as formatCount, so tag and unit suffix always change
     * together.
     */
    static String formatColoredCount(long value) {
        String color;
        if (value < 100_000) {
            color = "@yel@";
        } else if (value < 10_000_000) {
            color = "@whi@";
        } else if (value < 10_000_000_000L) {
            color = "@gre@";
        } else {
            color = "@cya@";
        }
        return color + formatCount(value) + "@cnl@";
    }

    static String formatCoinPouch(long coins) {
        return "Coin pouch: " + formatColoredCount(coins);
    }

    /**
     * Tokens use Locale.US grouping whatever the device locale, so 12345 shows as 12,345; the
     * second line appears only when hasTokens is set.
     */
    static String coinPouchText(long coins, long tokens, boolean hasTokens) {
        String text = formatCoinPouch(coins);
        if (hasTokens) {
            text += "\nCasino tokens: " + String.format(Locale.US, "%,d", tokens);
        }
        return text;
    }

    /**
     * Same half-word replacement as withTimeWord, keyed by the coin words instead.
     */
    static long withCoinWord(long total, int key, int word) {
        if (key == COIN_LOW_KEY) {
            return (total & 0xFFFFFFFF00000000L) | Integer.toUnsignedLong(word);
        }
        if (key == COIN_HIGH_KEY) {
            return (total & 0x00000000FFFFFFFFL) | Integer.toUnsignedLong(word) << 32;
        }
        return total;
    }

    /**
     * Unlike coinPouchText, grouping here follows the default locale.
     */
    static String formatCredits(int credits) {
        return "Xyren credits: " + String.format("%,d", credits);
    }

    /**
     * The pointer is made relative to the badge origin plus one pixel on each axis, then tested
     * against a circle at fixed local coordinates taken from the badge constants.
     */
    boolean hitsBadge(int x, int y) {
        return withinCircle(BADGE_RADIUS, BADGE_DIAMETER, BADGE_EXTENT, x - getBadgeX() + 1, y - getBadgeY() + 1);
    }

    /**
     * Offsets are measured from the badge origin plus BADGE_BODY on each axis.
     */
    int badgeOffsetX(int x) {
        return x - getBadgeX() - BADGE_BODY;
    }

    int badgeOffsetY(int y) {
        return y - getBadgeY() - BADGE_BODY;
    }

    /**
     * Tests a circle of radius ICON_RADIUS centered 16 pixels right of and below the label
     * position.
     */
    boolean hitsLabel(int x, int y) {
        return withinCircle(getLabelX() + 16,
                getLabelY() + 16,
                ICON_RADIUS,
                x, y);
    }

    /**
     * A negative margin counts as zero; the area is the panel rectangle at the base point grown by
     * the margin, inclusive on the left and top and exclusive on the right and bottom.
     */
    boolean withinPanel(int mouseX, int mouseY, int margin) {
        int inset = Math.max(0, margin);
        return mouseX >= this.baseX - inset
                && mouseY >= this.baseY - inset
                && mouseX < this.baseX + PANEL_WIDTH + inset
                && mouseY < this.baseY + PANEL_HEIGHT + inset;
    }

    /**
     * The edge counts as inside; the squares are computed in int.
     */
    private static boolean withinCircle(int centerX, int centerY, int radius, int x, int y) {
        int dx = centerX - x;
        int dy = centerY - y;
        return dx * dx + dy * dy <= radius * radius;
    }
}
