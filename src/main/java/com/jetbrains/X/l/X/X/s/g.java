package com.jetbrains.X.l.X.X.s;

class g {
}
