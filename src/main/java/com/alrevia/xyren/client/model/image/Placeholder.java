/*
 * Declares an empty public class with no members.
 */
package com.alrevia.xyren.client.model.image;

public class Placeholder {
	
}
