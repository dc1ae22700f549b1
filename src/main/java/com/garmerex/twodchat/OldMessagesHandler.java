/*
 * Handles the older-messages response: after the error checks it reads resp as a string and,
 * unless it is "end", parses the text after its second comma as chat HTML.
 */
package com.garmerex.twodchat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class OldMessagesHandler extends ResponseHandler {
	final ChatSyncService owner;
	
	OldMessagesHandler(ChatSyncService owner) {
		super(owner);
		this.owner = owner;
	}


	@Override
	public void onResponse(JSONObject response) {
		super.onResponse(response);
		
		JSONObject resp = response.optJSONObject("resp");
		if(resp != null && resp.has("error") && resp.has("type")) {
			if(resp.optInt("type", 0) == 1) {
				throw new WrappedRuntimeException(owner);
			}
		}

		String o_data = response.optString("resp");
		if(o_data == null) {
			return;
		}

		// For "a,b,<tr>…</tr>", group 3 is "<tr>…</tr>"; a resp with fewer than two commas does
		// not match and adds nothing.
		Pattern pat_info = Pattern.compile("([^,]*),([^,]*),(.*)");
		if(!o_data.equals("end")){
			Matcher mat = pat_info.matcher(o_data);

			if(mat.find()){
				owner.parseChatHtml(owner.chatUri, mat.group(3));
				owner.getContentResolver().notifyChange(owner.chatUri, null, false);
			}
		}
	}
}
