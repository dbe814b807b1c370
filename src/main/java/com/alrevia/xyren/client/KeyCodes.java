/*
 * Named key codes holding the same numbers as the AWT VK_* constants, as compile-time ints. No two
 * constants share a value.
 */
package com.alrevia.xyren.client;

/**
 * java.awt.event.KeyEvent.VK_* key codes as plain ints.
 */
public final class KeyCodes {
	private KeyCodes() {}

	/**
	 * Backspace, tab and enter reuse the ASCII control codes 8, 9 and 10; delete is ASCII 127.
	 */
	public static final int KEY_BACKSPACE = 8;
	public static final int KEY_TAB = 9;
	public static final int KEY_ENTER = 10;
	public static final int KEY_DELETE = 127;
	/**
	 * The modifiers run Shift 16, Control 17, Alt 18, even though Alt is declared before Control.
	 */
	public static final int KEY_SHIFT = 16;
	public static final int KEY_ALT = 18;
	public static final int KEY_CONTROL = 17;
	/**
	 * F1 to F12 are contiguous, so function key n is KEY_F1 + n - 1; for example F5 = 112 + 4 =
	 * 116.
	 */
	public static final int KEY_F1 = 112;
	public static final int KEY_F2 = 113;
	public static final int KEY_F3 = 114;
	public static final int KEY_F4 = 115;
	public static final int KEY_F5 = 116;
	public static final int KEY_F6 = 117;
	public static final int KEY_F7 = 118;
	public static final int KEY_F8 = 119;
	public static final int KEY_F9 = 120;
	public static final int KEY_F10 = 121;
	public static final int KEY_F11 = 122;
	public static final int KEY_F12 = 123;
	/**
	 * The arrows are 37 to 40 in the order left, up, right, down, which differs from the order
	 * they are declared in.
	 */
	public static final int KEY_LEFT = 37;
	public static final int KEY_RIGHT = 39;
	public static final int KEY_UP = 38;
	public static final int KEY_DOWN = 40;
	public static final int KEY_ESCAPE = 27;
	public static final int KEY_SPACE = 32;
	public static final int KEY_INSERT = 155;
	public static final int KEY_PRINT_SCREEN = 154;

	/**
	 * Page up, page down, end and home take 33 to 36, just below the arrows.
	 */
	public static final int KEY_HOME = 36;
	public static final int KEY_END = 35;
	public static final int KEY_PAGE_UP = 33;
	public static final int KEY_PAGE_DOWN = 34;
	/**
	 * Comma, minus, period, slash, semicolon, equals and the brackets equal their ASCII
	 * characters, but apostrophe (222) and backquote (192) do not.
	 */
	public static final int KEY_SEMICOLON = 59;
	public static final int KEY_APOSTROPHE = 222;
	public static final int KEY_COMMA = 44;
	public static final int KEY_PERIOD = 46;
	public static final int KEY_SLASH = 47;
	public static final int KEY_BACKQUOTE = 192;
	public static final int KEY_EQUALS = 61;
	public static final int KEY_MINUS = 45;

	/**
	 * Letters are the uppercase ASCII codes, so KEY_A + n gives the letter n places after A; for
	 * example KEY_A + 25 = 90 = KEY_Z.
	 */
	public static final int KEY_A = 65;
	public static final int KEY_B = 66;
	public static final int KEY_C = 67;
	public static final int KEY_D = 68;
	public static final int KEY_E = 69;
	public static final int KEY_F = 70;
	public static final int KEY_G = 71;
	public static final int KEY_H = 72;
	public static final int KEY_I = 73;
	public static final int KEY_J = 74;
	public static final int KEY_K = 75;
	public static final int KEY_L = 76;
	public static final int KEY_M = 77;
	public static final int KEY_N = 78;
	public static final int KEY_O = 79;
	public static final int KEY_P = 80;
	public static final int KEY_Q = 81;
	public static final int KEY_R = 82;
	public static final int KEY_S = 83;
	public static final int KEY_T = 84;
	public static final int KEY_U = 85;
	public static final int KEY_V = 86;
	public static final int KEY_W = 87;
	public static final int KEY_X = 88;
	public static final int KEY_Y = 89;
	public static final int KEY_Z = 90;

	/**
	 * Top-row digits equal ASCII '0' to '9', so digit d is KEY_0 + d.
	 */
	public static final int KEY_0 = 48;
	public static final int KEY_1 = 49;
	public static final int KEY_2 = 50;
	public static final int KEY_3 = 51;
	public static final int KEY_4 = 52;
	public static final int KEY_5 = 53;
	public static final int KEY_6 = 54;
	public static final int KEY_7 = 55;
	public static final int KEY_8 = 56;
	public static final int KEY_9 = 57;

	/**
	 * Keypad digits form a separate block at 96 to 105, so keypad digit d is KEY_NUMPAD_0 + d and
	 * never equals the top-row code.
	 */
	public static final int KEY_NUMPAD_0 = 96;
	public static final int KEY_NUMPAD_1 = 97;
	public static final int KEY_NUMPAD_2 = 98;
	public static final int KEY_NUMPAD_3 = 99;
	public static final int KEY_NUMPAD_4 = 100;
	public static final int KEY_NUMPAD_5 = 101;
	public static final int KEY_NUMPAD_6 = 102;
	public static final int KEY_NUMPAD_7 = 103;
	public static final int KEY_NUMPAD_8 = 104;
	public static final int KEY_NUMPAD_9 = 105;

	public static final int KEY_OPEN_BRACKET = 91;
	public static final int KEY_BACK_SLASH = 92;
	public static final int KEY_CLOSE_BRACKET = 93;

	/**
	 * F13 and F14 start a high block at 0xF000 = 61440 instead of continuing after F12's 123.
	 */
	public static final int KEY_F13 = 61440;
	public static final int KEY_F14 = 61441;
}
