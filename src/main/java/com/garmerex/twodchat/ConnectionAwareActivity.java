/*
 * Base activity that reflects chat connection state received through local broadcasts. While
 * resumed, it listens for the refreshable action and lets a ConnectionReceiver show or hide an
 * indefinite disconnected Snackbar and tint the toolbar. Colors are read in onCreate, the Snackbar
 * is built in onPostCreate, and the receiver is registered only between onResume and onPause.
 * Subclasses supply reconnect, which the Snackbar's retry action calls.
 */
package com.garmerex.twodchat;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base class for activities that need to handle the main chat connection.
 */
public abstract class ConnectionAwareActivity extends ToolbarActivity {

    protected int accentColor;
    protected int primaryColor;
    protected Snackbar disconnectedSnackbar;
    private BroadcastReceiver connectionReceiver = new ConnectionReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accentColor = ContextCompat.getColor(this, R.color.colorAccent);
        primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Built here because onPostCreate runs after every onCreate override has returned, so the
        // toolbar it anchors to can be set there first.
        disconnectedSnackbar = Snackbar.make(toolbar, R.string.disconnected,
                Snackbar.LENGTH_INDEFINITE);
        disconnectedSnackbar.setAction(R.string.retry, new ReconnectClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.garmerex.twodchat.ACTION_REFRESHABLE");
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
    }

    protected abstract void reconnect();

}
