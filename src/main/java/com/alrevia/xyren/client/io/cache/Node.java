package com.alrevia.xyren.client.io.cache;

/**
 * A keyed entry of a doubly linked list (HandleQueue). An unlinked node has null links. The
 * bounds and fade fields are the scene state that Animable's subclasses keep on it.
 */
public class Node {

    public long key;
    public Node next;
    public Node prev;

    public int boundsX;
    public int boundsY;
    public int boundsZ;
    public int boundsOrientation;
    public double fade;

    public void unlink() {
        if (prev != null) {
            prev.next = next;
            next.prev = prev;
            next = null;
            prev = null;
        }
    }
}
