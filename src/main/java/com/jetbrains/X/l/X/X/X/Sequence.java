/*
 * Iterable that redeclares iterator as abstract and adds no other members.
 */
package com.jetbrains.X.l.X.X.X;

import java.util.Iterator;

public interface Sequence<T> extends Iterable<T> {
    public abstract Iterator<T> iterator();
}
