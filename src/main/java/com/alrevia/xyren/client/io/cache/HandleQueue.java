package com.alrevia.xyren.client.io.cache;

/**
 * A first-in first-out queue of nodes on a circular list with a sentinel head. first and next
 * walk it from the oldest node; pollFirst unlinks and returns the oldest.
 */
public class HandleQueue {

    private final Node head = new Node();
    private Node cursor;

    public HandleQueue() {
        head.next = head;
        head.prev = head;
    }

    public void add(Node node) {
        if (node.prev != null) {
            node.unlink();
        }
        node.prev = head.prev;
        node.next = head;
        node.prev.next = node;
        node.next.prev = node;
    }

    public Node pollFirst() {
        Node node = head.next;
        if (node == head) {
            return null;
        }
        node.unlink();
        return node;
    }

    public Node first() {
        cursor = head.next;
        return next();
    }

    public Node next() {
        Node node = cursor;
        if (node == head) {
            cursor = null;
            return null;
        }
        cursor = node.next;
        return node;
    }
}
