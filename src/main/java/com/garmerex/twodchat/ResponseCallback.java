/*
 * Receives a request's response object, on the thread that performed the request.
 */
package com.garmerex.twodchat;

import org.json.JSONObject;

public interface ResponseCallback {
    public void onResponse(JSONObject resp);
}
