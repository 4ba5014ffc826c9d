/*
 * Generic callback that computes a Result from an integer code and a text.
 */
package com.jetbrains.X.l;

public interface Resolver<Result> {
    public Result resolve(int code, String text);
}
