package com.jetbrains.X.l;

class o {
}
