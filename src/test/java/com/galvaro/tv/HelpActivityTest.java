/*
 * The help screen: its FAQ toggles, the tutorial replayed with continue, back and skip, its
 * saved completion, a first-run launch that closes when done, and the phone-app dialog.
 */
package com.galvaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galvaro.core.HelpContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private TvHost host;

    /**
     * The host is null when a test fails before creating one; closing it after each test keeps its
     * activities from reaching the next test.
     */
    @After public void stop() { if (host != null) host.close(); }

    /**
     * Settling after the click lets the screen change the click causes before the caller looks for
     * views.
     */
    private void click(String text) {
        host.find(text).performClick();
        host.settle();
    }

    @Test public void faqTogglesAndReplayedTutorialStepsAndSaves() {
        host = new TvHost(true, true);
        HelpActivity help = host.launch(HelpActivity.class, new Intent());
        // The same answer view is checked through two clicks on its question, so the second click
        // must hide what the first one showed.
        TextView answer = host.find(HelpContent.ANSWERS[2]);
        assertEquals(View.GONE, answer.getVisibility());
        click(HelpContent.QUESTIONS[2]);
        assertEquals(View.VISIBLE, answer.getVisibility());
        click(HelpContent.QUESTIONS[2]);
        assertEquals(View.GONE, answer.getVisibility());

        click("Kurulumu tekrar göster");
        // The step counter sits between Unicode left-to-right isolate marks, so the lookup has to
        // include them; 1 / 3 is the first of three steps.
        assertNotNull(host.find("\u20661 / 3\u2069"));
        click("Devam");
        assertNotNull(host.find(HelpContent.TITLES[1]));
        // Back from the second step returns to the first, titled Telefonu hazırla, as the
        // first-run test also shows.
        help.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(host.find("Telefonu hazırla"));
        click("Devam");
        click("Devam");
        assertNotNull(host.find(HelpContent.TITLES[2]));
        // Reaching the last step saves nothing; completion is stored only by Başla.
        assertFalse(HelpActivity.completed(host.app));
        click("Başla");
        // Not a first run: finishing returns to the help list.
        assertTrue(HelpActivity.completed(host.app));
        assertFalse(help.isFinishing());
        assertNotNull(host.find("Yardım ve SSS"));

        click("Telefon uygulaması");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Telefon uygulaması", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }

    /**
     * A first-run launch closes itself on Geç and still saves completion, so MainActivity will not
     * open the tutorial again.
     */
    @Test public void firstRunTutorialClosesWhenSkipped() {
        host = new TvHost(true, true);
        HelpActivity help = host.launch(HelpActivity.class, new Intent().putExtra("first", true));
        assertNotNull(host.find("Telefonu hazırla"));
        host.find("Geç").performClick();
        assertTrue(help.isFinishing());
        assertTrue(HelpActivity.completed(host.app));
    }
}
