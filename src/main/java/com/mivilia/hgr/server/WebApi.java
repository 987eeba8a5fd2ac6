/*
 * Builds the app's calls to its content server and to outside services, and reports each result to
 * a caller-supplied SuccessCallback or ErrorCallback. Most methods fill an Endpoint template with
 * String.format, prefix it through completeUrl, wrap it in a GsonRequest with SimpleListener and
 * SimpleErrorListener, and hand it to executeRequest, so WebServer.init must have run first. Photo
 * uploads and the photo share use their own request objects instead of that queue. Calls that need
 * a login read the stored token through getAuthorizationHeaders, and getLocation reports through
 * AppPrefs and the EventBus rather than a callback.
 */
package com.mivilia.hgr.server;

import android.location.Location;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.AuthResponse;
import com.mivilia.hgr.domain.DJ;
import com.mivilia.hgr.domain.EBLocation;
import com.mivilia.hgr.domain.ErrorResponse;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.EventPicture;
import com.mivilia.hgr.domain.User;
import com.mivilia.hgr.domain.VJPicture;
import com.mivilia.hgr.util.JsonUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;

public class WebApi extends WebServer {
    /**
     * Only shareToPath uses this client; because it is static and shared, a header added to it
     * stays on it for later posts too.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The credentials go as a JSON body with no authorization header; the reply is read as an
     * AuthResponse for callback, and failures reach errorCallback through SimpleErrorListener.
     */
    public static void loginWithEmail(String email, String password, SuccessCallback<AuthResponse> callback, ErrorCallback errorCallback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);

        GsonRequest<AuthResponse> request = new GsonRequest<AuthResponse>(Request.Method.POST, completeUrl(Endpoint.USER_LOGIN),
                AuthResponse.class, null, body,
                new SimpleListener<AuthResponse>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * Sends no body, only the stored token from getAuthorizationHeaders, so init must already have
     * set sContext.
     */
    public static void logout(SuccessCallback<JsonObject> callback, ErrorCallback errorCallback) {
        GsonRequest<JsonObject> request = new GsonRequest<JsonObject>(Request.Method.POST, completeUrl(Endpoint.USER_LOGOUT),
                JsonObject.class, getAuthorizationHeaders(),
                new SimpleListener<JsonObject>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * Posts to the users collection itself rather than to a user path, sends no token, and reads
     * the reply as the new User.
     */
    public static void registerWithEmail(String username, String email, String password, SuccessCallback<User> callback, ErrorCallback errorCallback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("username", username);
        body.addProperty("password", password);

        GsonRequest<User> request = new GsonRequest<User>(Request.Method.POST, completeUrl(Endpoint.USERS),
                User.class, null, body,
                new SimpleListener<User>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * userId fills the %1$s of USER_DETAIL, so "42" targets /api/users/42; the new password goes
     * in a PUT body together with the stored token.
     */
    public static void changePassword(String userId, String newp, SuccessCallback<JsonObject> callback, ErrorCallback errorCallback) {
        JsonObject body = new JsonObject();
        body.addProperty("password", newp);

        GsonRequest<JsonObject> request = new GsonRequest<JsonObject>(Request.Method.PUT, completeUrl(String.format(Endpoint.USER_DETAIL, userId)),
                JsonObject.class, getAuthorizationHeaders(), body,
                new SimpleListener<JsonObject>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * These auth getters only build addresses for the caller to open; none of them sends a
     * request.
     */
    public static String getFacebookAuthUrl() {
        return completeUrl(Endpoint.FACEBOOK_AUTH);
    }

    public static String getTwitterAuthUrl() {
        return completeUrl(Endpoint.TWITTER_AUTH);
    }

    /**
     * Unlike the other auth addresses, this one is joined to its own host instead of going through
     * completeUrl.
     */
    public static String getWeiboAuthUrl() {
        return "https://auth-server.example" + Endpoint.WEIBO_AUTH;
    }

    public static String getWeChatAuthUrl() {
        return completeUrl(Endpoint.WECHAT_AUTH);
    }

    public static String getTermsUrl() {
        return completeUrl(Endpoint.TERMS);
    }

    /**
     * locale is inserted into the filter without encoding, so "en" gives
     * .../filtered?filter[where][locale]=en; no headers are sent and the reply is read as an Event
     * array.
     */
    public static void getAllEvents(String locale, SuccessCallback<Event[]> callback, ErrorCallback errorCallback) {
        GsonRequest<Event[]> request = new GsonRequest<Event[]>(
                completeUrl(String.format(Endpoint.EVENTS, locale)),
                Event[].class, null, new SimpleListener<Event[]>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    public static void getEvent(String eventId, SuccessCallback<Event> callback, ErrorCallback errorCallback) {
        GsonRequest<Event> request = new GsonRequest<Event>(
                completeUrl(String.format(Endpoint.EVENT_DETAIL, eventId)),
                Event.class, null, new SimpleListener<Event>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    public static void getAllDJs(SuccessCallback<DJ[]> callback, ErrorCallback errorCallback) {
        GsonRequest<DJ[]> request = new GsonRequest<DJ[]>(
                completeUrl(Endpoint.DJS),
                DJ[].class, null, new SimpleListener<DJ[]>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * The template carries a filter that includes each DJ's picture relation in the reply.
     */
    public static void getEventDJs(String eventId, SuccessCallback<DJ[]> callback, ErrorCallback errorCallback) {
        GsonRequest<DJ[]> request = new GsonRequest<DJ[]>(
                completeUrl(String.format(Endpoint.EVENT_DJS, eventId)),
                DJ[].class, null, new SimpleListener<DJ[]>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * eventId and type fill the two placeholders of EVENT_PIC in that order, and type becomes the
     * value of the type filter.
     */
    public static void getEventPictures(String eventId, String type, SuccessCallback<EventPicture[]> callback, ErrorCallback errorCallback) {
        GsonRequest<EventPicture[]> request = new GsonRequest<EventPicture[]>(
                completeUrl(String.format(Endpoint.EVENT_PIC, eventId, type)),
                EventPicture[].class, null,
                new SimpleListener<EventPicture[]>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * Started by the request's own execute() instead of executeRequest, so it is neither logged
     * nor tagged for cancelRequest; any error reaches errorCallback with code "" and the
     * listener's message.
     */
    public static void uploadPhoto(byte[] data, String filename, SuccessCallback<JsonObject> callback, ErrorCallback errorCallback) {
        MultipartPostRequest request = new MultipartPostRequest(completeUrl(Endpoint.UPLOAD), filename, data, new MultipartPostRequest.ResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                callback.onSuccess(json);
            }

            @Override
            public void onError(String errorMessage) {
                errorCallback.onFail("", errorMessage);
            }
        });
        request.execute();
    }

    /**
     * Same flow as the overload above; userId and eventId fill UPLOAD_EVENT_PIC in that order, so
     * ("u1", "e9") ends the path with /u1/e9/upload.
     */
    public static void uploadPhoto(byte[] data, String filename, String userId, String eventId, SuccessCallback<JsonObject> callback, ErrorCallback errorCallback) {
        MultipartPostRequest request = new MultipartPostRequest(completeUrl(String.format(Endpoint.UPLOAD_EVENT_PIC, userId, eventId)), filename, data, new MultipartPostRequest.ResponseListener() {
            @Override
            public void onSuccess(JsonObject json) {
                callback.onSuccess(json);
            }

            @Override
            public void onError(String errorMessage) {
                errorCallback.onFail("", errorMessage);
            }
        });
        request.execute();
    }

    /**
     * Unlike the other reads in this class, this one sends the stored token.
     */
    public static void getUser(String userId, SuccessCallback<User> callback, ErrorCallback errorCallback) {
        GsonRequest<User> request = new GsonRequest<User>(
                completeUrl(String.format(Endpoint.USER_DETAIL, userId)),
                User.class, getAuthorizationHeaders(),
                new SimpleListener<User>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * The method takes eventId first, but the format puts userId first: ("e9", "u1") yields
     * /api/steps/u1/e9/rank, the same order uploadSteps uses.
     */
    public static void getUserRankInEvent(String eventId, String userId, SuccessCallback<JsonObject> callback, ErrorCallback errorCallback) {
        GsonRequest<JsonObject> request = new GsonRequest<JsonObject>(
                completeUrl(String.format(Endpoint.EVENT_USER_RANK, userId, eventId)),
                JsonObject.class, null,
                new SimpleListener<JsonObject>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * Here the order is kept: eventId goes into the path and userId into the user_id filter.
     */
    public static void getUserPhotos(String eventId, String userId, SuccessCallback<EventPicture[]> callback, ErrorCallback errorCallback) {
        GsonRequest<EventPicture[]> request = new GsonRequest<EventPicture[]>(
                completeUrl(String.format(Endpoint.EVENT_USER_PHOTOS, eventId, userId)),
                EventPicture[].class, null,
                new SimpleListener<EventPicture[]>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    public static void getVJPhotos(SuccessCallback<VJPicture[]> callback, ErrorCallback errorCallback) {
        GsonRequest<VJPicture[]> request = new GsonRequest<VJPicture[]>(
                completeUrl(Endpoint.EVENT_VJ_PHOTOS),
                VJPicture[].class, null,
                new SimpleListener<VJPicture[]>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * The reply is kept as a raw JsonArray rather than mapped to a type, so callers read its
     * fields themselves.
     */
    public static void getVideoSelection(String userId, String eventId, SuccessCallback<JsonArray> callback, ErrorCallback errorCallback) {
        GsonRequest<JsonArray> request = new GsonRequest<JsonArray>(
                completeUrl(String.format(Endpoint.VIDEO_SELECTION, userId, eventId)),
                JsonArray.class, null,
                new SimpleListener<JsonArray>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * Only builds the address; filename is inserted as given, without encoding.
     */
    public static String getDownloadUrl(String filename) {
        return completeUrl(String.format(Endpoint.DOWNLOAD, filename));
    }

    /**
     * The steps array is sent as its JSON text, with userId then eventId in the path and no token
     * header.
     */
    public static void uploadSteps(String userId, String eventId, JsonArray json, SuccessCallback<JsonObject> callback, ErrorCallback errorCallback) {
        GsonRequest<JsonObject> request = new GsonRequest<JsonObject>(Request.Method.POST, completeUrl(String.format(Endpoint.UPLOAD_STEPS, userId, eventId)),
                JsonObject.class, null, json.toString(),
                new SimpleListener<JsonObject>(callback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * Reverse-geocodes the position through a public lookup service; the result is stored and
     * broadcast instead of being passed to a callback.
     */
    public static void getLocation(Location location) {
        // %f prints six decimals with a point in any locale, so a latitude of 52.5 becomes
        // "52.500000".
        String url = "https://nominatim.openstreetmap.org/reverse?format=json&lat=%1$f&lon=%2$f";
        GsonRequest<JsonObject> request = new GsonRequest<JsonObject>(String.format(Locale.US, url, location.getLatitude(), location.getLongitude()),
                JsonObject.class, null, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // A reply with no address object is dropped, so the stored location and its update
                // time stay as they were.
                if (response != null && response.has("address")) {
                    JsonObject address = response.getAsJsonObject("address");
                    // The first key present wins: with no city but both state_district and state,
                    // state_district is used; with none of the three, city stays null.
                    String city = null;
                    if (address.has("city"))
                        city = JsonUtils.getString(address, "city");
                    else if (address.has("state_district"))
                        city = JsonUtils.getString(address, "state_district");
                    else if (address.has("state"))
                        city = JsonUtils.getString(address, "state");
                    String country = JsonUtils.getString(address, "country");

                    // Prefs are written before the post, so a subscriber that reads them when the
                    // event arrives finds the new place and time.
                    EBLocation event = new EBLocation(city, country);
                    AppPrefs.get(sContext).setMyLocation(event.toString());
                    AppPrefs.get(sContext).setLastLocationUpdate(System.currentTimeMillis());
                    EventBus.getDefault().post(event);
                }
            }
        }, new Response.ErrorListener() {
            // A failed lookup stores and posts nothing.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        executeRequest(request);
    }

    /**
     * Exchanges an authorization code for an access token at a partner service: the four fields go
     * in params and the header marks the body as form-encoded. The full URL bypasses completeUrl,
     * and no app token is sent.
     */
    public static void getPathAccessToken(String code, String pathId, String pathSecret, final SuccessCallback<JsonObject> successCallback, final ErrorCallback errorCallback) {
        String url = "https://partner.path.com/oauth2/access_token";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "authorization_code");
        params.put("client_id", pathId);
        params.put("client_secret", pathSecret);
        params.put("code", code);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        GsonRequest<JsonObject> request = new GsonRequest<JsonObject>(Request.Method.POST, url,
                JsonObject.class, headers, params,
                new SimpleListener<JsonObject>(successCallback),
                new SimpleErrorListener(errorCallback));
        executeRequest(request);
    }

    /**
     * Posts the image file and text as multipart through the shared AsyncHttpClient, outside the
     * Volley queue.
     */
    public static void shareToPath(File file, String text, final SuccessCallback<JsonObject> successCallback, final ErrorCallback errorCallback) {
        RequestParams params = new RequestParams();
        try {
            params.put("image", file);
            params.put("data", text);

            // This token gets a Bearer prefix, while getAuthorizationHeaders sends its token bare;
            // since it is added to the static client, it also goes out with later posts.
            client.addHeader("Authorization", "Bearer " + AppPrefs.get(sContext).getPathToken());
            client.post("https://partner.path.com/1/moment/photo", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The body is decoded with the platform charset and parsed as one JSON object,
                    // which is passed on as is.
                    JsonObject json = new Gson().fromJson(new String(responseBody), JsonObject.class);
                    successCallback.onSuccess(json);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Appending "" makes a null message log as the text "null".
                    Log.d(App.TAG, error.getMessage() + "");
                    // The server's body is preferred as the message, and the exception text is
                    // used only without one; the status becomes the code string, so 401 gives
                    // "401".
                    String message;
                    if (responseBody != null)
                        message = new String(responseBody);
                    else
                        message = error.getMessage();
                    errorCallback.onFail(statusCode + "", message);
                }
            });
        } catch (FileNotFoundException e) {
            // params.put throws this when the file cannot be opened; then nothing is posted and
            // the caller gets code "" with the fixed message.
            e.printStackTrace();
            errorCallback.onFail("", "FileNotFound");
        }
    }

    /**
     * Puts the stored token as the whole Authorization value, with no scheme prefix; it reads
     * AppPrefs through sContext, so init must come first.
     */
    private static HashMap<String, String> getAuthorizationHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", AppPrefs.get(sContext).getAuthToken());
        return headers;
    }

    /**
     * Adapts a SuccessCallback to Volley's listener by passing the parsed response straight
     * through.
     */
    private static class SimpleListener<T> implements Response.Listener<T> {

        private SuccessCallback<T> callback;

        public SimpleListener(SuccessCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(T response) {
            callback.onSuccess(response);
        }
    }

    public interface SuccessCallback<T> {
        public void onSuccess(T result);
    }

    /**
     * Across this class, code is a server error code, an HTTP status as text, or "" when no status
     * is known, and message may be null.
     */
    public interface ErrorCallback {
        public void onFail(String code, String message);
    }

    /**
     * Turns a Volley failure into the (code, message) shape. A response body is parsed as
     * ErrorResponse and its code and reason are forwarded. A response with no body, or one that is
     * no JSON, yields the HTTP status as the code. With no response at all, the code is "".
     */
    private static class SimpleErrorListener implements Response.ErrorListener {
        private ErrorCallback errorCallback;

        public SimpleErrorListener(ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                ErrorResponse errorResponse = null;
                if (response.data != null) {
                    // The raw body is logged before parsing, so even an unreadable reply shows up;
                    // Gson returns null for an empty body, which then takes the status branch
                    // below.
                    Log.e(App.TAG, new String(response.data));
                    try {
                        errorResponse = new Gson().fromJson(new String(response.data), ErrorResponse.class);
                    } catch (JsonParseException e) {
                        // no JSON, such as a proxy's HTML page: read as a reply with no body
                    }
                }
                // The code and simple reason come from the parsed body, not from the HTTP status.
                if (errorResponse != null) {
                    Log.e(App.TAG, errorResponse.getCode() + ": " + errorResponse.getSimpleReason());
                    errorCallback.onFail(errorResponse.getCode(), errorResponse.getSimpleReason());
                } else {
                    Log.e(App.TAG, response.statusCode + " > " + error.getMessage());
                    errorCallback.onFail(response.statusCode + "", error.getMessage());
                }
            } else if (error != null && error.getMessage() != null) {
                Log.e(App.TAG, error.getMessage());
                errorCallback.onFail("", error.getMessage());
            } else {
                // no response and no message, such as a timeout
                errorCallback.onFail("", null);
            }
        }
    }

    /**
     * Path templates for completeUrl; %1$s and %2$s are positional, so String.format fills them in
     * argument order, whatever names the callers pass.
     */
    private interface Endpoint {
        static final String USER_LOGIN = "/api/users/login";
        static final String USER_LOGOUT = "/api/users/logout";
        static final String USERS = "/api/users";
        static final String USER_DETAIL = "/api/users/%1$s";
        static final String FACEBOOK_AUTH = "/auth/facebook";
        static final String TWITTER_AUTH = "/auth/twitter";
        static final String WECHAT_AUTH = "/auth/wechat";
        static final String WEIBO_AUTH = "/auth/weibo";
        static final String QQ_AUTH = "/auth/qq";
        static final String EVENTS = "/api/events/filtered?filter[where][locale]=%1$s";
        static final String EVENT_DETAIL = "/api/events/%1$s";
        static final String DJS = "/api/DJs";
        static final String EVENT_DJS = "/api/events/%1$s/djs?filter[include][0]=picture";
        static final String EVENT_USER_RANK = "/api/steps/%1$s/%2$s/rank";
        static final String UPLOAD_STEPS = "/api/steps/%1$s/%2$s/upload";
        static final String EVENT_USER_PHOTOS = "/api/events/%1$s/eventPictures/?filter[include]=picture&filter[where][user_id]=%2$s";
        static final String EVENT_VJ_PHOTOS = "/api/VJMedias?filter[include]=pictures";
        static final String EVENT_PIC = "/api/events/%1$s/eventPictures/?filter[include][0]=picture&filter[where][type]=%2$s";
        static final String VIDEO_SELECTION = "/api/videoselections?filter[where][user_id]=%1$s&filter[where][event_id]=%2$s";
        static final String UPLOAD = "/api/containers/mn-heineken/upload";
        static final String UPLOAD_EVENT_PIC = "/api/events/mn-heineken/%1$s/%2$s/upload";
        static final String DOWNLOAD = "/api/containers/heineken-hgr-staging/download/%1$s";
        static final String TERMS = "/static/terms_and_conditions.htm";
    }
}
