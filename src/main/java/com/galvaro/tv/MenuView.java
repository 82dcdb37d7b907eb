/*
 * Paints each current menu line as an opaque black rounded box mapped from normalized coordinates
 * to view pixels, with bold white text shrunk until it fits. A Google attribution mark is added
 * when the provider is "google". show() invalidates only when the list instance or the provider
 * changes. box() is static, so geometry can be computed without a view.
 */
package com.galvaro.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.Collections;
import java.util.List;

/** Paints provider menu labels inside normalized provider coordinates. */
final class MenuView extends View {
    static final int BOX_ALPHA = 255;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap attribution;
    private List<MenuLines.Line> lines = Collections.emptyList();
    private String provider = "apple";

    MenuView(Context context) {
        super(context);
        // Hidden from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        attribution = BitmapFactory.decodeResource(getResources(), R.drawable.google_translate);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        box.setColor(Color.argb(BOX_ALPHA, 0, 0, 0));
    }

    void show(List<MenuLines.Line> newLines, String newProvider) {
        // Compares the lists by identity, relying on MenuLines.current returning the same instance
        // while nothing changes.
        if (this.lines == newLines && this.provider.equals(newProvider)) return;
        lines = newLines; provider = newProvider; invalidate();
    }

    /**
     * Returns left, top, right and bottom in pixels. Example: x 0.1, w 0.2, y 0.5, h 0.05 on a
     * 1000 by 500 view at scale 2 gives box 100..300 by 250..275. After padding this becomes [94,
     * 246, 306, 279]: the 99-pixel minimum width is smaller than the padded right edge.
     */
    static float[] box(MenuLines.Line line, int width, int height, float scale) {
        float x = line.x * width, y = line.y * height;
        float right = (line.x + line.w) * width, bottom = (line.y + line.h) * height;
        // In-place lines cover exactly their source box.
        if (line.inPlace) return new float[]{x, y, right, bottom};
        float boxX = x - 3 * scale, boxY = y - 2 * scale, bottomPadded = bottom + 2 * scale;
        // Pad the box and keep it at least three times as wide as it is tall, within the view.
        float minWidth = (bottomPadded - boxY) * 3;
        return new float[]{boxX, boxY, Math.min(Math.max(right + 3 * scale, minWidth + boxX), width),
                bottomPadded};
    }

    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (lines.isEmpty() || width <= 0 || height <= 0) return;
        float scale = getResources().getDisplayMetrics().density;
        for (MenuLines.Line line : lines) {
            float[] rect = box(line, width, height, scale);
            RectF bounds = new RectF(rect[0], rect[1], rect[2], rect[3]);
            canvas.drawRoundRect(bounds, 3 * scale, 3 * scale, box);
            // Leaves 2dp of inset on each side, with a floor of 1 pixel so the layout width is
            // never zero.
            int unwrappedWidth = Math.max(1, (int) (bounds.width() - 4 * scale));
            // With a hint, the start size is 85 percent of the hinted line height in pixels,
            // capped at 72 percent of the box height; without one, it is that 72 percent.
            float maximum = line.lineHeight * height * 0.85f;
            // Start from the suggested line height, capped by the box height.
            float measured = maximum > 0 ? Math.min(maximum, bounds.height() * 0.72f)
                    : bounds.height() * 0.72f;
            // The start size is at least 10dp, and shrinking stops at 8dp or 40 percent of the
            // start size, whichever is larger.
            float size = Math.max(10 * scale, measured), minimum = Math.max(8 * scale, size * 0.4f);
            // Example: h 0.06 with line height 0.02 allows round(3) plus 1, which is 4 lines;
            // without a hint, 2 lines.
            int expectedLines = line.lineHeight > 0
                    ? Math.max(2, Math.round(line.h / line.lineHeight) + 1) : 2;
            StaticLayout layout;
            // When the loop stops at the minimum, the last layout may still be taller than the
            // box; the clip below cuts it off.
            do {
                paint.setTextSize(size);
                // Shrink the text until the laid-out height fits the box or the minimum size is reached.
                layout = StaticLayout.Builder.obtain(line.text, 0, line.text.length(), paint,
                                unwrappedWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setTextDirection(TextDirectionHeuristics.ANYRTL_LTR)
                        .setIncludePad(false).setMaxLines(expectedLines)
                        .setEllipsize(TextUtils.TruncateAt.END).build();
                size -= 1;
            } while (layout.getHeight() > bounds.height() && size >= minimum);
            canvas.save();
            canvas.clipRect(bounds);
            // Draws inside the box clip, inset 2dp from the left and centered vertically when the
            // text is shorter than the box.
            canvas.translate(bounds.left + 2 * scale,
                    bounds.top + Math.max(0, (bounds.height() - layout.getHeight()) / 2));
            layout.draw(canvas);
            canvas.restore();
        }
        // The mark is 10dp tall and 8dp in from the bottom-right corner, and its width keeps the
        // bitmap's aspect ratio.
        if (provider.equals("google")) {
            float markHeight = 10 * scale;
            float markWidth = attribution.getWidth() * markHeight / attribution.getHeight();
            RectF mark = new RectF(width - 8 * scale - markWidth,
                    height - 8 * scale - markHeight, width - 8 * scale, height - 8 * scale);
            canvas.drawBitmap(attribution, null, mark, paint);
        }
    }
}
