/*
 * Calls the JavaScript engine's bridge methods directly and checks the scripts it evaluates back
 * into its WebView. start reads the private webView field by reflection and shadows it, and
 * callbackTo polls until the last evaluated script mentions a callback id. Each result is a call
 * on the callback map entry for that id: null and then the body on success, a single error string
 * on failure. Response headers travel through the engine's getResponse cache, and cachedResponse
 * pulls their key from the script.
 */
package com.bravotra.sdk.net;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.android.volley.DefaultRetryPolicy;
import com.bravotra.sdk.Loopback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JavascriptEngineTest {
    final Context context = RuntimeEnvironment.getApplication();
    Loopback server;
    JavascriptEngine engine;
    ShadowWebView page;

    @Before
    public void start() throws Exception {
        server = new Loopback();
        engine = new JavascriptEngine(context, e -> { });
        Field field = JavascriptEngine.class.getDeclaredField("webView");
        field.setAccessible(true);
        page = shadowOf((WebView) field.get(engine));
    }

    @After
    public void stop() {
        server.stop();
    }

    String callbackTo(String id) throws Exception {
        Loopback.idleUntil(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains(id));
        return page.getLastEvaluatedJavascript();
    }

    String cachedResponse(String script) {
        // The key is whatever sits quoted inside getResponse("...").
        Matcher m = Pattern.compile("getResponse\\(\"([^\"]+)\"\\)").matcher(script);
        assertTrue(script, m.find());
        return engine.getResponse(m.group(1));
    }

    @Test
    public void requestCallsBackWithBodyAndHeaders() throws Exception {
        server.pages.put("/text", "hello \"page\"");
        engine.request(server.url("/text"), "{\"q\":\"1\"}", "GET", "cb1");
        String script = callbackTo("cb1");
        // The body's quotes come back escaped as a JavaScript string literal.
        assertTrue(script, script.startsWith("bravotraCBMap[\"cb1\"](null,\"hello \\\"page\\\"\",JSON.parse(Android.getResponse("));
        // Every loopback response carries Xtest: yes, so finding it shows the cached entry holds
        // the real headers.
        assertEquals("yes", new JSONObject(cachedResponse(script)).getString("Xtest"));
    }

    @Test
    public void requestJsonCallsBackWithTheJsonAndItsHeaders() throws Exception {
        server.pages.put("/json", "{\"a\":1}");
        engine.requestJSON(server.url("/json"), "{}", "GET", "cb2");
        String script = callbackTo("cb2");
        // For JSON the cached entry is the body with a headers object added, and the callback
        // passes that object's headers last.
        assertTrue(script, script.endsWith(".headers)"));
        JSONObject json = new JSONObject(cachedResponse(script));
        assertEquals(1, json.getInt("a"));
        assertEquals("yes", json.getJSONObject("headers").getString("Xtest"));
    }

    @Test
    public void failedRequestCallsBackWithTheError() throws Exception {
        // Nothing listens on the port any more, so the request fails with an exception message.
        server.stop();
        engine.requestJSON(server.url("/json"), "{}", "GET", "cb3");
        String script = callbackTo("cb3");
        assertTrue(script, script.matches("bravotraCBMap\\[\"cb3\"\\]\\(\".*Exception.*\"\\)"));
        engine.request(server.url("/x"), "not json", "GET", "cb4");
        assertEquals("bravotraCBMap[\"cb4\"](\"unable to build URL " + server.url("/x") + ",not json\")", callbackTo("cb4"));

        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { // takes the call, never answers
            // Volley retry policy of a 200 ms timeout, no retries and backoff 1, so the silent
            // socket times out fast.
            engine.retryPolicy = new DefaultRetryPolicy(200, 0, 1f);
            engine.requestJSON("http://127.0.0.1:" + silent.getLocalPort() + "/json", "{}", "GET", "cb6");
            assertTrue(callbackTo("cb6").startsWith("bravotraCBMap[\"cb6\"](\""));
        }
    }

    @Test
    public void requireReturnsTheScript() throws Exception {
        server.pages.put("/lib.js", "var lib = 1;");
        // require returns the body itself, so it runs on a pool thread while idleUntil keeps the
        // main looper turning.
        CompletableFuture<String> body = CompletableFuture.supplyAsync(() -> engine.require(server.url("/lib.js")));
        Loopback.idleUntil(body::isDone);
        assertEquals("var lib = 1;", body.get());
    }

    @Test
    public void timeoutCallsBackAfterItsDelay() throws Exception {
        engine.MFTimeout("cb5", 500);
        // 400 ms of the 500 ms delay fire nothing; the next 100 ms reach it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(!String.valueOf(page.getLastEvaluatedJavascript()).contains("cb5"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("bravotraCBMap[\"cb5\"]()", page.getLastEvaluatedJavascript());
    }
}
