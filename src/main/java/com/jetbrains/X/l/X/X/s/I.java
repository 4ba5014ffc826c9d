package com.jetbrains.X.l.X.X.s;

/**
 * Hands out the dot-separated tokens of a text in order.
 */
class I {
    private final String text;
    private int position;

    I(String text) {
        this.text = text;
    }

    boolean X(long key) {
        return position >= 0;
    }

    String X(char keyHigh, char keyMiddle, int keyLow) {
        // Call this only while X(long) is true, because substring(-1) throws.
        int end = text.indexOf('.', position);
        String token = end < 0 ? text.substring(position) : text.substring(position, end);
        // -1 marks the end. For example, "a.b." yields "a", "b", then "" before X(long) turns
        // false.
        position = end < 0 ? -1 : end + 1;
        return token;
    }
}
