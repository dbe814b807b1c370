package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.h.GameLoop;

/**
 * The main client object: the game loop's subclass that holds the client's state and drives its
 * loading, login, world and interface.
 */
public class Client extends GameLoop {

    // ---- start, loading and frame (build/start part) ----

    // ---- models, definitions, animation, sprites and 2D drawing ----

    // ---- cache, archives and network IO ----

    // ---- interface widgets ----

    // ---- world renderer ----

    // ---- GPU hub, interface/model drawing, water, effects ----

    // ---- login, account, security, music and sailing ----

    // ---- input, key bindings, cursors, world map, minimap, scene building ----

    // ---- game session ----
}
