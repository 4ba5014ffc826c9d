/*
 * Predicate implementation whose X method accepts every candidate by returning true.
 */
package com.jetbrains.X.l;

class AcceptAll
implements XI {
    AcceptAll() {
    }

    @Override
    public boolean X(o candidate) {
        return true;
    }
}
