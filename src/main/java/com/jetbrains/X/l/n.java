package com.jetbrains.X.l;

import com.jetbrains.ls.LicenseServer;

import java.io.IOException;

/**
 * The transport: hands a request to the licence server and holds its response in l.
 */
final class n {
    final Object l;

    private n(Object l) {
        this.l = l;
    }

    static n X(char keyHigh, char keyMiddle, int keyLow, Object request) throws IOException {
        // Only the request is passed on; the char and int arguments are ignored.
        return new n(LicenseServer.handle(request));
    }
}
