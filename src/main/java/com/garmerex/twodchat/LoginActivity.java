/*
 * Base activity that runs a shared login flow for its subclasses. Login opens a web-view activity
 * for result, and a successful result stores the returned cookie in private preferences; the login
 * state is then judged from that cookie. A local LOGIN_NEEDED broadcast, received only while the
 * activity is resumed, can also start the flow, and a flag keeps repeated broadcasts from opening
 * more than one login.
 */
package com.garmerex.twodchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * 登陆流程的基类，统一登陆流程
 */

public class LoginActivity extends ConnectionAwareActivity {

    /**
     * Set when a broadcast starts a login and cleared in this class only by reconnect, so later
     * LOGIN_NEEDED broadcasts are ignored until then.
     */
    boolean loginInProgress = false;
    protected LoginCallback loginCallback;

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garmerex.twodchat.LOGIN_NEEDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    @Override
    protected void reconnect() {
        loginInProgress = false;
    }

    public boolean isLoggedIn() {
        String cookie = getCookie(this);
        // A missing cookie reads as the empty string, so a fresh install counts as logged out.
        return cookie != null && cookie.contains("_auth");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean loggedIn = isLoggedIn();
        // This runs each time the menu is prepared, so the login item hides once a cookie is saved
        // and the menu is prepared again.
        menu.findItem(R.id.action_login).setVisible(!loggedIn);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = false;
        switch(item.getItemId()) {
            case R.id.action_login:
                startLogin(null);
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one startLogin uses; only then is the cookie extra saved.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            saveCookie(this, data.getStringExtra(AppConstants.COOKIE));
        }

        // The callback runs for any returned result and is then cleared, so each startLogin
        // callback fires at most once.
        if (loginCallback != null) {
            if (resultCode == RESULT_OK) {
                Snackbar.make(toolbar, getString(R.string.haslogin), Snackbar.LENGTH_LONG).show();
                loginCallback.onLoginSuccess();
            } else {
                Snackbar.make(toolbar, getString(R.string.failedlogin), Snackbar.LENGTH_LONG).show();
                loginCallback.onLoginFailure();
            }
            loginCallback = null;
        }
    }

    public void startLogin(LoginCallback callback) {
        // A new call replaces any callback still waiting from an earlier call.
        this.loginCallback = callback;

        Intent i = new Intent();
        i.setClass(this, LoginWebViewActivity.class);
        startActivityForResult(i, 0);
    }

    public static void saveCookie(Context context, String cookie) {
        // Saving and reading must use the same preferences file and key. apply writes to disk in
        // the background but updates the in-memory value at once, so getCookie sees the new value
        // immediately.
        SharedPreferences prefs = context.getSharedPreferences("cookie", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("http://2d-gate.org/", cookie);
        editor.apply();
    }

    public static String getCookie(Context context) {
        SharedPreferences pref = context.getSharedPreferences("cookie", Context.MODE_PRIVATE);
        return pref.getString("http://2d-gate.org/", "");
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.garmerex.twodchat.LOGIN_NEEDED".equals(intent.getAction()) && !loginInProgress) {
                loginInProgress = true;
                startLogin(null);
            }
        }
    };
}
