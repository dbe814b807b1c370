package com.alrevia.xyren.client.model.image;

/**
An icon sprite of a given type
 */
public class Icon extends DeferredSprite {
	
	private IconType iconType;

	/**
	Construct a new icon
	@param iconType The type of the icon
	@param spritePath The path of the icon sprite
	 */
	public Icon(IconType iconType, String spritePath) {
		// The sprite path goes to DeferredSprite, and only the type is kept here.
		super(spritePath);
		this.iconType = iconType;
	}
}
