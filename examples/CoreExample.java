/*
 * One short example of com.galvaro.core as the phone app uses it, on frames made up here: the
 * crop of a camera frame, the feedback filter, controller words masked around a translation, and
 * the caption gate settling recognised lines into a translation ticket and showing its result.
 *
 * Run: mvn -q compile && java -cp target/classes examples/CoreExample.java
 */
import com.galvaro.core.CaptionGate;
import com.galvaro.core.CropRegion;
import com.galvaro.core.FeedbackFilter;
import com.galvaro.core.MenuKeyGuard;

public class CoreExample {
    public static void main(String[] args) {
        int[] crop = new CropRegion(0.1f, 0.7f, 0.9f, 0.95f).pixels(1920, 1080);
        System.out.printf("crop 0.1,0.7-0.9,0.95 of 1920x1080: x=%d y=%d w=%d h=%d%n",
                crop[0], crop[1], crop[2], crop[3]);

        FeedbackFilter feedback = new FeedbackFilter();
        feedback.remember("Kapıyı hemen aç", "Open the door now");
        System.out.println("camera reads our own 'KAPIYI HEMEN AÇ!': "
                + (feedback.accepts("KAPIYI HEMEN AÇ!") ? "accepted" : "rejected"));
        System.out.println("camera reads a new line 'Run to the bridge': "
                + (feedback.accepts("Run to the bridge") ? "accepted" : "rejected"));

        MenuKeyGuard.Masked masked = MenuKeyGuard.mask("Press X to jump", true);
        System.out.println("masked for translation: " + masked.text);
        String translated = "Zıplamak için 801 tuşuna bas";
        System.out.println("translation '" + translated + "' restored: " + masked.restore(translated));

        CaptionGate gate = new CaptionGate();
        // A flicker in the recognised text restarts the wait for a stable line.
        String[] frames = {"Where are you?", "Where are y0u?", "Where are you?", "Where are you?",
                "Where are you?"};
        long ticket = -1;
        for (int frame = 0; frame < frames.length && ticket < 0; frame++) {
            long now = frame * 100L;
            ticket = gate.observe(frames[frame], now);
            System.out.println("t=" + now + " ms frame '" + frames[frame] + "' -> "
                    + (ticket < 0 ? "waiting" : "ticket " + ticket));
        }
        System.out.println("complete ticket " + ticket + " with 'Neredesin?': "
                + gate.complete(ticket, "Neredesin?", 450));
        // The line leaves the camera after 400 ms; its translation stays for the lost timeout.
        for (long now : new long[] {500, 2_500, 2_700}) {
            System.out.println("t=" + now + " ms shows '" + gate.output(now) + "'");
        }
    }
}
