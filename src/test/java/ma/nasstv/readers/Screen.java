/*
 * Test helper: starts or stops the stand-in news server, launches MainActivity in Robolectric as the
 * program does, idles the main looper until a load ends, and reads and taps the views by text.
 */
package ma.nasstv.readers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import news.NewsServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class Screen {
    public static MainActivity launch(boolean online) throws Exception {
        return settle(start(online).get());
    }

    public static ActivityController<MainActivity> start(boolean online) throws Exception {
        if (online) NewsServer.start();
        else NewsServer.stop();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static MainActivity settle(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 2000 && activity.loading; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    public static ArrayList<TextView> texts(View view, ArrayList<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Every text on screen, one a line, in drawing order. */
    public static String shown(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().length() > 0) out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    public static TextView find(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    public static MainActivity tap(MainActivity activity, String text) throws InterruptedException {
        if (!find(activity, text).performClick()) throw new AssertionError("not clickable: " + text);
        return settle(activity);
    }
}
