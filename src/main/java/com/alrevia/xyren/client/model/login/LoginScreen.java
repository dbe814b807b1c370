/*
 * Builds a login and character-picker screen as a list of immutable widgets each frame, draws
 * them, and routes pointer and key input back to their actions. buildSession reads a controller
 * snapshot, sizes a Layout, clears local input state when the controller's state key or generation
 * changes, and fills a WidgetBuilder with one of four panel layouts plus a status line and footer,
 * publishing the result as screenState. pressAt, dragTo and releaseAt must run in that order: a
 * drag either scrolls the world strip or card list, or ends as a click that runs the pressed
 * widget's action. A revision counter is stamped into every ScreenState, and each step that bumps
 * it makes older screens fail isSessionCurrent so input aimed at them is dropped.
 */
package com.alrevia.xyren.client.model.login;

import com.alrevia.xyren.client.LoadingManager;
import com.alrevia.xyren.client.ServerEndpoints;
import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.animation.SequenceDefinition;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.model.login.appearance.CharacterAppearance;
import com.alrevia.xyren.client.render.terrain.TerrainModelRenderer;
import com.alrevia.xyren.client.render.terrain.RenderSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Browser-first 3D login UI. Input and state live here.
 */
public final class LoginScreen {
   /**
    * Colours are packed RGB integers and alphas run up to 255, as handed to Draw.fillRect and the
    * font calls below.
    */
   private static final int COLOR_HIGHLIGHT = 14794104, COLOR_PANEL = 1313573,
         COLOR_MUTED = 13484507, COLOR_TEXT = 16183039;
   private static final int ALPHA_FAINT = 102, ALPHA_DIM = 116, ALPHA_MID = 145,
         ALPHA_STRONG = 208;

   private final LoginController controller;
   private final ScreenHost host;
   /**
    * Volatile because getSession reads it without the lock, while buildSession and reset write it
    * under the lock.
    */
   private volatile ScreenState screenState;
   /**
    * Keyed by account username; render drops every entry whose card was not drawn in that pass.
    */
   private final Map<String, AvatarState> avatars = new HashMap<>();
   /**
    * Next id given to a new AvatarState; it grows by one for each avatar created and is never
    * reused.
    */
   private int nextAvatarId = 0x925B;
   private final ScrollState accountScroll = new ScrollState(), worldScroll = new ScrollState();
   private String username = "", password = "", searchText = "";
   /**
    * Which text input has focus: -1 none, 0 username, 1 password, 2 search, matching
    * getActiveText.
    */
   private int focusedField = -1;
   private boolean worldMenuOpen, backdropMenuOpen;
   /**
    * Bumped whenever widget positions or actions change outside a rebuild; each ScreenState keeps
    * the value it was built with, and isSessionCurrent rejects input for a screen whose value no
    * longer matches.
    */
   private long revision;
   /**
    * Non-null only between pressAt and the matching releaseAt or cancel.
    */
   private DragState drag;
   /**
    * Id of the widget under an active press; drawWidget paints that widget as pressed, and the id
    * is cleared once the pointer moves past the drag threshold.
    */
   private volatile String hoveredId = "";
   /**
    * Per-frame animation step, clamped in render and added to each avatar's elapsed time in
    * drawAvatar.
    */
   private double animSpeed;
   private Font2 largeFont, smallFont;
   private ScreenImages images;
   /**
    * Ids of the filtered account list from the previous layoutAccounts call; restoreScroll
    * compares against it to tell whether the list changed.
    */
   private List<Long> lastAccountIds = Collections.emptyList();

   /**
    * Callbacks into the surrounding client for links, settings, music, backdrop, FPS, GL info,
    * world choice and the login lock.
    */
   public interface ScreenHost {
      void open(String relativePath);
      void openSettings();
      void toggleMusic();
      void close();
      int getBackgroundIndex();
      void setBackground(int index);
      void toggleFps();
      boolean isFpsShown();
      void showGlInfo();
      boolean isGlInfoAvailable();
      int getWorld();
      void selectWorld(int world);
      boolean isMusicOn();
      boolean isLoginLocked();
      void resetHostState();
   }

   public LoginScreen(LoginController controller, ScreenHost host) {
      this.controller = controller;
      this.host = host;
   }

   public ScreenState getSession() {
      return screenState;
   }

   /**
    * Rebuilds the screen on every call, so layout follows window size and controller state, then
    * draws each widget inside its own clip. The caller's Draw clip and the font scales are
    * restored in the finally block even if a draw throws, and avatar states for cards not drawn
    * this pass are dropped there too.
    */
   public void render(int sw, int sh, int mouseX, int mouseY, double animSpeed,
         int controlHeight, Font2 largeFont, Font2 smallFont, ScreenImages images,
         MfaState mfa, String notice) {
      ScreenState screen = buildSession(sw, sh, controlHeight, mfa, notice, System.nanoTime());
      this.largeFont = largeFont;
      this.smallFont = smallFont;
      this.images = images;
      this.animSpeed = Math.min(4.0, Math.max(0.01, animSpeed));
      Set<String> liveIds = new HashSet<>();
      int oldLeft = Draw.clipLeft, oldTop = Draw.clipTop, oldRight = Draw.clipRight, oldBottom = Draw.clipBottom;
      try {
         for (Widget widget : screen.widgets) {
            // The widget's clip area is intersected with the caller's clip, so a card inside the
            // scrolled list never draws outside either the list area or the caller's region.
            Rect clip = widget.clipArea.intersect(new Rect(oldLeft, oldTop, oldRight - oldLeft, oldBottom - oldTop));
            if (clip.width == 0 || clip.height == 0) {
               continue;
            }
            // The argument order is bottom, left, right, top, matching the restore call in the
            // finally block.
            Draw.setDrawingArea(clip.y + clip.height, clip.x, clip.x + clip.width, clip.y);
            drawWidget(widget, mouseX, mouseY, liveIds);
         }
      } finally {
         Draw.setDrawingArea(oldBottom, oldLeft, oldRight, oldTop);
         largeFont.setScale(1f);
         smallFont.setScale(1f);
         // A card scrolled out of view loses its animation state here and gets a new AvatarState
         // with a fresh id when it comes back.
         avatars.keySet().retainAll(liveIds);
      }
   }

   /**
    * Synchronized with the input methods because it reads and resets the same focus, scroll and
    * drag state. Every state except ACCOUNTS, and any MFA prompt, uses the narrow panel, and the
    * row height never drops below 48.
    */
   synchronized ScreenState buildSession(int sw, int sh, int controlHeight, MfaState mfa, String notice,
         long now) {
      LoginController.Snapshot snapshot = controller.snapshot();
      boolean narrowPanel = mfa != null || snapshot.state != LoginController.State.ACCOUNTS;
      Layout layout = new Layout(sw, sh, narrowPanel, Math.max(48, controlHeight));
      // An MFA screen is keyed by its factor id, so moving to a different factor counts as a new
      // screen just like a controller state change.
      String key = mfa == null ? snapshot.state.name() : "MFA:" + mfa.factorId;
      ScreenState previous = screenState;
      // On a new state key or controller generation the drag, focus and backdrop menu are dropped
      // and revision bumped; only a return to SIGN_IN also wipes credentials, search text, the
      // world menu and the list scroll.
      if (previous != null && (!previous.stateKey.equals(key)
            || previous.controllerEpoch != snapshot.generation)) {
         cancel();
         revision++;
         focusedField = -1;
         backdropMenuOpen = false;
         if (snapshot.state == LoginController.State.SIGN_IN) {
            searchText = "";
            username = "";
            password = "";
            worldMenuOpen = false;
            accountScroll.offset = 0f;
         }
      }
      // A new window size or row height moves every widget rectangle, so any press in progress is
      // cancelled and older screens are invalidated.
      if (previous != null && (previous.width != sw || previous.height != sh
            || previous.layout.rowHeight != layout.rowHeight)) {
         cancel();
         revision++;
      }
      // Inertial scrolling advances once per build, using the time since the previous build.
      accountScroll.advance(now);
      worldScroll.advance(now);

      // The host's login lock becomes the builder's busy flag, which addButton and addTextField
      // turn into disabled widgets.
      WidgetBuilder builder = new WidgetBuilder(layout, sw, sh, host.isLoginLocked());
      // Only the wide accounts panel gets style 1; drawWidget fills the background just for style
      // 0, so that panel draws as a frame without fill.
      builder.addStyledPanel(new Rect(layout.left, layout.top, layout.panelWidth, layout.panelHeight), mfa == null && snapshot.state == LoginController.State.ACCOUNTS);
      if (mfa != null) layoutMfa(builder, mfa, notice);
      else if (snapshot.state == LoginController.State.ACCOUNTS) layoutAccounts(builder, snapshot, previous);
      else if (snapshot.state == LoginController.State.OTHER) layoutOtherAccount(builder, snapshot);
      else layoutSignIn(builder, snapshot);
      if (mfa == null) {
         // The status line prefers the caller's notice, then the busy message, then the
         // controller's own status; notice is expected to be non-null here.
         String status = !notice.isEmpty() ? notice : builder.busy ? "Connecting to your world..." : snapshot.statusMessage;
         builder.addLabel(status, layout.left + 16, layout.top + layout.panelHeight - 21, layout.panelWidth - 32, 18, 2);
      }
      layoutFooter(builder);
      screenState = new ScreenState(builder.widgets, builder.listArea, builder.worldArea, layout, sw, sh, key, snapshot.generation, revision);
      return screenState;
   }

   /**
    * Serves SIGN_IN, PAIRING, RESTORING and any other state that is neither ACCOUNTS nor OTHER,
    * choosing headings, labels and buttons by the two flags below.
    */
   private void layoutSignIn(WidgetBuilder builder, LoginController.Snapshot snap) {
      Layout layout = builder.layout;
      int centerX = layout.left + layout.panelWidth / 2;
      int rowHeight = layout.rowHeight;
      boolean pairing = snap.state == LoginController.State.PAIRING;
      boolean restoring = snap.state == LoginController.State.RESTORING;
      boolean compact = layout.panelHeight < 320;
      builder.addHeading(restoring ? "RESTORE YOUR SIGN-IN" : pairing ? "FINISH SIGNING IN" : "WELCOME TO XYREN", layout.top + 14);
      builder.addLabel(pairing ? "Finish signing in in your browser." : restoring
            ? "Reconnecting to your Xyren account."
            : "One website account. All your characters.",
            layout.left + 16, layout.top + 44, layout.panelWidth - 32, 24, 1);

      // Compact panels put the actions at a fixed 74 px; taller ones centre them roughly, never
      // above 94 px. A 460 px panel gives max(94, 230 - 60) = 170 px below the top.
      int actionY = layout.top + (compact ? 74 : Math.max(94, layout.panelHeight / 2 - 60));
      // Two side-by-side buttons share the panel around its centre with 4 px on each side of it,
      // each capped at 220 px.
      int actionWidth = Math.min(220, (layout.panelWidth - 40) / 2);
      if (pairing) {
         builder.addLabel(snap.pairingCode, layout.left + 16, actionY, layout.panelWidth - 32, 34, 3);
         builder.addButton("browser", "Open browser", centerX - actionWidth - 4, actionY + 40, actionWidth, 1, "", false, false, controller::copyPairingCode);
         builder.addButton("cancel", "Cancel", centerX + 4, actionY + 40, actionWidth, 0, "", false, false, controller::resetToSignIn);
      } else if (restoring) {
         builder.addLabel(snap.busy ? "Checking your sign-in..." : "Waiting for connection...", layout.left + 16, actionY, layout.panelWidth - 32, 26, 2);
         builder.addButton("signout", "Use another account", centerX - Math.min(130, (layout.panelWidth - 32) / 2), actionY + 32, Math.min(260, layout.panelWidth - 32), 0, "", false, false, controller::signOut);
      } else {
         builder.addButton("signin", snap.busy ? "Checking sign-in..." : "Sign in to Xyren", centerX - Math.min(140, (layout.panelWidth - 32) / 2), actionY, Math.min(280, layout.panelWidth - 32), 1, "", snap.busy, false, controller::startSignIn);
         // The toggle flips controller.sessionPersisted directly, but the label reads the snapshot,
         // so the new state appears on the next build.
         builder.addButton("remember", snap.sessionPersisted ? "[x] Remember me for 8 hours" : "[ ] Remember me for 8 hours",
               layout.left + 16, actionY + rowHeight + 6, layout.panelWidth - 32, 2, "", snap.busy, snap.sessionPersisted,
               () -> { controller.sessionPersisted = !controller.sessionPersisted; });
      }
      // The register row sits one row plus 27 px above the panel bottom, just above the status
      // label.
      int register = layout.top + layout.panelHeight - rowHeight - 27;
      // The hint label needs 30 px above the register row and so appears only when there is clear
      // room below the action widgets.
      if (register > actionY + rowHeight * 2 + 38) {
         builder.addLabel("MFA and passkeys are handled on the website.", layout.left + 16, register - 30, layout.panelWidth - 32, 24, 1);
      }
      // Bottom edge of the lowest action widget in each mode; with rowHeight 48 the plain sign-in
      // mode ends at actionY + 102, and the register button is added only if it fits 6 px below
      // that.
      int pairedActionBottom = actionY + (pairing ? 40 + rowHeight : restoring ? 32 + rowHeight : rowHeight * 2 + 6);
      if (register >= pairedActionBottom + 6) {
         builder.addButton("register", "Create an account", centerX - Math.min(130, (layout.panelWidth - 32) / 2), register, Math.min(260, layout.panelWidth - 32), 2, "", false, false, () -> host.open(ServerEndpoints.siteUrl("/register")));
      }
   }

   /**
    * Lays out the header, search bar, optional world strip, the scrolled grid of character cards
    * with favourite and play buttons, a scrollbar when needed, and the bottom button row. The
    * world strip and card list are recorded in the builder so pressAt and scrollBy can find them.
    */
   private void layoutAccounts(WidgetBuilder builder, LoginController.Snapshot snap, ScreenState previous) {
      Layout layout = builder.layout;
      int x = layout.left + 12;
      int contentWidth = layout.panelWidth - 24;
      int rowHeight = layout.rowHeight;
      int gap = 8;
      boolean compactTopBar = layout.panelHeight < 360;
      boolean narrowBar = contentWidth < 500;
      // The header disappears when the world strip is open on a panel under 300 px tall, so the
      // strip and list still fit.
      int headerHeight = worldMenuOpen && layout.panelHeight < 300 ? 0 : compactTopBar ? 30 : 58;
      if (headerHeight > 0) {
         builder.addLabel(narrowBar ? "YOUR CHARACTERS" : "CHOOSE YOUR CHARACTER", x, layout.top + 5, contentWidth, compactTopBar ? headerHeight - 4 : 26, 2);
      }
      if (!compactTopBar) {
         // Integer division truncates the hours, so 7199 seconds shows as 1h.
         String secondaryStatus = snap.accountLabel + " / " + (controller.getSecondsUntilExpiry() / 3600) + "h remaining";
         builder.addLabel(secondaryStatus, x, layout.top + 31, contentWidth, 20, 1);
      }
      int barY = layout.top + headerHeight;
      int refreshWidth = narrowBar ? rowHeight : 98;
      int worldWidth = narrowBar ? rowHeight : 144;
      // The search field takes what the two buttons leave; a 1076 px content width gives 1076 -
      // 144 - 98 - 16 = 818 px.
      int searchWidth = contentWidth - worldWidth - refreshWidth - gap * 2;
      builder.addTextField("search", "Find a character", searchText, x, barY, searchWidth, 2, false);
      String worldText = narrowBar ? Integer.toString(host.getWorld()) : "World " + host.getWorld() + (worldMenuOpen ? "  -" : "  +");
      builder.addButton("world-toggle", worldText, x + searchWidth + gap, barY, worldWidth, 2, "globe", false, worldMenuOpen,
            () -> { worldMenuOpen = !worldMenuOpen; revision++; });
      builder.addButton("refresh", narrowBar ? (snap.charactersLoading ? "..." : "Refresh") : (snap.charactersLoading ? "Refreshing..." : "Refresh"),
            x + contentWidth - refreshWidth, barY, refreshWidth, 2, "", snap.charactersLoading, false, controller::refreshCharacters);

      int contentY = barY + rowHeight + 4;
      if (worldMenuOpen) {
         int arrowWidth = rowHeight, availableLeft = x + arrowWidth + 4;
         // The strip lies between the two arrow buttons with 4 px gaps, so it loses two arrow
         // widths plus 8 px.
         int availableWidth = contentWidth - arrowWidth * 2 - 8;
         builder.worldArea = new Rect(availableLeft, contentY, availableWidth, rowHeight);
         int cardWidth = Math.max(132, rowHeight * 2 + 12), cardGap = 8;
         int totalWidth = cardWidth * 5 + cardGap * 4;
         // With rowHeight 48 each card is 132 px and the five span 692 px, so a 400 px strip can
         // scroll 292 px.
         worldScroll.maxOffset = Math.max(0, totalWidth - availableWidth);
         worldScroll.clamp();
         builder.addButton("world-left", "<", x, contentY, arrowWidth, 2, "", worldScroll.offset <= 0, false,
               () -> worldScroll.nudge(-(cardWidth + cardGap)));
         builder.addButton("world-right", ">", x + contentWidth - arrowWidth, contentY, arrowWidth, 2, "",
               worldScroll.offset >= worldScroll.maxOffset, false, () -> worldScroll.nudge(cardWidth + cardGap));
         // World cards are clipped to the strip, so a partly scrolled card is cut off and can be
         // hit only in its visible part.
         builder.currentClip = builder.worldArea;
         for (int world = 1; world <= 5; world++) {
            // Copied per iteration because the lambda needs an effectively final value.
            int currentWorld = world;
            String zone = world == 1 ? " / Free" : world == 5 ? " / Dev" : " / Members";
            builder.addButton("world:" + world, "World " + world + zone,
                  availableLeft + (world - 1) * (cardWidth + cardGap) - (int) worldScroll.offset, contentY,
                  cardWidth, 0, "", false, host.getWorld() == world, () -> host.selectWorld(currentWorld));
         }
         builder.currentClip = builder.rootClip;
         contentY += rowHeight + 4;
      }
      // Top of the bottom button row, and so the lower limit of the card list.
      int listBottom = layout.top + layout.panelHeight - rowHeight - (compactTopBar ? 18 : 26);
      builder.listArea = new Rect(x, contentY, contentWidth, Math.max(12, listBottom - contentY - 4));
      List<ClientAccountApi.Account> visible = new ArrayList<>();
      // The search text is lower-cased and spaces and hyphens become underscores before a plain
      // substring match on username, so an empty search keeps every account.
      String needle = searchText.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
      for (ClientAccountApi.Account account : snap.accounts) {
         if (account.username.contains(needle)) {
            visible.add(account);
         }
      }
      // Columns are as many cards of at least max(220, rowHeight * 3 + 64) px as fit, at least one
      // and at most 2 on mobile or 4 elsewhere. A 1076 px width at rowHeight 48 fits (1060 + 8) /
      // 228 = 4.
      int columns = Math.min(RenderSettings.isMobilePlatform() ? 2 : 4, Math.max(1,
            (contentWidth - 16 + gap) / (Math.max(220, rowHeight * 3 + 64) + gap)));
      // 16 px are kept free on the right for the scrollbar; four columns in 1076 px give (1060 -
      // 24) / 4 = 259 px cards.
      int cardWidth = (contentWidth - 16 - (columns - 1) * gap) / columns;
      int cardHeight = rowHeight + 116;
      int rowPitch = cardHeight + gap;
      // Must run before lastAccountIds is overwritten, because it compares the new list with the
      // previous one.
      restoreScroll(previous, visible, columns, rowPitch);
      lastAccountIds = accountIds(visible);
      // Scroll range is the height of all card rows minus the trailing gap and the visible height;
      // nine cards in four columns at a 172 px pitch need 3 * 172 - 8 = 508 px of content.
      accountScroll.maxOffset = Math.max(0, ((visible.size() + columns - 1) / columns) * rowPitch
            - gap - builder.listArea.height);
      accountScroll.clamp();
      builder.currentClip = builder.listArea;
      for (int i = 0; i < visible.size(); i++) {
         ClientAccountApi.Account account = visible.get(i);
         int cardX = x + (i % columns) * (cardWidth + gap);
         int cardY = contentY + (i / columns) * rowPitch - (int) accountScroll.offset;
         // Cards wholly outside the list area get no widgets, so their avatars are not drawn and
         // render drops their state.
         if (cardY + cardHeight <= contentY || cardY >= contentY + builder.listArea.height) {
            continue;
         }
         // Cards carry no action, so widgetAt skips them and a press on a card either hits its
         // buttons or starts a list drag.
         builder.addWidget("card:" + account.id, account.getDisplayName(),
               new Rect(cardX, cardY, cardWidth, cardHeight), Kind.CARD, 0, "", false,
               account.favorite, null, account);
         builder.addWidget("favorite:" + account.id, snap.busyAccountIds.contains(account.id) ? "..." : "", new Rect(cardX + cardWidth - rowHeight - 6, cardY + 6, rowHeight, rowHeight),
               Kind.FAVORITE, 2, "", builder.busy || snap.busyAccountIds.contains(account.id),
               account.favorite, () -> controller.toggleAccount(account), account);
         builder.addButton("play:" + account.id, builder.busy ? "Connecting..." : "Play",
               cardX + 10, cardY + cardHeight - rowHeight - 10, cardWidth - 20, 1, "",
               snap.busy, false, () -> playAccount(account));
      }
      if (visible.isEmpty()) {
         builder.addLabel(snap.accounts.isEmpty() ? snap.charactersStatus : "No matching characters.",
               x + 8, contentY + Math.max(0, (builder.listArea.height - 30) / 2),
               contentWidth - 16, 30, 1);
      }
      builder.currentClip = builder.rootClip;
      if (accountScroll.maxOffset > 0f) {
         int trackHeight = builder.listArea.height;
         // The thumb length is proportional to the visible share of the content, but at least 28
         // px; a 400 px track with 600 px of scroll gives 400 * 400 / 1000 = 160 px.
         int thumbHeight = Math.min(trackHeight, Math.max(28, Math.round(trackHeight
               * trackHeight / (trackHeight + accountScroll.maxOffset))));
         // The thumb's position interpolates the scroll offset over the track left below the
         // thumb.
         int thumbY = contentY + Math.round((trackHeight - thumbHeight)
               * accountScroll.offset / accountScroll.maxOffset);
         // An empty action makes the thumb findable by widgetAt, so pressing it starts a scrollbar
         // drag in dragTo; a click on it runs nothing.
         builder.addWidget("scrollbar", "", new Rect(x + contentWidth - 12, thumbY, 12, thumbHeight),
               Kind.SCROLLBAR, 0, "", false, false, () -> {}, null);
      }

      // On narrow bars the three bottom buttons share the width; otherwise two are fixed and the
      // linked-accounts button takes the rest.
      int secondaryWidth = narrowBar ? (contentWidth - gap * 2) / 3 : 146;
      int signOutWidth = narrowBar ? secondaryWidth : 110;
      int linkedWidth = contentWidth - secondaryWidth - signOutWidth - gap * 2;
      // The state is set on the controller directly, so the next build sees a new key and resets
      // focus; focusedField is set afterwards here, yet that reset sets it back to -1.
      builder.addButton("other", "Other account", x, listBottom, secondaryWidth, 0, "", false, false, () -> {
         clearLogin();
         controller.state = LoginController.State.OTHER;
         focusedField = 0;
      });
      builder.addButton("manage", narrowBar ? "Link accounts" : "Manage linked accounts", x + secondaryWidth + gap, listBottom, linkedWidth, 2, "", false, false,
            () -> host.open(ServerEndpoints.siteUrl("/user/profile/in-game-accounts")));
      builder.addButton("signout", "Sign out", x + contentWidth - signOutWidth, listBottom, signOutWidth, 2, "", false, false, () -> {
         clearLogin();
         controller.signOut();
      });
   }

   /**
    * Keeps the topmost visible card at the same height on screen when a refresh reorders or
    * changes the filtered list. It does nothing during a drag, without a previous card area, or
    * when revision changed since the previous build, since those layouts were already invalidated
    * on purpose.
    */
   private void restoreScroll(ScreenState previous, List<ClientAccountApi.Account> visible, int columns,
         int rowPitch) {
      if (previous == null || previous.cardArea == null || drag != null
            || previous.revisionAtBuild != revision) {
         return;
      }
      Widget anchor = null;
      for (Widget widget : previous.widgets) {
         // Widgets are stored in list order, so the first card whose bottom lies below the list
         // top is the topmost at least partly visible card.
         if (widget.kind == Kind.CARD && widget.bounds.y + widget.bounds.height > previous.cardArea.y) {
            anchor = widget;
            break;
         }
      }
      if (anchor == null) {
         return;
      }
      for (int i = 0; i < visible.size(); i++) {
         if (visible.get(i).id == anchor.account.id) {
            int visibleY = anchor.bounds.y - previous.cardArea.y;
            // The offset moves only when the id list differs from last time; otherwise the current
            // offset and any inertia are kept. An anchor now at index 8 with four columns, a 172
            // px pitch and visibleY -20 gives 2 * 172 + 20 = 364, later clamped.
            if (!lastAccountIds.equals(accountIds(visible))) {
               accountScroll.offset = (i / columns) * rowPitch - visibleY;
            }
            return;
         }
      }
   }

   private List<Long> accountIds(List<ClientAccountApi.Account> accounts) {
      List<Long> ids = new ArrayList<>();
      for (ClientAccountApi.Account account : accounts) {
         ids.add(account.id);
      }
      return ids;
   }

   /**
    * Shows the username and masked password form for playing an account not in the list, with
    * submit and back buttons.
    */
   private void layoutOtherAccount(WidgetBuilder builder, LoginController.Snapshot snap) {
      Layout layout = builder.layout;
      int rowHeight = layout.rowHeight;
      int fieldWidth = Math.min(420, layout.panelWidth - 32);
      int fieldX = layout.left + (layout.panelWidth - fieldWidth) / 2;
      boolean compact = layout.panelHeight < 340;
      builder.addHeading("PLAY ANOTHER ACCOUNT", layout.top + 12);
      if (!compact) {
         builder.addLabel("This character's owner security checks still apply.",
               layout.left + 16, layout.top + 44, layout.panelWidth - 32, 28, 1);
      }
      int userY = layout.top + (compact ? 46 : 86), passY = userY + rowHeight + 8;
      builder.addTextField("username", "Character username", username, fieldX, userY, fieldWidth, 0, false);
      builder.addTextField("password", "Game password", password, fieldX, passY, fieldWidth, 1, true);
      // The buttons sit at the panel bottom but never overlap the password field on short panels.
      int buttonY = Math.max(passY + rowHeight + 8, layout.top + layout.panelHeight - rowHeight - 28);
      int buttonWidth = (fieldWidth - 8) / 2;
      builder.addButton("other-submit", "Sign in", fieldX, buttonY, buttonWidth, 1, "", snap.busy, false,
            this::submitCredentials);
      builder.addButton("back", "Back", fieldX + buttonWidth + 8, buttonY, buttonWidth, 0, "", false, false, () -> {
         clearLogin();
         controller.state = LoginController.State.ACCOUNTS;
      });
   }

   /**
    * Every label and callback comes from the MfaState; a null callback disables its button. The
    * code entry is a button that runs onCode, not a text field of this class.
    */
   private void layoutMfa(WidgetBuilder builder, MfaState mfa, String notice) {
      Layout layout = builder.layout;
      int rowHeight = layout.rowHeight;
      int fieldX = layout.left + 16, fieldWidth = layout.panelWidth - 32;
      builder.addHeading("VERIFY THIS ACCOUNT", layout.top + 10);
      String prompt = notice.isEmpty() ? mfa.message : notice;
      int y = layout.top + 42;
      builder.addLabel(prompt, fieldX, y, fieldWidth, 26, 1);
      y += 30;
      if (mfa.hasCodeField) {
         builder.addButton("mfa-code", mfa.codeHint, fieldX, y, fieldWidth, 0, "", mfa.onCode == null, false, mfa.onCode);
         y += rowHeight + 6;
         int modeWidth = mfa.hasDeviceOption ? (fieldWidth - 8) / 2 : fieldWidth;
         builder.addButton("mfa-mode", mfa.mode, fieldX, y, modeWidth, 2, "", mfa.onMode == null, false, mfa.onMode);
         if (mfa.hasDeviceOption) {
            builder.addButton("mfa-device", "Device key", fieldX + modeWidth + 8, y, modeWidth, 2, "", mfa.onDevice == null, false, mfa.onDevice);
         }
      }
      // The primary and secondary buttons always sit on the last row of the panel.
      int buttonWidth = (fieldWidth - 8) / 2, buttonY = layout.top + layout.panelHeight - rowHeight - 12;
      builder.addButton("mfa-primary", mfa.primaryLabel, fieldX, buttonY, buttonWidth, 1, "",
            !mfa.primaryEnabled, false, mfa.onPrimary);
      builder.addButton("mfa-secondary", mfa.secondaryLabel, fieldX + buttonWidth + 8, buttonY,
            buttonWidth, 0, "", false, false, mfa.onSecondary);
   }

   /**
    * Places six footer buttons in a grid of menuColumns columns under the panel and, while open, a
    * three-entry backdrop popup above it.
    */
   private void layoutFooter(WidgetBuilder builder) {
      Layout layout = builder.layout;
      int columns = layout.menuColumns;
      int buttonWidth = (layout.panelWidth - (columns - 1) * 6) / columns;
      int rowHeight = layout.rowHeight;
      String[] ids = {"settings", "music", "background", "fps", "gl", "close"};
      String[] labels = {"Settings", host.isMusicOn() ? "Music on" : "Music off", "Backdrop",
            host.isFpsShown() ? "FPS on" : "FPS off", "GL info", "Close"};
      String[] icons = {"settings", host.isMusicOn() ? "musicOn" : "musicOff", "", "", "gl", "close"};
      Runnable[] actions = {
            host::openSettings,
            host::toggleMusic,
            () -> { backdropMenuOpen = !backdropMenuOpen; revision++; },
            host::toggleFps,
            host::showGlInfo,
            host::close
      };
      for (int i = 0; i < ids.length; i++) {
         // Only the backdrop, FPS and GL buttons can show as selected: the backdrop while its menu
         // is open, FPS while shown, GL while available.
         builder.addButton(ids[i], labels[i], layout.left + (i % columns) * (buttonWidth + 6),
               layout.menuY + (i / columns) * (rowHeight + 6), buttonWidth, 2, icons[i], false,
               i == 2 ? backdropMenuOpen : i == 3 ? host.isFpsShown() : i == 4 && host.isGlInfoAvailable(), actions[i]);
      }
      if (!backdropMenuOpen) return;
      int menuWidth = Math.min(280, layout.panelWidth - 24), menuX = layout.left + (layout.panelWidth - menuWidth) / 2;
      // The popup sits three rows above the footer but never above 8 px below the panel top.
      int menuY = Math.max(layout.top + 8, layout.menuY - rowHeight * 3 - 34);
      // Added after the footer, so it draws on top and widgetAt, searching from the end, finds its
      // buttons first; the panel's empty action swallows clicks on its margin so widgets beneath
      // are not hit.
      builder.addPanel(new Rect(menuX - 8, menuY - 8, menuWidth + 16, rowHeight * 3 + 28));
      String[] names = {"Artwork", "Grand Exchange", "Animated scene"};
      for (int i = 0; i < names.length; i++) {
         int index = i;
         builder.addButton("background:" + i, names[i], menuX, menuY + i * (rowHeight + 6), menuWidth,
               0, "", false, host.getBackgroundIndex() == i, () -> {
                  host.setBackground(index); backdropMenuOpen = false; revision++;
               });
      }
   }

   /**
    * Starts a press: any earlier drag is cancelled and presses on screens that are no longer
    * current are ignored. The scroll target is chosen by region, so a press on a button inside the
    * list can still become a list drag, and its velocity is zeroed so the press stops inertia.
    */
   public synchronized void pressAt(ScreenState screen, int x, int y, long now) {
      cancel();
      if (!isSessionCurrent(screen)) {
         return;
      }
      Widget target = screen.widgetAt(x, y);
      ScrollState scroll = screen.worldArea != null && screen.worldArea.contains(x, y)
            ? worldScroll : screen.cardArea != null && screen.cardArea.contains(x, y)
            ? accountScroll : null;
      if (scroll != null) {
         scroll.velocity = 0f;
      }
      drag = new DragState(screen, target, scroll, x, y, now);
      hoveredId = target == null || target.disabled ? "" : target.id;
   }

   /**
    * A screen is current only if its size, build revision, controller generation and state key
    * match the latest build; non-MFA screens must also match the controller's live state, which
    * actions may set between builds.
    */
   private boolean isSessionCurrent(ScreenState screen) {
      ScreenState current = screenState;
      return screen != null && current != null
            && screen.width == current.width && screen.height == current.height
            && screen.revisionAtBuild == revision
            && screen.controllerEpoch == controller.snapshot().generation
            && screen.stateKey.equals(current.stateKey)
            && (screen.stateKey.startsWith("MFA:")
                  || screen.stateKey.equals(controller.state.name()));
   }

   public synchronized void dragTo(int x, int y, long now) {
      DragState active = drag;
      if (active == null) {
         return;
      }
      if (!isSessionCurrent(active.screen)) {
         cancel();
         return;
      }
      // At least 10 px, growing with row height; rowHeight 96 gives 16 px.
      int threshold = Math.max(10, active.screen.layout.rowHeight / 6);
      if (Math.abs(x - active.startX) > threshold || Math.abs(y - active.startY) > threshold) {
         active.dragged = true;
         hoveredId = "";
      }
      if (active.dragged && active.scroll != null) {
         // Delta is positive for leftward motion on the world strip and upward motion on the
         // card list.
         float delta = active.scroll == worldScroll ? active.x - x : active.y - y;
         // Thumb drags map pointer travel linearly onto the offset from where the press began;
         // with 240 px of travel and 600 px of scroll, 24 px down moves the content 60 px. Only
         // the card list has a scrollbar, hence cardArea.
         if (active.target != null && active.target.kind == Kind.SCROLLBAR) {
            float travel = Math.max(1, active.screen.cardArea.height - active.target.bounds.height);
            active.scroll.offset = active.startOffset + (y - active.startY)
                  * active.scroll.maxOffset / travel;
            active.scroll.velocity = 0f;
            active.scroll.clamp();
         } else {
            // The time step is held between 8 ms and 100 ms and the velocity to ±1800 px per
            // second, so very short or long gaps between events cannot give extreme flings.
            float seconds = Math.max(0.008f, Math.min(0.10f, (now - active.lastTime) / 1_000_000_000f));
            active.scroll.offset += delta;
            active.scroll.clamp();
            if (delta != 0f) {
               active.scroll.velocity = Math.max(-1800f, Math.min(1800f, delta / seconds));
            }
         }
      }
      active.x = x;
      active.y = y;
      active.lastTime = now;
   }

   /** Applies the final drag movement, then runs the pressed widget's action
    * after the first locked block has finished. */
   public void releaseAt(int x, int y, long now) {
      Runnable action = null;
      synchronized (this) {
         DragState active = drag;
         if (active == null) {
            return;
         }
         // Taken before dragTo overwrites lastTime, to measure how long the pointer rested before
         // release.
         long previousTime = active.lastTime;
         // dragTo cancels when the screen is no longer current, which sets drag to null and so
         // blocks the click below.
         dragTo(x, y, now);
         if (drag != null && !active.dragged && isSessionCurrent(active.screen) && active.target != null
               && !active.target.disabled && !host.isLoginLocked()) {
            // The click counts only if the widget still exists in the newest screen, is enabled,
            // has the same bounds, and the release lies inside the pressed widget's visible area,
            // so a layout change between press and release runs nothing.
            Widget current = screenState.findWidget(active.target.id);
            if (current != null && !current.disabled
                  && active.target.visibleBounds().contains(x, y)
                  && current.bounds.sameBounds(active.target.bounds)) {
               action = active.target.action;
            }
         }
         // A pause of over 100 ms before release drops the inertia, so holding still and then
         // letting go does not fling.
         if (active.scroll != null && now - previousTime > 100_000_000L) {
            active.scroll.velocity = 0f;
         }
         drag = null;
         hoveredId = "";
      }
      // The action runs after the drag is cleared and hoveredId reset, under the lock again
      // because actions change this object's fields.
      if (action != null) {
         synchronized (this) { host.resetHostState(); action.run(); }
      }
   }

   /**
    * Mouse wheel: the world strip follows whichever axis moved more, the list only the vertical
    * one, at 48 px per unit.
    */
   public synchronized void scrollBy(int x, int y, float dx, float dy) {
      ScreenState screen = screenState;
      if (screen == null) {
         return;
      }
      if (screen.worldArea != null && screen.worldArea.contains(x, y)) {
         worldScroll.nudge((Math.abs(dx) > Math.abs(dy) ? dx : dy) * 48f);
      } else if (screen.cardArea != null && screen.cardArea.contains(x, y)) {
         accountScroll.nudge(dy * 48f);
      }
   }

   /**
    * Ends any press and stops both inertial scrolls, without touching the screen or revision.
    */
   public synchronized void cancel() {
      drag = null;
      hoveredId = "";
      accountScroll.velocity = 0f;
      worldScroll.velocity = 0f;
   }

   /**
    * With screenState null the next build has no previous screen, so none of the state-change
    * resets run.
    */
   public synchronized void reset() {
      cancel();
      screenState = null;
      revision++;
   }

   private void playAccount(ClientAccountApi.Account account) {
      focusedField = -1;
      LoadingManager.hide();
      controller.openAccountWebsite(account);
   }

   /**
    * The username is checked trimmed but the password is not; the password field is emptied before
    * the controller gets it, while the username stays in the form.
    */
   private void submitCredentials() {
      if (username.trim().isEmpty() || password.isEmpty()) {
         controller.statusMessage = "Enter a username and game password.";
         return;
      }
      LoadingManager.hide();
      String submittedPassword = password;
      password = "";
      controller.openLink(username, submittedPassword);
   }

   /**
    * A null name becomes empty; outside SIGN_IN the form switches to OTHER with the password
    * focused and LoadingManager shown masked.
    */
   public synchronized void setUsername(String requested) {
      clearLogin();
      username = requested == null ? "" : requested;
      controller.forgetToken(username);
      if (controller.state != LoginController.State.SIGN_IN) {
         controller.state = LoginController.State.OTHER;
         focusedField = 1;
         LoadingManager.show("", true);
      }
   }

   /**
    * Clears the form, status and any press, and bumps revision so widgets on earlier screens stop
    * accepting input.
    */
   private void clearLogin() {
      username = "";
      password = "";
      focusedField = -1;
      LoadingManager.hide();
      host.resetHostState();
      controller.statusMessage = "";
      cancel();
      revision++;
   }

   /**
    * The MFA panel's code field: the other-account form's password field, emptied and focused for
    * name. Unlike setUsername it keeps the sign-in's ticket, since the world's login goes on with it.
    */
   public synchronized void focusMfaCode(String name) {
      clearLogin();
      username = name;
      controller.state = LoginController.State.OTHER;
      focusedField = 1;
   }

   public synchronized String getActiveText() {
      return focusedField == 0 ? username : focusedField == 1 ? password : focusedField == 2 ? searchText : "";
   }

   /**
    * True only while a screen exists and the focused field belongs to the current state's form.
    */
   public synchronized boolean isEditingField() {
      return screenState != null && ((controller.state == LoginController.State.OTHER
            && (focusedField == 0 || focusedField == 1))
            || (controller.state == LoginController.State.ACCOUNTS && focusedField == 2));
   }

   /**
    * Replaces the whole focused value rather than appending; onKeyPressed builds the full new
    * text. The password keeps printable ASCII up to 20 chars, other fields letters, digits, space,
    * underscore and hyphen up to 13, so "ab!c" in the username becomes "abc". With no focus
    * nothing is stored.
    */
   public synchronized void typeText(String text) {
      if (host.isLoginLocked()) {
         return;
      }
      String filtered = text == null ? "" : text.replaceAll(
            focusedField == 1 ? "[^ -~]" : "[^A-Za-z0-9 _-]", "");
      int maxLength = focusedField == 1 ? 20 : 13;
      String value = filtered.substring(0, Math.min(maxLength, filtered.length()));
      if (focusedField == 0) {
         username = value;
      } else if (focusedField == 1) {
         password = value;
      } else if (focusedField == 2 && !searchText.equals(value)) {
         searchText = value;
         accountScroll.nudge(-accountScroll.offset);
         revision++;
         cancel();
      }
   }

   /**
    * Escape peels back one layer per press: field focus, then the backdrop menu, then the world
    * menu, then it leaves the OTHER form or pairing. Enter, Tab, Backspace and printable codes
    * follow, with the first matching branch winning.
    */
   public synchronized void onKeyPressed(int keyCode) {
      if (host.isLoginLocked()) {
         return;
      }
      if (keyCode == 27) {
         cancel();
         revision++;
         if (focusedField >= 0) {
            focusedField = -1;
            LoadingManager.hide();
         } else if (backdropMenuOpen) {
            backdropMenuOpen = false;
         } else if (worldMenuOpen) {
            worldMenuOpen = false;
         } else {
            clearLogin();
            if (controller.state == LoginController.State.OTHER) {
               controller.state = LoginController.State.ACCOUNTS;
            } else if (controller.state == LoginController.State.PAIRING) {
               controller.resetToSignIn();
            }
         }
         return;
      }
      // Enter on the sign-in screen starts sign-in whatever field is focused.
      if ((keyCode == 10 || keyCode == 13) && controller.state == LoginController.State.SIGN_IN) {
         host.resetHostState();
         controller.startSignIn();
      } else if (keyCode == 9 && controller.state == LoginController.State.OTHER) {
         focusedField = focusedField == 0 ? 1 : 0;
         LoadingManager.show(getActiveText(), focusedField == 1);
      } else if ((keyCode == 10 || keyCode == 13) && controller.state == LoginController.State.OTHER) {
         if (focusedField == 0) {
            focusedField = 1;
            LoadingManager.show(password, true);
         } else {
            submitCredentials();
         }
      } else if ((keyCode == 10 || keyCode == 13) && focusedField == 2) {
         focusedField = -1;
         LoadingManager.hide();
      } else if (focusedField >= 0 && keyCode == 8) {
         // Backspace drops the last character by passing the shortened text back through typeText.
         String value = getActiveText();
         if (!value.isEmpty()) {
            typeText(value.substring(0, value.length() - 1));
         }
      } else if (focusedField >= 0 && keyCode >= 32 && keyCode <= 126) {
         // The printable code is appended as a char and then filtered by typeText like typed text.
         typeText(getActiveText() + (char) keyCode);
      }
   }

   /**
    * Draws one widget by kind: panels, labels and headings, account cards with their animated
    * avatar, the scrollbar thumb, text fields, and sprite buttons with an optional icon or star.
    */
   private void drawWidget(Widget widget, int mouseX, int mouseY, Set<String> liveIds) {
      Rect r = widget.bounds;
      // Hover uses the clipped bounds, so a part of a widget hidden by its clip never lights up.
      boolean hovered = !widget.disabled && widget.visibleBounds().contains(mouseX, mouseY);
      boolean pressed = widget.id.equals(hoveredId);
      if (widget.kind == Kind.PANEL) {
         if (widget.style == 0) {
            fillRect(r.x, r.y, r.width, r.height, COLOR_PANEL, ALPHA_DIM);
         }
         drawTiledFrame(r);
         return;
      }
      if (widget.kind == Kind.LABEL || widget.kind == Kind.HEADING) {
         // Style 3 labels use the large font at 1.8x and headings at 1.15x; render resets the
         // scales afterwards anyway.
         Font2 font = widget.kind == Kind.HEADING || widget.style == 3 ? largeFont : smallFont;
         font.setScale(widget.style == 3 ? 1.8f : widget.kind == Kind.HEADING ? 1.15f : 1.0f);
         // Text is drawn 5 px below the vertical middle as its baseline.
         drawText(font, truncateText(widget.text, r.width - 8, font), r.x + r.width / 2,
               r.y + r.height / 2 + 5, widget.style >= 2 || widget.kind == Kind.HEADING
                     ? COLOR_HIGHLIGHT : COLOR_MUTED, true);
         font.setScale(1f);
         return;
      }
      if (widget.kind == Kind.CARD) {
         // Marks this account's avatar as drawn so render keeps its state.
         liveIds.add(widget.account.username);
         // Requested on every frame for every visible card.
         controller.requestAccountHead(widget.account);
         fillRect(r.x, r.y, r.width, r.height, hovered ? 0x3F225E : 0x251238, 102);
         strokeRect(r.x, r.y, r.width, r.height, widget.selected ? COLOR_HIGHLIGHT : 0x9973BF, 190);
         fillRect(r.x + 1, r.y + 1, r.width - 2, 2, widget.selected ? COLOR_HIGHLIGHT : 0xB388DC, 190);
         int centerX = r.x + r.width / 2, avatarY = r.y + 48;
         drawImageContained(images.avatarFrame, centerX - 38, avatarY - 38, 76, 76, 0xff);
         drawAvatar(widget.account, centerX, avatarY + 2, hovered);
         drawText(largeFont, widget.account.getDisplayName(), centerX, r.y + 101, COLOR_TEXT, true);
         return;
      }
      if (widget.kind == Kind.SCROLLBAR) {
         fillRect(r.x, r.y, r.width, r.height, COLOR_HIGHLIGHT, 205);
         return;
      }
      if (widget.kind == Kind.FIELD) {
         fillRect(r.x, r.y, r.width, r.height, 0x180D29, ALPHA_MID);
         strokeRect(r.x, r.y, r.width, r.height, widget.selected ? 0xC18BFF : 0x82609F, 230);
         // The caret shows for half of each second while the field is focused.
         drawText(smallFont, truncateText(widget.text, r.width - 20, smallFont)
               + (widget.selected && System.currentTimeMillis() % 1000 < 500 ? "|" : ""),
               r.x + 10, r.y + r.height / 2 + 5, widget.style == 0 ? COLOR_MUTED : COLOR_TEXT, false);
         return;
      }
      // Style 1 picks the secondary sprites, style 2 the primary ones, anything else the plain
      // ones; hover or press chooses the hover variant.
      DeferredSprite background = widget.style == 1
            ? hovered || pressed ? images.secondaryHover : images.secondaryIdle
            : widget.style == 2
                  ? hovered || pressed ? images.primaryHover : images.primaryIdle
                  : hovered || pressed ? images.plainHover : images.plainIdle;
      drawImageStretched(background, r, widget.disabled ? 110 : hovered || pressed ? 235 : ALPHA_STRONG);
      if (widget.selected || pressed) {
         strokeRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, COLOR_HIGHLIGHT, pressed ? 255 : 180);
      }
      if (pressed) {
         fillRect(r.x + 3, r.y + 3, r.width - 6, r.height - 6, 0x000000, 55);
      }
      if (widget.kind == Kind.FAVORITE) {
         if (!widget.text.isEmpty()) {
            drawText(largeFont, widget.text, r.x + r.width / 2, r.y + r.height / 2 + 5,
                  COLOR_HIGHLIGHT, true);
         } else {
            drawStar(r.x + r.width / 2, r.y + r.height / 2, widget.selected
                  ? COLOR_HIGHLIGHT : COLOR_MUTED, widget.disabled ? 130 : 255);
         }
         return;
      }
      DeferredSprite icon = iconFor(widget.iconName, hovered);
      boolean globe = widget.iconName.equals("globe");
      // A world toggle narrower than 80 px shows only the number, drawn at the bottom right over
      // the globe.
      boolean compactGlobe = globe && r.width < 80;
      // Icons fill the row height minus 16 px, up to 22 px; the globe icon is fixed at 28 px.
      int iconSize = icon == null ? 0 : Math.min(22, r.height - 16);
      if (globe) {
         drawImageContained(images.globeBackdrop, r.x + 6, r.y + (r.height - 36) / 2, 36, 36, 255);
         iconSize = 28;
      }
      if (icon != null) {
         drawImageContained(icon, r.x + 10, r.y + (r.height - iconSize) / 2, iconSize, iconSize,
               widget.disabled ? 130 : 255);
      }
      // With an icon the text centre shifts right to leave its width plus 10 px free.
      int textCenter = r.x + (icon == null ? r.width / 2 : (r.width + iconSize + 10) / 2);
      int textBoundary = r.width - (icon == null ? 12 : iconSize + 18);
      if (!compactGlobe) {
         drawText(smallFont, truncateText(widget.text, textBoundary, smallFont), textCenter,
               r.y + r.height / 2 + 5, widget.disabled ? COLOR_MUTED
                     : widget.selected ? COLOR_HIGHLIGHT : COLOR_TEXT, true);
      } else {
         drawText(smallFont, widget.text, r.x + r.width - 9, r.y + r.height - 6, COLOR_TEXT, true);
      }
   }

   private DeferredSprite iconFor(String iconName, boolean hovered) {
      switch (iconName) {
         case "settings": return images.settingsIcon;
         case "musicOn": return images.musicOnIcon;
         case "musicOff": return images.musicOffIcon;
         case "close": return hovered ? images.closeHover : images.closeIdle;
         case "gl": return images.glIcon;
         case "globe": return hovered ? images.globeHover : images.globeIdle;
         default: return null;
      }
   }

   /**
    * Draws a nine-slice frame from frameTiles indexed row * 3 + col, where row picks the
    * horizontal slot and col the vertical one; the centre tile is skipped and edges are tiled in
    * steps of the corner size. Fewer than nine tiles falls back to a plain outline.
    */
   private void drawTiledFrame(Rect r) {
      if (images.frameTiles == null || images.frameTiles.length < 9) {
         strokeRect(r.x, r.y, r.width, r.height, COLOR_HIGHLIGHT, 210);
         return;
      }
      // The corner size is at most 15 and at most half the shorter side, but never below 1.
      int t = Math.max(1, Math.min(15, Math.min(r.width / 2, r.height / 2)));
      for (int part = 0; part < 9; part++) {
         int row = part / 3, col = part % 3;
         if (row == 1 && col == 1) {
            continue;
         }
         int startX = row == 0 ? r.x : row == 1 ? r.x + t : r.x + r.width - t;
         int startY = col == 0 ? r.y : col == 1 ? r.y + t : r.y + r.height - t;
         int partWidth = row == 1 ? r.width - t * 2 : t;
         int partHeight = col == 1 ? r.height - t * 2 : t;
         // A 100 px wide frame with t 15 has a 70 px top edge, tiled at offsets 0 to 60 with the
         // last tile trimmed to 10 px.
         for (int tx = 0; tx < partWidth; tx += t) {
            for (int ty = 0; ty < partHeight; ty += t) {
               drawImageStretched(images.frameTiles[part], new Rect(startX + tx, startY + ty,
                     Math.min(t, partWidth - tx), Math.min(t, partHeight - ty)), 205);
            }
         }
      }
   }

   /**
    * Stretches the sprite to fill the rectangle; a missing, unloaded or one-pixel sprite is
    * replaced by a flat fill so the shape still shows.
    */
   private static void drawImageStretched(DeferredSprite sprite, Rect r, int alpha) {
      if (sprite == null || !sprite.ensureLoaded() || sprite.width <= 1 || sprite.height <= 1) {
         fillRect(r.x, r.y, r.width, r.height, 0x492660, alpha);
         return;
      }
      sprite.drawSized(r.x + (r.width - sprite.width) / 2, r.y + (r.height - sprite.height) / 2,
            r.width / (float) sprite.width, r.height / (float) sprite.height, alpha, 0);
   }

   /**
    * Fits the sprite inside the box with one uniform scale and centres it; a 64 x 32 sprite in a
    * 76 x 76 box scales by 1.1875 to 76 x 38 and sits 19 px down. Missing or tiny sprites draw
    * nothing.
    */
   private static void drawImageContained(DeferredSprite sprite, int x, int y, int width, int height,
         int alpha) {
      if (sprite == null || !sprite.ensureLoaded() || sprite.width < 2 || sprite.height < 2) {
         return;
      }
      float scale = Math.min(width / (float) sprite.width, height / (float) sprite.height);
      int drawWidth = Math.round(sprite.width * scale);
      int drawHeight = Math.round(sprite.height * scale);
      drawImageStretched(sprite, new Rect(x + (width - drawWidth) / 2,
            y + (height - drawHeight) / 2, drawWidth, drawHeight), alpha);
   }

   /**
    * Builds a ten-point star, outer radius 14 and inner 6, starting straight up, then fills it row
    * by row: each scanline collects edge crossings, sorts them and fills the spans between pairs.
    */
   private static void drawStar(int centerX, int centerY, int rgb, int alpha) {
      double[] px = new double[10], py = new double[10];
      for (int i = 0; i < 10; i++) {
         double angle = -Math.PI / 2 + i * Math.PI / 5;
         double radius = i % 2 == 0 ? 14 : 6;
         px[i] = centerX + Math.cos(angle) * radius;
         py[i] = centerY + Math.sin(angle) * radius;
      }
      for (int y = centerY - 14; y <= centerY + 14; y++) {
         double[] hits = new double[10];
         int count = 0, j = 9;
         for (int i = 0; i < 10; j = i++) {
            // Counting a crossing only when the edge straddles the row, one end above and one not,
            // avoids counting a shared vertex twice.
            if (py[i] > y != py[j] > y) {
               hits[count++] = px[i] + (y - py[i]) * (px[j] - px[i]) / (py[j] - py[i]);
            }
         }
         Arrays.sort(hits, 0, count);
         for (int i = 0; i + 1 < count; i += 2) {
            int x = (int) Math.ceil(hits[i]);
            fillRect(x, y, (int) Math.floor(hits[i + 1]) - x + 1, 1, rgb, alpha);
         }
      }
   }

   /**
    * Animates and draws one character head. The starting frame comes from the username hash so
    * cards do not move in step; elapsed time grows by animSpeed each draw and the loop steps
    * frames, each lasting at least 1 so it ends. Any runtime failure keeps the last prepared
    * model.
    */
   private void drawAvatar(ClientAccountApi.Account account, int centerX, int baselineY, boolean hovered) {
      CharacterAppearance appearance = SessionStorage.appearanceFor(account.username);
      if (appearance == null) {
         return;
      }
      AvatarState avatar = avatars.get(account.username);
      if (avatar == null) {
         avatar = new AvatarState(nextAvatarId++);
         avatars.put(account.username, avatar);
      }
      try {
         LoginHeadBuilder.prepareAppearance(appearance);
         SequenceDefinition animation = SequenceDefinition.definitions != null && SequenceDefinition.definitions.length > 9840
               ? SequenceDefinition.definitions[9840] : null;
         if (animation != null && animation.frameCount > 0
               && animation.frame2IDS != null && animation.frameLengths != null) {
            int frameCount = Math.min(animation.frameCount, Math.min(
                  animation.frame2IDS.length, animation.frameLengths.length));
            if (frameCount > 0) {
               // A frame of -1, or one past the end, is replaced by floorMod of the hash; a hash
               // of -5 with 12 frames starts at frame 7.
               if (avatar.animState.animFrame < 0 || avatar.animState.animFrame >= frameCount) {
                  avatar.animState.animFrame = Math.floorMod(account.username.hashCode(), frameCount);
               }
               avatar.animState.animElapsed += animSpeed;
               while (avatar.animState.animElapsed > Math.max(1.0,
                     animation.getFrameDuration(avatar.animState.animFrame))) {
                  avatar.animState.animElapsed -= Math.max(1.0,
                        animation.getFrameDuration(avatar.animState.animFrame));
                  avatar.animState.animFrame = (avatar.animState.animFrame + 1) % frameCount;
               }
               // The previous prepared model is handed to the cache and replaced only when a new
               // one comes back.
               RenderModel model = LoginHeadBuilder.buildLoginHead(appearance, avatar.animState, 0);
               if (model != null && model.vertexCount > 0 && model.triangleCount > 0) {
                  TerrainModelRenderer.PreparedModel prepared =
                        TerrainModelRenderer.prepareModelCached(model, avatar.model);
                  if (prepared != null) {
                     avatar.model = prepared;
                  }
               }
            }
         }
      } catch (RuntimeException ignored) {
         // Keep the selector usable even if one model fails to build.
      }
      // Draws whichever model was last prepared for this avatar, slightly larger while the card is
      // hovered.
      TerrainModelRenderer.drawPreparedModel(avatar.model, centerX, baselineY,
            1984, 2112, hovered ? 0.155f : 0.140f);
   }

   private static void fillRect(int x, int y, int width, int height, int rgb, int alpha) {
      if (width > 0 && height > 0) {
         // Empty or negative sizes draw nothing.
         Draw.fillRect(x, y, width, height, rgb, alpha);
      }
   }

   /**
    * Draws a one-pixel outline as four filled strips.
    */
   private static void strokeRect(int x, int y, int width, int height, int rgb, int alpha) {
      fillRect(x, y, width, 1, rgb, alpha);
      fillRect(x, y + height - 1, width, 1, rgb, alpha);
      fillRect(x, y, 1, height, rgb, alpha);
      fillRect(x + width - 1, y, 1, height, rgb, alpha);
   }

   private static void drawText(Font2 font, String value, int centerX, int baselineY,
         int rgb, boolean centered) {
      if (value == null) {
         return;
      }
      if (centered) {
         font.drawCenteredText(rgb, centerX, value, baselineY, false);
      } else {
         font.drawString(false, centerX, rgb, value, baselineY);
      }
   }

   /**
    * Replaces '@' with spaces, then trims one character at a time until the text plus "..." fits;
    * if nothing fits, only "..." is returned.
    */
   private static String truncateText(String value, int maxWidth, Font2 font) {
      if (value == null) {
         return "";
      }
      String result = value.replace('@', ' ');
      if (font.getTextWidth(result) <= maxWidth) {
         return result;
      }
      while (!result.isEmpty() && font.getTextWidth(result + "...") > maxWidth) {
         result = result.substring(0, result.length() - 1);
      }
      return result + "...";
   }

   /**
    * Sprite slots filled by the caller; any may be null, which the draw helpers turn into a fill
    * or skip.
    */
   public static final class ScreenImages {
      public DeferredSprite secondaryIdle, secondaryHover, plainIdle, plainHover;
      public DeferredSprite primaryIdle, primaryHover, avatarFrame, globeIdle, globeHover, globeBackdrop;
      public DeferredSprite settingsIcon, musicOnIcon, musicOffIcon, closeIdle, closeHover, glIcon;
      public DeferredSprite[] frameTiles;
   }

   /**
    * Caller-supplied MFA prompt: the texts, which optional controls exist and their callbacks,
    * where a null callback disables its button.
    */
   public static final class MfaState {
      public String factorId, codeHint, mode, primaryLabel, secondaryLabel;
      public String message;
      public boolean hasCodeField, hasDeviceOption, primaryEnabled;
      public Runnable onPrimary, onSecondary, onCode, onMode, onDevice;
   }

   /**
    * One build's result: the widgets in drawing order, the scrollable areas, layout and the keys
    * isSessionCurrent compares. The widget list is copied and cannot be changed.
    */
   public static final class ScreenState {
      public final List<Widget> widgets;
      public final Rect cardArea, worldArea;
      public final Layout layout;
      public final int width, height;
      public final String stateKey;
      public final long controllerEpoch;
      private final long revisionAtBuild;

      ScreenState(List<Widget> widgets, Rect cardArea, Rect worldArea, Layout layout, int width,
            int height, String stateKey, long controllerEpoch, long revisionAtBuild) {
         this.widgets = Collections.unmodifiableList(new ArrayList<>(widgets));
         this.cardArea = cardArea;
         this.worldArea = worldArea;
         this.layout = layout;
         this.width = width;
         this.height = height;
         this.stateKey = stateKey;
         this.controllerEpoch = controllerEpoch;
         this.revisionAtBuild = revisionAtBuild;
      }

      /**
       * Returns the first widget with the id; the shell panel and backdrop popup share the id
       * "panel", so the shell is found.
       */
      public Widget findWidget(String id) {
         for (Widget widget : widgets) {
            if (widget.id.equals(id)) {
               return widget;
            }
         }
         return null;
      }

      /**
       * Searches from the end so the widget drawn last, on top, wins; only widgets with an action
       * can be hit.
       */
      Widget widgetAt(int x, int y) {
         for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = widgets.get(i);
            if (widget.action != null && widget.visibleBounds().contains(x, y)) {
               return widget;
            }
         }
         return null;
      }
   }

   /**
    * One drawable, clickable item; style's meaning depends on kind, and account is set only for
    * cards and their favourite buttons.
    */
   public static final class Widget {
      public final String id, text;
      public final Rect bounds, clipArea;
      public final boolean disabled, selected;
      private final Kind kind;
      private final String iconName;
      private final int style;
      private final Runnable action;
      private final ClientAccountApi.Account account;

      Widget(String id, String text, Rect bounds, Rect clipArea, Kind kind, int style, String iconName, boolean disabled, boolean selected,
            Runnable action, ClientAccountApi.Account account) {
         this.id = id; this.text = text; this.bounds = bounds; this.clipArea = clipArea; this.kind = kind;
         this.style = style; this.iconName = iconName; this.disabled = disabled;
         this.selected = selected; this.action = action; this.account = account;
      }

      /**
       * The part of the widget inside its clip, used for hover and hit tests.
       */
      public Rect visibleBounds() { return bounds.intersect(clipArea); }
   }

   /**
    * Negative sizes become zero, so the intersection of disjoint rectangles is empty and contains
    * nothing.
    */
   public static final class Rect {
      public final int x, y, width, height;

      public Rect(int x, int y, int width, int height) {
         this.x = x;
         this.y = y;
         this.width = Math.max(0, width);
         this.height = Math.max(0, height);
      }

      public boolean contains(int px, int py) {
         // Half-open: the right and bottom edges lie outside.
         return px >= x && px < x + width && py >= y && py < y + height;
      }

      /**
       * Overlap of two rectangles; (0, 0, 10, 10) with (5, 5, 10, 10) gives (5, 5, 5, 5).
       */
      Rect intersect(Rect other) {
         int left = Math.max(x, other.x), top = Math.max(y, other.y);
         return new Rect(left, top, Math.min(x + width, other.x + other.width) - left,
               Math.min(y + height, other.y + other.height) - top);
      }

      boolean sameBounds(Rect other) {
         return x == other.x && y == other.y && width == other.width && height == other.height;
      }
   }

   public static final class Layout {
      public final int left, top, panelWidth, panelHeight, menuY, menuColumns, rowHeight;

      public Layout(int sw, int sh, boolean narrow) {
         this(sw, sh, narrow, 48);
      }

      /**
       * With sw 1280, sh 800, wide and rowHeight 48: panelWidth 1100, 6 menu columns, a 48 px
       * footer, panelHeight min(720, 722) = 720, left 90, top max(6, 7) = 7 and menuY 733.
       */
      Layout(int sw, int sh, boolean narrow, int rowHeight) {
         this.rowHeight = rowHeight;
         panelWidth = Math.min(narrow ? 620 : 1100, Math.max(1, sw - 16));
         // Footer columns are how many buttons of at least max(84, rowHeight + 24) px fit with 6
         // px gaps, from 1 to 6.
         menuColumns = Math.max(1, Math.min(6, (panelWidth + 6)
               / (Math.max(84, rowHeight + 24) + 6)));
         // Height of enough rows for six footer buttons, without the last gap.
         int menuHeight = ((6 + menuColumns - 1) / menuColumns) * (rowHeight + 6) - 6;
         panelHeight = Math.min(narrow ? 460 : 720, Math.max(1, sh - menuHeight - 30));
         left = (sw - panelWidth) / 2;
         top = Math.max(6, (sh - panelHeight - menuHeight - 18) / 2);
         menuY = top + panelHeight + 6;
      }
   }

   /**
    * Collects widgets for one build; it is an inner class so text-field actions can set
    * focusedField. Every added widget takes currentClip, so layouts set it before a clipped region
    * and restore rootClip after.
    */
   private final class WidgetBuilder {
      final List<Widget> widgets = new ArrayList<>();
      final Layout layout;
      final Rect rootClip;
      final boolean busy;
      Rect currentClip, listArea, worldArea;

      WidgetBuilder(Layout layout, int width, int height, boolean busy) {
         this.layout = layout;
         rootClip = currentClip = new Rect(0, 0, width, height);
         this.busy = busy;
      }

      void addWidget(String id, String text, Rect bounds, Kind kind, int style, String iconName, boolean disabled,
            boolean selected, Runnable action, ClientAccountApi.Account account) {
         widgets.add(new Widget(id, text, bounds, currentClip, kind, style, iconName, disabled,
               selected, action, account));
      }

      void addPanel(Rect bounds) {
         addStyledPanel(bounds, false);
      }

      void addStyledPanel(Rect bounds, boolean shell) {
         addWidget("panel", "", bounds, Kind.PANEL, shell ? 1 : 0, "", false, false, () -> {}, null);
      }

      void addLabel(String text, int x, int y, int width, int height, int style) {
         // Label ids use the widget count, so they are unique within one build.
         addWidget("label:" + widgets.size(), text, new Rect(x, y, width, height), Kind.LABEL, style, "", false, false, null, null);
      }

      void addHeading(String text, int y) {
         addWidget("heading", text, new Rect(layout.left + 16, y, layout.panelWidth - 32, 26),
               Kind.HEADING, 0, "", false, false, null, null);
      }

      /**
       * Buttons are always one row tall and disabled whenever the builder is busy.
       */
      void addButton(String id, String text, int x, int y, int width, int style,
            String iconName, boolean disabled, boolean selected, Runnable action) {
         addWidget(id, text, new Rect(x, y, width, layout.rowHeight), Kind.BUTTON, style,
               iconName, disabled || busy, selected, action, null);
      }

      /**
       * Masked values show one '*' per character; an empty value shows the placeholder in the
       * muted style 0. Clicking focuses the field and calls LoadingManager.show with its text and
       * the mask flag.
       */
      void addTextField(String id, String placeholder, String value, int x, int y, int width, int field,
            boolean masked) {
         String display = masked ? value.replaceAll(".", "*") : value;
         addWidget(id, display.isEmpty() ? placeholder : display, new Rect(x, y, width, layout.rowHeight), Kind.FIELD,
               display.isEmpty() ? 0 : 1, "", busy, focusedField == field, () -> {
                  focusedField = field;
                  LoadingManager.show(getActiveText(), masked);
               }, null);
      }
   }

   private enum Kind { PANEL, LABEL, HEADING, BUTTON, FIELD, CARD, FAVORITE, SCROLLBAR }

   /**
    * One press in progress: the screen and widget it hit, the scroll it may move, its start point
    * and scroll offset, and the latest point and time.
    */
   private static final class DragState {
      final ScreenState screen;
      final Widget target;
      final ScrollState scroll;
      final int startX, startY;
      final float startOffset;
      int x, y;
      long lastTime;
      boolean dragged;

      DragState(ScreenState screen, Widget target, ScrollState scroll, int x, int y, long time) {
         this.screen = screen; this.target = target; this.scroll = scroll; this.x = x;
         this.startX = x; this.y = y; this.startY = y; this.lastTime = time;
         this.startOffset = scroll == null ? 0f : scroll.offset;
      }
   }

   /**
    * Scroll position in pixels, kept within 0 and maxOffset by clamp, with a velocity in pixels
    * per second for inertia.
    */
   private static final class ScrollState {
      float offset, maxOffset, velocity;
      long lastTime;

      void clamp() {
         offset = Math.max(0f, Math.min(maxOffset, offset));
      }

      /**
       * Direct moves stop inertia first, so wheel and arrow steps land exactly.
       */
      void nudge(float delta) {
         velocity = 0f;
         offset += delta;
         clamp();
      }

      /**
       * The first call moves nothing, and steps are capped at 50 ms. Speeds under 8 stop;
       * otherwise velocity decays by exp(-7 * seconds), about 0.894 per 16 ms frame, and stops
       * when clamping at an edge leaves the offset unchanged.
       */
      void advance(long now) {
         float seconds = lastTime == 0L ? 0f : Math.min(0.05f,
               (now - lastTime) / 1_000_000_000f);
         lastTime = now;
         if (Math.abs(velocity) < 8f) {
            velocity = 0f;
            return;
         }
         float startOffset = offset;
         offset += velocity * seconds;
         clamp();
         velocity *= Math.exp(-7f * seconds);
         if (startOffset == offset) {
            velocity = 0f;
         }
      }
   }

   /**
    * Per-account animation state; animFrame -1 makes drawAvatar choose the hash-based starting
    * frame on first draw.
    */
   private static final class AvatarState {
      final com.alrevia.xyren.client.model.Widget animState = new com.alrevia.xyren.client.model.Widget();
      TerrainModelRenderer.PreparedModel model;

      AvatarState(int id) {
         animState.id = id;
         animState.type = 6;
         animState.poseAnimationId = animState.animationId = 9840;
         animState.animFrame = -1;
      }
   }
}
