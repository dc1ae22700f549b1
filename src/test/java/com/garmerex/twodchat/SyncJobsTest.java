package com.garmerex.twodchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 6 and 15: the sync thread against the chat site stand-in, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends SiteTestBase {

    @Test
    public void firstSyncEmptiesTablesThenShowsUsersRealNamesAndMessages() throws Exception {
        request("x_auth=bob; realname=Bob Builder", "plugin.php?id=th_chat:post", "text=hello+there&touid=");
        ContentValues stale = new ContentValues();
        stale.put("_id", 999);
        context().getContentResolver().insert(GateProvider.getTableUri("_chat"), stale);
        login("alice");
        launch();

        RecyclerView chat = list(R.id.chat_fragment);
        RecyclerView users = list(R.id.user_fragment);
        await(() -> chat.getAdapter().getItemCount() == 1 && users.getAdapter().getItemCount() == 2);
        assertEquals(0, count("_chat", "_id=999"));
        assertEquals("bob", text(chat, 0, R.id.title));
        assertEquals("hello there", text(chat, 0, R.id.msg));
        assertEquals(5, text(chat, 0, R.id.stamp).length());
        assertEquals(1, count("_online_user", "_user_name='bob' AND _user_realname='Bob Builder'"));
        assertEquals(1, count("_online_user", "_user_name='alice' AND _self=1"));
    }

    static void setPreference(int key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(key), on).commit();
    }

    @Test
    public void forceSyncBringsNewMessagesAndUsersWhoCameOrLeft() throws Exception {
        post("bob", "first", "");
        login("alice");
        setPreference(R.string.key_preference_user_online_notify, true);
        launch();
        RecyclerView chat = list(R.id.chat_fragment);
        RecyclerView users = list(R.id.user_fragment);
        await(() -> chat.getAdapter().getItemCount() == 1 && users.getAdapter().getItemCount() == 2);

        request("x_auth=bob", "member.php?mod=logging&action=logout", null);
        post("carol", "carol here", "");
        sync();
        await(() -> chat.getAdapter().getItemCount() == 2);
        assertEquals("carol here", text(chat, 0, R.id.msg));
        assertEquals(1, count("_online_user", "_user_name='carol'"));
        assertEquals(0, count("_online_user", "_user_name='bob'"));
        assertEquals(2, users.getAdapter().getItemCount());
        await(() -> shows("Welcome, carol" + System.getProperty("line.separator") + "bob is gone"));
    }

    @Test
    public void scrollingNearTheEndLoadsOlderMessagesUntilTheEnd() throws Exception {
        for (int i = 1; i <= 25; i++) {
            post("bob", "message " + i, "");
        }
        login("alice");
        launch();
        RecyclerView chat = list(R.id.chat_fragment);
        await(() -> chat.getAdapter().getItemCount() == 20);
        assertEquals(0, count("_chat", "_chat_msg='message 5'"));
        chat.scrollToPosition(19);
        await(() -> chat.getAdapter().getItemCount() == 25);
        assertEquals(1, count("_chat", "_chat_msg='message 1'"));

        syncAfter(() -> chat.scrollToPosition(24));
        assertEquals(25, chat.getAdapter().getItemCount());
    }

    static Request asyncRequest(ResponseCallback callback) throws MalformedURLException {
        Request request = new Request();
        request.url = new URL("http://2d-gate.org/");
        request.method = "GET";
        request.async = true;
        request.callback = callback;
        return request;
    }

    @Test
    public void anAsyncRequestQueuedAsTheWorkerTurnsToWaitIsStillSent() throws Exception {
        final CountDownLatch answered = new CountDownLatch(1);
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch sent = new CountDownLatch(1);
        final Thread[] worker = new Thread[1];
        NetworkExecutor.execute(asyncRequest(response -> {
            worker[0] = Thread.currentThread();
            answered.countDown();
            try {
                held.await();
            } catch (InterruptedException e) {
            }
        }));
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        Field instance = NetworkExecutor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        synchronized (((NetworkExecutor) instance.get(null)).queueLock) {
            held.countDown();
            // the worker is done with the first request and waits for the lock
            while (worker[0].getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
            NetworkExecutor.execute(asyncRequest(response -> sent.countDown()));
        }
        assertTrue(sent.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void syncingTintsToolbarAndStripAndLostConnectionOffersRetry() throws Exception {
        post("bob", "before", "");
        login("alice");
        launch();
        RecyclerView chat = list(R.id.chat_fragment);
        await(() -> chat.getAdapter().getItemCount() == 1);
        // a pass of its own first, so the older-messages pass that the first row asks for is over
        sync();
        final List<Integer> tints = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("syncing", false)) {
                    tints.add(((ColorDrawable) activity.toolbar.getBackground()).getColor());
                    tints.add(((ColorDrawable) list(R.id.user_fragment).getBackground()).getColor());
                }
            }
        }, new IntentFilter("com.garmerex.twodchat.ACTION_REFRESHABLE"));
        synchronized (site) {
            // the site answers no one meanwhile, so the pass stays at its start
            broadcast("com.garmerex.twodchat.FORCE_SYNC");
            await(() -> tints.size() == 2);
        }
        int accent = ContextCompat.getColor(activity, R.color.colorAccent);
        assertEquals(accent, (int) tints.get(0));
        assertEquals(accent, (int) tints.get(1));
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);
        await(() -> ((ColorDrawable) activity.toolbar.getBackground()).getColor() == primary);

        site.stop();
        broadcast("com.garmerex.twodchat.FORCE_SYNC");
        await(() -> activity.disconnectedSnackbar.isShown());
        site.start();
        post("bob", "after", "");
        activity.disconnectedSnackbar.getView().findViewById(R.id.snackbar_action).performClick();
        await(() -> chat.getAdapter().getItemCount() == 2 && !activity.disconnectedSnackbar.isShown());
    }

    @Test
    public void withoutLoginTheLoginScreenOpensOnceUntilReconnect() throws Exception {
        launch();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginWebViewActivity.class.getName(), login.getComponent().getClassName());

        // backing out of the login screen resumes the app, which syncs again
        syncAfter(() -> {
            controller.pause();
            shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
            controller.resume();
        });
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        await(() -> activity.disconnectedSnackbar.isShown());

        activity.disconnectedSnackbar.getView().findViewById(R.id.snackbar_action).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void tappingTheToolbarScrollsTheChatListToTheTop() throws Exception {
        for (int i = 1; i <= 15; i++) {
            post("bob", "message " + i, "");
        }
        login("alice");
        launch();
        RecyclerView chat = list(R.id.chat_fragment);
        LinearLayoutManager layout = (LinearLayoutManager) chat.getLayoutManager();
        await(() -> chat.getAdapter().getItemCount() == 15);
        chat.scrollToPosition(14);
        await(() -> layout.findFirstVisibleItemPosition() > 0);
        activity.toolbar.performClick();
        await(() -> layout.findFirstVisibleItemPosition() == 0);
    }

    @Test
    public void thumbnailPreferenceRoutesAbsoluteImagesWhileRelativeSourcesGetTheSiteRoot() throws Exception {
        String image = "[img]http://2d-gate.org/avatar/101.png[/img]";
        post("bob", image + " :smile: [url]forum.php[/url]", "");
        login("alice");
        launch();
        await(() -> count("_chat", null) == 1);
        setPreference(R.string.key_preference_thumbnail_service, true);
        post("bob", image, "");
        sync();

        String[] messages = new String[2];
        try (Cursor cursor = context().getContentResolver().query(GateProvider.getTableUri("_chat"), null, null,
                null, null)) {
            for (int i = 0; cursor.moveToNext(); i++) {
                messages[i] = cursor.getString(cursor.getColumnIndex("_chat_msg"));
            }
        }
        assertTrue(messages[0].contains("src=\"http://2d-gate.org/avatar/101.png\""));
        assertTrue(messages[0].contains("src=\"http://2d-gate.org/static/image/smiley/default/smile.gif\""));
        assertTrue(messages[0].contains("href=\"http://2d-gate.org/forum.php\""));
        assertTrue(messages[1].contains(
                "src=\"http://thumbnail.2d-gate.org/?w=200&amp;src=http%3A%2F%2F2d-gate.org%2Favatar%2F101.png\""));
    }

    @Test
    public void parserBlackensBadColoursSkipsRowsWithoutIdAndCountsBothAppMarkers() {
        MainActivity parser = Robolectric.buildActivity(MainActivity.class).create().get();
        String row = "<tr class=\"nzchatrow\"><td><div><span><span class=\"nzuname_7\"><font color=\"%s\">eve</font>"
                + "</span>%s</span><span>10:00</span></div><div></div><div class=\"nzchat_content\" "
                + "id=\"nzchatcontent%s\">%s</div></td></tr>";
        String android = "<i class=\"sprite os-_android\"></i>";
        parser.parseChatHtml(GateProvider.getTableUri("_chat"),
                String.format(row, "no colour", android, "5", "<q>a{//}b</q>x{//}y")
                + String.format(row, "#00FF00", android + "<i class=\"sprite ua-_2d_gate\"></i>", "6", "z")
                + String.format(row, "#00FF00", android, "", "no id"));

        assertEquals(2, count("_chat", null));
        assertEquals(1, count("_chat", "_id=5 AND _user_color=? AND _chat_ua_app=0 AND _self=1 AND _chat_msg='xy'"
                + " AND _chat_quote='<q>a<br>b</q>'", String.valueOf(Color.BLACK)));
        assertEquals(1, count("_chat", "_id=6 AND _user_color=? AND _chat_ua_app=1", String.valueOf(Color.GREEN)));
    }
}
