/*
 * Maps integer display ids to crown icons. The map is filled once in a static initializer and read
 * through getCrown. Each icon pairs an icon type with a sprite path.
 */
package com.alrevia.xyren.client.model.image;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to get crown icons
 */
public class CrownIcons {
	
	/**
	 * Keys run from 1 to 11. The shown code never writes to the map after class initialization.
	 */
	private static final Map<Integer, Icon> ICONS = new HashMap<Integer, Icon>();
	
	static {
		ICONS.put(1, new Icon(IconType.STAFF, "crowns/silver_crown"));
		ICONS.put(2, new Icon(IconType.STAFF, "crowns/gold_crown"));
		ICONS.put(3, new Icon(IconType.STAFF, "crowns/ironman_chat_badge"));
		ICONS.put(4, new Icon(IconType.PREMIUM, "crowns/1super"));
		ICONS.put(5, new Icon(IconType.PREMIUM, "crowns/2super"));
		ICONS.put(6, new Icon(IconType.PREMIUM, "crowns/3super"));
		ICONS.put(7, new Icon(IconType.PREMIUM, "crowns/4super"));
		ICONS.put(8, new Icon(IconType.PREMIUM, "crowns/5super"));
		ICONS.put(9, new Icon(IconType.PREMIUM, "crowns/6super"));
		ICONS.put(10, new Icon(IconType.PREMIUM, "crowns/7super"));
		ICONS.put(11, new Icon(IconType.PREMIUM, "crowns/7super"));
	}
	
	/**
	 * Returns the crown icon associated with the specific display id
	 */
	public static Icon getCrown(int displayId) {
		// Returns null for any id without an entry, such as 0 or 12.
		return ICONS.get(displayId);
	}
	
}
