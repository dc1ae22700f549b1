/*
 * Fluent builder that fills one Request and hands it to the network executor when a GET or POST is
 * run. Each builder wraps a single Request, so running it twice sends and overwrites the same
 * object.
 */
package com.garmerex.twodchat;

import android.content.ContentValues;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * 网络请求的Builder模式
 */

public class RequestBuilder {

    private Request request;

    public RequestBuilder() {
        this.request = new Request();
    }

    public RequestBuilder setUrl(URL url) {
        request.url = url;
        return this;
    }

    public RequestBuilder setCookie(String cookie) {
        request.cookie = cookie;
        return this;
    }

    public RequestBuilder setUserAgent(String userAgent) {
        request.userAgent = userAgent;
        return this;
    }

    /**
     * Builds a URL-encoded UTF-8 form body. For text "a b" and an empty color, the pairs are
     * text=a+b and color=, joined with "&" in the key set's order. If encoding fails, the body is
     * null and no body is sent.
     */
    public RequestBuilder setFormData(ContentValues data) {
        try {
            Set<String> keys = data.keySet();
            Iterator<String> iterator = keys.iterator();
            String encoded = "";
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (encoded.length() > 0) {
                    encoded += "&";
                }
                encoded += URLEncoder.encode(key, "UTF-8");
                encoded += "=";
                encoded += URLEncoder.encode(data.getAsString(key), "UTF-8");
            }
            Log.d("Poli", "BODY " + encoded);
            request.body = encoded.getBytes("UTF-8");
            request.contentType = "application/x-www-form-urlencoded; charset=utf-8";
        } catch (UnsupportedEncodingException e) {
            request.body = null;
        }
        return this;
    }

    /**
     * Arguments alternate key then value, so the count must be even; a key repeated later
     * overwrites the earlier value.
     */
    public RequestBuilder setParams(String... params) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < params.length; i += 2) {
            cv.put(params[i], params[i+1]);
        }
        return setFormData(cv);
    }

    public RequestBuilder setCallback(ResponseCallback callback) {
        request.callback = callback;
        return this;
    }

    public JSONObject executeGet() {
        request.method = "GET";
        // Body and content type are cleared so a GET never sends form data set earlier.
        request.body 	= null;
        request.contentType = null;
        return NetworkExecutor.execute(request);
    }

    public JSONObject executePost() {
        request.method = "POST";
        return NetworkExecutor.execute(request);
    }
}
