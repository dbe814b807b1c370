/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.alrevia.xyren.client.model.image;

public class ImageStub {
}
