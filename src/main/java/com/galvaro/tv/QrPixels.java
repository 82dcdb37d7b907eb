/*
 * Turns a string into a 480 by 480 array of opaque black and white ARGB pixels with ZXing. Empty
 * input and encoding errors yield null instead of an exception.
 */
package com.galvaro.tv;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

final class QrPixels {
    static final int SIZE = 480;
    private QrPixels() { }

    /** Encodes a QR code as ARGB pixels; returns null when the value is empty or cannot be encoded. */
    static int[] render(String value) {
        if (value.isEmpty()) return null;
        try {
            BitMatrix matrix = new QRCodeWriter()
                    .encode(value, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            // The index is row-major: for example x 2, y 1 maps to 1 times 480 plus 2, which is
            // 482.
            for (int y = 0; y < SIZE; y++)
                for (int x = 0; x < SIZE; x++)
                    pixels[y * SIZE + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            return pixels;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
