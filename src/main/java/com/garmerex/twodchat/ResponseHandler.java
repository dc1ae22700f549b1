package com.garmerex.twodchat;

import org.json.JSONObject;

class ResponseHandler implements ResponseCallback {

	final ChatSyncService owner;

	ResponseHandler(ChatSyncService owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(JSONObject response) {
		//
		// The {"error": ...} response behaves as a failure.
		// Throw a runtime exception in case of these messages.
		//
		JSONObject error = response.optJSONObject("error");
		// Subclasses call this first, so a top-level error stops their parsing with a plain
		// RuntimeException.
		if(error != null) {
			throw new RuntimeException();
		}
	}
}
