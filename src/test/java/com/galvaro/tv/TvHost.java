/*
 * Plays Android's part for the app under Robolectric, and nothing of the app's: a television
 * device, the overlay grant in system settings, each activity the app starts created on a back
 * stack (the one below paused, and resumed again when the top one finishes), each service the app
 * starts created and each stopped one destroyed, and the main looper run on Robolectric's clock.
 * The tests and the start (StartTv) share it.
 */
package com.galvaro.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

final class TvHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents the app started that name no component of its own (settings, browser). */
    final Deque<Intent> outside = new ArrayDeque<>();

    /** A television, as the leanback feature says; the overlay grant as the user left it. */
    TvHost(boolean television, boolean overlayGrant) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, television);
        ShadowSettings.setCanDrawOverlays(overlayGrant);
    }

    /** Starts the launcher activity as the launcher would. */
    MainActivity launch() { return launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)); }

    <A extends Activity> A launch(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type,
                intent.setClass(app, type)).setup();
        stack.push(controller);
        settle();
        return controller.get();
    }

    /** The first view under the top activity that shows this text, to read or click. */
    <V extends android.widget.TextView> V find(String text) {
        return find(top().getWindow().getDecorView(), text);
    }

    @SuppressWarnings("unchecked")
    static <V extends android.widget.TextView> V find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) view).getText())) return (V) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        var group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            V found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    Activity top() { return stack.isEmpty() ? null : stack.peek().get(); }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (S) controller.get();
    }

    /** Runs the main looper for the given time on Robolectric's clock, acting on what the app asks. */
    void run(long millis) {
        for (long left = millis; left > 0; left -= 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, left)));
            settle();
        }
        settle();
    }

    /** Waits in real time for work on other threads (a policy check, a flags fetch) to land. */
    void await(java.util.function.BooleanSupplier done, long realMillis) throws InterruptedException {
        long until = System.currentTimeMillis() + realMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            settle();
        }
        settle();
    }

    /** Does what Android does with the app's started and stopped components until nothing is left. */
    void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                changed |= destroy(intent.getComponent().getClassName());
            }
            for (var entry : services.entrySet().toArray(new Map.Entry[0])) {
                var controller = (ServiceController<?>) entry.getValue();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    changed |= destroy(((Class<?>) entry.getKey()).getName());
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                changed = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null
                        || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    outside.add(intent);
                    continue;
                }
                startActivity(intent);
                changed = true;
            }
            if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume().visible();
                changed = true;
            }
        }
    }

    /** The app's class that the intent names. */
    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> type(Intent intent) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
    }

    private void startService(Intent intent) {
        Class<? extends Service> type = type(intent);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
            // A service that stopped itself in onCreate gets no start command.
            if (shadowOf(controller.get()).isStoppedBySelf()) return;
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private boolean destroy(String className) {
        for (var entry : services.entrySet()) {
            if (((Class<?>) entry.getKey()).getName().equals(className)) {
                services.remove(entry.getKey()).destroy();
                return true;
            }
        }
        return false;
    }

    private void startActivity(Intent intent) {
        Class<? extends Activity> type = type(intent);
        // CLEAR_TOP brings an activity already on the stack back to the top.
        for (var controller : stack) {
            if (type.isInstance(controller.get())
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.peek() != controller) stack.pop().pause().stop().destroy();
                controller.newIntent(intent);
                return;
            }
        }
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Draws the view as the screen would, and writes it to the PNG file when a path is given. */
    static android.graphics.Bitmap picture(android.view.View view, String path) throws java.io.IOException {
        var bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        if (path != null) {
            try (var out = new java.io.FileOutputStream(path)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return bitmap;
    }

    /** Stops every service and activity, so the receiver's port is free for the next run. */
    void close() {
        while (!stack.isEmpty()) {
            var controller = stack.pop();
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        for (var controller : services.values()) controller.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
