/*
 * Holds one value in a doubly linked chain, with both neighbours.
 */
package unnamed;

final class ListNode {
    Object value;
    ListNode prev;
    ListNode next;

    ListNode(Object value, ListNode prev, ListNode next) {
        this.value = value;
        this.prev = prev;
        this.next = next;
    }
}
