/*
 * Decides whether a local-network HTTP request may proceed, from the peer address, Host header and
 * Origin header. Any Origin is refused, and both the peer and the Host's host part must be private
 * IPv4 literals.
 */
package com.galvaro.core;

import java.net.URI;

public final class LanRequestBoundary {
    private LanRequestBoundary() {}

    public static boolean allows(String remoteAddress, String hostHeader, String origin) {
        if (origin != null && !origin.isEmpty()) return false;
        if (!privateAddress(remoteAddress) || hostHeader == null
                || hostHeader.length() > 64) return false;
        try {
            URI parsed = URI.create("http://" + hostHeader);
            if (parsed.getRawUserInfo() != null || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null
                    || !parsed.getRawPath().isEmpty()) return false;
            if (!privateAddress(parsed.getHost())) return false;
            if (parsed.getPort() != -1 && (parsed.getPort() <= 0 || parsed.getPort() > 65535)) return false;
            return true;
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    private static boolean privateAddress(String address) {
        if (address == null || !address.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) return false;
        String[] parts = address.split("\\.");
        int[] octets = new int[4];
        for (int index = 0; index < 4; index++) {
            if (parts[index].length() > 1 && parts[index].startsWith("0")) return false;
            octets[index] = Integer.parseInt(parts[index]);
            if (octets[index] > 255) return false;
        }
        return octets[0] == 10 || octets[0] == 127
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }
}
