/*
 * Draws a tooltip box in one of two modes, chosen in draw. When skill data has been set, it draws
 * a panel that lists each skill's items with icons, level requirements and tool lines, placed by
 * computeBounds. Otherwise it draws a text box split on newlines, with an optional bold title
 * line, break markers that add vertical space, a fade-out for timed tooltips and a rewrite of
 * experience text. draw uses x and y as a drawing cursor and restores them at the end, so each
 * call starts from the same anchor.
 */
package com.alrevia.xyren.client.model.tooltip;

import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.definition.ItemDef;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.util.SkillData;

import java.util.ArrayList;
import java.util.List;

public class DetailedTooltip extends Tooltip {

   private static final int PADDING = 18;
   private static final int BORDER = 2;
   private static final int GAP = 12;
   /**
    * When true, draw shifts x left by half the box width so the box is centred on the anchor.
    */
   private boolean centered = true;
   private boolean titled = false;
   /**
    * Switches text mode to tighter sizing: 24 px extra width rounded up to a 15 px step, a height
    * of text plus 20 (23 when titled), left-aligned lines when there are several, and full
    * clampX/clampY placement.
    */
   private boolean compact;
   /**
    * A non-null array makes draw render the skill list instead of text; playerLevels is indexed by
    * skillId, and anchorBox is an {x, y, width, height} rectangle the list is placed beside.
    */
   private SkillData.SkillInfo[] skills;
   private int[] playerLevels;
   private boolean detailed;
   private int[] anchorBox;

   public DetailedTooltip(int x, int y, String text) {
      super(x, y, text);
   }

   public DetailedTooltip(int x, int y, String text, boolean titled) {
      super(x, y, text);
      this.titled = titled;
   }

   public DetailedTooltip(int x, int y, String text, boolean titled, boolean centered) {
      super(x, y, text);
      this.titled = titled;
      this.centered = centered;
   }

   public DetailedTooltip(int x, int y, String text, long displayMillis) {
      super(x, y, text, displayMillis);
   }

   public DetailedTooltip(int x, int y, String text, long displayMillis, boolean titled) {
      super(x, y, text, displayMillis);
      this.titled = titled;
   }

   public DetailedTooltip(int x, int y, String text, long displayMillis, boolean titled, boolean centered) {
      super(x, y, text, displayMillis);
      this.titled = titled;
      this.centered = centered;
   }

   public DetailedTooltip setCompact() {
      this.compact = true;
      return this;
   }

   /**
    * Returns this so it can be chained after a constructor; a null anchorBox skips the avoid-box
    * placement in computeBounds.
    */
   public DetailedTooltip setSkillData(SkillData.SkillInfo[] skills, int[] playerLevels, boolean detailed, int[] anchorBox) {
      this.skills = skills;
      this.playerLevels = playerLevels;
      this.detailed = detailed;
      this.anchorBox = anchorBox;
      return this;
   }

   /**
    * Returns the widest line's width rounded the same way draw rounds boxWidth, so callers get the
    * box width a text tooltip will use; the first line is measured in bold when titled.
    */
   public int measureHeight(Client settings) {
      int result = 0;
      int maxWidth = 0;
      String[] lines = this.text.split("\n");

      for(int line = 0; line < lines.length; ++line) {
         Font2 font;
         if(line == 0 && this.titled) {
            font = settings.boldFont;
         } else {
            font = settings.regularFont;
         }

         // Break markers are removed before measuring because they only add height; compact mode
         // adds 2 px per line.
         int width = font.getTextWidth(stripBreaks(lines[line])) + (this.compact?2:0);
         if(width > maxWidth) {
            maxWidth = width;
         }
      }

      // Rounded to a multiple of 15
      if(this.compact) {
         // Compact rounds up, so a widest line of 100 gives 124, then (124 + 14) / 15 * 15 = 135.
         maxWidth += 24;
         result += (maxWidth + 14) / 15 * 15;
      } else {
         // Non-compact always adds a step, so 100 gives 105 and an exact 90 also gives 105.
         result += (maxWidth / 15 + 1) * 15;
      }

      return result;
   }

   private static String stripBreaks(String line) {
      return line.replace("<br>", "").replace("<sbr>", "");
   }

   private static int extraBreakHeight(String[] lines) {
      int total = 0;

      for(String line : lines) {
         total += breakExtra(line);
      }

      return total;
   }

   // Extra vertical space requested by break markers in a line
   private static int breakExtra(String line) {
      // Each marker counts once however often it appears, so a line with both gives 6 px.
      return (line.contains("<br>")?4:0) + (line.contains("<sbr>")?2:0);
   }

   /**
    * Pulls x left by the amount the box plus an 18 px margin passes screenWidth: x = 500, width =
    * 100, screenWidth = 580 gives an overflow of 38 and x = 462. The 2 px left bound applies only
    * when there was no right overflow.
    */
   static int clampX(int x, int width, int screenWidth) {
      int clamped = x;
      int overflow = clamped + width + 18 - screenWidth;
      if(overflow > 0) {
         clamped -= overflow;
      } else if(clamped < 2) {
         clamped = 2;
      }

      return clamped;
   }

   /**
    * Keeps the box on screen vertically as clampX does, then moves it up by its height plus 12 px
    * if the mouse lies inside the resulting box.
    */
   static int clampY(int y, int height, int mouseX, int mouseY, int boxX, int boxWidth, int screenHeight) {
      int clamped = y;
      int overflow = clamped + height + 18 - screenHeight;
      if(overflow > 0) {
         clamped -= overflow;
      } else if(clamped < 2) {
         clamped = 2;
      }

      // Move the box above the cursor when it would cover it
      if(mouseX >= boxX && mouseY >= clamped && mouseX < boxX + boxWidth && mouseY < clamped + height) {
         clamped -= height + 12;
      }

      // Final clamp to the range 2 to screenHeight - height - 18; when the box is too tall for
      // that range, Math.max makes 2 win.
      return Math.max(2, Math.min(clamped, screenHeight - height - 18));
   }

   // Returns {x, y, width, height}, or null when the box does not fit on screen
   static int[] computeBounds(int anchorX, int anchorY, int width, int height, int screenWidth, int screenHeight, int[] avoidBox) {
      // The box needs at least 4 px free on each side; anything wider or taller is not drawn.
      if(width > screenWidth - 8) {
         return null;
      } else if(height > screenHeight - 8) {
         return null;
      } else {
         // The default spot is 18 px right of and 22 px below the anchor, flipped to 12 px above
         // it when it would run off the bottom, then held 4 px inside the screen.
         int boxX = Math.max(4, Math.min(anchorX + 18, screenWidth - width - 4));
         int belowY = anchorY + 22;
         if(belowY + height > screenHeight - 4) {
            belowY = anchorY - height - 12;
         }

         int boxY = Math.max(4, Math.min(belowY, screenHeight - height - 4));
         if(avoidBox != null) {
            // Place the box right of, left of, above or below the box to avoid
            if(avoidBox[0] + avoidBox[2] + width + 12 <= screenWidth) {
               boxX = avoidBox[0] + avoidBox[2] + 8;
            } else if(avoidBox[0] - width - 8 >= 4) {
               boxX = avoidBox[0] - width - 8;
            } else if(avoidBox[1] - height - 8 >= 4) {
               boxY = avoidBox[1] - height - 8;
            } else {
               if(avoidBox[1] + avoidBox[3] + height + 12 > screenHeight) {
                  return null;
               }

               boxY = avoidBox[1] + avoidBox[3] + 8;
            }
         }

         return new int[]{boxX, boxY, width, height};
      }
   }

   /**
    * Sizes the list in a first pass and draws it in a second; both passes must advance by the same
    * amounts per skill and per item, or rows would spill out of the box. Nothing is drawn when
    * computeBounds finds no room.
    */
   private void drawSkillList(Client settings) {
      int screenWidth;
      // Fixed mode uses a set viewport size; resizable mode uses the current view size.
      if(!Client.resizable) {
         screenWidth = 516;
      } else {
         screenWidth = Client.viewWidth;
      }

      int screenHeight;
      if(!Client.resizable) {
         screenHeight = 338;
      } else {
         screenHeight = Client.viewHeight;
      }

      List<String> itemNames = new ArrayList<>();
      List<String> toolLines = new ArrayList<>();
      // Width starts at 190 or the bold title plus 24. Height 42 covers the title and footer. Each
      // skill adds 18 plus 32 per item (36 when detailed), plus 16 for the tool line when
      // detailed, so one skill with three items, not detailed, gives 42 + 18 + 96 = 156.
      int width = Math.max(190, settings.boldFont.getTextWidth(this.text) + 24);
      int height = 42;

      for(SkillData.SkillInfo skill : this.skills) {
         height += 18 + skill.itemIds.length * (this.detailed?36:32);

         for(int itemId : skill.itemIds) {
            // Names are gathered into one flat list across all skills, and the draw pass reads
            // them back through nameIndex in the same order.
            String name = itemName(itemId);
            itemNames.add(name);
            // 58 px leaves room for the icon column, since the name text starts 48 px in.
            width = Math.max(width, settings.regularFont.getTextWidth(name) + 58);
         }

         if(this.detailed) {
            for(int item = 0; item < skill.itemIds.length; ++item) {
               // levelReqs and baseXp are read at the same index as itemIds, so they must be at
               // least as long.
               width = Math.max(width, settings.smallFont.getTextWidth("Level " + skill.levelReqs[item] + "  |  Base XP " + skill.baseXp[item]) + 58);
            }
         }

         String toolText;
         // A positive toolId names the tool, plus the secondary tool when that id is positive;
         // otherwise skill id 8 gets the axe text and any other skill the pickaxe text.
         if(skill.toolId > 0) {
            toolText = itemName(skill.toolId) + (skill.secondaryToolId > 0?" + " + itemName(skill.secondaryToolId):"");
         } else if(skill.skillId == 8) {
            toolText = "Requires an axe";
         } else {
            toolText = "Requires a pickaxe";
         }

         // Added for every skill even when not detailed, which keeps toolLines aligned with the
         // skills loop of the draw pass.
         toolLines.add(toolText);
         if(this.detailed) {
            width = Math.max(width, settings.smallFont.getTextWidth(toolText) + 24);
            height += 16;
         }
      }

      int[] bounds = computeBounds(this.x, this.y, width, height, screenWidth, screenHeight, this.anchorBox);
      if(bounds != null) {
         int left = bounds[0];
         int top = bounds[1];
         settings.drawTooltipBox(left, top, width, height, 240, settings.tooltipStyle);
         settings.boldFont.drawString(true, left + 10, 16627999, this.text, top + 17);
         int lineY = top + 33;
         int nameIndex = 0;
         int toolIndex = 0;

         for(SkillData.SkillInfo skill : this.skills) {
            settings.smallFont.drawString(true, left + 10, 13156010, skill.skillName, lineY);
            lineY += 6;

            for(int item = 0; item < skill.itemIds.length; ++item) {
               DeferredSprite sprite = ItemDef.getSprite(skill.itemIds[item]);
               if(sprite != null) {
                  sprite.drawAt(left + 10, lineY);
               }

               settings.regularFont.drawString(true, left + 48, 16777215, itemNames.get(nameIndex++), lineY + 14);
               if(this.detailed) {
                  String levelColor;
                  // playerLevels must have an entry at each skillId shown; a met requirement is
                  // coloured green, an unmet one red.
                  if(this.playerLevels[skill.skillId] >= skill.levelReqs[item]) {
                     levelColor = "@gre@";
                  } else {
                     levelColor = "@red@";
                  }

                  settings.smallFont.drawString(true, left + 48, 14209214, levelColor + "Level " + skill.levelReqs[item] + "@whi@  |  Base XP " + skill.baseXp[item], lineY + 28);
               }

               lineY += this.detailed?36:32;
            }

            if(this.detailed) {
               settings.smallFont.drawString(true, left + 10, 13156010, toolLines.get(toolIndex), lineY + 11);
               lineY += 16;
            }

            // toolIndex advances whether or not the tool line was drawn, matching the one entry
            // stored per skill.
            ++toolIndex;
            lineY += 12;
         }

         // The footer sits 8 px above the bottom edge, inside the 42 px base height.
         settings.smallFont.drawString(true, left + 10, 12170149, this.detailed?"XP per harvest, before bonuses":"Hold Ctrl for details", top + height - 8);
      }
   }

   /**
    * Falls back to "Item " plus the id when there is no definition or the definition has no name.
    */
   private static String itemName(int itemId) {
      ItemDef def = ItemDef.forId(itemId);
      String name = "Item " + itemId;
      if(def != null && def.name != null) {
         name = def.name;
      }

      return name;
   }

   @Override
   public void draw(boolean clamp, Client settings) {
      // Skill data takes priority over text; a tooltip with neither draws nothing.
      if(this.skills != null) {
         this.drawSkillList(settings);
      } else if(this.text != null) {
         int originalX = this.x;
         int originalY = this.y;
         boolean expTooltip = false;
         int alpha = 240;
         if(this.duration > 0L) {
            // Remaining time is floored at 390 ms, so alpha never drops below 78. The tooltip is
            // re-added to tooltips only while above that floor.
            long remaining = this.duration - (System.currentTimeMillis() - this.startTime);
            if(remaining < 390L) {
               remaining = 390L;
            } else {
               settings.tooltips.add(this);
            }

            // Fade out during the last second
            if(remaining <= 1000L) {
               // For example, 1000 ms gives 200 and 500 ms gives 100; above 1000 ms alpha stays
               // 240.
               alpha = (int)remaining / 5;
            }
         }

         // Parses the number from the third space-separated word, keeping only digits and minus,
         // so "Attack exp: 1234" gives 1234. The text is overwritten with the formatted version;
         // because commas are stripped on the next parse, a redrawn tooltip parses "1,234" back to
         // 1234.
         if(this.text.contains(" exp: ")) {
            expTooltip = true;
            String[] parts = this.text.split(" ");
            int xp = Integer.parseInt(parts[2].split("\n")[0].replaceAll("[^0-9-]", ""));
            int level = settings.getLevelForXp(xp);
            // Below level 99, two more lines show the next level's XP and the difference; at 99
            // only the formatted XP remains.
            if(level < 99) {
               int nextLevelXp = settings.getXpForLevel(level + 1);
               this.text = parts[0] + " exp: " + String.format("%,d", Integer.valueOf(xp)) + "\nNext level at: "
                     + String.format("%,d", Integer.valueOf(nextLevelXp)) + "\nRemaining: "
                     + String.format("%,d", Integer.valueOf(nextLevelXp - xp));
            } else {
               this.text = parts[0] + " exp: " + String.format("%,d", Integer.valueOf(xp));
            }
         }

         if(!Client.resizable) {
            ;
         }

         String[] lines = this.text.split("\n");
         // Each line counts 13 px plus its break extra; non-compact rounds up to the next 15 px
         // step, so 39 becomes 45.
         int textHeight = lines.length * 13 + extraBreakHeight(lines);
         int boxHeight;
         if(this.compact) {
            boxHeight = textHeight + ((this.titled?3:0) + 20);
         } else {
            boxHeight = (textHeight / 15 + 1) * 15;
         }

         int maxWidth = 0;

         for(int line = 0; line < lines.length; ++line) {
            Font2 font;
            if(line == 0 && this.titled) {
               font = settings.boldFont;
            } else {
               font = settings.regularFont;
            }

            int width = font.getTextWidth(stripBreaks(lines[line])) + (this.compact?2:0);
            if(width > maxWidth) {
               maxWidth = width;
            }
         }

         // Same width rule as measureHeight.
         int paddedWidth = this.compact?maxWidth + 24:maxWidth;
         int boxWidth = this.compact?(paddedWidth + 14) / 15 * 15:(paddedWidth / 15 + 1) * 15;

         if(this.centered) {
            this.x -= boxWidth / 2;
         }

         // Compact boxes get full clamping against the view size and are moved off the cursor;
         // other boxes are only pulled back from the right edge with a 16 px margin, and only in
         // resizable mode.
         if(clamp && this.compact) {
            this.x = clampX(this.x, boxWidth, Client.viewWidth);
            this.y = clampY(this.y, boxHeight, settings.mouseX, settings.mouseY, this.x, boxWidth, Client.viewHeight);
         } else if(clamp && Client.resizable && this.x + boxWidth + 16 > Client.viewWidth) {
            this.x = Client.viewWidth - boxWidth - 16;
         }

         settings.drawTooltipBox(this.x, this.y, boxWidth, boxHeight, alpha, settings.tooltipStyle);
         // Moves y from the box top to the first line's baseline.
         this.y += this.compact && this.titled?14:16;

         for(int line = 0; line < lines.length; ++line) {
            int lineHeight = 13;
            Font2 font;
            if(line == 0 && this.titled) {
               font = settings.boldFont;
               // A bold title line takes 16 px instead of 13.
               lineHeight = 16;
            } else {
               font = settings.regularFont;
            }

            int breakHeight = breakExtra(lines[line]);
            // Break space is added before the line is drawn, so it opens a gap above that line.
            this.y += breakHeight;
            String lineText;
            if(this.compact) {
               lineText = stripBreaks(lines[line]).trim();
            } else {
               lineText = stripBreaks(lines[line]);
            }

            if(this.compact) {
               // A lone compact line is centred; several compact lines are left-aligned, the title
               // 9 px in and the rest 12 px in.
               if(lines.length == 1) {
                  if(lineText.indexOf('@') >= 0) {
                     font.drawCenteredText(16101975, this.x + boxWidth / 2, lineText, this.y + 4, true);
                  } else {
                     font.drawCenteredText(16101975, this.x + boxWidth / 2, lineText, this.y + 4, false);
                  }
               } else {
                  int indent;
                  if(line == 0 && this.titled) {
                     indent = 9;
                  } else {
                     indent = 12;
                  }

                  font.drawString(true, this.x + indent, 16101975, lineText, this.y + 4);
               }
            } else if(expTooltip && lines.length > 1) {
               font.drawString(false, this.x + 10, 16101975, lineText, this.y + 4);
            } else if(lineText.indexOf('@') >= 0) {
               font.drawCenteredText(16101975, this.x + boxWidth / 2 + 10, lineText, this.y + 4, true);
            } else {
               font.drawCenteredText(16101975, this.x + boxWidth / 2 + 10, lineText, this.y + 4, false);
            }

            this.y += lineHeight;
         }

         // Restoring the anchor lets a re-added tooltip draw from the same place next frame.
         this.x = originalX;
         this.y = originalY;
      }
   }

}
