/*
 * Declares an empty package-private final class with no members.
 */
package com.alrevia.xyren.client.net.maritime;

final class SailingUtil {

}
