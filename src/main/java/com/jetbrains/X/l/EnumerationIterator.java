/*
 * Adapts an Enumeration to the Iterator interface by forwarding hasNext and next to it; remove
 * keeps Iterator's default, which throws UnsupportedOperationException.
 */
package com.jetbrains.X.l;

import java.util.Enumeration;
import java.util.Iterator;

class EnumerationIterator
implements Iterator {
    final Enumeration enumeration;

    EnumerationIterator(Enumeration enumeration) {
        this.enumeration = enumeration;
    }

    @Override
    public boolean hasNext() {
        return this.enumeration.hasMoreElements();
    }

    @Override
    public Object next() {
        return this.enumeration.nextElement();
    }
}
