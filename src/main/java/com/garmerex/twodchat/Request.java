package com.garmerex.twodchat;

import java.net.URL;

import org.json.JSONObject;

/**
 * One HTTP call's settings. The executor fills in response.
 */
class Request {
    URL url;
    JSONObject response;
    String method;
    byte[] body;
    String contentType;
    String cookie;
    /**
     * Requests are synchronous unless this is set.
     */
    boolean async = false;
    String userAgent;
    ResponseCallback callback;
    String authToken;
    String authScheme = "";

    @Override
    public String toString() {
        // the token is masked so that it never reaches the log
        return method + " " + url + " " + (authToken != null ? "<hidden>" : null) + " " + response;
    }
}
