package com.alrevia.xyren.client.model.animation;

/**
 * Renderables that Animable draws with render flag 1. The client creates none of them yet.
 */
class ArchiveUtil extends Animable {
}
