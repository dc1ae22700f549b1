/*
 * Handles the periodic delta response. When ol_diff is present it drops departed users, parses
 * newly listed users and real names into the online-user table, and broadcasts USER_CHANGED with
 * rotating entered and left notices. When newMsg_id is non-empty it parses the chat_row HTML into
 * the chat table. The left text is built before the delete and the entered text after the inserts,
 * since both read user names from that table.
 */
package com.garmerex.twodchat;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class NewMessagesHandler extends ResponseHandler {

	final ChatSyncService owner;

	/**
	 * Position in the title arrays, kept across responses and shared by both notice builders so
	 * that consecutive notices vary.
	 */
	private int titleIndex = 0;

	NewMessagesHandler(ChatSyncService owner) {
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
			if(resp.optInt("type", 0) == 1) {
				throw new WrappedRuntimeException(owner);
			}
		}

		// Sync the user list if possible
		String ol_diff = resp.optString("ol_diff");
		JSONArray ol_iter = resp.optJSONArray("ol_diff");

		// Both reads of ol_diff must succeed, a non-empty string and a JSON array, whose items 0
		// and 1 hold the comma-separated added and removed ids.
		if(		ol_diff != null && !ol_diff.isEmpty()
				&&	ol_iter != null) {

			String add_ids = ol_iter.optString(0);
			String del_ids = ol_iter.optString(1);

			// Built before the delete below, because the departed rows supply the names.
			String leftText = buildLeftMessages(del_ids);

			String[] delIdArgs = splitIds(del_ids);
			// Deletes the departed ids with one placeholder per id, so "4,9" gives "_id IN (?,?)"
			// with args 4 and 9.
			owner
				.getContentResolver()
				.delete(
					owner.onlineUri,
					idInSelection(delIdArgs.length),
					delIdArgs);

			// Add online users if exits...
			if(!"[]".equals(resp.optString("online_list"))) {
				JSONObject online_list = resp.optJSONObject("online_list");

				if(online_list != null) {
					// The online_list values are li fragments; joining them inside one ul lets
					// parseOnlineUsers read every li in a single pass.
					StringBuilder list = new StringBuilder();
					
					//
					// Concatenate the list items and parse the UL html. 
					//
					list.append("<ul>");
					
					Iterator keys = online_list.keys();
					while(keys.hasNext()) {
						String key = (String) keys.next();
						list.append(online_list.optString(key));
					}
					
					list.append("</ul>");
					
					owner.parseOnlineUsers(owner.onlineUri, list.toString());
				}
			}

			
			//
			// Refresh the True Name field in the users
			//
			String ol_menu = resp.optString("online_menu");
			if(ol_menu != null && !ol_menu.isEmpty()) {
				// Wrap the menu html in <html> tags
				owner.updateOnlineRealnames(owner.onlineUri, "<html>" + ol_menu + "</html");
			}

			owner.getContentResolver().notifyChange(owner.onlineUri, null, false);

			// Built after the inserts so the newly added users can be found by id.
			String enteredText = buildEnteredMessages(add_ids);
			
			Intent intent = new Intent("com.garmerex.twodchat.USER_CHANGED");
			// A line separator goes between the two texts only when both are non-empty; if either
			// is empty, the other is sent alone.
			intent.putExtra("message", enteredText + (enteredText.isEmpty() || leftText.isEmpty() ? "" : System.getProperty("line.separator")) + leftText);
			LocalBroadcastManager.getInstance(owner.getBaseContext()).sendBroadcast(intent);
		}

		JSONArray resp_msg = resp.optJSONArray("newMsg_id");
		// Chat rows are parsed only when newMsg_id lists at least one id; the chat_row values are
		// joined, in the order keys() yields them, into one HTML string.
		if(resp_msg != null && resp_msg.length() > 0) {
			StringBuilder buffer = new StringBuilder();
			
			// Parse chat content
			JSONObject resp_chat = resp.optJSONObject("chat_row");
			if(resp_chat != null) {
				// For each item append the HTML text to the buffer
				Iterator keys = resp_chat.keys();
				while(keys.hasNext()) {
					String key = (String) keys.next();
					buffer.append(resp_chat.optString(key));
				}
				
				owner.parseChatHtml(owner.chatUri, buffer.toString());
				owner.getContentResolver().notifyChange(owner.chatUri, null, false);				
			}
		}
	}

	/**
	 * Generate the text message from the users who entered the room.
	 *
	 * @param ids
	 * @return
	 */
	private String buildEnteredMessages(String ids) {
		Uri onlineUri = GateProvider.getTableUri("_online_user");
		StringBuilder label = new StringBuilder();

		ContentResolver resolver = owner.getContentResolver();
		String[] titlesEntered = owner.getResources().getStringArray(R.array.titles_entered);
		String[] idArgs = splitIds(ids);
		Cursor cursor = resolver.query(
						onlineUri,
						null,
						idInSelection(idArgs.length),
						idArgs,
						null);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				// Rotate through the message list
				titleIndex = (titleIndex + 1) % titlesEntered.length;
				if(label.length() > 0) {
					label.append(System.getProperty("line.separator"));
				}
				// The ### in the chosen title is replaced with the row's user name.
				label.append(titlesEntered[titleIndex % titlesEntered.length]
							.replace(
									"###",
									cursor.getString(cursor.getColumnIndex("_user_name"))));
			}
			cursor.close();
		}

		return label.toString();
	}


	/**
	 * Generate the text message from the users who left the room.
	 *
	 * @param ids
	 * @return
	 */
	private String buildLeftMessages(String ids) {
		Uri onlineUri = GateProvider.getTableUri("_online_user");
		StringBuilder label = new StringBuilder();

		ContentResolver resolver = owner.getContentResolver();
		String[] titlesLeaved = owner.getResources().getStringArray(R.array.titles_leaved);
		String[] idArgs = splitIds(ids);
		Cursor cursor = resolver.query(
						onlineUri,
						null,
						idInSelection(idArgs.length),
						idArgs,
						null);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				// Rotate through the message list
				titleIndex = (titleIndex + 1) % titlesLeaved.length;
				if(label.length() > 0) {
					label.append(System.getProperty("line.separator"));
				}
				label.append(titlesLeaved[titleIndex % titlesLeaved.length]
							.replace(
									"###",
									cursor.getString(cursor.getColumnIndex("_user_name"))));
			}
			cursor.close();
		}

		return label.toString();
	}

	/**
	 * Turns a comma list into trimmed, non-empty ids: " 5, ,7" gives {"5","7"}, and null gives an
	 * empty array.
	 */
	private static String[] splitIds(String ids) {
		List<String> list = new ArrayList<String>();
		if(ids != null) {
			for (String id : ids.split(",")) {
				String trimmed = id.trim();
				if(!trimmed.isEmpty()) {
					list.add(trimmed);
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Builds a selection with count placeholders, so 3 gives "_id IN (?,?,?)".
	 */
	private static String idInSelection(int count) {
		StringBuilder selection = new StringBuilder("_id IN (");
		for (int i = 0; i < count; i++) {
			if(i > 0) {
				selection.append(",");
			}
			selection.append("?");
		}
		return selection.append(")").toString();
	}

}
