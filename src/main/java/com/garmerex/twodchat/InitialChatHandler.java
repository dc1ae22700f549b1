/*
 * Handles the initial chat response: it fills the online-user table and its real names from
 * online_body, then fills the chat table from chat_html, notifying observers of each table once it
 * is written.
 */
package com.garmerex.twodchat;

import org.json.JSONObject;

class InitialChatHandler extends ResponseHandler {
	final ChatSyncService owner;

	InitialChatHandler(ChatSyncService owner) {
		super(owner);
		this.owner = owner;
	}

	@Override
	public void onResponse(JSONObject response) {
		super.onResponse(response);

		JSONObject resp = response.optJSONObject("resp");
		if(resp == null) {
			return;
		}

		if(resp.has("error") && resp.has("type")) {
			// Error type 1 becomes WrappedRuntimeException, which SyncRunnable turns into a
			// login-needed broadcast.
			if(resp.optInt("type", 0) == 1) {
				throw new WrappedRuntimeException(owner);
			}
		}
		
		owner.parseOnlineUsers(owner.onlineUri, resp.optString("online_body"));
		owner.updateOnlineRealnames(owner.onlineUri, resp.optString("online_body"));
		owner.getContentResolver().notifyChange(owner.onlineUri, null, false);
		
		owner.parseChatHtml(owner.chatUri, resp.optString("chat_html"));
		owner.getContentResolver().notifyChange(owner.chatUri, null, false);
	}
}
