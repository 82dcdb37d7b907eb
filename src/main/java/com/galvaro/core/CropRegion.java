/*
 * Validates a crop given as fractions of the frame and converts it to pixel bounds for a given
 * frame size.
 */
package com.galvaro.core;

/** Crop rectangle given as fractions of the frame size. */
public final class CropRegion {
    public final float left, top, right, bottom;

    public CropRegion(float left, float top, float right, float bottom) {
        // Edges must be finite and within 0..1, and each side at least 0.02, which also forces
        // right > left and bottom > top.
        if (!Float.isFinite(left) || !Float.isFinite(top) || !Float.isFinite(right)
                || !Float.isFinite(bottom) || left < 0f || top < 0f
                || right > 1f || bottom > 1f || right - left < .02f
                || bottom - top < .02f) throw new IllegalArgumentException("Invalid crop");
        this.left = left; this.top = top; this.right = right; this.bottom = bottom;
    }

    /** Returns x, y, width and height clipped inside the physical buffer. */
    public int[] pixels(int frameWidth, int frameHeight) {
        if (frameWidth < 1 || frameHeight < 1)
            throw new IllegalArgumentException("Invalid frame");
        // Round outward while keeping at least one pixel inside the frame.
        int x = Math.min(frameWidth - 1, (int) Math.floor(left * frameWidth));
        int y = Math.min(frameHeight - 1, (int) Math.floor(top * frameHeight));
        int right = Math.min(frameWidth, (int) Math.ceil(this.right * frameWidth));
        int bottom = Math.min(frameHeight, (int) Math.ceil(this.bottom * frameHeight));
        return new int[]{x, y, Math.max(1, right - x), Math.max(1, bottom - y)};
    }
}
