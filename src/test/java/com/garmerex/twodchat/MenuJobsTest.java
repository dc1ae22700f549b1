package com.garmerex.twodchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import chatsite.ChatSite;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 16, 17, 18 and 19: the options menu, its screens, the crash log and Up. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest extends SiteTestBase {

    static final String DOWNLOADS = "https://bitbucket.org/sampleauthor/2dchat/downloads/";

    Menu menu() {
        return activity.toolbar.getMenu();
    }

    ShadowActivity.IntentForResult choose(int item) {
        menu().performIdentifierAction(item, 0);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Returns the login screen's result once its page has finished. */
    static Activity finishLoginPage(Intent intent) {
        Activity login = Robolectric.buildActivity(LoginWebViewActivity.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        return login;
    }

    @Test
    public void loginFromTheMenuSavesTheCookieAndHidesTheItem() throws Exception {
        launch();
        await(() -> shadowOf(activity).getNextStartedActivityForResult() != null);
        assertTrue(menu().findItem(R.id.action_login).isVisible());

        Intent first = choose(R.id.action_login).intent;
        assertEquals(LoginWebViewActivity.class.getName(), first.getComponent().getClassName());
        Activity backedOut = finishLoginPage(first);
        backedOut.onBackPressed();
        shadowOf(activity).receiveResult(first, shadowOf(backedOut).getResultCode(), null);
        assertFalse(activity.isLoggedIn());

        Intent second = choose(R.id.action_login).intent;
        CookieManager.getInstance().setCookie(activity.getString(R.string.host), "x_auth=alice");
        Activity login = finishLoginPage(second);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(LoginActivity.getCookie(activity).contains("x_auth=alice"));
        activity.invalidateOptionsMenu();
        await(() -> !menu().findItem(R.id.action_login).isVisible());
    }

    @Test
    public void settingsScreenSetsThePreferencesTheAppReads() throws Exception {
        launch();
        Intent intent = choose(R.id.action_settings).intent;
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        String[] keys = {activity.getString(R.string.key_preference_thumbnail_service),
                activity.getString(R.string.key_preference_user_online_notify)};
        for (int position = 0; position < keys.length; position++) {
            assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(keys[position], false));
            settings.getListView().performItemClick(null, position, 0);
            assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(keys[position], false));
        }
    }

    static void publish(String build) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(DOWNLOADS + "2dchat_" + build + ".apk")
                .openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(build.getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
    }

    void checkForUpdate() {
        ShadowToast.reset();
        ShadowDialog.reset();
        menu().performIdentifierAction(R.id.action_update, 0);
    }

    @Test
    public void updateCheckFindsTheFirstNewerBuildAndOffersToDownloadIt() throws Exception {
        ChatSite.serveHttps("bitbucket.org");
        launch();
        publish("20260101");
        checkForUpdate();
        await(() -> activity.getString(R.string.update_now_newest).equals(ShadowToast.getTextOfLatestToast()));

        publish("20261224");
        publish("20270101");
        checkForUpdate();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Build 20270101 is out. Download it?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        await(() -> shadowOf(downloads).getRequestCount() == 1);
        try (Cursor enqueued = downloads.query(new DownloadManager.Query())) {
            assertTrue(enqueued.moveToFirst());
            assertEquals(DOWNLOADS + "2dchat_20270101.apk",
                    enqueued.getString(enqueued.getColumnIndex(DownloadManager.COLUMN_URI)));
        }

        site.stop();
        checkForUpdate();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        site.start();
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheUpdateCheck() throws Exception {
        ChatSite.serveHttps("bitbucket.org");
        launch();
        UpdateCheckTask task;
        synchronized (site) {
            checkForUpdate();
            Dialog progress = ShadowDialog.getLatestDialog();
            task = ((CancelListener) shadowOf(progress).getOnCancelListener()).owner;
            progress.cancel();
            await(task::isCancelled);
        }
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void crashLogGoesToTheSenderWhichSendsDeviceInfoAndLogcatOrCancels() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LoggingApplication);
        assertEquals(LoggingApplication.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
        Intent sendLog = new Intent("com.garmerex.twodchat.SEND_LOG");
        assertEquals(LogSenderActivity.class.getName(),
                context().getPackageManager().resolveActivity(sendLog, 0).activityInfo.name);

        Activity sender = Robolectric.buildActivity(LogSenderActivity.class, sendLog).setup().get();
        find(sender.getWindow().getDecorView(), v -> v instanceof Button
                && "Send".equals(((Button) v).getText().toString())).performClick();
        Intent sent = shadowOf(sender).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String report = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.startsWith("Android version: 35\nDevice: "));
        assertTrue(report, report.contains("App version: 20260801\n"));
        assertTrue(report, report.contains(" I/logcat("));

        find(sender.getWindow().getDecorView(), v -> v instanceof Button
                && "Close".equals(((Button) v).getText().toString())).performClick();
        assertTrue(sender.isFinishing());
    }

    @Test
    public void upInTheToolbarFinishesTheActivity() {
        launch();
        find(activity.toolbar, v -> v instanceof ImageButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
