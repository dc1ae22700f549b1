/*
 * Yes-button handler of the update prompt; it starts downloading the version string held at index
 * 1 of the task's result array.
 */
package com.garmerex.twodchat;

import android.content.DialogInterface;

class DownloadClickListener implements DialogInterface.OnClickListener {
    final UpdateCheckTask owner;
    final String[] result;

    DownloadClickListener(UpdateCheckTask owner, String[] result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.downloadUpdate(result[1]);
    }
}
