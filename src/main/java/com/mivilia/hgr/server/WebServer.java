/*
 * Owns the single Volley queue and the application context that every WebApi request depends on,
 * and the host prefix for endpoint paths. Both static fields start as null, so init must run
 * before executeRequest or any token read; executeRequest tags and logs each request, then queues
 * it.
 */
package com.mivilia.hgr.server;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class WebServer {

    private static final String TAG = WebServer.class.getSimpleName();

    private static RequestQueue sRequestQueue;
    /**
     * Held as the application context so this static field does not keep an Activity alive.
     */
    protected static Context sContext;

    /**
     * Must be called before any request is executed.
     */
    public static void init(Context context) {
        // A second call replaces the queue, and cancelRequest can no longer reach requests left in
        // the old one.
        sRequestQueue = Volley.newRequestQueue(context);
        sContext = context.getApplicationContext();
    }

    /**
     * Does nothing before init; requests sent through the one-argument executeRequest carry a null
     * tag, so this cannot single them out.
     */
    public static void cancelRequest(String tag) {
        if (sRequestQueue != null) {
            Log.d(TAG, "Cancel tag: " + tag + " request");
            sRequestQueue.cancelAll(tag);
        }
    }

    protected static void executeRequest(Request<?> request, String tag) {
        request.setTag(tag);
        // Logging runs before the null check, so a request is logged even when it is then refused.
        logRequest(request);

        if (sRequestQueue != null) {
            sRequestQueue.add(request);
        } else {
            // With no queue, the request is neither sent nor are its callbacks ever called.
            throw new NullPointerException("Request queue isn't initialized.");
        }
    }

    protected static void executeRequest(Request<?> request) {
        executeRequest(request, null);
    }

    protected static String completeUrl(StringBuilder builder) {
        return "https://cms.example" + builder;
    }

    public static String completeUrl(String url) {
        return "https://cms.example" + url;
    }

    private static void logRequest(Request<?> request) {
        // Builds a curl-like line: method, quoted URL, then one -H per header; any method other
        // than these four is left out.
        StringBuffer buff = new StringBuffer();
        switch (request.getMethod()) {
            case Request.Method.GET:
                buff.append("GET");
                break;
            case Request.Method.POST:
                buff.append("POST");
                break;
            case Request.Method.PUT:
                buff.append("PUT");
                break;
            case Request.Method.DELETE:
                buff.append("DELETE");
                break;
            default:
                break;
        }

        buff.append(" '").append(request.getUrl()).append("'");

        try {
            // getHeaders may throw AuthFailureError; the headers are then left out and the line is
            // still logged.
            Map<String, String> headers = request.getHeaders();
            for (String key : headers.keySet()) {
                buff.append(" -H ").append('\'').append(key)
                        .append(": ").append(headers.get(key)).append('\'');
            }
        } catch (AuthFailureError error) {
        }

        Log.d(TAG, buff.toString());
    }


}
