/*
 * Posts one chat message in the background. Before the task runs, it records the newest local
 * message id and shows a blocking progress dialog. The background step posts the text with the
 * login cookie, the last id and any private-chat target, and reduces the reply to an error string
 * or null. Back on the UI thread, the dialog closes and either the editor is cleared with a
 * FORCE_SYNC broadcast, or the error is shown.
 */
package com.garmerex.twodchat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * 发送消息的异步操作
 */

public class SendMessageTask extends AsyncTask {

    final ComposeFragment fragment;
    private String lastId;
    private Dialog progressDialog;
    /**
     * Sent as the lightoff_ignore form field; nothing in this class changes it from "false".
     */
    private String lightOffIgnore = "false";

    protected SendMessageTask(ComposeFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The first execute argument must be the message text.
        return postMessage((String) objects[0]);
    }

    @Override
    protected void onPostExecute(Object resp) {
        showResult((String)resp);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Uri uri = GateProvider.getTableUri(ChatDatabaseHelper.TABLE_CHAT);
        // The newest row comes first because ids only grow. With an empty table, lastId stays null
        // and is later sent as the text "null".
        Cursor cursor = fragment.getActivity().getContentResolver().query(uri, null, null, null, ChatDatabaseHelper._ID + " desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                lastId = cursor.getString(cursor.getColumnIndex(ChatDatabaseHelper._ID));
            }
            cursor.close();
        }
        // The dialog is indeterminate and not cancelable, so the user cannot dismiss it while the
        // post runs.
        progressDialog = ProgressDialog.show(fragment.getActivity(), null, fragment.getString(R.string.chat_message_sending), true, false);
    }

    protected String postMessage(String... texts) {
        PackageInfo packageinfo;
        String versionName = "";
        try {
            packageinfo = fragment.getActivity().getPackageManager().getPackageInfo(fragment.getActivity().getPackageName(), 0);
            if (packageinfo != null) {
                versionName = packageinfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // executePost runs synchronously here, so the background thread waits for the reply.
        JSONObject result = new RequestBuilder()
                .setUrl(new UrlBuilder(fragment.getContext())
                        .baseUrlFromResource(R.string.host)
                        .appendPaths("plugin.php")
                        .appendQueryParams("id", "th_chat:post")
                        .toUrl())
                .setCookie(LoginActivity.getCookie(fragment.getContext()))
                .setUserAgent("Mozilla Tizen/0 Android " + Build.VERSION.RELEASE + " 2D-Gate APP " + versionName)
                .setParams("text", texts[0],
                        "color", "",
                        "lastid", String.valueOf(lastId),
                        "touid", fragment.secretId != null ? fragment.secretId : "",
                        "lightoff_ignore", lightOffIgnore)
                .executePost();

        String error = null;
        JSONObject resp = result.optJSONObject("resp");
        // A reply body of type 1 is treated as a server error with its own message. Otherwise the
        // transport-level error is used, and optString's empty result for no error becomes null;
        // an "error" object comes back as its JSON text.
        if (resp != null && resp.has("type") && resp.optInt("type", 0) == 1) {
            error = resp.optString("error");
        } else {
            error = result.optString("error");
            if (error != null && error.isEmpty()) {
                error = null;
            }
        }
        return error;
    }

    protected void showResult(String error) {
        super.onPostExecute(error);
        try {
            // Any exception raised while updating the dialog or views is discarded.
            progressDialog.dismiss();
            if (error == null || error.isEmpty()) {
                fragment.editor.setText("");
                Intent intent = new Intent("com.garmerex.twodchat.FORCE_SYNC");
                LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcast(intent);
            } else {
                Snackbar.make(fragment.editor, error, Snackbar.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }
}
