package app.tvsetup;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.galvaro.tv.MainActivity;

public final class MainFocusListener implements View.OnFocusChangeListener {
    public final MainActivity owner;

    public MainFocusListener(MainActivity activity) {
        owner = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        // A fresh drawable is built on each focus change so the stroke color and elevation follow
        // focus.
        GradientDrawable background = owner.createRoundedBackground(0xFF182C46);
        background.setStroke(owner.dpToPx(1), focused ? 0xFFB4FF39 : 0xFF26384E);
        view.setBackground(background);
        view.setElevation(owner.dpToPx(focused ? 5 : 1));
    }
}
