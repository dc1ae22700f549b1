/*
 * Runs the sync loop on the thread the owner starts. Each pass reads the local tables to choose at
 * most one request, wraps that request in syncing broadcasts, then waits up to ten seconds on
 * syncLock. The loop ends when stopRequested is set or an exception escapes, and the finally block
 * always broadcasts the disconnected state.
 */
package com.garmerex.twodchat;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

class SyncRunnable implements Runnable {
	
	final ChatSyncService owner;
	
	SyncRunnable(ChatSyncService owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		int oldestMessageId;
		int newestMessageId;
		int initialChat;
		Cursor c;

		Log.v("ChatSyncService", "thread start");

		// One intent is reused for every status broadcast; later putExtra calls overwrite its
		// connected and syncing values.
		Intent intent = new Intent("com.garmerex.twodchat.ACTION_REFRESHABLE");
		intent.putExtra("connected", true);
		
		LocalBroadcastManager
			.getInstance(owner.getBaseContext())
			.sendBroadcast(intent);

		ContentResolver resolver = owner.getContentResolver();
		try {
			while(!owner.stopRequested) {
				oldestMessageId = -1;
				newestMessageId = -1;
				initialChat = -1;

				// Plan the sync URLs with that initial chat content
				c = resolver.query(
					owner.chatUri, null, null, null, "_id DESC");
				if(c != null) {
					if(c.getCount() == 0) {
						initialChat = 1;
					} else if(owner.forceFullSync && c.moveToLast()) {
						owner.forceFullSync = false;
						oldestMessageId = c.getInt(c.getColumnIndex("_id"));
					} else if(c.moveToFirst()) {
						newestMessageId = c.getInt(c.getColumnIndex("_id"));
					}

					c.close();
				}

	            // Comma-joined online user ids, such as "3,8", sent with the delta request as
	            // ol_uids.
	            String userIds = "";
				c = resolver.query(
					owner.onlineUri, null, null, null, null);
				if(c != null) {
					while(c.moveToNext()) {
						if(!userIds.isEmpty()) {
							userIds += ",";
						}
						userIds += c.getString(c.getColumnIndex("_id"));
					}

					c.close();
				}

				intent.putExtra("syncing", true);
				
				LocalBroadcastManager
					.getInstance(owner.getBaseContext())
					.sendBroadcast(intent);

				//
				// Execute several requests to keep the synced state intact.
				//
				try {
					if(initialChat != -1) {
						owner.requestInitialChat();
					}

					if(newestMessageId != -1) {
						owner.requestNewMessages(newestMessageId, userIds);
					}

				    if(oldestMessageId != -1) {
				    	owner.requestOldMessages(oldestMessageId);
				    }
				} finally {
					intent.putExtra("syncing", false);
					
					LocalBroadcastManager
						.getInstance(owner.getBaseContext())
						.sendBroadcast(intent);
				}
				
				// Wait for a timeout to do the next sync (seconds * milliseconds)
				synchronized (owner.syncLock) {
					// A notify from startSyncThread, onPause or ForceSyncReceiver ends this wait
					// early; onPause sets stopRequested before it notifies.
					owner.syncLock.wait(10 * 1000, 0);
				}
			}
		} catch(WrappedRuntimeException wre) {
			// Error type 1 from a handler asks the UI to log in again; other runtime failures and
			// interruption end the loop quietly.
			LocalBroadcastManager
				.getInstance(owner.getBaseContext())
				.sendBroadcast(new Intent("com.garmerex.twodchat.LOGIN_NEEDED"));
		} catch (RuntimeException e) {
		} catch (InterruptedException e) {
		} finally {
			// Modify the previous intent and reuse it instead of creating a new one 
			intent.putExtra("syncing", false);
			intent.putExtra("connected", false);
			
			LocalBroadcastManager
				.getInstance(owner.getBaseContext())
				.sendBroadcast(intent);
		}
		
		Log.v("ChatSyncService", "thread stop");
	}
}
