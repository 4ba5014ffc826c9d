/*
 * Checked exception carrying a message and an owner, created without recording stack frames.
 */
package com.jetbrains.X.X;

class EntryException
extends Exception {
    final i owner;

    EntryException(i owner, String message) {
        super(message);
        this.owner = owner;
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
