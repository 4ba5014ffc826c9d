package com.jetbrains.X.l.X.X.s;

/**
 * It is unchecked, so it may be thrown without a throws clause.
 */
public class A extends RuntimeException {
}
