/*
 * Privileged action that returns the system property named at construction, or null when that
 * property is unset.
 */
package com.jetbrains.X.l.X.X.X;

import java.security.PrivilegedAction;

class PropertyGetter implements PrivilegedAction {
    final String propertyName;

    PropertyGetter(String paramString) {
        this.propertyName = paramString;
    }

    public Object run() {
        return System.getProperty(this.propertyName);
    }
}
