package cn.com.dormetra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.ApiClient;
import unnamed.BatchedNotifier;
import unnamed.PrefsStore;
import unnamed.PushClient;

/**
 * For the tests and the launcher: the stand-in backend on a loopback port, the app's host setting
 * pointed at it, the main looper and the clock kept moving, the hooks of the stand-in, and a login
 * through the calls the app's own login screen makes.
 */
public final class AppHarness {
    private static int port;

    private AppHarness() {
    }

    /** Starts the stand-in once per JVM and points the app's host setting (pgm_host) at it. */
    public static synchronized int pointAppAtServer() {
        if (port == 0) {
            try {
                port = StandInServer.start(0);
            } catch (Exception e) {
                throw new AssertionError("stand-in backend", e);
            }
        }
        PrefsStore.savePgmHost("127.0.0.1:" + port);
        return port;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the main looper and the clock moving until the condition holds or 10 s have passed. */
    public static boolean waitFor(BooleanSupplier condition) {
        long moved = System.nanoTime();
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            moved = keepClock(moved);
        }
        idle();
        return condition.getAsBoolean();
    }

    /**
     * Moves the sandbox's clock as far as real time moved since {@code since} (System.nanoTime), as a phone's
     * clock moves however long a step took, so that the app's timers keep pace with its real-time waits; returns now.
     */
    static long keepClock(long since) {
        long now = System.nanoTime();
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - since));
        return now;
    }

    /** A request to the stand-in's test hooks (plain HTTP on the same port); returns the JSON answer. */
    public static JSONObject hook(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(bytes);
            }
            String text = bytes.toString(StandardCharsets.UTF_8).trim();
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("code", c.getResponseCode());
        } catch (Exception e) {
            throw new AssertionError(method + " " + path, e);
        }
    }

    /** A request to the backend made as another user, through the same handlers as the app's. */
    public static JSONObject as(long uid, String method, String path, String body) {
        try {
            JSONObject req = new JSONObject().put("method", method).put("path", path);
            if (body != null) {
                req.put("body", new JSONObject(body));
            }
            return hook("POST", "/test/as/" + uid, req.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's state: users, groups, conferences, PCs, orders, feedback. */
    public static JSONObject state() {
        return hook("GET", "/test/state", null);
    }

    /**
     * Robolectric sets the clock back for each test, while the app's push keeper thread (a static)
     * may still wait for a time of the test that ran it last. A fresh activity mark ends that wait;
     * the keeper then runs its passes (closing the earlier session's socket) until the login marks
     * the time again.
     */
    public static void releasePushKeeper() {
        try {
            Field lastActivity = PushClient.class.getDeclaredField("lastActivityTime");
            lastActivity.setAccessible(true);
            lastActivity.setLong(null, Long.MAX_VALUE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The last SMS code the stand-in "sent" to the mobile. */
    public static String smsCode(String mobile) {
        JSONObject sms = hook("GET", "/test/sms?mobile=" + mobile, null);
        return sms.has("mobile") ? sms.optString("code") : ""; // none sent yet: the hook's 404
    }

    /**
     * Signs the mobile up and logs in as the login screen does (the number kept, SMS code, sign-up,
     * ticket, token, push identified, then the profile names the user); returns the user's id.
     */
    public static long login(String mobile) {
        pointAppAtServer();
        PrefsStore.saveMobile(mobile);
        PrefsStore.saveCountryCode("86");
        final String account = "0086" + mobile;
        final Object[] result = new Object[1];
        ApiClient.requestVerifyCode(account, "SIGN_UP", done(result));
        waitFor(() -> result[0] != null);
        if (result[0] == Boolean.FALSE) { // a person who exists already logs in with a SIGN_IN code
            result[0] = null;
            ApiClient.requestVerifyCode(account, "SIGN_IN", done(result));
            waitFor(() -> result[0] != null);
        }
        final String code = smsCode(account);
        result[0] = null;
        ApiClient.signUp(account, code, "", done(result));
        waitFor(() -> result[0] != null);
        result[0] = null;
        // a logout's stop is carried out by the push keeper, which may still wait on an earlier test's clock;
        // then, as at the app's start, it connects only once logged in (and waits on this test's clock)
        releasePushKeeper();
        waitFor(() -> !PushClient.isStopping());
        PushClient.start2();
        ApiClient.login(account, code, new ApiClient.FetchCallback() {
            @Override
            public void onSuccess(Object token) {
                result[0] = token;
            }

            @Override
            public void onFailure(int code, Object err) {
                result[0] = "failed " + code;
            }
        });
        // its requests, then up to 10 s for the push connection: two rounds of waitFor on a loaded machine
        if (!(waitFor(() -> result[0] != null) || waitFor(() -> result[0] != null)) || String.valueOf(result[0]).startsWith("failed")) {
            throw new AssertionError("login of " + mobile + ": " + result[0]);
        }
        result[0] = null;
        ApiClient.fetchProfile(new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Contact.updateSelf(json);
                result[0] = json;
            }

            @Override
            public void onFailure(int code, JSONObject err) {
                result[0] = code;
            }
        });
        if (!waitFor(() -> result[0] != null) || !(result[0] instanceof JSONObject)) {
            throw new AssertionError("profile of " + mobile + ": " + result[0]);
        }
        flushNotifiers();
        return Contact.self.getId();
    }

    /**
     * Contact, group and conversation events reach the screens through static notifiers whose timer posts
     * its flush to the main looper and stays set until that flush runs. A flush posted as an earlier
     * test ended is dropped with that test's looper, and the notifier would then hold every later
     * event (the lists' new rows among them): flush them, as that dropped post would have.
     */
    public static void flushNotifiers() {
        Contact.cache.flush();
        try {
            Field f = Conversation.class.getDeclaredField("dispatcher");
            f.setAccessible(true);
            ((BatchedNotifier<?>) f.get(null)).flush();
            f = ChatGroup.class.getDeclaredField("sChangedNotifier");
            f.setAccessible(true);
            ((BatchedNotifier<?>) f.get(null)).flush();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static ApiClient.ResultCallback done(final Object[] result) {
        return new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                result[0] = Boolean.TRUE;
            }

            @Override
            public void onFailure(int code, JSONObject err) {
                result[0] = Boolean.FALSE;
            }
        };
    }
}
