/*
 * Runs HTTP requests described by Request objects and packs each result into a JSON object. A
 * lazily created single instance owns one worker thread. Asynchronous requests are queued and run
 * by that thread, while synchronous ones run on the caller's thread. The result can hold the HTTP
 * status as "code", the parsed body as "resp" and failure details as "error"; it is stored on the
 * request and handed to its callback.
 */
package com.garmerex.twodchat;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一的网络请求类
 */

public class NetworkExecutor {

    private static NetworkExecutor instance = null;

    boolean running;
    private Thread workerThread;
    /**
     * Filled by execute and drained by the worker; queueLock guards only the wait and notify, not
     * the queue itself.
     */
    ConcurrentLinkedQueue<Request> requestQueue = new ConcurrentLinkedQueue<>();
    final Object queueLock = new Object();

    public NetworkExecutor() {
        startWorker();
    }

    /**
     * Async requests return null at once and deliver their result only through the callback, on
     * the worker thread. Sync requests block and return the result.
     */
    static JSONObject execute(Request request) {
        synchronized (NetworkExecutor.class) {
            if (instance == null) {
                instance = new NetworkExecutor();
            }
        }
        if (request.async) {
            instance.requestQueue.offer(request);
            synchronized(instance.queueLock) {
                instance.queueLock.notify();
            }
            return null;
        } else {
            return instance.performRequest(request);
        }
    }

    /**
     * Any earlier loop is told to stop by clearing running and waking it, and a live old thread is
     * interrupted before a new one starts.
     */
    private void startWorker() {
        if (running) {
            running = false;
            synchronized (queueLock) {
                queueLock.notify();
            }
        }

        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
            workerThread = null;
        }

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    running = true;
                    while(running) {
                        Request request = requestQueue.poll();
                        if (request != null) {
                            performRequest(request);
                        }
                        // The emptiness check and the wait happen under the same lock that execute
                        // notifies under. A request offered after the check therefore still wakes
                        // the thread.
                        synchronized (queueLock) {
                            if (requestQueue.size() == 0) {
                                queueLock.wait();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        workerThread.start();
    }

    /**
     * A null url returns null without calling the callback, and leaves an empty response object on
     * the request.
     */
    final JSONObject performRequest(Request request) {
        request.response = new JSONObject();
        try {
            if (request.url == null) {
                return null;
            }
            HttpURLConnection urlConnection = (HttpURLConnection) request.url.openConnection();
            urlConnection.setReadTimeout(25000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod(request.method);
            if (request.cookie != null) {
                urlConnection.setRequestProperty("Cookie", request.cookie);
            }
            if (request.userAgent != null) {
                urlConnection.setRequestProperty("User-Agent", request.userAgent);
            }
            if (request.authToken != null) {
                // The scheme string is prefixed directly, so it must carry its own trailing space;
                // its default is empty.
                urlConnection.setRequestProperty("Authorization", request.authScheme + request.authToken);
            }
            // Fixed-length mode and doOutput must be set before getOutputStream is called below.
            if (request.body != null) {
                urlConnection.setFixedLengthStreamingMode(request.body.length);
                urlConnection.setRequestProperty("Content-Type", request.contentType);
                urlConnection.setDoOutput(true);
            }
            if (request.body != null) {
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(request.body);
                wr.close();
            }
            try { request.response.put("code", urlConnection.getResponseCode()); } catch (JSONException e) {}
            InputStream in = urlConnection.getInputStream();
            if (in != null) {
                String resp = readStream(in);
                // The body is tried as a JSON object, then as an array, and otherwise kept as a
                // plain string: "[1,2]" becomes a JSONArray and "ok" stays a string.
                try { request.response.put("resp", new JSONObject(resp)); } catch (JSONException je) {
                    try { request.response.put("resp", new JSONArray(resp)); } catch (JSONException ja) {
                        try { request.response.put("resp", resp); } catch (JSONException e) {}
                    }
                }
            }
            try {
                InputStream err = urlConnection.getErrorStream();
                if (err != null) {
                    String errResp = readStream(err);
                    request.response.put("error", new JSONObject(errResp));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            urlConnection.disconnect();
            if (request.callback != null) {
                request.callback.onResponse(request.response);
            }
        } catch (IOException e) {
            // Any I/O failure, including one thrown while opening the connection, yields an
            // "error" object with the exception message, and the callback still runs.
            try {
                JSONObject err = new JSONObject();
                err.put("errMsg", e.getMessage());
                request.response.put("error", err);
            } catch (JSONException je) { }
            if (request.callback != null) {
                request.callback.onResponse(request.response);
            }
            e.printStackTrace();
        }
        Log.d("Poli", request.toString());
        return request.response;
    }

    private static String readStream(InputStream is) {
        // The \A delimiter matches only at the start of input, so the whole stream is read as one
        // token; an empty stream gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
