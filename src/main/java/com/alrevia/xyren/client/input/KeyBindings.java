/*
 * Keeps one key binding per action slot in static parallel arrays. They are filled lazily from a
 * text file in the data directory the first time a guarded entry point calls ensureLoaded, and
 * saved again after every change. Key presses reach triggerKey, which looks up the slot and either
 * marks it held or asks the client to perform it once with the slot's stored menu action and
 * widget. Rebinding takes two calls: handleMenuClick starts it, and completeRebind or
 * applyActionChange finishes it. buildPanel creates the settings widgets, and refreshLabels keeps
 * their text matching the arrays.
 */
package com.alrevia.xyren.client.input;

import com.badlogic.gdx.Input;
import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.io.xyren.WidgetNames;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.Widget;
import com.alrevia.xyren.client.render.terrain.RenderSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class KeyBindings {

	/**
	 * A slot's index here is the index into every other per-action array, so all of them must keep
	 * this length (61) and order. The id ranges carry meaning elsewhere: 20–25 are chatbox
	 * options, 30–37 are held while pressed, and 59–70 accept a custom prayer or magic action.
	 */
	private static final int[] actionIds = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
		13, 14,
		20, 21, 22, 23, 24, 25,
		30, 31, 32, 33, 34, 35, 36, 37,
		50, 51, 52, 53, 54, 55,
		59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70,
		100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
		150, 151, 152, 153
	};

	/**
	 * Slots 0–13 are the tab grid, 14–19 are chatbox options and 20–60 are the remaining action
	 * rows; buildPanel depends on this split.
	 */
	public static final int actionCount = actionIds.length;

	public static final String[] actionLabels = {
		"Weapon tab", "Skill tab", "Quest tab", "Inventory tab",
		"Equipment tab", "Prayer tab", "Spellbook tab", "Clan chat tab",
		"Friends list tab", "Ignore list tab", "Logout tab", "Settings tab",
		"Emotes tab", "Music Tab",
		"Continue dialogue", "Chatbox option 1", "Chatbox option 2",
		"Chatbox option 3", "Chatbox option 4", "Chatbox option 5",
		"Bank X items", "Drop item & Bank all",
		"Zoom in / scroll up", "Zoom out / scroll down",
		"Camera up", "Camera down", "Camera left", "Camera right",
		"Respond to PM", "Close interface",
		"Special attack", "Quick prayers", "Taunt enemy", "Run mode",
		"Protect from Magic", "Protect from Range", "Protect from Melee",
		"Home Teleport", "Superheat Item", "High level alchemy", "Earth surge", "Fire surge", "Blood Barrage", "Ice Barrage", "Vengeance", "Spellbook Swap",
		"World map", "Equipment screen", "Price checker", "Kill logs",
		"Collection log", "Activity log", "Items kept on death",
		"Familiar ability", "Familiar attack", "Familiar call",
		"Familiar inventory",
		"Barbarian Village", "Grand Exchange", "Al-Kharid", "Falador"
	};

	/**
	 * Indexed by slot, so only the 14 tab slots that buildKeyRow draws may use it.
	 */
	private static final String[] actionShortNames = {
		"W", "S", "Q", "I", "E", "P", "M", "C",
		"F", "Ig", "L", "St", "Em", "Mu"
	};

	/**
	 * A value of -1 means unbound. The position matches actionIds, so slot 46 (World map) starts
	 * on M.
	 */
	private static final int[] defaultKeys = {
		Input.Keys.F1, Input.Keys.F2, Input.Keys.F3, Input.Keys.F4,
		Input.Keys.F5, Input.Keys.F6, Input.Keys.F7, Input.Keys.F8,
		Input.Keys.F9, Input.Keys.F10, 184, Input.Keys.F11,
		Input.Keys.F12, 183,
		Input.Keys.SPACE, Input.Keys.NUM_1, Input.Keys.NUM_2, Input.Keys.NUM_3,
		Input.Keys.NUM_4, Input.Keys.NUM_5,
		Input.Keys.SHIFT_LEFT, Input.Keys.CONTROL_LEFT,
		Input.Keys.Q, Input.Keys.E, Input.Keys.W, Input.Keys.S,
		Input.Keys.A, Input.Keys.D, Input.Keys.TAB, Input.Keys.ESCAPE,
		Input.Keys.R, Input.Keys.F, Input.Keys.T, Input.Keys.G,
		Input.Keys.NUM_6, Input.Keys.NUM_7, Input.Keys.NUM_8, Input.Keys.H,
		-1, -1, -1, -1, -1, -1, -1, -1, Input.Keys.M, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1
	};

	/**
	 * A value of -1 means no stored menu action, paired with the widget id at the same slot in
	 * defaultWidgetIds.
	 */
	private static final int[] defaultMenuActions = {
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, 200, 169, 169, 169, 169, 169, 169,
		169, 315, 626, 626, 626, 626, 626, 626, 646, 646,
		65000, 315, 315, 315, 315, 315,
		315, 626, 626, 315, 315, 315, 315, 315, 315
	};

	private static final int[] defaultWidgetIds = {
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1,
		-1, 0, 7537, 156, 40985, 152, 5621, 5622, 5623, 1195,
		1173, 1178, 19621, 19637, 12929, 12891, 30306, 30322, 65000,
		15201, 15203, 15205, 41130,
		41028, 15202, 38003, 38005, 38007, 38009,
		41001, 41002, 41004, 41003
	};

	/**
	 * These are the live values, always overwritten first from the defaults and then from the
	 * file. held is only set for ids 30–37 and only between triggerKey and a release.
	 */
	private static final int[] keys = new int[actionCount];
	private static final int[] menuActions = new int[actionCount];
	private static final int[] widgetIds = new int[actionCount];
	private static final boolean[] held = new boolean[actionCount];

	/**
	 * Holds the slot waiting for its next key press, or -1. pendingAction holds the slot waiting
	 * for a click on a prayer or magic action.
	 */
	public static int pendingRebind = -1;
	private static int pendingAction = -1;
	/**
	 * A generation token, or -1 when none is pending; see consumePending.
	 */
	private static long pendingCode = -1L;

	/**
	 * Each key button's widget id is this base plus its slot, so ids 35520–35580 are used and the
	 * next free id, 35581, is noteLineOneId.
	 */
	public static final int keyButtonBase = 35520;
	public static final int menuHeaderId = 35519;
	public static final int scrollWidgetId = 19527;
	public static final int closeWidgetId = 19529;
	public static final int resetWidgetId = 19530;
	public static final int restoreButtonId = 19531;
	public static final int restoreLabelId = 19532;
	public static final int noteLineOneId = 35581;
	public static final int noteLineTwoId = 35582;

	private static final int chatboxHeaderId = 35583;
	private static final int actionHeaderId = 35584;
	/**
	 * Each base is offset by the slot. With 61 slots, the background, short-label and action-label
	 * ranges cannot run into each other. Tab label boxes use only slots 0–13, which end at 35713.
	 */
	private static final int rowBackgroundBase = 35600;
	private static final int rowLabelBase = 35700;
	private static final int rowShortLabelBase = 35720;
	private static final int actionLabelBase = 35800;
	private static final int legacyMenuBase = 65000;
	/**
	 * A menu action at or above this value names an index into the target widget's actions array,
	 * equal to menuAction − 65012. For example, 65013 selects actions[1].
	 */
	private static final int menuActionOffset = 65012;
	/**
	 * Widgets in this range count as key buttons only if their action strings match; see
	 * indexOfWidget.
	 */
	private static final int keyWidgetStart = 19539;
	private static final int keyWidgetEnd = 19892;

	private static boolean loaded;

	private KeyBindings() {
	}

	/**
	 * Defaults are copied in before reading, so any slot the file leaves out keeps its default.
	 * save, which load may call, never calls back in here.
	 */
	private static void ensureLoaded() {
		if (loaded) {
			return;
		}
		resetArrays();
		load();
		loaded = true;
	}

	private static void resetArrays() {
		System.arraycopy(defaultKeys, 0, keys, 0, actionCount);
		System.arraycopy(defaultMenuActions, 0, menuActions, 0, actionCount);
		System.arraycopy(defaultWidgetIds, 0, widgetIds, 0, actionCount);
		for (int i = 0; i < held.length; i++) {
			held[i] = false;
		}
	}

	/**
	 * The ensureLoaded call comes first so that a later first access cannot load the file over the
	 * reset values.
	 */
	public static void resetBindings() {
		ensureLoaded();
		resetArrays();
		save();
	}

	public static int getKey(int action) {
		ensureLoaded();
		// An out-of-range slot reads as -1, the same as unbound.
		return action >= 0 && action < actionCount ? keys[action] : -1;
	}

	public static int getActionId(int action) {
		return action >= 0 && action < actionCount ? actionIds[action] : 0;
	}

	private static int indexOfAction(int actionId) {
		for (int i = 0; i < actionCount; i++) {
			if (actionIds[i] == actionId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * There are two ways to match. A key button from buildPanel maps straight back to its slot, so
	 * 35523 gives slot 3. Any other widget in the scanned range must carry the enter and remove
	 * action strings at [0] and [2], and its actionId is then looked up as an action id.
	 */
	private static int indexOfWidget(int widgetId) {
		if (widgetId >= keyButtonBase && widgetId < keyButtonBase + actionCount) {
			return widgetId - keyButtonBase;
		}
		if (widgetId < keyWidgetStart || widgetId > keyWidgetEnd
				|| Widget.widgets == null || widgetId >= Widget.widgets.length) {
			return -1;
		}
		Widget rsi = Widget.widgets[widgetId];
		if (rsi == null || rsi.actions == null || rsi.actions.length < 3
				|| !"Enter key binding".equals(rsi.actions[0])
				|| !"Remove key binding".equals(rsi.actions[2])) {
			return -1;
		}
		return indexOfAction(rsi.linkedActionId);
	}

	private static boolean isChatOption(int action) {
		int id = getActionId(action);
		return id >= 20 && id <= 25;
	}

	private static boolean isSpellOrPrayer(int action) {
		int id = getActionId(action);
		return id >= 59 && id <= 70;
	}

	private static boolean isTabKey(int actionId) { return actionId >= 30 && actionId <= 37; }

	/**
	 * Accepts codes 1–255 except Enter, Backspace and the arrows. Callers handle -1 (unbind) on
	 * their own.
	 */
	private static boolean isBindableKey(int code) {
		return code > 0 && code <= 255 && code != Input.Keys.ENTER
				&& code != Input.Keys.BACKSPACE && !isArrowKey(code);
	}

	private static boolean isArrowKey(int code) {
		return code == Input.Keys.RIGHT || code == Input.Keys.LEFT
				|| code == Input.Keys.UP || code == Input.Keys.DOWN;
	}

	private static boolean isTextKey(int code) {
		return (code >= Input.Keys.A && code <= Input.Keys.PERIOD)
				|| (code >= Input.Keys.NUM_0 && code <= Input.Keys.NUM_9)
				|| code == Input.Keys.SPACE
				|| (code >= Input.Keys.GRAVE && code <= Input.Keys.AT)
				|| (code >= Input.Keys.NUMPAD_0 && code <= 159)
				|| (code >= 161 && code <= 163);
	}

	/**
	 * Requires a logged-in player. A text key is then blocked only when typing is false and
	 * dialogueContinue is true. In triggerKey those are the dialogue-open and chat-input-active
	 * flags, so with chat input active and no dialogue, A goes to chat, while F1 still triggers.
	 */
	static boolean canTrigger(boolean loggedIn, boolean typing, boolean dialogueContinue, int code) {
		return loggedIn && (typing || !isTextKey(code) || !dialogueContinue);
	}

	private static boolean bindKey(Client client, int action, int code) {
		ensureLoaded();
		// A code of -1 clears the binding and skips the conflict pass. Any other unbindable code
		// fails without changing anything.
		if (action < 0 || action >= actionCount || (code != -1 && !isBindableKey(code))) {
			return false;
		}
		// Rebinding to the same key returns true without writing the file.
		if (keys[action] == code) {
			return true;
		}
		// The held state is released while the old key is still stored. releaseKeysFor matches by
		// key, so once the key changes it could no longer release this slot.
		releaseAction(client, action);
		if (code != -1) {
			// A key is used by at most one binding within the chatbox group and within the other group.
			for (int i = 0; i < actionCount; i++) {
				// For example, binding NUM_1 to Camera up clears NUM_1 from any other non-chat
				// slot but leaves Chatbox option 1 on NUM_1.
				if (i != action && isChatOption(i) == isChatOption(action) && keys[i] == code) {
					releaseAction(client, i);
					keys[i] = -1;
				}
			}
		}
		keys[action] = code;
		save();
		return true;
	}

	// Chatbox bindings take precedence while a dialogue is open.
	private static int findBindingFor(Client client, int code) {
		// The first matching slot wins. Outside a dialogue, chat slots are never matched.
		if (client != null && client.isDialogueOpen()) {
			for (int i = 0; i < actionCount; i++) {
				if (isChatOption(i) && keys[i] == code) {
					return i;
				}
			}
		}
		for (int i = 0; i < actionCount; i++) {
			if (!isChatOption(i) && keys[i] == code) {
				return i;
			}
		}
		return -1;
	}

	public static boolean triggerKey(Client client, int code) {
		ensureLoaded();
		if (client == null || code < 0 || !Client.hotkeysEnabled || client.isInputBlocked()) {
			return false;
		}
		boolean typing = client.isDialogueOpen();
		if (!canTrigger(Client.isLoggedIn(), typing, client.isChatInputActive(), code)) {
			return false;
		}
		int action = findBindingFor(client, code);
		if (action < 0) {
			return false;
		}
		int actionId = actionIds[action];
		// A chatbox slot is only performed while a dialogue is open.
		if (isChatOption(action) && !typing) {
			return false;
		}
		// Ids 30–37 stay held with the client until their key is released. Every other action
		// fires once per press, with its stored menu action and widget id.
		if (isTabKey(actionId)) {
			held[action] = true;
			client.setActionHeld(actionId, true);
		} else {
			client.performKeyAction(actionId, menuActions[action], widgetIds[action]);
		}
		return true;
	}

	public static boolean releaseKeysFor(Client client, int code) {
		ensureLoaded();
		boolean changed = false;
		for (int i = 0; i < actionCount; i++) {
			// Only held slots whose current key equals the code are released.
			if (held[i] && keys[i] == code) {
				releaseAction(client, i);
				changed = true;
			}
		}
		return changed;
	}

	public static void releaseHeldActions(Client client) {
		ensureLoaded();
		if (client == null) {
			return;
		}
		// Held flags are left as they are here, since only releaseAction clears them. On mobile,
		// each still-held camera id from 34 to 37 is applied again.
		for (int i = 0; i < actionCount; i++) {
			if (held[i]) {
				int actionId = actionIds[i];
				if (actionId >= 34 && actionId <= 37 && RenderSettings.isMobilePlatform()) {
					client.applyCameraAction(actionId);
				}
			}
		}
	}

	public static void releaseAll(Client client) {
		ensureLoaded();
		if (client == null) {
			return;
		}
		for (int i = 0; i < actionCount; i++) {
			releaseAction(client, i);
		}
	}

	private static void releaseAction(Client client, int action) {
		// The client is only told for a slot that was actually held, so releasing every slot sends
		// nothing for idle ones.
		if (held[action]) {
			held[action] = false;
			client.setActionHeld(actionIds[action], false);
		}
	}

	public static void beginRebind(Client client, int action) {
		ensureLoaded();
		if (client == null || action < 0 || action >= actionCount) {
			return;
		}
		// Any earlier prompt, armed action change or pending token is dropped before the new
		// prompt opens.
		cancelRebind(client);
		pendingRebind = action;
		client.showInputPrompt("Enter key binding for " + describeAction(action));
	}

	public static boolean completeRebind(Client client, int code) {
		if (pendingRebind < 0 || client == null) {
			return false;
		}
		int action = pendingRebind;
		// The pending slot is cleared before binding, so a rejected key does not leave the prompt
		// waiting.
		pendingRebind = -1;
		client.clearInputPrompt();
		// isBindableKey is checked here as well because bindKey would accept -1 as a removal.
		if (isBindableKey(code) && bindKey(client, action, code)) {
			Client.requestRedraw(true, client);
			client.pushMessage("Bound '" + describeAction(action) + "' to " + keyName(code) + ".", 0, "");
		} else {
			client.pushMessage(isArrowKey(code)
					? "Arrow keys are reserved for camera movement."
					: "That key is not supported for key bindings.",
					0, "");
		}
		refreshLabels();
		// Returns true whenever a rebind was pending, even if the key was rejected, so the press
		// is treated as consumed.
		return true;
	}

	public static void setPendingCode(long generation) {
		pendingCode = generation > 0 ? generation : -1L;
	}

	/**
	 * Returns true only once, for the generation stored by setPendingCode. A newer generation
	 * drops the stale token, and an older one leaves it. For example, with 7 pending, 7 returns
	 * true and clears it; 8 returns false and clears it; 6 returns false and keeps it.
	 */
	public static boolean consumePending(long generation) {
		if (generation <= 0) {
			return false;
		}
		if (pendingCode == generation) {
			pendingCode = -1L;
			return true;
		}
		if (pendingCode > 0 && generation > pendingCode) {
			pendingCode = -1L;
		}
		return false;
	}

	public static void clearPending() {
		pendingCode = -1L;
	}

	public static void cancelRebind(Client client) {
		pendingRebind = -1;
		pendingAction = -1;
		clearPending();
		if (client != null) {
			client.clearInputPrompt();
		}
	}

	/**
	 * client must not be null, because the final message is pushed without a check. Held actions
	 * are released before the reset, and resetBindings writes the defaults to the file.
	 */
	public static void restoreDefaults(Client client) {
		cancelRebind(client);
		releaseAll(client);
		resetBindings();
		refreshLabels();
		client.pushMessage("Key bindings restored to defaults.", 0, "");
	}

	public static boolean handleMenuClick(Client client, int opcode, int menuAction, int slot, int widgetId) {
		// Only opcodes from 65000 up are handled. menuAction is the index into a key button's
		// actions array: 0 enters a binding, 1 changes the action and 2 removes the binding.
		if (opcode < legacyMenuBase || menuAction < 0 || menuAction > 2) {
			return false;
		}
		int action = indexOfWidget(widgetId);
		// The slot argument must equal the widget's action id, so a click routed to a different
		// action's widget is refused.
		if (action < 0 || slot != actionIds[action]) {
			return false;
		}
		if (menuAction == 0) {
			beginRebind(client, action);
		} else if (menuAction == 1 && isSpellOrPrayer(action)) {
			cancelRebind(client);
			pendingAction = action;
			client.pushMessage("Click a Prayer or Magic action to bind to '" + describeAction(action) + "'.", 0, "");
		} else if (menuAction == 2) {
			cancelRebind(client);
			bindKey(client, action, -1);
			refreshLabels();
			client.pushMessage("Removed the '" + describeAction(action) + "' key binding.", 0, "");
		}
		return true;
	}

	public static boolean applyActionChange(Client client, int opcode, int widgetId) {
		if (pendingAction < 0) {
			return false;
		}
		int menuAction = opcode;
		// Opcodes from 2000 up to the offset are shifted down, so 2169 becomes 169. Values at or
		// above 65012 pass through unchanged as widget-action slots.
		if (menuAction >= 2000 && menuAction < menuActionOffset) {
			menuAction -= 2000;
		}
		boolean validAction = menuAction == 169 || menuAction == 315
				|| menuAction == 626 || menuAction == 646
				|| menuAction >= menuActionOffset && menuAction <= 65535;
		// A rejected click leaves pendingAction armed, so the next click on a prayer or magic
		// action can still be used.
		if (!validAction || WidgetNames.find(String.valueOf(widgetId)) == null) {
			return false;
		}
		int action = pendingAction;
		pendingAction = -1;
		menuActions[action] = menuAction;
		widgetIds[action] = widgetId;
		save();
		refreshLabels();
		client.pushMessage("Changed the action for '" + actionLabels[action] + "' to "
				+ describeAction(action) + ".", 0, "");
		return true;
	}

	public static void buildPanel(Widget panel, Font2[] fonts) {
		ensureLoaded();
		// There are 61 − 14 − 6 = 41 action rows. The child count is 59 (three headers plus 14 tab
		// rows of four children each) + 47 × 3 + 4 = 204. Indices 0–203 are filled, and the last
		// call does not increment.
		int rows = actionCount - 14 - 6;
		panel.setContentHeight(59 + (6 + rows) * 3 + 4);
		int child = 0;
		Widget.createText(menuHeaderId, "Menu Key Bindings", fonts, 2, 13408512, false, true);
		panel.addChild(child++, menuHeaderId, 10, 4);
		for (int i = 0; i < 14; i++) {
			// The tab grid has four columns 113 apart and rows 40 apart. For example, slot 5 sits
			// at (123, 62), and the last grid row is at y 142, before the next header at 186.
			child = buildKeyRow(panel, fonts, child, i, 10 + (i % 4) * 113, 22 + (i / 4) * 40);
		}
		int y = 186;
		Widget.createText(chatboxHeaderId, "Chatbox Key Bindings", fonts, 2, 13408512, false, true);
		panel.addChild(child++, chatboxHeaderId, 10, y);
		y += 20;
		for (int i = 14; i < 20; i++) {
			int row = i - 14;
			// Two columns 226 apart with 26-pixel rows. The six chat rows take three rows, so y is
			// advanced by 82 afterwards.
			child = buildActionRow(panel, fonts, child, i, 10 + (row % 2) * 226, y + (row / 2) * 26);
		}
		y += 82;
		Widget.createText(actionHeaderId, "Action Key Bindings", fonts, 2, 13408512, false, true);
		panel.addChild(child++, actionHeaderId, 10, y);
		y += 20;
		for (int i = 20; i < actionCount; i++) {
			int row = i - 14 - 6;
			child = buildActionRow(panel, fonts, child, i, 10 + (row % 2) * 226, y + (row / 2) * 26);
		}
		// The action header lands at y 288 and its rows start at 308. Forty-one rows take (41 + 1)
		// / 2 = 21 lines of 26, so noteY = 308 + 546 + 8 = 862, and the scroll limit is 942.
		int noteY = y + (rows + 1) / 2 * 26 + 8;
		Widget.createText(noteLineOneId, "Note: Magic and Prayer key bindings are customizable. You can use the",
				fonts, 1, 13408512, false, true);
		panel.addChild(child++, noteLineOneId, 14, noteY);
		Widget.createText(noteLineTwoId, "'Change key action' option to select different ones.",
				fonts, 1, 13408512, false, true);
		panel.addChild(child++, noteLineTwoId, 14, noteY + 16);
		Widget.createSprite(restoreButtonId, 2, 3, "Misc/BUTTON", 1.25F, 0.875F, "Restore all Key Bindings", 1);
		Widget.createText(restoreLabelId, "Restore all Key Bindings", fonts, 1, 16750592, false, true);
		// The button is read back from the cache after addButton so its hover fields can be set.
		Widget button = Widget.widgets[restoreButtonId];
		button.hoverType = -1;
		button.hoverText = "Restore all key bindings\nto their default value.";
		panel.addChild(child++, restoreButtonId, 12, noteY + 40);
		panel.addChild(child, restoreLabelId, 19, noteY + 48);
		panel.layoutHeight = noteY + 80;
	}

	private static int buildKeyRow(Widget panel, Font2[] fonts, int child, int action, int x, int y) {
		// The tab layout puts a background box under the key button and a label box to its right,
		// with the short name drawn over that box and the full label as hover text.
		createBox(rowBackgroundBase + action, 60, 19, 0x29251B);
		panel.addChild(child++, rowBackgroundBase + action, x, y + 9);
		child = buildKeyButton(panel, fonts, child, action, x, y + 12);
		createBox(rowLabelBase + action, 26, 26, 0x29251B);
		Widget.widgets[rowLabelBase + action].hoverText = actionLabels[action];
		panel.addChild(child++, rowLabelBase + action, x + 66, y + 6);
		Widget.createText(rowShortLabelBase + action, actionShortNames[action], fonts, 1, 0xFF981F, true, true);
		Widget shortLabel = Widget.widgets[rowShortLabelBase + action];
		shortLabel.width = 24;
		shortLabel.hoverText = actionLabels[action];
		panel.addChild(child++, rowShortLabelBase + action, x + 67, y + 12);
		return child;
	}

	/**
	 * Draws the description text, 150 wide, with the background box and key button placed 158 to
	 * its right.
	 */
	private static int buildActionRow(Widget panel, Font2[] fonts, int child, int action, int x, int y) {
		Widget.createText(actionLabelBase + action, describeAction(action), fonts, 1, 0xFF981F, false, true);
		Widget label = Widget.widgets[actionLabelBase + action];
		label.width = 150;
		label.height = 18;
		panel.addChild(child++, actionLabelBase + action, x + 2, y + 4);
		createBox(rowBackgroundBase + action, 60, 19, 0x29251B);
		panel.addChild(child++, rowBackgroundBase + action, x + 158, y + 1);
		return buildKeyButton(panel, fonts, child, action, x + 158, y + 4);
	}

	private static int buildKeyButton(Widget panel, Font2[] fonts, int child, int action, int x, int y) {
		int id = keyButtonBase + action;
		Widget.createText(id, keyName(keys[action]), fonts, 1, 0xFF981F, true, true);
		Widget widget = Widget.widgets[id];
		widget.actionType = 0;
		widget.width = 60;
		widget.height = 19;
		widget.tooltip = "Enter key binding";
		widget.hoverText = describeAction(action);
		widget.hoverType = -1;
		widget.clickable = true;
		// The action id is stored so that indexOfWidget and the slot check in handleMenuClick can
		// map a click back to this action.
		widget.linkedActionId = actionIds[action];
		// The positions match handleMenuClick's menuAction values. The middle entry is null unless
		// the slot is a spell or prayer, so "Change key action" only appears for those.
		widget.actions = new String[] {
			"Enter key binding", isSpellOrPrayer(action) ? "Change key action" : null, "Remove key binding"
		};
		panel.addChild(child++, id, x, y);
		return child;
	}

	private static void createBox(int id, int width, int height, int color) {
		Widget widget = Widget.getOrCreate(id);
		widget.type = 3;
		widget.actionType = 0;
		widget.width = width;
		widget.height = height;
		widget.alpha = 0;
		widget.hoverType = -1;
		widget.filled = true;
		widget.color = color;
	}

	public static void refreshLabels() {
		ensureLoaded();
		if (Widget.widgets == null) {
			return;
		}
		for (int i = 0; i < actionCount; i++) {
			// Panel widgets are only updated if buildPanel has already created them.
			Widget keyWidget = Widget.widgets[keyButtonBase + i];
			if (keyWidget != null) {
				keyWidget.text = keyName(keys[i]);
				keyWidget.hoverText = describeAction(i);
			}
			Widget actionWidget = Widget.widgets[actionLabelBase + i];
			if (actionWidget != null) {
				actionWidget.text = describeAction(i);
			}
		}
		// The upper bound is capped so that the scan never reads past the cache.
		int max = Math.min(keyWidgetEnd, Widget.widgets.length - 1);
		// For each key-binding widget in the scanned range, the key name goes into the widget just
		// before it, and for spell or prayer slots the action description goes into the widget
		// just after it.
		for (int id = keyWidgetStart; id <= max; id++) {
			int action = indexOfWidget(id);
			if (action < 0) {
				continue;
			}
			Widget key = Widget.widgets[id - 1];
			if (key != null) {
				key.text = keyName(keys[action]);
			}
			if (isSpellOrPrayer(action) && id + 1 < Widget.widgets.length) {
				Widget actionText = Widget.widgets[id + 1];
				if (actionText != null) {
					actionText.text = describeAction(action);
				}
			}
		}
	}

	private static String describeAction(int action) {
		if (action < 0 || action >= actionCount) {
			return "?:";
		}
		int widgetId = widgetIds[action];
		int menuAction = menuActions[action];
		String text = null;
		// The order of preference is: the target widget's own action string when the menu action
		// encodes an action slot, then the WidgetNames entry, then the fixed label.
		if (widgetId >= 0 && menuAction >= menuActionOffset && Widget.widgets != null
				&& widgetId < Widget.widgets.length) {
			Widget widget = Widget.widgets[widgetId];
			if (widget != null && widget.actions != null) {
				int slot = menuAction - menuActionOffset;
				if (slot >= 0 && slot < widget.actions.length) {
					text = widget.actions[slot];
				}
			}
		}
		if (isBlank(text) && widgetId >= 0) {
			text = WidgetNames.getName(String.valueOf(widgetId));
		}
		if (isBlank(text)) {
			text = actionLabels[action];
		}
		// Strips @...@ tag sequences and turns literal backslash-n pairs into spaces. If nothing
		// is left, the fixed label is used.
		text = text.replaceAll("@[A-Za-z0-9]+@", "").replace("\\n", " ").trim();
		if (text.isEmpty()) {
			text = actionLabels[action];
		}
		// For example, Protect from Magic with its defaults (widget 5621, menu action 169, below
		// the offset) and no WidgetNames entry gives "Protect from Magic @5621@:".
		return widgetId > 0 ? text + " @" + widgetId + "@:" : text + ":";
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static String keyName(int code) {
		// Negative codes, including the unbound -1, show as "None". If libGDX gives no name or
		// throws, the label falls back to "Key " plus the code.
		if (code < 0) {
			return "None";
		}
		try {
			String name = Input.Keys.toString(code);
			return name != null ? name : "Key " + code;
		} catch (RuntimeException ignored) {
			return "Key " + code;
		}
	}

	private static File file() {
		return new File(SignLink.getDataDirPath(), "keybindings.txt");
	}

	// Writes to a temporary file first and then moves it over the bindings file.
	private static void save() {
		Path temporary = null;
		try {
			Path target = file().toPath();
			// The temporary file is created in the target's directory, and both files must be on
			// the same file system for the atomic move.
			temporary = Files.createTempFile(target.getParent(), ".keybindings-", ".tmp");
			try (BufferedWriter out = new BufferedWriter(new FileWriter(temporary.toFile()))) {
				out.write("# Xyren / XYREN key bindings: action key menuAction widget\n");
				out.write("version 5\n");
				for (int i = 0; i < actionCount; i++) {
					// Each line holds four space-separated fields in slot order, the same fields
					// load reads back.
					out.write(actionIds[i] + " " + keys[i] + " " + menuActions[i] + " " + widgetIds[i] + "\n");
				}
			}
			try {
				Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException | IllegalStateException ex) {
			// Failures are only logged. The in-memory bindings stay as they are, and the file
			// keeps its previous contents.
			System.err.println("[Key bindings] Unable to save: " + ex.getMessage());
		} finally {
			if (temporary != null) {
				try {
					// After a successful move the temporary path no longer exists, so this only
					// removes a leftover from a failed write.
					Files.deleteIfExists(temporary);
				} catch (IOException ex) {
					System.err.println("[Key bindings] Unable to remove temporary file: " + ex.getMessage());
				}
			}
		}
	}

	private static void load() {
		File file = file();
		// If no file exists, the defaults from ensureLoaded stay in place.
		if (!file.exists()) {
			return;
		}
		int version = -1;
		boolean migrated = false;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.charAt(0) == '#') {
					continue;
				}
				String[] tokens = line.split("\\s+");
				// Data lines seen before a version line are skipped, because version is still -1.
				if (tokens.length >= 2 && tokens[0].equals("version")) {
					version = Integer.parseInt(tokens[1]);
					continue;
				}
				if (version < 4 || tokens.length < 4) {
					continue;
				}
				// Lines with unknown action ids are ignored, and slots the file never mentions
				// keep their defaults.
				int action = indexOfAction(Integer.parseInt(tokens[0]));
				if (action >= 0) {
					int storedKey = Integer.parseInt(tokens[1]);
					keys[action] = version >= 5 ? storedKey : convertLegacyKey(storedKey);
					int storedMenu = Integer.parseInt(tokens[2]);
					int storedWidget = Integer.parseInt(tokens[3]);
					// In version 4 files, a menu action and widget of 0 0 meant none, so they
					// become -1 -1.
					if (version < 5 && storedMenu == 0 && storedWidget == 0) {
						menuActions[action] = -1;
						widgetIds[action] = -1;
					} else {
						menuActions[action] = storedMenu;
						widgetIds[action] = storedWidget;
					}
				}
			}
			// Anything older than version 4 is thrown away in favour of the defaults. A version 4
			// file is written back as version 5 once reading ends.
			if (version < 4) {
				resetArrays();
			} else if (version == 4) {
				migrated = true;
			}
			removeConflicts();
		} catch (Exception ignored) {
			resetArrays();
		}
		if (migrated) {
			save();
		}
	}

	private static void removeConflicts() {
		for (int i = 0; i < actionCount; i++) {
			// Stored codes that can no longer be bound are cleared.
			if (keys[i] != -1 && !isBindableKey(keys[i])) {
				keys[i] = -1;
				continue;
			}
			for (int j = 0; j < i; j++) {
				// Within a group, the slot with the higher index keeps a shared key. For example,
				// if slots 20 and 22 both hold SHIFT_LEFT, slot 20 is cleared when i reaches 22.
				if (keys[i] != -1 && isChatOption(j) == isChatOption(i) && keys[j] == keys[i]) {
					keys[j] = -1;
				}
			}
		}
	}

	// Converts key codes stored by version 4 files to libGDX key codes.
	private static int convertLegacyKey(int code) {
		// Stored 0 meant unbound. Letters, digits, F1–F12 and numpad digits map by offset, so 67
		// becomes A + 2. Arrows, Enter and Backspace are mapped too, but removeConflicts then
		// clears them as unbindable. Unlisted codes become -1.
		if (code == 0) {
			return -1;
		}
		if (code >= 65 && code <= 90) {
			return Input.Keys.A + code - 65;
		}
		if (code >= 48 && code <= 57) {
			return Input.Keys.NUM_0 + code - 48;
		}
		if (code >= 112 && code <= 123) {
			return Input.Keys.F1 + code - 112;
		}
		if (code >= 96 && code <= 105) {
			return Input.Keys.NUMPAD_0 + code - 96;
		}
		switch (code) {
			case 8: return Input.Keys.BACKSPACE;
			case 9: return Input.Keys.TAB;
			case 10: return Input.Keys.ENTER;
			case 16: return Input.Keys.SHIFT_LEFT;
			case 17: return Input.Keys.CONTROL_LEFT;
			case 18: return Input.Keys.ALT_LEFT;
			case 27: return Input.Keys.ESCAPE;
			case 32: return Input.Keys.SPACE;
			case 33: return Input.Keys.PAGE_UP;
			case 34: return Input.Keys.PAGE_DOWN;
			case 35: return Input.Keys.END;
			case 36: return Input.Keys.HOME;
			case 37: return Input.Keys.LEFT;
			case 38: return Input.Keys.UP;
			case 39: return Input.Keys.RIGHT;
			case 40: return Input.Keys.DOWN;
			case 44: return Input.Keys.COMMA;
			case 45: return Input.Keys.MINUS;
			case 46: return Input.Keys.PERIOD;
			case 47: return Input.Keys.SLASH;
			case 59: return Input.Keys.SEMICOLON;
			case 61: return Input.Keys.EQUALS;
			case 91: return Input.Keys.LEFT_BRACKET;
			case 92: return Input.Keys.BACKSLASH;
			case 93: return Input.Keys.RIGHT_BRACKET;
			case 127: return Input.Keys.FORWARD_DEL;
			case 154: return 120;
			case 155: return Input.Keys.INSERT;
			case 192: return Input.Keys.GRAVE;
			case 222: return Input.Keys.APOSTROPHE;
			case 0xF000: return 183;
			case 0xF001: return 184;
			default: return -1;
		}
	}
}
