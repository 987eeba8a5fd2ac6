package com.mivilia.hgr.server;

import com.mivilia.hgr.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * WebApi's error path as it reads a reply: an error body, an error with no body, and a reply Gson
 * can't read all reach the error callback.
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

        // The stand-in always sends an error body; a gateway in front of a server may send an empty one.
        Field field = StubServer.class.getDeclaredField("server");
        field.setAccessible(true);
        HttpServer server = (HttpServer) field.get(null);
        server.createContext("/api/events/unavailable", ex -> {
            ex.sendResponseHeaders(503, 0);
            ex.close();
        });
        try {
            WebApi.getEvent("unavailable", result -> mFailures.add("success"), this::fail);
            failure("503: null");
        } finally {
            server.removeContext("/api/events/unavailable");
        }

        // /api/events/filtered answers the events list, which Gson can't read as one event.
        WebApi.getEvent("filtered", result -> mFailures.add("success"), this::fail);
        TestSupport.waitFor(() -> mFailures.size() == 4);
        assertTrue(mFailures.get(3), mFailures.get(3).startsWith(": com.google.gson.JsonSyntaxException"));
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
