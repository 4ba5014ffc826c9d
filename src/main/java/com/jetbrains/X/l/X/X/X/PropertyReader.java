/*
 * Privileged action that returns one system property, whose name is built once when the class
 * loads by XOR-ing each character with a key that repeats every seven positions.
 */
package com.jetbrains.X.l.X.X.X;

import java.security.PrivilegedAction;

/**
 * Privileged action that reads a fixed system property.
 */
class PropertyReader implements PrivilegedAction {

  private static final String propertyName;
  static {
    String s = "";
    char[] value = s.toCharArray();
    char[] _value = new char[value.length];
    for (int i = 0; i < _value.length; ++i) {
      _value[i] = (char) (value[i] ^ (4 ^ (i % 7 == 0 ? 127 : i % 7 == 1 ? 103 : i % 7 == 2 ? 106 : i % 7 == 3 ? 28 : i % 7 == 4 ? 48 : i % 7 == 5 ? 77 : 97)));
    }
    // Interning makes every use of the name share one String instance.
    propertyName = new String(_value).intern();
  }

  public String lookup(long _p) {
    return System.getProperty(propertyName);
  }

  public Object run() {
    // lookup never reads its argument, so the computed constant has no effect on the property
    // read.
    return lookup(0x67b6d5df6442L ^ 0x2b6be0a77555L);
  }
}
