/*
 * Remembers the SHA-256 digest of one replaced bearer token, not the token itself. isReplaced
 * later checks an Authorization header against it. All methods synchronize on the instance, so
 * replace, clear and checks from different threads see one consistent digest.
 */
package com.galvaro.tv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class SessionOwner {
    private byte[] replaced;

    synchronized void replace(String token) {
        // A null or empty token clears the stored digest, the same as clear().
        replaced = token == null || token.isEmpty() ? null : sha(token);
    }

    synchronized void clear() { replaced = null; }

    /** True only for the exact replaced bearer token. */
    synchronized boolean isReplaced(String authorization) {
        if (replaced == null || authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        // The "Bearer " prefix is matched case-sensitively, and its 7 characters are stripped
        // before hashing. MessageDigest.isEqual compares the two digests.
        return MessageDigest.isEqual(replaced, sha(authorization.substring(7)));
    }

    private static byte[] sha(String value) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            // Turns checked digest errors into an unchecked exception.
            throw new IllegalStateException(error);
        }
    }
}
