package com.mivilia.hgr.server;

import com.mivilia.hgr.TestSupport;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * WebApi's error path as it reads a reply: an error body, an error with no body or no JSON, no
 * reply at all, and a reply Gson can't read all reach the error callback.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    private final List<String> mFailures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void errorRepliesReachTheErrorCallback() throws Exception {
        // An error body gives its code and reason, the first of details.messages before the message.
        WebApi.loginWithEmail("ann@example.com", "wrong", result -> mFailures.add("success"), this::fail);
        failure("LOGIN_FAILED: login failed");
        WebApi.registerWithEmail("ann", "ann@example.com", "secret1", result -> mFailures.add("success"), this::fail);
        failure("null: Email already exists");

        // The stand-in always sends an error body; a gateway in front of a server may send an empty
        // one, or a page of its own.
        TestSupport.answer("/api/events/unavailable", 503, "");
        TestSupport.answer("/api/events/proxy", 502, "<html><body>Bad gateway</body></html>");
        try {
            WebApi.getEvent("unavailable", result -> mFailures.add("success"), this::fail);
            failure("503: null");
            WebApi.getEvent("proxy", result -> mFailures.add("success"), this::fail);
            failure("502: null");
        } finally {
            TestSupport.server().removeContext("/api/events/unavailable");
            TestSupport.server().removeContext("/api/events/proxy");
        }

        // /api/events/filtered answers the events list, which Gson can't read as one event.
        WebApi.getEvent("filtered", result -> mFailures.add("success"), this::fail);
        TestSupport.waitFor(() -> mFailures.size() == 5);
        assertTrue(mFailures.get(4), mFailures.get(4).startsWith(": com.google.gson.JsonSyntaxException"));
    }

    /** A server that never answers: the request times out and says so. */
    @Test
    public void aTimeoutReachesTheErrorCallback() throws Exception {
        List<HttpExchange> held = new ArrayList<>();
        TestSupport.server().createContext("/api/events/silent", held::add);
        try {
            WebApi.getEvent("silent", result -> mFailures.add("success"), this::fail);
            failure(": null");
        } finally {
            TestSupport.server().removeContext("/api/events/silent");
            held.forEach(HttpExchange::close);
        }
    }

    /** An upload answered with an error and no body, or with a page that is no JSON, fails. */
    @Test
    public void uploadRepliesWithoutJsonFail() throws Exception {
        TestSupport.answer("/api/containers/mn-heineken/upload", 500, null);
        try {
            WebApi.uploadPhoto(new byte[]{1, 2, 3}, "t.jpg", result -> mFailures.add("success"), this::fail);
            failure(": null");
            TestSupport.server().removeContext("/api/containers/mn-heineken/upload");
            TestSupport.answer("/api/containers/mn-heineken/upload", 200, "<html>Uploaded</html>");
            WebApi.uploadPhoto(new byte[]{1, 2, 3}, "t.jpg", result -> mFailures.add("success"), this::fail);
            failure(": null");
        } finally {
            TestSupport.server().removeContext("/api/containers/mn-heineken/upload");
        }
    }

    private void fail(String code, String message) {
        mFailures.add(code + ": " + message);
    }

    private void failure(String expected) throws Exception {
        int count = mFailures.size() + 1;
        TestSupport.waitFor(() -> mFailures.size() == count);
        assertEquals(expected, mFailures.get(count - 1));
    }
}
