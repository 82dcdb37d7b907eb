/*
 * A focused view is drawn fully opaque on a solid fill, and an unfocused one drops to 85% alpha
 * with a transparent background.
 */
package app.tvsetup;

import android.view.View;

public final class AlphaFocusListener implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View view, boolean focused) {
        view.setAlpha(focused ? 1f : 0.85f);
        view.setBackgroundColor(focused ? 0xFF254667 : 0);
    }
}
