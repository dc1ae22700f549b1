/*
 * Retry action of the disconnected Snackbar; it forwards the click to the activity's own reconnect
 * implementation.
 */
package com.garmerex.twodchat;

import android.view.View;

class ReconnectClickListener implements View.OnClickListener {

    final ConnectionAwareActivity activity;

    ReconnectClickListener(ConnectionAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.reconnect();
    }

}
