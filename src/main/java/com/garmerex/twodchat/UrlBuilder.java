/*
 * Fluent builder for request URLs. baseUrlFromResource must be called first, because it creates
 * the Uri.Builder that the other methods use. appendPaths skips null segments. appendQueryParams
 * reads key/value pairs and skips a pair if either part is null, so ("q", "x", "page", null) adds
 * only q=x. An odd number of params fails on the last key. toUrl returns null if the result is not
 * a valid URL.
 */
package com.garmerex.twodchat;

import android.content.Context;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlBuilder {
    private Context context;
    private Uri.Builder builder;

    public UrlBuilder(Context context) {
        this.context = context;
    }

    public UrlBuilder baseUrlFromResource(int resId) {
        String baseUrl = context.getString(resId);

        builder = Uri.parse(baseUrl).buildUpon();
        return this;
    }

    public UrlBuilder appendPaths(String ... paths) {
        for (String path : paths) {
            if (path != null) {
                builder.appendPath(path);
            }
        }

        return this;
    }

    public UrlBuilder appendQueryParams(String ... params) {
        for (int i = 0; i < params.length; i += 2) {
            if (params[i] != null && params[i + 1] != null) {
                builder.appendQueryParameter(params[i], params[i + 1]);
            }
        }
        return this;
    }

    public URL toUrl() {
        URL url = null;

        try {
            // A MalformedURLException is swallowed, so callers must handle a null return.
            url = new URL(builder.toString());
        } catch (MalformedURLException mfue) {
        }
        return url;
    };

    @Override
    public String toString() {
        return builder.build().toString();
    }
}
