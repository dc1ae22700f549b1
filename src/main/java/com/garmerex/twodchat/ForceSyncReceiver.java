/*
 * Wakes the sync loop waiting on the owner's syncLock when a force-sync broadcast arrives; the
 * older-messages action first sets forceFullSync so the next pass fetches older messages.
 */
package com.garmerex.twodchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ForceSyncReceiver extends BroadcastReceiver {

	final ChatSyncService owner;

	ForceSyncReceiver(ChatSyncService owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if("com.garmerex.twodchat.FORCE_SYNC_OLDER".equals(intent.getAction())) {
			owner.forceFullSync = true;
		}

		synchronized (owner.syncLock) {
			owner.syncLock.notify();
		}
	}
}
