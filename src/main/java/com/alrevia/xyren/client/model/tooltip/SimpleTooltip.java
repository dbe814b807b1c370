/*
 * Draws a plain text box, one line per newline-separated part, filled and outlined through Draw.
 * It has the same timed re-adding and experience-text rewrite as the detailed tooltip, and
 * switches to the bold font for experience text. In fixed mode the box is offset into the side
 * panel; x and y serve as a drawing cursor and are restored after drawing.
 */
package com.alrevia.xyren.client.model.tooltip;

import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.model.Client;

public class SimpleTooltip extends Tooltip {

   public SimpleTooltip(int x, int y, String text) {
      super(x, y, text);
   }

   public SimpleTooltip(int x, int y, String text, long displayMillis) {
      super(x, y, text, displayMillis);
   }

   @Override
   public void draw(boolean clamp, Client settings) {
      if(this.text != null) {
         int originalX = this.x;
         int originalY = this.y;
         Font2 font = settings.regularFont;
         int alpha = 255;
         if(this.duration > 0L) {
            long remaining = this.duration - (System.currentTimeMillis() - this.startTime);
            if(remaining < 390L) {
               remaining = 390L;
            } else {
               settings.tooltips.add(this);
            }

            if(remaining <= 1000L) {
               alpha = (int)remaining / 5;
            }
         }

         if(this.text.contains(" exp: ")) {
            font = settings.boldFont;
            String[] parts = this.text.split(" ");
            // Takes the digits and minus from the third space-separated word, so a rewritten
            // "1,234" parses back to 1234 on the next frame.
            int xp = Integer.parseInt(parts[2].split("\n")[0].replaceAll("[^0-9-]", ""));
            int level = settings.getLevelForXp(xp);
            if(level < 99) {
               int nextLevelXp = settings.getXpForLevel(level + 1);
               this.text = parts[0] + " exp: " + String.format("%,d", Integer.valueOf(xp)) + "\nNext level at: "
                     + String.format("%,d", Integer.valueOf(nextLevelXp)) + "\nRemaining: "
                     + String.format("%,d", Integer.valueOf(nextLevelXp - xp));
            } else {
               this.text = parts[0] + " exp: " + String.format("%,d", Integer.valueOf(xp));
            }

            if(!Client.resizable) {
               // Experience tooltips are shifted up here and back down by the same 172 below, so
               // in fixed mode they keep their own y while x still moves into the panel: y 50
               // becomes -122 and then 50 again.
               this.y -= 172;
            }
         }

         String[] lines = this.text.split("\n");
         // Lines are 16 px apart plus 6 px of padding. Clamping below uses the widest line.
         int height = lines.length * 16 + 6;
         int width = 6 + font.getTextWidth(lines[0]);
         for(int line = 1; line < lines.length; ++line) {
            if(width <= 6 + font.getTextWidth(lines[line])) {
               width = 6 + font.getTextWidth(lines[line]);
            }
         }
         if(clamp) {
            // Resizable mode keeps a 15 px right margin once the box would cross the view edge;
            // fixed mode limits the right edge to 220 before the panel offset, so a 100 px box at
            // x 150 moves to 120.
            if(Client.resizable && this.x + width > Client.viewWidth) {
               this.x = Client.viewWidth - width - 15;
            } else if(!Client.resizable && this.x + width > 220) {
               this.x = 220 - width;
            }
         }

         // Fixed mode draws relative to the side panel
         if(!Client.resizable) {
            this.x += 522;
            this.y += 172;
         }

         Draw.fillRect(height, this.y, this.x, 16777120, width);
         Draw.drawRect(this.x, width, height, 0, this.y);
         // The first baseline sits 14 px below the top, and each line is drawn 3 px in from the
         // left edge.
         this.y += 14;

         for(int line = 0; line < lines.length; ++line) {
            font.drawString(false, this.x + 3, 0, lines[line], this.y);
            this.y += 16;
         }

         // Restoring the anchor lets a re-added tooltip draw from the same place next frame.
         this.x = originalX;
         this.y = originalY;
      }
   }

}
