package com.jetbrains.X.l;

/**
 * A hash map from int indexes to values, chained through Entry. The key argument is not used.
 */
class d {
    private final Entry[] buckets = new Entry[64];

    void X(int index, long key, Object value) {
        Entry e = find(index);
        if (e != null) {
            e.value = value;
        } else {
            // The low six bits pick the bucket, so negative indexes also land in 0..63; for
            // example, -1 goes to 63.
            int slot = index & 63;
            // New entries go to the head of their chain.
            buckets[slot] = new Entry(index, index, value, buckets[slot]);
        }
    }

    Object X(int index, long key) {
        Entry e = find(index);
        // A missing index and a stored null both give null.
        return e == null ? null : e.value;
    }

    private Entry find(int index) {
        Entry e = buckets[index & 63];
        while (e != null && e.index != index) e = e.next;
        return e;
    }
}
