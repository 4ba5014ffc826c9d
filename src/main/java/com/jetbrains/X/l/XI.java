package com.jetbrains.X.l;

interface XI {
    boolean X(o candidate);
}
