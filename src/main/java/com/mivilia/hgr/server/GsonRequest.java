package com.mivilia.hgr.server;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request that sends optional headers and a JSON or form body, and parses the reply with
 * Gson into the given class. An empty reply gives null; a reply Gson can't read is a ParseError.
 */
public class GsonRequest<T> extends Request<T> {

    private final Gson mGson = new Gson();
    private final Class<T> mClass;
    private final Map<String, String> mHeaders;
    private final String mBody;
    private final Map<String, String> mParams;
    private final Response.Listener<T> mListener;

    /**
     * A GET with no body.
     */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, clazz, headers, null, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, clazz, headers, null, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, JsonObject body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, clazz, headers, body.toString(), null, listener, errorListener);
    }

    /**
     * The body is sent as given, as JSON text.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, String body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, clazz, headers, body, null, listener, errorListener);
    }

    /**
     * The params go out form-encoded in UTF-8.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Map<String, String> params,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, clazz, headers, null, params, listener, errorListener);
    }

    private GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, String body,
                        Map<String, String> params, Response.Listener<T> listener,
                        Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClass = clazz;
        mHeaders = headers;
        mBody = body;
        mParams = params;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    /**
     * A Content-Type among the given headers wins; otherwise JSON for a body, and Volley's
     * form type for params.
     */
    @Override
    public String getBodyContentType() {
        if (mHeaders != null && mHeaders.containsKey("Content-Type"))
            return mHeaders.get("Content-Type");
        return mBody != null ? "application/json; charset=utf-8" : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mBody == null)
            return super.getBody();
        try {
            return mBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(mGson.fromJson(json, mClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * An error reply with an empty body goes on without data, as WebApi reads a reply with no body.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null && response.data.length == 0)
            return new VolleyError(new NetworkResponse(response.statusCode, null, response.headers, response.notModified));
        return error;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}
