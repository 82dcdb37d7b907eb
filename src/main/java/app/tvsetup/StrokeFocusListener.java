/*
 * While the view is focused, the given drawable gets a 2-unit stroke, and otherwise a zero-width
 * one. Widths pass through the activity's strokeWidth, and the color stays fixed.
 */
package app.tvsetup;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.galvaro.tv.HelpActivity;

public final class StrokeFocusListener implements View.OnFocusChangeListener {
    public final HelpActivity owner;
    public final GradientDrawable stroke;

    public StrokeFocusListener(HelpActivity activity, GradientDrawable drawable) {
        owner = activity;
        stroke = drawable;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        int width = 0;
        if (focused) width = 2;
        stroke.setStroke(owner.strokeWidth(width), 0xFFB4FF39);
    }
}
