/*
 * Linked node holding a hash, an index, a value and the next node.
 */
package com.jetbrains.X.l;

class Entry {
    int hash;
    int index;
    Object value;
    Entry next;

    protected Entry(int hash, int index, Object value, Entry next) {
        this.hash = hash;
        this.index = index;
        this.value = value;
        this.next = next;
    }
}
