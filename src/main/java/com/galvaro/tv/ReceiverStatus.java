/*
 * Holds the receiver's user-facing status texts and maps startup exceptions to one of them. Every
 * failure text begins with FAILED, which lets failure() tell error statuses apart from progress
 * statuses such as CHECKING_UPDATE.
 */
package com.galvaro.tv;

import java.net.BindException;

final class ReceiverStatus {
    private ReceiverStatus() {}

    static final String CHECKING_UPDATE = "Güncelleme kontrol ediliyor…";
    static final String FAILED = "Alıcı açılamadı";
    static final String PORT_BUSY = FAILED + " · Başka bir GalvaRo TV uygulaması açık; onu kapatıp tekrar deneyin";
    static final String OVERLAY_REFUSED = FAILED + " · TV üstü yazı izni verilmedi";

    static String startupFailure(Throwable error) {
        // The class is matched by simple name, so any exception class named BadTokenException
        // gives the overlay message, nested or not.
        if (error instanceof BindException) return PORT_BUSY;
        if (error instanceof SecurityException
                || "BadTokenException".equals(error.getClass().getSimpleName())) {
            return OVERLAY_REFUSED;
        }
        return FAILED + ": " + error.getClass().getSimpleName();
    }

    static String failure(String text) {
        // Returns PORT_BUSY, OVERLAY_REFUSED or any FAILED-prefixed text unchanged; returns null
        // for null or other statuses.
        return text != null && text.startsWith(FAILED) ? text : null;
    }
}
