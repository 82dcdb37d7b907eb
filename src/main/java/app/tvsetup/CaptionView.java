/*
 * Draws the current caption as centered, wrapped text over a tinted background, reloading the
 * caption style from the "bridge" preferences on every draw, plus a logo in the bottom-right
 * corner for the default provider. The text size shrinks one pixel at a time until the layout fits
 * between the margins and the logo.
 */
package app.tvsetup;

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
import android.text.TextPaint;
import android.view.View;

import com.galvaro.tv.OverlayService;
import com.galvaro.tv.R;

public final class CaptionView extends View {
  public final Bitmap logo;
  public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  public String text = "";
  public String provider = "google";

  public CaptionView(OverlayService context) {
    super(context);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    logo = BitmapFactory.decodeResource(getResources(), R.drawable.google_translate);
  }

  @Override public final void onDraw(Canvas canvas) {
    // An empty caption draws nothing, not even the background.
    if (text.isEmpty()) return;
    final CaptionStyle style = CaptionStyle.load(getContext().getSharedPreferences("bridge", Context.MODE_PRIVATE));
    final int background = Color.parseColor(style.background);
    // opacity is a percentage applied to the background's RGB: 80 gives alpha 204.
    canvas.drawColor(Color.argb((int) (style.opacity * 255.0 / 100.0), Color.red(background), Color.green(background), Color.blue(background)));
    textPaint.setColor(Color.parseColor(style.foreground));
    textPaint.setTypeface(Typeface.create(style.family, style.bold ? Typeface.BOLD : Typeface.NORMAL));
    // A 240 px tall view gets a 20 px margin; small views keep at least 8 px.
    final int safeMargin = Math.max(8, getHeight() / 12);
    final int textWidth = Math.max(1, getWidth() - safeMargin * 2);
    // The logo is at most 10 dp tall and no more than a fifth of the view height; a logo wider
    // than the text area is scaled down with its aspect ratio kept.
    final float targetLogoHeight = Math.min(10 * getResources().getDisplayMetrics().density, getHeight() / 5f);
    float logoWidth = targetLogoHeight * logo.getWidth() / logo.getHeight();
    float logoHeight = targetLogoHeight;
    if (logoWidth > textWidth) {
      logoHeight *= textWidth / logoWidth;
      logoWidth = textWidth;
    }
    // For the default provider, the text area stops 4 px above the logo.
    final int textBottom = provider.equals("google") ? (int) (getHeight() - safeMargin - logoHeight - 4) : getHeight() - safeMargin;
    // font is in dp, so 24 at density 2 starts at 48 px.
    float textSize = (float) style.font * getResources().getDisplayMetrics().density;
    StaticLayout layout;
    // Shrink the text until it fits above the logo, but not below 10 px.
    do {
      textPaint.setTextSize(textSize);
      layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, textWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build();
      textSize -= 1;
    } while (layout.getHeight() > textBottom - safeMargin && textSize >= 10);
    canvas.save();
    canvas.clipRect(safeMargin, safeMargin, getWidth() - safeMargin, textBottom);
    // Centers the layout between the top margin and textBottom, but never starts above the top
    // margin when the text is taller than that space.
    canvas.translate(safeMargin, Math.max(safeMargin, (textBottom + safeMargin - layout.getHeight()) / 2f));
    final double textOpacity = style.textOpacity;
    // textOpacity is clamped to 0–100 and a non-finite value counts as 100; 50 gives round(127.5)
    // = 128.
    int textAlpha = (int) Math.round((Double.isFinite(textOpacity) ? Math.max(0.0, Math.min(100.0, textOpacity)) : 100.0) * 255.0 / 100.0);
    // The alpha is applied to the whole layout as one layer rather than through the paint's
    // colour.
    int textLayer = canvas.saveLayerAlpha(0, 0, textWidth, layout.getHeight(), textAlpha);
    layout.draw(canvas);
    canvas.restoreToCount(textLayer);
    canvas.restore();
    if (provider.equals("google")) {
      // The paint still holds the caption colour, so it is reset to opaque white before drawing
      // the logo with it.
      textPaint.setColor(Color.WHITE);
      textPaint.setAlpha(255);
      textPaint.setFilterBitmap(true);
      canvas.drawBitmap(logo, null, new RectF(getWidth() - safeMargin - logoWidth, getHeight() - safeMargin - logoHeight, getWidth() - safeMargin, getHeight() - safeMargin), textPaint);
    }
  }
}
