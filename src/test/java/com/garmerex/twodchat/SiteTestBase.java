package com.garmerex.twodchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chatsite.ChatSite;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the chat site stand-in and the launcher activity, talks to the site as other users do,
 * and waits on the main looper for what the app shows.
 */
abstract class SiteTestBase {

    ChatSite site;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The app's own ACTION_REFRESHABLE broadcasts: how many arrived, and the last one. The sync
     * thread changes the extras of one intent as it goes, so they tell its state now.
     */
    int refreshes;
    Intent refresh;

    @Before
    public void startSite() throws IOException {
        site = new ChatSite(0).start();
    }

    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        site.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void login(String name) {
        LoginActivity.saveCookie(context(), "x_auth=" + name);
    }

    MainActivity launch() {
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes++;
                refresh = intent;
            }
        }, new IntentFilter("com.garmerex.twodchat.ACTION_REFRESHABLE"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** A request to the site as that user, as its own pages make it. */
    static String request(String cookie, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://2d-gate.org/" + path).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    static void post(String name, String text, String toUid) throws IOException {
        request("x_auth=" + name, "plugin.php?id=th_chat:post",
                "text=" + URLEncoder.encode(text, "UTF-8") + "&touid=" + toUid);
    }

    void broadcast(String action) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action));
    }

    /** Runs the main looper until the condition holds, failing after 25 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 25000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Does what starts a sync pass and waits for a pass begun after it to end. */
    void syncAfter(Runnable trigger) throws Exception {
        final int before = refreshes;
        trigger.run();
        await(() -> refreshes >= before + 2 && !refresh.getBooleanExtra("syncing", true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void sync() throws Exception {
        syncAfter(() -> broadcast("com.garmerex.twodchat.FORCE_SYNC"));
    }

    RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    static String text(RecyclerView list, int position, int id) throws Exception {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static int count(String table, String selection, String... args) {
        try (Cursor cursor = context().getContentResolver().query(GateProvider.getTableUri(table), null,
                selection, args, null)) {
            return cursor.getCount();
        }
    }

    /** The first view under root that passes the test, or null. */
    static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the activity's window shows a text view with exactly this text. */
    boolean shows(String text) {
        return find(activity.getWindow().getDecorView(),
                view -> view instanceof TextView && text.equals(((TextView) view).getText().toString())) != null;
    }

    /** The row at that position, scrolled into view. */
    static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
