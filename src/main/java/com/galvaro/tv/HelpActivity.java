/*
 * Runs the television help screen and a three-step first-run tutorial by rebuilding the whole view
 * tree in render() whenever the tutorial flag or step changes. Devices that are not televisions
 * are sent to MainActivity instead. The step and tutorial state survive recreation through the
 * saved bundle. A back callback is enabled only while the tutorial shows, so back steps through
 * the pages. finishTutorial() writes the completion flag in the "help" preferences, which
 * completed() reads.
 */
package com.galvaro.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvaro.core.HelpContent;

/** Shows television-specific help, the first-run tutorial and phone app download codes. */
public final class HelpActivity extends androidx.activity.ComponentActivity {
    /**
     * first comes only from the launch intent and decides whether finishing the tutorial closes
     * the activity; tutorial selects which screen render() builds.
     */
    private boolean first, tutorial;
    /**
     * Tutorial page index, kept within 0 to 2: the continue button raises it only below 2 and the
     * back callback lowers it only above 0.
     */
    private int step;
    /**
     * Starts disabled; render() enables it exactly while the tutorial is shown, so back on the
     * help list reaches the dispatcher's other handling.
     */
    private final androidx.activity.OnBackPressedCallback tutorialBack =
            new androidx.activity.OnBackPressedCallback(false) {
                // Example: back on step 2 renders step 1, and on step 0 it completes the tutorial
                // like the skip button. Outside the tutorial it disables itself before
                // re-dispatching, so the same press is not caught here again.
                @Override public void handleOnBackPressed() {
                    if (tutorial && step > 0) { step--; render(); }
                    else if (tutorial) finishTutorial();
                    else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); }
                }
            };

    /**
     * False until finishTutorial() has run once, whether the tutorial was completed or skipped.
     */
    static boolean completed(Context context) {
        return context.getSharedPreferences("help", MODE_PRIVATE).getBoolean("completed", false);
    }

    @Override public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        // Returns before the back callback is registered or anything is rendered.
        if (!TvDevice.isTelevision(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        first = getIntent().getBooleanExtra("first", false);
        // A saved bundle wins over the intent, so recreation keeps the current page; a fresh
        // launch shows the tutorial only when first is set.
        tutorial = bundle != null ? bundle.getBoolean("tutorial") : first;
        step = bundle != null ? bundle.getInt("step") : 0;
        // Registered before render(), because render() is what sets the callback's enabled state.
        getOnBackPressedDispatcher().addCallback(this, tutorialBack);
        render();
    }

    @Override protected void onSaveInstanceState(android.os.Bundle bundle) {
        // These keys must match the ones onCreate reads back.
        bundle.putInt("step", step); bundle.putBoolean("tutorial", tutorial);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Sets the activity's content to the shared page: a gradient, scrolling root padded by the
     * system insets, with a centred column that the caller fills. MainActivity uses it too.
     */
    static android.widget.LinearLayout page(android.app.Activity activity) {
        android.widget.ScrollView root = new android.widget.ScrollView(activity);
        root.setFillViewport(true);
        root.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF111F35, 0xFF080F1D, 0xFF0D192B}));
        // Pads by the system window insets so content never sits under the system bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        android.widget.LinearLayout c = new android.widget.LinearLayout(activity);
        c.setOrientation(android.widget.LinearLayout.VERTICAL);
        c.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 24));
        c.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        android.widget.LinearLayout contentFrame = new android.widget.LinearLayout(activity);
        contentFrame.setOrientation(android.widget.LinearLayout.VERTICAL);
        contentFrame.setGravity(android.view.Gravity.CENTER);
        // The content column is the screen width capped at 640dp, centered by contentFrame.
        contentFrame.addView(c, new android.widget.LinearLayout.LayoutParams(
                Math.min(activity.getResources().getDisplayMetrics().widthPixels, dp(activity, 640)),
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(contentFrame);
        // Each render replaces the whole content view, so views, listeners and focus from the
        // previous step are discarded.
        activity.setContentView(root);
        return c;
    }

    private void render() {
        tutorialBack.setEnabled(tutorial);
        android.widget.LinearLayout c = page(this);
        if (tutorial) {
            android.widget.ImageView art = new android.widget.ImageView(this);
            art.setImageResource(R.drawable.tutorial_scene);
            art.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            art.setContentDescription(T.t("Telefon kamerası TV altyazısını okur; "
                    + "çeviri TV üzerinde görünür"));
            c.addView(art, new android.widget.LinearLayout.LayoutParams(-1, dp(220)));
            // The counter is wrapped in Unicode left-to-right isolate marks so "2 / 3" keeps its
            // order inside right-to-left text.
            text(c, "\u2066" + (step + 1) + " / 3\u2069", 12);
            // Step 0 uses inline text, so HelpContent.TITLES and STEPS are read here only at
            // indexes 1 and 2.
            text(c, T.t(step == 0 ? "Telefonu hazırla" : HelpContent.TITLES[step]), 26);
            text(c, T.t(step == 0
                    ? "Telefon uygulamasını aç. Aynı Wi-Fi ağına bağlanıp TV’deki QR kodunu okut."
                    : HelpContent.STEPS[step]), 16);
            if (step == 0) button(c, T.t("Telefon uygulamasını indir"), this::downloads);
            // On the last step the label changes and the click finishes the tutorial instead of
            // advancing.
            Button next = button(c, T.t(step == 2
                    ? "Başla" : "Devam"), () -> {
                if (step < 2) { step++; render(); }
                else finishTutorial();
            });
            next.setContentDescription(T.t(step == 2
                    ? "Kurulumu tamamla" : "Sonraki adım"));
            android.graphics.drawable.GradientDrawable btnBg =
                    new android.graphics.drawable.GradientDrawable();
            btnBg.setColor(0xFF193B60); btnBg.setCornerRadius(dp(20));
            next.setBackground(btnBg); next.setTextColor(0xFFF2F4F7);
            // This replaces the focus listener that button() installed, since a view holds one
            // listener. The continue button therefore shows a 2dp stroke on its own rounded
            // background rather than the shared highlight.
            next.setOnFocusChangeListener((v, f) -> btnBg.setStroke(
                    dp(f ? 2 : 0), 0xFFB4FF39));
            next.setLayoutParams(new android.widget.LinearLayout.LayoutParams(dp(200), dp(48)));
            // Focus starts on the continue button so the remote's D-pad begins there after each
            // render.
            next.requestFocus();
            button(c, T.t("Geç"), this::finishTutorial);
        } else {
            text(c, T.t("Yardım ve SSS"), 24);
            button(c, T.t("Telefon uygulaması"), this::downloads);
            // Replaying leaves first unchanged, so after a non-first-run replay finishing returns
            // to this list instead of closing.
            button(c, T.t("Kurulumu tekrar göster"), () -> { tutorial = true; step = 0; render(); });
            // Assumes ANSWERS has at least as many entries as QUESTIONS.
            for (int i = 0; i < HelpContent.QUESTIONS.length; i++) {
                TextView a = new TextView(this);
                a.setText(T.t(HelpContent.ANSWERS[i]));
                a.setTextSize(15);
                a.setTextColor(0xFFE7EBF1);
                a.setPadding(0, dp(4), 0, dp(16));
                a.setVisibility(View.GONE);
                // Each question button toggles only the answer view captured by its lambda, which
                // is added directly below it.
                button(c, T.t(HelpContent.QUESTIONS[i]), () -> a.setVisibility(
                        a.getVisibility() == View.GONE ? View.VISIBLE : View.GONE))
                        .setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
                c.addView(a);
            }
            button(c, T.t("Kapat"), this::finish);
        }
    }

    /**
     * Builds one QR cell for each store link whose scheme is https and whose host matches the
     * store at the same index; any other link is skipped. An encoding failure skips only that
     * cell. With no cells, the dialog shows a message instead of the row.
     */
    private void downloads() {
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER);
        row.setPadding(dp(24), dp(12), dp(24), dp(12));
        String[] urls = {"", ""};
        String[] hosts = {"apps.apple.com", "play.google.com"};
        String[] names = {"iPhone", "Android"};
        int available = 0;
        for (int index = 0; index < urls.length; index++) {
            Uri url = Uri.parse(urls[index]);
            if (!"https".equals(url.getScheme()) || !hosts[index].equals(url.getHost())) continue;
            try {
                com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(
                        urls[index], com.google.zxing.BarcodeFormat.QR_CODE, 320, 320);
                Bitmap image = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
                // Copies the 320 by 320 bit matrix into the bitmap pixel by pixel, with set
                // modules black and the rest white.
                for (int y = 0; y < 320; y++) for (int x = 0; x < 320; x++)
                    image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                android.widget.LinearLayout cell = new android.widget.LinearLayout(this);
                cell.setOrientation(android.widget.LinearLayout.VERTICAL);
                cell.setGravity(android.view.Gravity.CENTER);
                cell.setPadding(dp(16), 0, dp(16), 0);
                android.widget.ImageView qr = new android.widget.ImageView(this);
                qr.setImageBitmap(image);
                qr.setContentDescription(names[index] + " · " + T.t("İndirme QR kodu"));
                cell.addView(qr, new android.widget.LinearLayout.LayoutParams(dp(170), dp(170)));
                text(cell, names[index], 16);
                row.addView(cell);
                available++;
            } catch (Exception ignored) { }
        }
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(T.t("Telefon uygulaması"))
                .setPositiveButton(T.t("Kapat"), null);
        if (available == 0) dialog.setMessage(T.t("Resmi mağaza bağlantıları henüz hazır değil. Test sürümü telefona ayrı kurulur."));
        else dialog.setView(row);
        dialog.show();
    }

    /**
     * Completion is saved before leaving. A first-run launch then closes the activity, and any
     * other launch switches to the help list.
     */
    private void finishTutorial() {
        getSharedPreferences("help", MODE_PRIVATE).edit().putBoolean("completed", true).apply();
        if (first) finish(); else { tutorial = false; render(); }
    }

    /**
     * Example: at density 2.0, dp(24) gives 48 pixels.
     */
    private int dp(int value) { return dp(this, value); }
    static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    // Alignment follows tutorial at call time, so text is centered in the tutorial and
    // start-aligned in the help list.
    private void text(android.widget.LinearLayout c, String value, int size) { text(c, value, size, tutorial); }
    static TextView text(android.widget.LinearLayout c, String value, int size, boolean centered) {
        TextView v = new TextView(c.getContext());
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(0xFFF0F5FB);
        v.setGravity(centered ? android.view.Gravity.CENTER
                : android.view.Gravity.START);
        v.setPadding(0, dp(c.getContext(), 12), 0, dp(c.getContext(), 12));
        c.addView(v);
        return v;
    }
    /**
     * Returns the button so callers can restyle it or replace its focus behaviour.
     */
    static Button button(android.widget.LinearLayout c, String title, Runnable action) {
        Button b = new Button(c.getContext());
        b.setText(title);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setMinHeight(dp(c.getContext(), 48));
        b.setTextColor(0xFFE7EBF1);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setOnFocusChangeListener((view, focused) -> {
            view.setAlpha(focused ? 1f : 0.85f);
            view.setBackgroundColor(focused ? 0xFF254667 : Color.TRANSPARENT);
        });
        b.setOnClickListener(v -> action.run());
        c.addView(b);
        return b;
    }
}
