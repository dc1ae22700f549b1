/*
 * Applies one connection-state broadcast to a ConnectionAwareActivity: the connected extra
 * dismisses or shows the disconnected Snackbar, and the syncing extra picks the accent or primary
 * toolbar color.
 */
package com.garmerex.twodchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectionReceiver extends BroadcastReceiver {

    final ConnectionAwareActivity activity;

    ConnectionReceiver(ConnectionAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null checks skip views not yet created; missing extras read as false, so an intent
        // without extras shows the Snackbar and uses the primary color.
        if (activity.disconnectedSnackbar != null) {
            if (intent.getBooleanExtra("connected", false)) {
                activity.disconnectedSnackbar.dismiss();
            } else {
                activity.disconnectedSnackbar.show();
            }
        }
        if (activity.toolbar != null) {
            activity.toolbar.setBackgroundColor(
                    intent.getBooleanExtra("syncing", false) ?
                            activity.accentColor : activity.primaryColor);
        }
    }

}
