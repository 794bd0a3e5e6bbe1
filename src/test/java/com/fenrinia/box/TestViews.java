package com.fenrinia.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: finds views by their text and waits for background work to reach the screen. */
final class TestViews {
    /**
     * Depth-first with the parent before its children; the root is first, so the order follows the
     * view tree.
     */
    static List<View> all(View root) {
        List<View> out = new ArrayList<>(); out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /** Every text on screen, one per line. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // Hidden views and empty texts are left out.
        for (View v : all(root)) if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        return out.toString();
    }

    /** The first shown TextView whose text is the given text, else the first that contains it, or null. */
    static TextView find(View root, String text) {
        // An exact match anywhere wins over an earlier partial match; trimming lets padded labels
        // match exactly.
        for (boolean exact : new boolean[] {true, false})
            for (View v : all(root)) {
                if (!(v instanceof TextView) || !v.isShown()) continue;
                String shown = ((TextView) v).getText().toString();
                if (exact ? shown.trim().equals(text) : shown.contains(text)) return (TextView) v;
            }
        return null;
    }

    /** Clicks the view with that text, or the nearest clickable parent of it. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view with text " + text + " in:\n" + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick(); idle();
    }

    /** Opens a tool as a screen of the app does, through Data.tool, and returns the intent it started. */
    static android.content.Intent tool(int id) {
        // A bare activity acts as the calling screen; the next activity it started is the intent
        // Data.tool sent.
        Activity screen = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        Data.tool(screen, id);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Signs a new user in as the WeChat callback does (WechatSession.complete with a fresh code); returns the stored user. */
    static org.json.JSONObject signIn() throws Exception {
        android.content.SharedPreferences session = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("legacy_session", 0);
        WechatSession.complete(org.robolectric.Robolectric.buildActivity(Activity.class).setup().get(), java.util.UUID.randomUUID().toString());
        // Completion is only visible through the stored token, so the test waits for it before
        // reading userInfo.
        waitFor(() -> !session.getString("token", "").isEmpty());
        return new org.json.JSONObject(session.getString("userInfo", "{}"));
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Wall-clock time is used, not the looper's clock, because worker threads run in real
        // time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            // The sleep gives worker threads time to post their results between idles.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A final idle runs whatever the work that made the condition true posted after it.
        idle();
    }

    static void waitForText(View root, String text) {
        // The timeout is rethrown with the screen's texts so a missing label can be seen.
        try { waitFor(() -> find(root, text) != null); } catch (AssertionError e) { throw new AssertionError("no text " + text + " in:\n" + texts(root)); }
    }
}
