package com.alrevia.xyren.client.model.image;

/**
 * The type of an icon
 */
enum IconType {

	/** An icon used to indicate a staff member */
	STAFF,

	/** An icon used to indicate a premium player */
	PREMIUM
	
}
