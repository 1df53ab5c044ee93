package cn.com.dormetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import cn.com.dormetra.ui.activity.MainActivity;
import cn.com.dormetra.ui.activity.PCLoginActivity;
import cn.com.dormetra.ui.activity.RemoteListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import unnamed.PrefsStore;
import unnamed.PushClient;

/** Logging a PC in by scanning its code, the banner that shows it, and logging it out. */
@RunWith(RobolectricTestRunner.class)
public class PcLoginJobsTest {
    /**
     * Filled by open; logOut pauses, stops and destroys each of these, and destroys each service,
     * before logging out.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private int port;

    @Before
    public void logIn() throws Exception {
        if (PhoneCallApplication.hasLogin()) {
            PhoneCallApplication.logout(); // a session left by an earlier test: the app's own reset
        }
        // The push connection is released and confirmed offline before the server address changes
        // and the new login runs.
        AppHarness.releasePushKeeper();
        assertTrue(AppHarness.waitFor(() -> !PushClient.isOnline()));
        port = AppHarness.pointAppAtServer();
        // An 11-digit number that changes per run: a random value of 0.5 gives 10000000 + 44999999
        // = 54999999, so "13954999999".
        String mobile = "139" + (10000000 + (long) (Math.random() * 89999999));
        AppHarness.login(mobile);
    }

    @After
    public void logOut() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        for (ServiceController<?> c : services) {
            c.destroy();
        }
        // Activities and services end first, then the session; idle lets the work the logout
        // posted run before the next test.
        PhoneCallApplication.logout();
        AppHarness.idle();
    }

    @Test
    public void scanningThePcCodeAndConfirmingLogsThePcIn() throws Exception {
        // The returned PC record carries the qrid used in the scanned code and the qrkey that
        // pcState and the logout hook look it up by.
        JSONObject pc = AppHarness.hook("POST", "/test/pc", null);
        PCLoginActivity login = scan(pc);
        login.findViewById(R.id.confirm_button).performClick();
        assertTrue(AppHarness.waitFor(login::isFinishing));
        // Login must show both on the server and in the local preferences.
        assertTrue(pcState(pc).getBoolean("loggedIn"));
        assertTrue(PrefsStore.isPcLoggedIn());

        // the banner on the chats page, and logging the PC out from it
        MainActivity main = open(MainActivity.class, null);
        View kick = main.findViewById(R.id.tv_kick_pc);
        assertEquals(View.VISIBLE, kick.getVisibility());
        kick.performClick();
        // The banner's click only records the intent, so the screen it asked for is built here
        // from that intent.
        PCLoginActivity retry = open(PCLoginActivity.class, shadowOf(main).getNextStartedActivity());
        // Opened from the banner, the screen hides confirm, and the retry button logs the PC out.
        assertEquals(View.INVISIBLE, retry.findViewById(R.id.confirm_button).getVisibility());
        retry.findViewById(R.id.retry_button).performClick();
        assertTrue(AppHarness.waitFor(retry::isFinishing));
        assertTrue(AppHarness.waitFor(() -> kick.getVisibility() == View.GONE));
        assertFalse(pcState(pc).getBoolean("loggedIn"));
    }

    @Test
    public void cancellingTheRequestLeavesThePcLoggedOut() throws Exception {
        JSONObject pc = AppHarness.hook("POST", "/test/pc", null);
        PCLoginActivity login = scan(pc);
        login.findViewById(R.id.cancel_button).performClick();
        assertTrue(AppHarness.waitFor(login::isFinishing));
        JSONObject state = pcState(pc);
        assertFalse(state.getBoolean("loggedIn"));
        // A cancelled request leaves no login key on the server for the PC.
        assertTrue(state.isNull("loginkey"));
        assertFalse(PrefsStore.isPcLoggedIn());
    }

    @Test
    public void thePcLoggingItselfOutHidesTheBanner() throws Exception {
        JSONObject pc = AppHarness.hook("POST", "/test/pc", null);
        PCLoginActivity login = scan(pc);
        login.findViewById(R.id.confirm_button).performClick();
        assertTrue(AppHarness.waitFor(login::isFinishing));
        MainActivity main = open(MainActivity.class, null);
        View kick = main.findViewById(R.id.tv_kick_pc);
        assertEquals(View.VISIBLE, kick.getVisibility());
        // The server logs the PC out by itself; the app has to notice without any click and hide
        // the banner.
        AppHarness.hook("POST", "/test/pc/" + pc.getString("qrkey") + "/logout", null);
        assertTrue(AppHarness.waitFor(() -> kick.getVisibility() == View.GONE));
        assertFalse(PrefsStore.isPcLoggedIn());
    }

    // ------------------------------------------------------------------ helpers

    /** Scans the PC's code from the remote list's scan menu; returns the login screen the PC's request opens. */
    private PCLoginActivity scan(JSONObject pc) throws Exception {
        RemoteListActivity list = open(RemoteListActivity.class, null);
        shadowOf(list).clickMenuItem(R.id.menu_remote_scan);
        Intent code = new Intent().putExtra("text", "http://127.0.0.1:" + port + "/apps/?id=" + pc.getString("qrid"));
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, code);
        // The request starts the login screen later and from the application, so this only peeks
        // at the application's queue until it appears, and the return line takes it.
        assertTrue(AppHarness.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(PCLoginActivity.class.getName());
        }));
        return open(PCLoginActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the screen (with the intent, if any) and ends it after the test. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start and resume before its started services
        // are drained below.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        // Robolectric only records startService; the host creates the services the screen started
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                // Each started service is created and given one start command with start id 1.
                services.add(Robolectric.buildService(Class.forName(s.getComponent().getClassName())
                        .asSubclass(Service.class), s).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return c.get();
    }

    private static JSONObject pcState(JSONObject pc) throws Exception {
        // The state hook lists the server's PCs under their qrkey.
        return AppHarness.hook("GET", "/test/state", null).getJSONObject("pcs").getJSONObject(pc.getString("qrkey"));
    }
}
