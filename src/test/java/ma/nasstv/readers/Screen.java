/*
 * Test helper: starts or stops the stand-in news server, launches MainActivity in Robolectric as the
 * program does, idles the main looper until a load ends, reads and taps the views by text, and
 * makes plain posts for the rule tests.
 */
package ma.nasstv.readers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.feed.Post;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import news.NewsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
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

    /** Idles the main looper, as the device's would run, until done holds or ten seconds pass. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(getMainLooper()).idle();
    }

    public static MainActivity settle(MainActivity activity) throws InterruptedException {
        waitFor(() -> !activity.loading);
        return activity;
    }

    public static <T extends View> ArrayList<T> views(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    public static ArrayList<TextView> texts(Activity activity) {
        return views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>());
    }

    /** Every text on screen, one a line, in drawing order. */
    public static String shown(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView view : texts(activity)) {
            if (view.getText().length() > 0) out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    public static TextView find(Activity activity, String text) {
        for (TextView view : texts(activity)) {
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    public static TextView containing(Activity activity, String part) {
        for (TextView view : texts(activity)) {
            if (view.getText().toString().contains(part)) return view;
        }
        return null;
    }

    /** Clicks the text's view, or the card that holds it, without waiting. */
    public static void click(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    public static MainActivity tap(MainActivity activity, String text) throws InterruptedException {
        click(activity, text);
        return settle(activity);
    }

    public static Post listed(MainActivity activity, int id) {
        for (Post post : activity.articles) if (post.postId == id) return post;
        return null;
    }

    public static Post post(int id, String date, String title, String content, int... categories) throws JSONException {
        return new Post(new JSONObject().put("id", id).put("date", date).put("link", "https://news.example/?p=" + id)
            .put("title", new JSONObject().put("rendered", title))
            .put("content", new JSONObject().put("rendered", content)).put("categories", new JSONArray(categories)));
    }
}
