/*
 * Keeps objects in arrival order on a ring around a sentinel, with index 0 the oldest. Index
 * lookups walk from the nearer end and removal unlinks in place. reset() and next() move a
 * separate cursor, and insertWhere() places a Filter item ahead of the first value it accepts.
 */
package unnamed;

/**
 * Circular doubly linked list around a sentinel head; traversal runs along prev, so
 * head.prev is the oldest element and accept() links new items in just before the head.
 */
public final class ChainList {
    
    private ListNode head, cursor;
    
    private int size;
    
    public ChainList() {
        head = new ListNode(null, null, null);
        head.prev = head.next = head;
        size = 0;
        // The cursor starts on a detached empty node, so next() yields null until reset() is
        // called.
        cursor = new ListNode(null, null, null);
    }
    
    public final int getSize() {
        return size;
    }
    
    public final void accept(Object item) {
        final ListNode node;
        (node = new ListNode(item, this.head, this.head.next)).next.prev = node;
        node.prev.next = node;
        this.size++;
    }

    public final boolean remove(final Object o) {
        if (o == null) {
            // Only the first match from the oldest end is unlinked; later duplicates stay.
            for (ListNode node = this.head.prev; node != this.head; node = node.prev) {
                if (node.value == null) {
                    this.unlink(node);
                    return true;
                }
            }
        }
        else {
            for (ListNode node = this.head.prev; node != this.head; node = node.prev) {
                if (o.equals(node.value)) {
                    this.unlink(node);
                    return true;
                }
            }
        }
        return false;
    }
    
    public final Object get(int index) {
        return this.nodeAt(index).value;
    }
    
    public final Object removeAt(int index) {
        final ListNode node = this.nodeAt(index);
        this.unlink(node);
        return node.value;
    }

    private ListNode nodeAt(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
        }
        ListNode node = this.head;
        // walk from whichever end is closer
        if (index < this.size >> 1) {
            // Walking prev takes index + 1 steps because the first step only leaves the sentinel;
            // with size 5 and index 1 that is two steps.
            for (int i = 0; i <= index; ++i) {
                node = node.prev;
            }
        }
        else {
            // From the far end the walk takes size - index steps; with size 5 and index 3 that is
            // two steps along next.
            for (int j = this.size; j > index; --j) {
                node = node.next;
            }
        }
        return node;
    }
    
    private void unlink(final ListNode node) {
        node.next.prev = node.prev;
        node.prev.next = node.next;
        --this.size;
    }
    
    public final Object[] toArray() {
        int count = 0;
        final Object[] array = new Object[this.size];
        for (ListNode node = this.head.prev; node != this.head; node = node.prev) {
            // Nulls are skipped, so trailing slots stay null: a, null, b gives [a, b, null].
            if (node.value != null) {
                array[count++] = node.value;
            }
        }
        return array;
    }
    
    public final Object next() {
        final Object item = this.cursor.value;
        // Past the newest item the cursor lands on the sentinel, returns its null once, and then
        // wraps to the oldest.
        this.cursor = this.cursor.prev;
        return item;
    }
    
    public final void reset() {
        this.cursor = this.head.prev;
    }
    
    public final void insertWhere(Object item) {
        final ListNode node = new ListNode(item, this.head, this.head.next);
        // If no value is accepted, the item stays newest; with 3 and 7 stored and a filter taking
        // values over 5, the order becomes 3, item, 7.
        for (ListNode current = this.head.prev; current != this.head; current = current.prev) {
            if (((Filter)node.value).accept(current.value)) {
                node.next = current.next;
                node.prev = current;
                break;
            }
        }
        node.next.prev = node;
        node.prev.next = node;
        ++this.size;
    }
    
}
