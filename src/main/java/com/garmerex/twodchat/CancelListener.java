/*
 * When the update check's progress dialog is cancelled, cancels that task with interruption, so
 * AsyncTask skips onPostExecute and the dialogs it would show.
 */
package com.garmerex.twodchat;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
    final UpdateCheckTask owner;

    CancelListener(UpdateCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.cancel(true);
    }
}
