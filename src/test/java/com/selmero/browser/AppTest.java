package com.selmero.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Shared steps of the app's tests: each test starts from cleared data (DataService is a singleton
 * that outlives one test), the main looper is idled while the stub server answers, and screens are
 * read through the texts they show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public abstract class AppTest {
    protected Application app;
    protected DataService data;

    @Before public void clearData() {
        app = RuntimeEnvironment.getApplication();
        data = DataService.get(app);
        data.clearAll();
        ConfigService.clearCache(app);
    }

    /** Idles the main looper until cond holds, for at most 15 s. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next Intent an activity of the app started, or null. */
    protected Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** All texts that the screen shows, in view order, one a line. */
    protected static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** The shown view whose text is exactly text. */
    protected static TextView find(Activity a, String text) {
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class)) if (text.contentEquals(t.getText())) return t;
        throw new AssertionError("no view shows " + text + " in\n" + texts(a));
    }

    /** Taps the shown text, or the nearest clickable view holding it. */
    protected static void tap(Activity a, String text) {
        View v = find(a, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs r while answer may answer (or hold back) each request in the server's place; null lets it through. */
    protected static void respond(Function<URI, CacheResponse> answer, Runnable r) {
        ResponseCache old = ResponseCache.getDefault();
        ResponseCache.setDefault(new ResponseCache() {
            @Override public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) { return answer.apply(uri); }
            @Override public CacheRequest put(URI uri, URLConnection c) { return null; }
        });
        try {
            r.run();
        } finally {
            ResponseCache.setDefault(old);
        }
    }

    protected static void await(CountDownLatch latch) {
        try { latch.await(15, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (!v.isShown()) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }
}
