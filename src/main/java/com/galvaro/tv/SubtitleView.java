/*
 * Draws one caption line block inside a rounded box at the bottom of the view, or over a given
 * screen frame. caption() stores the text, engine, frame and covering flag, and invalidates only
 * when one of them changes. onDraw reloads the style from the "bridge" preferences on every frame.
 * It maps the optional frame into view coordinates through CaptionPlacement, shrinks the font
 * until the text fits, and lets CaptionPlacement.box place the box. It then shifts the text to
 * follow the box, and adds an attribution badge for the "google" engine when not covering.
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
import android.util.DisplayMetrics;
import android.view.View;

import com.galvaro.core.TextOpacity;

import java.util.Arrays;

final class SubtitleView extends View {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String caption = "";
    private String provider = "google";
    private final DisplayMetrics screen = new DisplayMetrics();
    private final int[] onScreen = new int[2];
    /**
     * The frame in screen coordinates, or null to use the default bottom placement.
     */
    private float[] area;
    /**
     * When set, the box is drawn even for an empty caption, and the attribution badge is hidden.
     */
    private boolean covering;
    private final Bitmap attribution;

    SubtitleView(Context context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        attribution = BitmapFactory.decodeResource(getResources(), R.drawable.google_translate);
    }

    /**
     * Clears any frame and the covering flag.
     */
    void caption(String text, String engine) { caption(text, engine, null, false); }

    void caption(String text, String engine, float[] frame, boolean coverActive) {
        // Arrays.equals treats two null frames as equal, so repeated calls without a frame do not
        // redraw.
        if (caption.equals(text) && provider.equals(engine)
                && Arrays.equals(area, frame) && covering == coverActive) return;
        caption = text;
        provider = engine;
        area = frame;
        covering = coverActive;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (caption.isEmpty() && !covering) return;
        var preferences = getContext().getSharedPreferences("bridge", Context.MODE_PRIVATE);
        var style = CaptionStyle.load(preferences);

        float[] displayFrame = null;
        if (area != null) {
            getDisplay().getRealMetrics(screen);
            getLocationOnScreen(onScreen);
            // Uses the real display size and the view's screen offset to turn the screen-space
            // frame into view-local coordinates.
            displayFrame = CaptionPlacement.local(area, screen.widthPixels, screen.heightPixels, onScreen);
        }
        int color = Color.parseColor(CaptionPlacement.boxBackground(style.background, displayFrame != null));
        int backgroundAlpha = CaptionPlacement.boxAlpha(style.opacity, displayFrame != null);
        // The alpha from boxAlpha replaces whatever alpha the parsed background colour had.
        box.setColor(Color.argb(backgroundAlpha, Color.red(color), Color.green(color), Color.blue(color)));
        paint.setColor(Color.parseColor(style.foreground));
        paint.setTypeface(Typeface.create(style.family, style.bold
                ? Typeface.BOLD : Typeface.NORMAL));

        // For example, a view 240 px high gets a 20 px margin, and one 60 px high gets the 8 px
        // floor.
        int margin = Math.max(8, getHeight() / 12);
        int width = Math.max(1, getWidth() - margin * 2);
        // The badge is at most 10 dp high and never taller than a fifth of the view.
        float badgeHeight = Math.min(10f * getResources().getDisplayMetrics().density,
                getHeight() / 5f);
        float badgeWidth = attribution.getWidth() * badgeHeight / attribution.getHeight();
        if (badgeWidth > width) {
            // Keeps the aspect ratio. A 150 px wide badge in a 100 px text width scales its height
            // by 100/150.
            badgeHeight *= width / badgeWidth;
            badgeWidth = width;
        }
        boolean showAttribution = provider.equals("google") && !covering;
        int textBaseline = getHeight() - margin;
        // Reserves the badge height plus a 4 px gap above the baseline for the text area.
        int badgeBottom = showAttribution ? (int) (textBaseline - badgeHeight - 4f) : textBaseline;
        float fontPixels = (float) (style.font * getResources().getDisplayMetrics().density);
        StaticLayout layout;
        // Builds at least one layout, then retries 1 px smaller while the text is taller than the
        // space between margin and badgeBottom. With a 12 px start, the last try is at 10 px. The
        // paint keeps the size of the last layout built, which the padding below relies on.
        do {
            paint.setTextSize(fontPixels);
            layout = StaticLayout.Builder.obtain(
                    caption, 0, caption.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setTextDirection(TextDirectionHeuristics.ANYRTL_LTR)
                    .setIncludePad(false).build();
            fontPixels -= 1f;
        } while (layout.getHeight() > badgeBottom - margin && fontPixels >= 10f);
        float lineWidth = 0;
        for (int line = 0; line < layout.getLineCount(); line++) {
            lineWidth = Math.max(lineWidth, layout.getLineWidth(line));
        }
        // Centres the text vertically between margin and badgeBottom, but never above the margin.
        var top = Math.max(margin,
                (badgeBottom + margin - layout.getHeight()) / 2f);
        var horizontalPad = Math.max(margin, paint.getTextSize() * 0.5f);
        var verticalPad = Math.max(margin / 2f, paint.getTextSize() * 0.25f);
        // Wide enough for the widest line, or for the badge if that is wider, plus padding on both
        // sides, and capped at the view width.
        var wrapWidth = Math.min(getWidth(),
                Math.max(lineWidth, showAttribution ? badgeWidth : 0f) + horizontalPad * 2f);
        var shapeLeft = (getWidth() - wrapWidth) / 2f;
        var shapeRight = shapeLeft + wrapWidth;
        var shapeTop = Math.max(0, top - verticalPad);
        var textBottom = top + layout.getHeight()
                + (showAttribution ? badgeHeight + 4f : 0);
        var shapeBottom = Math.min(getHeight(), textBottom + verticalPad);
        float backX = horizontalPad, backY = verticalPad;
        if (displayFrame != null) {
            // Over a frame, the padding is at least 2.5% of the screen size on each axis.
            backX = Math.max(backX, screen.widthPixels * 0.025f);
            backY = Math.max(backY, screen.heightPixels * 0.025f);
        }
        float[] clamped = CaptionPlacement.box(new float[]{shapeLeft, shapeTop, shapeRight, shapeBottom}, displayFrame,
                backX, backY, getWidth(), getHeight());
        float boxLeft = clamped[0];
        float boxRight = clamped[2];
        float boxTop = clamped[1];
        float boxBottom = clamped[3];
        float radius = Math.min(verticalPad, 12f * getResources().getDisplayMetrics().density);
        canvas.drawRoundRect(new RectF(boxLeft, boxTop, boxRight, boxBottom), radius, radius, box);
        canvas.save();
        // Shift the text by however far the placed box moved from its centred position.
        canvas.translate((boxLeft + boxRight - shapeLeft - shapeRight) / 2f,
                (boxTop + boxBottom - shapeTop - shapeBottom) / 2f);
        // The clip is set after the shift, so it moves with the placed box and keeps text out of
        // the badge strip.
        canvas.clipRect(margin, margin, getWidth() - margin, badgeBottom);
        canvas.translate(margin, top);
        // An offscreen layer applies the text opacity to the whole layout at once, so overlapping
        // glyphs are not blended twice.
        int count = canvas.saveLayerAlpha(0, 0, width, layout.getHeight(),
                TextOpacity.alpha(style.textOpacity));
        layout.draw(canvas);
        canvas.restoreToCount(count);
        // Both restores undo the shift and clip, so the badge is drawn in plain view coordinates.
        canvas.restore();
        if (showAttribution) {
            paint.setColor(Color.WHITE);
            // The paint still carries the foreground colour and its alpha, so full alpha is
            // restored here to draw the badge opaque.
            paint.setAlpha(255);
            paint.setFilterBitmap(true);
            // The badge sits in the bottom-right corner of the placed box, inset by half the
            // padding.
            float attributionRight = boxRight - horizontalPad / 2f;
            float attributionBottom = boxBottom - verticalPad / 2f;
            canvas.drawBitmap(attribution, null, new RectF(
                    attributionRight - badgeWidth,
                    attributionBottom - badgeHeight,
                    attributionRight,
                    attributionBottom), paint);
        }
    }
}
