package cn.com.dormetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import cn.com.dormetra.ui.activity.LoginActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.ApiClient;
import unnamed.HttpRequestSender;
import unnamed.JsonUtil;
import unnamed.PrefsStore;
import unnamed.ServerEnvironment;

/** The rules the jobs rest on: JSON reads, the HTTP tunnel over push, the host setting and the URLs built from it. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    /**
     * Counter behind login()'s mobile numbers; each call takes the next value, so logins in one
     * run use different numbers. For example, a nanoTime remainder of 12345 starts it at 512345.
     */
    private static int seq = (int) (System.nanoTime() % 1000000) + 500000;

    /**
     * Runs after each test: it logs out when a login or an initialized app is left, then runs what
     * that posted on the main looper before the next test starts.
     */
    @After
    public void logOut() {
        if (PrefsStore.hasLogin() || PhoneCallApplication.isInitialized()) {
            PhoneCallApplication.logout();
        }
        AppHarness.idle();
    }

    /** Replies are read with JsonUtil: null, absent and JSON null give the default; text is converted. */
    @Test
    public void jsonUtilNullAndStringHandling() throws Exception {
        // One object holds every case read below: a JSON null, a number beyond int range, a number
        // and a boolean written as text, a plain word, a nested object, and an object and an array
        // written as text.
        JSONObject o = new JSONObject("{\"n\":null,\"id\":10010000001,\"count\":\"12\",\"flag\":\"true\","
                + "\"word\":\"abc\",\"obj\":{\"a\":1},\"objText\":\"{\\\"a\\\":2}\",\"arrText\":\"[1,2]\"}");
        assertEquals("d", JsonUtil.getString(null, "id", "d"));
        assertEquals("d", JsonUtil.getString(o, "missing", "d"));
        assertEquals("d", JsonUtil.getString(o, "n", "d"));
        assertNull(JsonUtil.getString(o, "n", null));
        // A long number read with getString comes back as its digits, and a nested object comes
        // back as its JSON text.
        assertEquals("10010000001", JsonUtil.getString(o, "id", null));
        assertEquals("{\"a\":1}", JsonUtil.getString(o, "obj", null));

        // The text "12" is converted to 12, while "abc" and JSON null both fall back to the
        // default -1.
        assertEquals(12, JsonUtil.getInt(o, "count", -1));
        assertEquals(-1, JsonUtil.getInt(o, "word", -1));
        assertEquals(-1, JsonUtil.getInt(o, "n", -1));
        // 10010000001 is larger than any int, so it is read with getLong; a null object gives the
        // default.
        assertEquals(10010000001L, JsonUtil.getLong(o, "id", -1));
        assertEquals(-1L, JsonUtil.getLong(null, "id", -1));
        assertTrue(JsonUtil.getBoolean(o, "flag", false));
        // Only text that reads as a boolean is converted: "abc" yields the default false, and JSON
        // null keeps the default true.
        assertFalse(JsonUtil.getBoolean(o, "word", false));
        assertTrue(JsonUtil.getBoolean(o, "n", true));

        assertEquals(1, JsonUtil.getJsonObject(o, "obj").getInt("a"));
        // getJsonObject accepts a real object or text that parses to one; a word that does not
        // parse gives null rather than an exception.
        assertEquals(2, JsonUtil.getJsonObject(o, "objText").getInt("a"));
        assertNull(JsonUtil.getJsonObject(o, "word"));
        assertNull(JsonUtil.getJsonObject(null, "obj"));
        assertEquals(2, JsonUtil.getJsonArray(o, "arrText").length());
        // A value of the wrong kind, an object where an array is asked for, gives null.
        assertNull(JsonUtil.getJsonArray(o, "obj"));
        // parseJson returns null for broken text and for null, and getStringAt maps a JSON null
        // element to Java null.
        assertNull(JsonUtil.parseJson("{broken"));
        assertNull(JsonUtil.parseJson(null));
        assertNull(JsonUtil.getStringAt(new JSONArray("[null]"), 0));
    }

    /**
     * The tunnel: success is a status in the request's own set; a reply that comes at once is
     * never lost; a request with no reply fails with -1 after 5 s, once.
     */
    @Test
    public void tunnelSuccessCodesFastRepliesAndTimeout() throws Exception {
        // A fresh user and session, so the push socket that carries the tunnel is up.
        login();
        // The same path is sent with different success sets: its 404 counts as success only when
        // 404 is in the set, and otherwise the failure carries the HTTP status, e.g. "fail 404"; a
        // 200 from /api/me fails when only 201 is accepted.
        Recorder found = send("GET", "/api/qrcodes/none", 404);
        Recorder notFound = send("GET", "/api/qrcodes/none", 200);
        Recorder created = send("GET", "/api/me", 201);
        assertTrue(AppHarness.waitFor(() -> found.size() + notFound.size() + created.size() == 3));
        assertEquals("ok", found.first());
        assertEquals("fail 404", notFound.first());
        assertEquals("fail 200", created.first());

        // Twenty requests go out back to back; the wait ends only when each recorder has exactly
        // one answer, and every answer must be "ok".
        List<Recorder> burst = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            burst.add(send("GET", "/api/me", 200));
        }
        assertTrue(AppHarness.waitFor(() -> burst.stream().allMatch(r -> r.size() == 1)));
        assertTrue(burst.stream().allMatch(r -> "ok".equals(r.first())));

        // A slow callback holds the push socket's reader, so the next reply cannot be read in time.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Accepts only 200. Its onSuccess blocks for up to 20 s until release, and onFailure also
        // counts down, so the test does not hang when this request fails.
        HttpRequestSender.sendRequest("GET", gateway(), "/api/me", null, new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                entered.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onFailure(int code, JSONObject json) {
                entered.countDown();
            }
        }, Set.of(200));
        try {
            // The reader is known to be held before the next request is sent.
            assertTrue(entered.await(10, TimeUnit.SECONDS));
            Recorder late = send("GET", "/api/me", 200);
            AppHarness.idle();
            // The reader is held and the clock has not moved, so the late request has no answer
            // yet.
            assertEquals(0, late.size());
            // Moving the sandbox clock 6 s passes the 5 s limit, so the timeout fails the late
            // request with -1.
            ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(6));
            assertTrue(AppHarness.waitFor(() -> late.size() > 0));
            assertEquals("fail -1", late.first());
            release.countDown();
            // The late reply is read before the next one, and is dropped: one answer only.
            Recorder next = send("GET", "/api/me", 200);
            assertTrue(AppHarness.waitFor(() -> next.size() == 1));
            // The timed-out request still has one answer: the reply that arrived after the timeout
            // was not delivered to it.
            assertEquals(1, late.size());
        } finally {
            // Counted down again so the blocked reader thread is freed even when an assertion
            // above fails; a second countDown has no effect.
            release.countDown();
        }
    }

    /** Every server URL the app uses is built from the host setting (pgm_host), not from the built-in host. */
    @Test
    public void serverUrlsFollowTheHostSetting() {
        try {
            // A saved host:port is used as given: https for the REST URLs and ws plus
            // /push/subscribe for push. The avatar formats take the user id through String.format,
            // e.g. 7 gives .../usericon/down/7 or .../usericon/7_S.
            PrefsStore.savePgmHost("host.test:8443");
            ServerEnvironment env = ServerEnvironment.getCurrent();
            assertEquals("https://host.test:8443", env.getLoginUrl());
            assertEquals("https://host.test:8443", env.getGatewayUrl());
            assertEquals("https://host.test:8443", env.getHttpsUrl());
            assertEquals("ws://host.test:8443/push/subscribe", env.getPushWsUrl());
            assertEquals("https://host.test:8443/image/usericon/down/7",
                    String.format(unnamed.AppHelper.getAvatarDownloadUrl(true), 7));
            assertEquals("https://host.test:8443/image/usericon/7_S",
                    String.format(unnamed.AppHelper.getAvatarUrl(false), 7));

            // With the setting cleared, the URLs fall back to the environment's own host.
            PrefsStore.savePgmHost(null);
            assertEquals("https://" + env.getHost(), env.getHttpsUrl());
            assertEquals("ws://" + env.getHost() + "/push/subscribe", env.getPushWsUrl());
        } finally {
            AppHarness.pointAppAtServer();
        }
    }

    /**
     * The login screen keeps a saved host and sets the environment's host only when none is
     * saved; switching the environment saves the new environment's host.
     */
    @Test
    public void loginScreenKeepsSavedHostAndEnvSwitchSavesNewHost() {
        // The environment type is saved here and restored in finally, because the dialog below
        // switches it.
        String env = PrefsStore.getServerHostType();
        try {
            int port = AppHarness.pointAppAtServer();
            // Step 1 of the login screen leaves an already saved host unchanged.
            Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("step", 1)).setup();
            assertEquals("127.0.0.1:" + port, PrefsStore.getPgmHost(null));

            PrefsStore.savePgmHost(null);
            // With no host saved, the same step saves the current environment's host.
            Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("step", 1)).setup();
            assertEquals(ServerEnvironment.getCurrent().getHost(), PrefsStore.getPgmHost(null));

            AppHarness.pointAppAtServer();
            LoginActivity welcome = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("step", 0)).setup().get();
            // The test expects an alert dialog after eight taps on the environment flag; its
            // neutral button switches to the next environment.
            for (int i = 0; i < 8; i++) {
                welcome.findViewById(R.id.envFlagImage).performClick();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            AppHarness.idle();
            assertEquals(ServerEnvironment.nextEnvironment(env), PrefsStore.getServerHostType());
            assertEquals(ServerEnvironment.getCurrent().getHost(), PrefsStore.getPgmHost(null));
        } finally {
            PrefsStore.saveServerHostType(env);
            AppHarness.pointAppAtServer();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void login() {
        // "145" plus the counter modulo 10^8, padded to eight digits; e.g. 512345 gives
        // 14500512345.
        String mobile = "145" + String.format("%08d", seq++ % 100000000);
        AppHarness.login(mobile);
    }

    private static String gateway() {
        return ServerEnvironment.getCurrent().getGatewayUrl();
    }

    private static Recorder send(String method, String path, int okCode) {
        Recorder r = new Recorder();
        // Sends through the tunnel with a single accepted status, so the recorder shows "ok" only
        // for that status.
        HttpRequestSender.sendRequest(method, gateway(), path, null, r, Set.of(okCode));
        return r;
    }

    /** Every answer a request got, in order. */
    private static final class Recorder implements ApiClient.ResultCallback {
        /**
         * Synchronized, because callbacks can run on the push reader thread while the test thread
         * reads size and first.
         */
        final List<String> answers = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onSuccess(JSONObject json) {
            answers.add("ok");
        }

        @Override
        public void onFailure(int code, JSONObject json) {
            answers.add("fail " + code);
        }

        int size() {
            return answers.size();
        }

        /**
         * Null while no answer has come, so assertEquals on it fails instead of throwing.
         */
        String first() {
            return answers.isEmpty() ? null : answers.get(0);
        }
    }
}
