package com.jetbrains.X.l.X.X.X;

import java.security.PrivilegedAction;
import java.security.Security;

/**
 * Reads a security property, the first stage of the flag lookup.
 */
class Probe implements PrivilegedAction {
    final String propertyName;

    Probe(String propertyName) {
        this.propertyName = propertyName;
    }

    public Object run() {
        // Returns null when the property is unset, so the next stage of the lookup must accept
        // null.
        return Security.getProperty(this.propertyName);
    }
}
