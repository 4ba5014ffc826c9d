package com.jetbrains.X.l;

public interface R {
}
