/*
 * Holds one key binding per game action in parallel arrays indexed by action index, loads them
 * lazily from a text file in the cache directory and writes the file back after every change. Key
 * presses go through tryActivate, which finds the bound action and either marks a held action or
 * asks RenderSettings to perform it with its stored menu action and widget. Releases go through
 * deactivate. The settings menu is built by buildMenu from widgets whose ids derive from the
 * action index. Its clicks flow through handleMenuClick into the key-entry or action-selection
 * states kept in static fields. completeKeyEntry and handleActionSelect resolve those states and
 * then refresh the widget labels.
 */
package com.alrevia.xyren.client.cursor;

import com.badlogic.gdx.Input;
import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.io.xyren.WidgetGeneration;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.model.Widget;
import com.alrevia.xyren.client.render.terrain.TerrainRenderer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Stores the player's key bindings for most tabs, prayers, magic, and chat buttons.
 */
public final class KeyBindings
{
	/**
	 * Action ids, one per action index, in the same order as actionNames and the default arrays,
	 * all 61 long. The id ranges define behaviour: 20–25 are chatbox actions, 30–37 are held
	 * actions, 59–70 are prayer or magic actions with a replaceable menu action.
	 */
	private static final int[] actionIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
		11, 12, 13, 14, 20, 21, 22, 23, 24, 25, 30, 31, 32, 33, 34, 35, 36, 37, 50, 51, 52, 53, 54, 55,
		59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109,110,
		150, 151, 152, 153
	};
	/**
	 * Equals 61. Every per-action array must have this length, because resetToDefaults copies
	 * actionCount entries from each default array.
	 */
	public static final int actionCount = actionIds.length;

	public static final String[] actionNames = {
		"Weapon tab", "Skill tab", "Quest tab", "Inventory tab", "Equipment tab", "Prayer tab", "Spellbook tab",
		"Clan chat tab", "Friends list tab", "Ignore list tab", "Logout tab", "Settings tab", "Emotes tab", "Music Tab",
		"Continue dialogue", "Chatbox option 1", "Chatbox option 2", "Chatbox option 3", "Chatbox option 4",
		"Chatbox option 5", "Bank X items", "Drop item & Bank all", "Zoom in / scroll up", "Zoom out / scroll down", "Camera up",
		"Camera down", "Camera left", "Camera right", "Respond to PM", "Close interface", "Special attack", "Quick prayers",
		"Taunt enemy", "Run mode", "Protect from Magic", "Protect from Range", "Protect from Melee", "Home Teleport", "Superheat Item",
		"High level alchemy", "Earth surge", "Fire surge", "Blood Barrage", "Ice Barrage", "Vengeance", "Spellbook Swap", "World map", "Equipment screen", "Price checker",
		"Kill logs", "Collection log" ,"Activity log", "Items kept on death", "Familiar ability",
		"Familiar attack", "Familiar call", "Familiar inventory", "Barbarian Village", "Grand Exchange", "Al-Kharid", "Falador"
	};

	/** Short labels shown on the menu tab icons. */
	private static final String[] tabLabels = {
		"W", "S", "Q", "I", "E", "P", "M", "C", "F", "Ig", "L",
		"St", "Em", "Mu"
	};

	/**
	 * Default key codes by action index, with -1 meaning unbound. They are stored in the current
	 * format, so the save file writes them unchanged.
	 */
	private static final int[] defaultKeyCodes = {
		131, 132, 133, 134, 135, 136, 137, 138, 139, 140,
		184, 141, 142, 183, 62, 8, 9, 10, 11, 12,
		59, 129, 45, 33, 51, 47, 29, 32, 61, 111,
		46, 34, 48, 35, 13, 14, 15, 36, -1, -1,
		-1, -1, -1, -1, -1, -1, 41, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1
	};

	/**
	 * Default menu action per index, passed to performAction for actions that are not held. A
	 * value of -1 means no menu action is set.
	 */
	private static final int[] defaultMenuActions = {
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, 200,
		169, 169, 169, 169, 169, 169, 169, 315, 626, 626,
		626, 626, 626, 626, 646, 646, 65000, 315, 315, 315,
		315, 315, 315, 626, 626, 315, 315, 315, 315, 315,
		315
	};

	/**
	 * Default widget id paired with defaultMenuActions at the same index. describeAction appends
	 * it to the label when it is above zero.
	 */
	private static final int[] defaultMenuWidgets = {
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, 0,
		7537, 156, 40985, 152, 5621, 5622, 5623, 1195, 1173, 1178,
		19621, 19637, 12929, 12891, 30306, 30322, 65000, 15201, 15203, 15205,
		41130, 41028, 15202, 38003, 38005, 38007, 38009, 41001, 41002, 41004,
		41003
	};

	/**
	 * Active key codes, or -1 when an action is unbound.
	 */
	private static final int[] keyCodes = new int[actionCount];

	/**
	 * Current menu actions. handleActionSelect can replace them for prayer and magic actions, and
	 * they are persisted as the third column of each file row.
	 */
	private static final int[] menuActions = new int[actionCount];

	/**
	 * Current widget ids, kept in step with menuActions and persisted as the fourth column.
	 */
	private static final int[] menuWidgets = new int[actionCount];

	/**
	 * Marks held actions (ids 30–37) whose key is down, so deactivate and deactivateAll release
	 * exactly the ones tryActivate set.
	 */
	private static final boolean[] activated = new boolean[actionCount];

	/**
	 * Index of the action waiting for a key press, or -1. It is set by beginKeyEntry and cleared
	 * by completeKeyEntry or cancelPending.
	 */
	public static int awaitingKeyIndex = -1;

	/** Action index waiting for the menu-entry of a prayer/magic spell, or -1. */
	private static int awaitingActionIndex = -1;

	/**
	 * A positive token, or -1 when none is pending. consumePendingToken matches against it.
	 */
	private static long pendingToken = -1L;

	/**
	 * Key-label widget ids are keyButtonBase + index, so they run from 35520 to 35580 for the 61
	 * actions, and findActionIndex reverses this.
	 */
	public static final int keyButtonBase = 35520;
	public static final int menuTitleWidget = 35519;
	public static final int helpWidgetOne = 19527;
	public static final int helpWidgetTwo = 19529;
	public static final int helpWidgetThree = 19530;
	public static final int restoreButtonWidget = 19531;
	public static final int restoreTextWidget = 19532;
	public static final int noteLineOneWidget = 35581;
	public static final int noteLineTwoWidget = 35582;
	private static final int chatboxTitleWidget = 35583;
	private static final int actionTitleWidget = 35584;
	/**
	 * Background boxes use 35600 + index. Label boxes (35700 + index) and icons (35720 + index)
	 * exist only for the 14 tab rows. Name texts (35800 + index) exist only for the remaining
	 * rows.
	 */
	private static final int toggleButtonBase = 35600;
	private static final int actionLabelBase = 35700;
	private static final int actionIconBase = 35720;
	private static final int actionNameBase = 35800;

	/**
	 * handleMenuClick ignores menu actions below this value.
	 */
	private static final int menuActionBase = 65000;
	/**
	 * handleActionSelect only shifts actions below this value. describeAction treats stored
	 * actions at or above it as an offset into the widget's action list.
	 */
	private static final int menuActionLimit = 65012;

	/**
	 * Inclusive range of widget ids that findActionIndex and refreshLabels inspect for binding
	 * entries, identified by their action texts.
	 */
	private static final int chatWidgetBase = 19539;

	private static final int chatWidgetLimit = 19892;

	private static boolean loaded;

	private KeyBindings()
	{
	}

	/**
	 * Lazy initialisation entered by every public reader of the bindings. Defaults are applied
	 * before load so any action missing from the file keeps its default.
	 */
	private static void ensureLoaded()
	{
		if (loaded)
		{
			return;
		}

		resetToDefaults();
		load();

		loaded = true;
	}

	/**
	 * Copies the defaults into the live arrays and clears every held flag. It does not write the
	 * file.
	 */
	private static void resetToDefaults()
	{
		System.arraycopy(defaultKeyCodes, 0, keyCodes, 0, actionCount);
		System.arraycopy(defaultMenuActions, 0, menuActions, 0, actionCount);
		System.arraycopy(defaultMenuWidgets, 0, menuWidgets, 0, actionCount);

		for (int i = 0; i < activated.length; i++)
		{
			activated[i] = false;
		}
	}

	/**
	 * Writes the defaults to disk, replacing any saved customisations. ensureLoaded runs first so
	 * a later lazy load cannot overwrite the reset.
	 */
	public static void resetBindings()
	{
		ensureLoaded();
		resetToDefaults();
		saveBindings();
	}

	public static int getKeyCode(int actionIndex)
	{
		ensureLoaded();

		// Returns -1 for an out-of-range index, the same value as an unbound action.
		return actionIndex >= 0 && actionIndex < actionCount ? keyCodes[actionIndex] : -1;
	}

	public static int getActionId(int actionIndex)
	{
		return actionIndex >= 0 && actionIndex < actionCount ? actionIds[actionIndex] : 0;
	}

	/**
	 * Linear search from action id to index, returning -1 for an id with no action. load uses it
	 * to skip file rows for unknown ids.
	 */
	private static int indexOfActionId(int actionId)
	{
		for (int i = 0; i < actionCount; i++)
		{
			if (actionIds[i] == actionId)
			{
				return i;
			}
		}

		return -1;
	}

	private static int findActionIndex(int widgetId)
	{
		// Key-label widgets map straight back: widget 35525 gives index 5.
		if (widgetId >= keyButtonBase && widgetId < keyButtonBase + actionCount)
		{
			return widgetId - keyButtonBase;
		}

		// Other widgets in the chat range count only if their first and third actions are the
		// binding texts. The action is then found through the widget's linkedActionId.
		if (widgetId >= chatWidgetBase && widgetId <= chatWidgetLimit && Widget.widgets != null && widgetId < Widget.widgets.length)
		{
			Widget widget = Widget.widgets[widgetId];

			if (widget == null || widget.actions == null || widget.actions.length < 3
				|| !"Enter key binding".equals(widget.actions[0]) || !"Remove key binding".equals(widget.actions[2]))
			{
				return -1;
			}

			return indexOfActionId(widget.linkedActionId);
		}

		return -1;
	}

	private static boolean isChatboxAction(int actionIndex)
	{
		int actionId = KeyBindings.getActionId(actionIndex);
		return actionId >= 20 && actionId <= 25;
	}

	private static boolean isPrayerOrMagic(int actionIndex)
	{
		int actionId = KeyBindings.getActionId(actionIndex);
		return actionId >= 59 && actionId <= 70;
	}

	private static boolean isToggleAction(int actionId)
	{
		return actionId >= 30 && actionId <= 37;
	}

	/**
	 * Allows codes 0–255 except ENTER and BACKSPACE. Pressing either during key entry therefore
	 * reports an unsupported key.
	 */
	private static boolean isBindableKey(int keyCode)
	{
		return keyCode >= 0 && keyCode <= 255
			&& keyCode != Input.Keys.ENTER
			&& keyCode != Input.Keys.BACKSPACE;
	}

	/**
	 * Binds keyCode to the action, or unbinds it when keyCode is -1, then saves. Any other action
	 * in the same group holding that key is unbound, so a key belongs to at most one chatbox
	 * action and at most one other action. findKeyIndex relies on this to pick between them.
	 */
	private static boolean assignKey(int actionIndex, int keyCode)
	{
		ensureLoaded();

		if (actionIndex < 0 || actionIndex >= actionCount)
		{
			return false;
		}

		if (keyCode != -1 && !isBindableKey(keyCode))
		{
			return false;
		}

		if (keyCode != -1)
		{
			for (int i = 0; i < actionCount; i++)
			{
				if (i != actionIndex && isChatboxAction(i) == isChatboxAction(actionIndex) && keyCodes[i] == keyCode)
				{
					keyCodes[i] = -1;
				}
			}
		}

		keyCodes[actionIndex] = keyCode;
		saveBindings();
		return true;
	}

	/**
	 * When a dialogue is open, chatbox actions are searched first, so a key bound in both groups
	 * triggers the chatbox action. Otherwise only non-chatbox actions can match.
	 */
	private static int findKeyIndex(RenderSettings settings, int keyCode)
	{
		if (settings != null && settings.isDialogueOpen())
		{
			for (int i = 0; i < actionCount; i++)
			{
				if (isChatboxAction(i) && keyCodes[i] == keyCode)
				{
					return i;
				}
			}
		}

		for (int i = 0; i < actionCount; i++)
		{
			if (!isChatboxAction(i) && keyCodes[i] == keyCode)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Letters, digits, space and the range MINUS..SLASH count as typing keys for canActivate.
	 */
	private static boolean isKeyboardKey(int keyCode)
	{
		return (keyCode >= Input.Keys.A && keyCode <= Input.Keys.Z)
			|| (keyCode >= Input.Keys.NUM_0 && keyCode <= Input.Keys.NUM_9)
			|| keyCode == Input.Keys.SPACE
			|| (keyCode >= Input.Keys.MINUS && keyCode <= Input.Keys.SLASH);
	}

	/**
	 * The binding fires only when enabled. If oddNumbered is true and chatOpen is false, typing
	 * keys are refused so they reach the text input, while other keys still fire. tryActivate
	 * passes chat-input state as oddNumbered and dialogue state as chatOpen.
	 */
	static boolean canActivate(final boolean enabled, final boolean chatOpen, final boolean oddNumbered,
	                           final int keyCode)
	{
		return enabled && (chatOpen || !isKeyboardKey(keyCode) || !oddNumbered);
	}

	/**
	 * Activates the key binding matching {@code keyCode}, if one is set and usable.
	 *
	 * @return true if the key was handled by a key binding.
	 */
	public static boolean tryActivate(RenderSettings settings, int keyCode)
	{
		// The file is loaded before any key is matched, so the first key press works with saved
		// bindings.
		ensureLoaded();

		if (settings == null || keyCode < 0 || !RenderSettings.keyBindingsEnabled || settings.isInputBlocked())
		{
			return false;
		}

		final boolean dialogueOpen = settings.isDialogueOpen();
		if (!canActivate(RenderSettings.isKeyInputEnabled(), dialogueOpen, settings.isChatInputActive(), keyCode))
		{
			return false;
		}

		int actionIndex = findKeyIndex(settings, keyCode);

		if (actionIndex < 0)
		{
			return false;
		}

		int actionId = actionIds[actionIndex];

		if (isChatboxAction(actionIndex) && !dialogueOpen)
		{
			return false;
		}

		// Held actions only set a flag here. The matching release comes from deactivate or
		// deactivateAll, and refreshMobileActions repeats ids 34–37 on mobile while they are held.
		if (isToggleAction(actionId))
		{
			activated[actionIndex] = true;
			settings.setActionHeld(actionId, true);
		}
		else
		{
			settings.performAction(actionId, menuActions[actionIndex], menuWidgets[actionIndex]);
		}

		return true;
	}

	/**
	 * Releases held actions bound to {@code keyCode}.
	 */
	public static boolean deactivate(RenderSettings settings, int keyCode)
	{
		ensureLoaded();

		boolean changed = false;

		// Matches by the current key code, so only actions still bound to the released key are
		// released.
		for (int i = 0; i < actionCount; i++)
		{
			if (activated[i] && keyCodes[i] == keyCode)
			{
				activated[i] = false;
				settings.setActionHeld(actionIds[i], false);
				changed = true;
			}
		}

		return changed;
	}

	public static void refreshMobileActions(RenderSettings settings)
	{
		ensureLoaded();

		if (settings == null)
		{
			return;
		}

		for (int i = 0; i < actionCount; i++)
		{
			if (activated[i])
			{
				int actionId = actionIds[i];

				// Only held ids 34–37 are repeated, and only on the mobile platform.
				if (actionId >= 34 && actionId <= 37 && TerrainRenderer.isMobilePlatform())
				{
					settings.repeatHeldAction(actionId);
				}
			}
		}
	}

	/**
	 * Releases every held action regardless of key, for example before restoreDefaults resets the
	 * bindings.
	 */
	public static void deactivateAll(RenderSettings settings)
	{
		ensureLoaded();

		if (settings == null)
		{
			return;
		}

		for (int i = 0; i < actionCount; i++)
		{
			if (activated[i])
			{
				activated[i] = false;
				settings.setActionHeld(actionIds[i], false);
			}
		}
	}

	public static void beginKeyEntry(RenderSettings settings, int index)
	{
		ensureLoaded();

		if (settings == null || index < 0 || index >= actionCount)
		{
			return;
		}

		// Drops any earlier key, action or token wait first, so only one rebind is pending at a
		// time.
		cancelPending(settings);
		awaitingKeyIndex = index;
		RenderSettings.requestRedraw(true, settings);

		settings.showPrompt("Enter key binding for " + describeAction(index));
	}

	/**
	 * Handles the key entered for a pending rebind.
	 *
	 * @return true if a rebind was pending and has been resolved.
	 */
	public static boolean completeKeyEntry(RenderSettings settings, int keyCode)
	{
		if (awaitingKeyIndex < 0)
		{
			return false;
		}

		// The pending index is cleared before assignKey runs, so a rejected key ends the entry
		// instead of waiting for another key.
		int keyIndex = awaitingKeyIndex;
		awaitingKeyIndex = -1;

		if (settings != null)
		{
			settings.clearPrompt();
		}

		if (!assignKey(keyIndex, keyCode))
		{
			settings.pushMessage("That key is not supported for key bindings.", 0, "");
		}
		else
		{
			RenderSettings.requestRedraw(true, settings);
			settings.pushMessage("Bound '" + describeAction(keyIndex) + "' to " + keyName(keyCode) + ".", 0, "");
		}

		refreshLabels();
		return true;
	}

	/**
	 * Zero and negative tokens are stored as -1, the "none" value.
	 */
	public static void setPendingToken(long token)
	{
		pendingToken = token > 0L ? token : -1L;
	}

	/**
	 * Returns true only for an exact match and clears the token. A larger token also discards the
	 * pending one. For example, with pending 5, token 5 returns true, token 7 returns false and
	 * clears it, and token 3 returns false and keeps 5.
	 */
	public static boolean consumePendingToken(long token)
	{
		if (token <= 0L)
		{
			return false;
		}

		if (pendingToken == token)
		{
			pendingToken = -1L;
			return true;
		}

		if (pendingToken > 0L && token > pendingToken)
		{
			pendingToken = -1L;
		}

		return false;
	}

	public static void clearPendingToken()
	{
		pendingToken = -1L;
	}

	public static void cancelPending(RenderSettings settings)
	{
		awaitingKeyIndex = -1;
		awaitingActionIndex = -1;
		clearPendingToken();

		if (settings != null)
		{
			settings.clearPrompt();
		}
	}

	/**
	 * Order matters: pending states and held actions are cleared before the arrays are reset, then
	 * the labels are redrawn from the new values.
	 */
	public static void restoreDefaults(RenderSettings settings)
	{
		cancelPending(settings);
		deactivateAll(settings);
		resetBindings();
		refreshLabels();

		settings.pushMessage("Key bindings restored to defaults.", 0, "");
	}

	/**
	 * Options 0, 1 and 2 match the three entries built by buildKeyWidget. The action id must equal
	 * the one for the clicked widget, otherwise the click is not consumed.
	 */
	public static boolean handleMenuClick(RenderSettings settings, int menuAction, int option, int actionId, int widgetId)
	{
		if (menuAction < menuActionBase || option < 0 || option > 2)
		{
			return false;
		}

		int index = findActionIndex(widgetId);

		if (index < 0 || actionId != actionIds[index])
		{
			return false;
		}

		if (option == 0)
		{
			beginKeyEntry(settings, index);
		}
		else if (option == 1 && isPrayerOrMagic(index))
		{
			cancelPending(settings);
			awaitingActionIndex = index;
			settings.pushMessage("Click a Prayer or Magic action to bind to '" + describeAction(index) + "'.", 0, "");
		}
		else if (option == 2)
		{
			cancelPending(settings);
			assignKey(index, -1);
			refreshLabels();
			settings.pushMessage("Removed the '" + describeAction(index) + "' key binding.", 0, "");
		}

		return true;
	}

	/**
	 * Handles the menu entry selected while rebinding a prayer/magic action.
	 */
	public static boolean handleActionSelect(RenderSettings settings, int menuAction, int menuWidget)
	{
		if (awaitingActionIndex < 0)
		{
			return false;
		}

		// Actions from 2000 up to 65011 are reduced by 2000, so 2626 is stored as 626.
		if (menuAction >= 2000 && menuAction < menuActionLimit)
		{
			menuAction -= 2000;
		}

		// These actions return false and keep the wait active, so the next selection can still be
		// bound.
		if (menuAction == 1107 || (menuAction >= 1004 && menuAction <= 1018))
		{
			return false;
		}

		// The wait ends here, before the widget check, so an unbindable selection also cancels it.
		int index = awaitingActionIndex;
		awaitingActionIndex = -1;

		// Only widgets known to the widget lookup can be bound.
		if (WidgetGeneration.findStyle(String.valueOf(menuWidget)) == null)
		{
			settings.pushMessage("This action cannot be bound.", 0, "");
			return true;
		}

		menuActions[index] = menuAction;
		menuWidgets[index] = menuWidget;
		saveBindings();
		refreshLabels();

		settings.pushMessage("Changed the action for '" + actionNames[index] + "' to " + describeAction(index) + ".", 0, "");
		return true;
	}

	/**
	 * Lays out three sections in 'root': the 14 tab rows in four columns 113 px apart and 40 px
	 * per row, then the 6 chatbox rows, then the remaining 41 action rows, each in two columns 226
	 * px apart and 26 px per row. slot is threaded through every helper so child slots stay
	 * consecutive.
	 */
	public static void buildMenu(Widget root, Font2[] fonts)
	{
		ensureLoaded();

		int slot = 0;
		int leftStart = 10;
		int menuRows = 14;
		int chatboxRows = 6;
		// Is 61 − 14 − 6 = 41, so the content height is 59 + 47 × 3 + 4 = 204.
		int actionRows = actionCount - menuRows - chatboxRows;

		root.setContentHeight(59 + (chatboxRows + actionRows) * 3 + 4);

		Widget.createText(menuTitleWidget, "Menu Key Bindings", fonts, 2, 0xCC9900, false, true);
		root.addChild(slot++, menuTitleWidget, leftStart, 4);

		for (int i = 0; i < menuRows; i++)
		{
			int rowStart = 22 + (i / 4) * 40;
			slot = buildKeyRow(root, fonts, slot, i, leftStart + (i % 4) * 113, rowStart);
		}

		int chatY = 186;
		Widget.createText(chatboxTitleWidget, "Chatbox Key Bindings", fonts, 2, 0xCC9900, false, true);
		root.addChild(slot++, chatboxTitleWidget, leftStart, chatY);
		chatY += 20;

		for (int i = menuRows; i < menuRows + chatboxRows; i++)
		{
			int side = i - menuRows;
			slot = buildActionRow(root, fonts, slot, i, leftStart + (side % 2) * 226, chatY + (side / 2) * 26);
		}

		// Six chatbox rows in two columns take three rows of 26 px, so the next title sits at 206
		// + 82 = 288.
		int actionY = chatY + 82;
		Widget.createText(actionTitleWidget, "Action Key Bindings", fonts, 2, 0xCC9900, false, true);
		root.addChild(slot++, actionTitleWidget, leftStart, actionY);
		actionY += 20;

		for (int i = menuRows + chatboxRows; i < actionCount; i++)
		{
			int side = i - menuRows - chatboxRows;
			slot = buildActionRow(root, fonts, slot, i, leftStart + (side % 2) * 226, actionY + (side / 2) * 26);
		}

		// Rounds up for an odd row count: (41 + 1) / 2 × 26 = 546. The note then sits at 308 + 546
		// + 8 = 862, and layoutHeight becomes 942.
		int actionRowsHeight = ((actionCount - menuRows - chatboxRows + 1) / 2) * 26;
		int noteY = actionY + actionRowsHeight + 8;
		Widget.createText(noteLineOneWidget, "Note: Magic and Prayer key bindings are customizable. You can use the", fonts, 1, 0xCC9900, false, true);
		root.addChild(slot++, noteLineOneWidget, leftStart + 4, noteY);
		Widget.createText(noteLineTwoWidget, "'Change key action' option to select different ones.", fonts, 1, 0xCC9900, false, true);
		root.addChild(slot++, noteLineTwoWidget, leftStart + 4, noteY + 16);

		Widget.createSprite(restoreButtonWidget, 2, 3, "Misc/BUTTON", 1.25f, 0.875f, "Restore all Key Bindings", 1);
		Widget.createText(restoreTextWidget, "Restore all Key Bindings", fonts, 1, 0xFF9800, false, true);
		Widget restore = Widget.widgets[restoreButtonWidget];
		restore.clickCursor = -1;
		restore.tooltip = "Restore all key bindings\nto their default value.";

		root.addChild(slot++, restoreButtonWidget, leftStart + 2, noteY + 32 + 8);
		root.addChild(slot++, restoreTextWidget, leftStart + 9, noteY + 32 + 16);

		root.layoutHeight = noteY + 80;
	}

	/**
	 * Builds one tab row: background box, key label, then a label box and a short text icon to its
	 * right. It returns the next free child slot.
	 */
	private static int buildKeyRow(Widget root, Font2[] fonts, int slot, int actionIndex, int x, int y)
	{
		configureWidget(toggleButtonBase + actionIndex, 60, 19, 0x29251B);
		root.addChild(slot++, toggleButtonBase + actionIndex, x, y + 9);

		int next = buildKeyWidget(root, fonts, slot, actionIndex, x, y + 12);

		configureWidget(actionLabelBase + actionIndex, 26, 26, 0x29251B);
		Widget.widgets[actionLabelBase + actionIndex].tooltip = actionNames[actionIndex];
		root.addChild(next++, actionLabelBase + actionIndex, x + 66, y + 6);

		Widget.createText(actionIconBase + actionIndex, tabLabels[actionIndex], fonts, 1, 0xFF981F, true, true);
		Widget icon = Widget.widgets[actionIconBase + actionIndex];
		icon.width = 24;
		icon.tooltip = actionNames[actionIndex];
		root.addChild(next++, actionIconBase + actionIndex, x + 67, y + 12);

		return next;
	}

	/**
	 * Builds a chatbox or action row: a 150 px description text, then the background box and key
	 * label 158 px to the right. It returns the next free slot.
	 */
	private static int buildActionRow(Widget root, Font2[] fonts, int slot, int actionIndex, int x, int y)
	{
		Widget.createText(actionNameBase + actionIndex, describeAction(actionIndex), fonts, 1, 0xFF981F, false, true);
		Widget name = Widget.widgets[actionNameBase + actionIndex];
		name.width = 150;
		name.height = 18;
		root.addChild(slot++, actionNameBase + actionIndex, x + 2, y + 4);

		configureWidget(toggleButtonBase + actionIndex, 60, 19, 0x29251B);
		root.addChild(slot++, toggleButtonBase + actionIndex, x + 158, y + 1);

		return buildKeyWidget(root, fonts, slot, actionIndex, x + 158, y + 4);
	}

	/**
	 * The key label is the clickable part of each row. Its three actions drive handleMenuClick,
	 * with a null middle entry for actions whose menu action cannot be changed.
	 */
	private static int buildKeyWidget(Widget root, Font2[] fonts, int slot, int actionIndex, int x, int y)
	{
		int widgetId = keyButtonBase + actionIndex;

		Widget.createText(widgetId, keyName(keyCodes[actionIndex]), fonts, 1, 0xFF981F, true, true);
		Widget widget = Widget.widgets[widgetId];
		widget.clickMode = 0;
		widget.width = 60;
		widget.height = 19;
		widget.hoverText = "Enter key binding";
		widget.tooltip = describeAction(actionIndex);
		widget.clickCursor = -1;
		widget.clickable = true;
		widget.linkedActionId = actionIds[actionIndex];
		widget.actions = new String[]{"Enter key binding",
			isPrayerOrMagic(actionIndex) ? "Change key action" : null,
			"Remove key binding"};

		root.addChild(slot++, widgetId, x, y);
		return slot;
	}

	/**
	 * Uses getOrCreate, so rebuilding the menu reuses an existing widget and resets its fields.
	 */
	private static void configureWidget(int id, int width, int height, int color)
	{
		Widget widget = Widget.getOrCreate(id);
		widget.type = 3;
		widget.clickMode = 0;
		widget.width = width;
		widget.height = height;
		widget.scrollPosition = 0;
		widget.clickCursor = -1;
		widget.selectable = true;
		widget.color = color;
	}

	/**
	 * Refreshes the key binding labels.
	 */
	public static void refreshLabels()
	{
		ensureLoaded();

		if (Widget.widgets == null)
		{
			return;
		}

		for (int i = 0; i < actionCount; i++)
		{
			Widget widget = Widget.widgets[keyButtonBase + i];

			if (widget != null)
			{
				widget.label = keyName(keyCodes[i]);
				widget.tooltip = describeAction(i);
			}

			Widget nameWidget = Widget.widgets[actionNameBase + i];

			if (nameWidget != null)
			{
				nameWidget.label = describeAction(i);
			}
		}

		// Clamped so widgets i - 1 and i + 1 are looked up only inside the array.
		int max = Math.min(chatWidgetLimit, Widget.widgets.length - 1);

		for (int i = chatWidgetBase; i <= max; i++)
		{
			int idx = findActionIndex(i);

			if (idx < 0)
			{
				continue;
			}

			// For binding widgets in the chat range, the key text goes in the widget just before
			// it, and for prayer or magic actions the description goes in the widget just after
			// it.
			Widget prev = Widget.widgets[i - 1];

			if (prev != null)
			{
				prev.label = keyName(keyCodes[idx]);
			}

			if (isPrayerOrMagic(idx) && i + 1 < Widget.widgets.length)
			{
				Widget next = Widget.widgets[i + 1];

				if (next != null)
				{
					next.label = describeAction(idx);
				}
			}
		}
	}

	private static String describeAction(int i)
	{
		if (i < 0 || i >= actionCount)
		{
			return "?:";
		}

		int widgetId = menuWidgets[i];
		int menuAction = menuActions[i];
		String name = null;

		if (widgetId >= 0 && menuAction >= menuActionLimit && Widget.widgets != null && widgetId < Widget.widgets.length)
		{
			Widget widget = Widget.widgets[widgetId];

			if (widget != null && widget.actions != null)
			{
				int idx = menuAction - menuActionLimit;

				if (idx >= 0 && idx < widget.actions.length)
				{
					name = widget.actions[idx];
				}
			}
		}

		if (isBlank(name) && widgetId >= 0)
		{
			name = WidgetGeneration.findLabel(String.valueOf(widgetId));
		}

		if (isBlank(name))
		{
			name = actionNames[i];
		}

		name = name.replaceAll("@[A-Za-z0-9]+@", "").replace("\\n", " ").trim();

		if (name.isEmpty())
		{
			name = actionNames[i];
		}

		return widgetId > 0 ? name + " @" + widgetId + "@:" : name + ":";
	}

	private static boolean isBlank(String value)
	{
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Human-friendly name for a key code.
	 */
	public static String keyName(int keyCode)
	{
		if (keyCode < 0)
		{
			return "None";
		}

		// Falls back to "Key N" when the libGDX lookup throws for the code.
		try
		{
			return Input.Keys.toString(keyCode);
		}
		catch (RuntimeException ignored)
		{
			return "Key " + keyCode;
		}
	}

	private static File file()
	{
		return new File(SignLink.getCacheDirPath(), "keybindings.txt");
	}

	/**
	 * Writes a comment line, "version 5", and one row per action, for example "1 131 -1 -1" for
	 * the first default. Write failures are ignored, leaving the bindings in memory only.
	 */
	private static void saveBindings()
	{
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file())))
		{
			writer.write("# Xyren / XYREN key bindings: action key menuAction widget\n");
			writer.write("version 5\n");

			for (int i = 0; i < actionCount; i++)
			{
				writer.write(actionIds[i] + " " + keyCodes[i] + " " + menuActions[i] + " " + menuWidgets[i] + "\n");
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Reads rows only after a "version" line of 4 or higher. Rows with fewer than four fields or
	 * an unknown action id are skipped, so those actions keep their defaults. Any parse error
	 * discards all loaded values in favour of the defaults.
	 */
	private static void load()
	{
		File file = file();

		if (!file.exists())
		{
			return;
		}

		int version = -1;
		boolean migrated = false;

		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			String line;

			while ((line = reader.readLine()) != null)
			{
				line = line.trim();

				if (line.isEmpty() || line.charAt(0) == '#')
				{
					continue;
				}

				String[] split = line.split("\\s+");

				if (split.length >= 2 && split[0].equals("version"))
				{
					version = Integer.parseInt(split[1]);
					continue;
				}

				if (version >= 4 && split.length >= 4)
				{
					int actionId = Integer.parseInt(split[0]);
					int q = indexOfActionId(actionId);

					if (q >= 0)
					{
						int parsedKey = Integer.parseInt(split[1]);
						// Version 4 key codes go through toKeyCode, while version 5 values are
						// stored as read.
						keyCodes[q] = version >= 5 ? parsedKey : toKeyCode(parsedKey);

						int parsedAction = Integer.parseInt(split[2]);
						int parsedWidget = Integer.parseInt(split[3]);

						// Before version 5, 0/0 meant that no menu action was set.
						if (version < 5 && parsedAction == 0 && parsedWidget == 0)
						{
							menuActions[q] = -1;
							menuWidgets[q] = -1;
						}
						else
						{
							menuActions[q] = parsedAction;
							menuWidgets[q] = parsedWidget;
						}
					}
				}
			}

			if (version < 4)
			{
				// Files older than version 4 are not imported; the defaults are used instead.
				resetToDefaults();
			}
			else if (version == 4)
			{
				// Version 4 key codes were converted, so the file is rewritten in the current format.
				migrated = true;
			}

			// Runs after every successful read, so rows edited by hand cannot leave invalid or
			// duplicate keys.
			sanitizeBindings();
		}
		catch (Exception ignored)
		{
			resetToDefaults();
		}

		// The rewrite happens after the reader is closed, and saves the converted codes under
		// "version 5".
		if (migrated)
		{
			saveBindings();
		}
	}

	/**
	 * Unbinds keys that are not bindable, and resolves duplicates within a group by keeping the
	 * later index. If indices 2 and 5 share a key, index 2 becomes -1.
	 */
	private static void sanitizeBindings()
	{
		for (int i = 0; i < actionCount; i++)
		{
			if (keyCodes[i] != -1 && !isBindableKey(keyCodes[i]))
			{
				keyCodes[i] = -1;
				continue;
			}

			for (int previous = 0; previous < i; previous++)
			{
				if (keyCodes[i] != -1 && isChatboxAction(previous) == isChatboxAction(i)
					&& keyCodes[previous] == keyCodes[i])
				{
					keyCodes[previous] = -1;
				}
			}
		}
	}

	/**
	 * Converts a key code stored by a version 4 file to the current {@link Input.Keys} value.
	 */
	private static int toKeyCode(int keyCode)
	{
		// Zero and any code not listed below become -1, that is unbound.
		if (keyCode == 0)
		{
			return -1;
		}

		// Each contiguous range is shifted by a fixed offset, so 65 becomes 29 and 90 becomes 54.
		if (keyCode >= 65 && keyCode <= 90)
		{
			return 29 + keyCode - 65;
		}

		if (keyCode >= 48 && keyCode <= 57)
		{
			return 7 + keyCode - 48;
		}

		if (keyCode >= 112 && keyCode <= 123)
		{
			return 131 + keyCode - 112;
		}

		if (keyCode >= 96 && keyCode <= 105)
		{
			return 144 + keyCode - 96;
		}

		// The remaining codes are mapped one by one.
		switch (keyCode)
		{
			case 8:
				return 67;
			case 9:
				return 61;
			case 10:
				return 66;
			case 16:
				return 59;
			case 17:
				return 129;
			case 18:
				return 57;
			case 27:
				return 111;
			case 32:
				return 62;
			case 33:
				return 92;
			case 34:
				return 93;
			case 35:
				return 123;
			case 36:
				return 3;
			case 37:
				return 21;
			case 38:
				return 19;
			case 39:
				return 22;
			case 40:
				return 20;
			case 44:
				return 55;
			case 45:
				return 69;
			case 46:
				return 56;
			case 47:
				return 76;
			case 59:
				return 74;
			case 61:
				return 70;
			case 91:
				return 71;
			case 92:
				return 73;
			case 93:
				return 72;
			case 127:
				return 112;
			case 154:
				return 120;
			case 155:
				return 124;
			case 192:
				return 68;
			case 222:
				return 75;
			case 61440:
				return 183;
			case 61441:
				return 184;
		}

		return -1;
	}
}
