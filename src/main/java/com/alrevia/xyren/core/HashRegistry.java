package com.alrevia.xyren.core;

import com.alrevia.xyren.client.model.Client;

/** Makes the running client reachable to the code that looks it up through Client.instance. */
public final class HashRegistry {

    private HashRegistry() {
    }

    public static void register(Client client) {
        Client.instance = client;
    }
}
