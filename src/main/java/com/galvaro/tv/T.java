/*
 * Gives UI text in the device's language. Turkish is the source language and the only one this
 * project holds, so t hands back the Turkish text it is given.
 */
package com.galvaro.tv;

import android.content.Context;

final class T {
    private T() {}

    /** Nothing to load while Turkish is the only language held. */
    static void initialize(Context context) {}

    static String t(String turkish) { return turkish; }
}
