package com.jetbrains.X.l;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A licence token split into header, payload and signature. It holds no key.
 */
public class Xb {
    private final String[] parts;

    private Xb(String[] parts) {
        this.parts = parts;
    }

    public static Object X(String jwt) {
        // Limit -1 keeps trailing empty parts, so "a-b-" gives three parts.
        return new Xb(jwt.split("-", -1));
    }

    public Object X() {
        // Any count other than three gives null. An invalid Base64 payload throws
        // IllegalArgumentException.
        return parts.length == 3 ? new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8) : null;
    }
}
