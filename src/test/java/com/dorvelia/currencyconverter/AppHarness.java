package com.dorvelia.currencyconverter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServices;

/**
 * Runs the app as the manifest and menu join it, against the services at the URL strings: the
 * stand-in services, or a server of the test's own that gives one reply to every request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected final Context context = RuntimeEnvironment.getApplication();
    protected StubServices services;
    private HttpServer replyServer;

    @Before
    public void startServices() throws Exception {
        // Requests run to the end as they are started; their results wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        services = new StubServices(Paths.get("stubs"));
        services.start();
    }

    @After
    public void stopServices() {
        if (services != null) services.stop();
        if (replyServer != null) replyServer.stop(0);
    }

    /** Stops the stand-in services; with no reply given, connections are refused. */
    protected void replyToAll(String reply) throws Exception {
        replyTo("/", reply);
    }

    /** As replyToAll, but only requests under the path get the reply; the others get 404. */
    protected void replyTo(String path, String reply) throws Exception {
        stopServices();
        services = null;
        if (reply == null) return;
        replyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServices.PORT), 0);
        replyServer.createContext(path, exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        replyServer.start();
    }

    protected MainActivity launch() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Picks an item of the main screen's options menu and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(MainActivity main, int menuItem) throws Exception {
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void store(int name, String value) {
        String key = context.getString(name);
        context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    protected String stored(int name) {
        String key = context.getString(name);
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, "");
    }

    /** Stores the slots as the app does: code, country code and rate ("" for none) in turn. */
    protected void slots(String... values) {
        int[][] names = {
                {R.string.preference_currency1, R.string.preference_country_code1, R.string.preference_rate1},
                {R.string.preference_currency2, R.string.preference_country_code2, R.string.preference_rate2},
                {R.string.preference_currency3, R.string.preference_country_code3, R.string.preference_rate3},
                {R.string.preference_currency4, R.string.preference_country_code4, R.string.preference_rate4},
                {R.string.preference_currency5, R.string.preference_country_code5, R.string.preference_rate5}};
        for (int i = 0; i < values.length; i++) {
            store(names[i / 3][i % 3], values[i]);
        }
    }

    /** A later start: the background is stored, and USD is the source with amount 1. */
    protected void later(String edition, String... slots) {
        store(R.string.preference_background, "Blue");
        store(R.string.preference_edition, edition);
        services.setVersion(edition);
        store(R.string.preference_last_currency, "USD");
        store(R.string.preference_last_rate, "1");
        store(R.string.preference_last_amount, "1");
        slots(slots);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the Snackbars that the screen has shown and not yet removed. */
    protected static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The action bar and the content area show the colour and background of the given name. */
    protected void assertColours(Activity activity, int content, int color, int background) {
        ColorDrawable bar = (ColorDrawable) activity.findViewById(R.id.toolbar).getBackground();
        assertEquals(ContextCompat.getColor(context, color), bar.getColor());
        assertEquals(background, shadowOf(activity.findViewById(content).getBackground()).getCreatedFromResId());
    }

    /** The link that the screen opened last. */
    protected static String openedLink(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
