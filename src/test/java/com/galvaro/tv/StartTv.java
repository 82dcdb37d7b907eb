/*
 * The start: runs the app on a television under Robolectric for -Dstart.seconds of real time, so
 * that a phone can be played with curl against 127.0.0.1:8765 meanwhile. TvHost does Android's
 * part; this prints the log and the top screen's texts whenever they change, skips the first-run
 * tutorial as a user would, and writes target/main-screen.png once the pairing code shows. The
 * policy stand-in runs beside it with the plain files in stubs/policy and ends with it. It is
 * kept out of the normal test run and started by name (README).
 */
package com.galvaro.tv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTv {
    @Test public void start() throws Exception {
        ShadowLog.stream = System.out;
        long until = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 120);
        try (PolicyStub policy = new PolicyStub(java.nio.file.Path.of("stubs/policy"))) {
            TvHost host = new TvHost(true, true);
            host.launch();
            String shown = "";
            boolean pictured = false;
            while (System.currentTimeMillis() < until) {
                Thread.sleep(50);
                host.run(50);
                String texts = String.join(" | ", texts(host.top().getWindow().getDecorView(),
                        new ArrayList<>()));
                if (!texts.equals(shown)) {
                    shown = texts;
                    System.out.println("[screen] " + host.top().getClass().getSimpleName() + ": " + texts);
                }
                TextView skip = host.find("Geç");
                if (skip != null) skip.performClick();
                OverlayService live = OverlayService.live;
                if (!pictured && host.top() instanceof MainActivity && live != null
                        && host.find(live.pairingCode()) != null) {
                    TvHost.picture(host.top().getWindow().getDecorView(), "target/main-screen.png");
                    System.out.println("[screen] picture written to target/main-screen.png");
                    pictured = true;
                }
            }
            host.close();
        }
    }

    private static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
