/*
 * Drives the app's splash, login, sign-up, country picker, hidden environment switch, logout and
 * forced-logout flows on Robolectric activities, checking each result through views, saved
 * preferences and the harness's server hooks. Before each test, setUp takes the Robolectric
 * application and points the app at the test server through AppHarness. Most tests then set up
 * their own logged-in or logged-out state with loggedOut or AppHarness.login, using fresh random
 * mobile numbers from newMobile so that accounts stay apart. Background work is awaited by polling
 * with AppHarness.waitFor. nextActivity pulls the next started activity off the application shadow
 * and also creates any services that were started along the way.
 */
package cn.com.dormetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.entity.Country;
import cn.com.dormetra.ui.activity.LoginActivity;
import cn.com.dormetra.ui.activity.MainActivity;
import cn.com.dormetra.ui.activity.SettingActivity;
import cn.com.dormetra.ui.activity.SplashActivity;

import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ApiClient;
import unnamed.CountryPickerFragment;
import unnamed.EnvSwitchFragment;
import unnamed.LoginFragment;
import unnamed.PrefsStore;
import unnamed.ServerEnvironment;

/** The app's start and login, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Unseeded, so each run draws different mobile numbers.
     */
    private static final Random RND = new Random();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test so that each test reaches the same server; hiddenEnvSwitch calls
        // it again after restoring the environment it changed.
        AppHarness.pointAppAtServer();
    }

    /** The splash routes to the welcome page when nobody is logged in, to the main screen otherwise. */
    @Test
    public void launchRoutesBySavedLogin() {
        // loggedOut also clears activities queued earlier, so the nextActivity call below sees
        // only the splash screen's choice.
        loggedOut();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing step extra fail instead of passing as 0.
        assertEquals(0, next.getIntExtra("step", -1));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.phoneLoginBtn).isShown());

        // The second half runs with a saved login: the splash must go to the main screen and
        // finish itself.
        AppHarness.login(newMobile());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    /** Sign up with an SMS code on the real screens, then log in again as that user. */
    @Test
    public void signUpThenLogInWithSmsCode() throws Exception {
        loggedOut();
        String mobile = newMobile();
        LoginActivity a = welcome();
        click(a, R.id.mobileLoginBtn);
        // sendCodeAndSubmit waits for a code that differs from any code already on the server.
        sendCodeAndSubmit(a, mobile);
        // a new person has no nickname yet: the profile page comes first
        assertTrue(AppHarness.waitFor(() -> shown(a, R.id.commNameInput)));
        ((EditText) a.findViewById(R.id.commNameInput)).setText("Lin");
        ((EditText) a.findViewById(R.id.nameInput)).setText("Lin Mei");
        click(a, R.id.saveBtn);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(PrefsStore.hasLogin());
        String token = PrefsStore.getLoginToken(null);
        assertNotNull(token);
        // The hook looks up the account on the server by its prefixed number; matching tokens show
        // that the saved login belongs to the account just created.
        JSONObject me = AppHarness.hook("POST", "/test/users", "{\"mobile\":\"0086" + mobile + "\"}");
        assertEquals(token, me.getString("token"));
        // Reads /api/me as that user through the /test/as hook, which confirms the nickname typed
        // on the profile page reached the server.
        JSONObject profile = AppHarness.hook("POST", "/test/as/" + me.getLong("userID"), "{\"method\":\"GET\",\"path\":\"/api/me\"}");
        assertEquals("Lin", profile.getJSONObject("body").getString("commName"));

        // Logging out starts the login activity, and nextActivity picks it up on the line below.
        PhoneCallApplication.logout();
        assertNull(PrefsStore.getLoginToken(null));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, nextActivity()).setup().get();
        click(again, R.id.phoneLoginBtn);
        // The phone field must already hold the last number used.
        assertEquals(mobile, ((TextView) again.findViewById(R.id.phoneInput)).getText().toString());
        sendCodeAndSubmit(again, mobile);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The saved token must equal the one the server now holds for this account after logging
        // in again.
        assertEquals(AppHarness.hook("POST", "/test/users", "{\"mobile\":\"0086" + mobile + "\"}").getString("token"),
                PrefsStore.getLoginToken(null));
        assertTrue(PrefsStore.hasLogin());
    }

    /** Error path: asking a login code for an unknown number switches to sign-up. */
    @Test
    public void unknownNumberSwitchesToSignUp() throws Exception {
        loggedOut();
        String mobile = newMobile();
        LoginActivity a = welcome();
        click(a, R.id.phoneLoginBtn);
        // Before a code is sent, the submit button still reads as a login.
        assertEquals(app.getString(R.string.do_login), ((Button) a.findViewById(R.id.submitButton)).getText().toString());
        ((EditText) a.findViewById(R.id.phoneInput)).setText(mobile);
        click(a, R.id.sendCode);
        // The page in the login container may be replaced by a new fragment, so top(a) looks up
        // the view again on each poll.
        assertTrue(AppHarness.waitFor(() -> app.getString(R.string.sign_up).equals(
                ((Button) top(a).findViewById(R.id.submitButton)).getText().toString())));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.login_mobile_hint)));
        assertEquals(mobile, ((TextView) top(a).findViewById(R.id.phoneInput)).getText().toString());
        // The sms hook answers 404 for this number, so no login code was created for it.
        assertEquals(404, AppHarness.hook("GET", "/test/sms?mobile=0086" + mobile, null).getInt("code"));
    }

    /** Error path: a wrong code closes the progress with 登录失败; the right one then logs in. */
    @Test
    public void wrongCodeThenRightCode() {
        loggedOut();
        String mobile = newMobile();
        // Creates the account with a nickname up front, so the login goes straight through without
        // the profile page.
        AppHarness.hook("POST", "/test/users", "{\"mobile\":\"0086" + mobile + "\",\"nickname\":\"Wu\"}");
        LoginActivity a = welcome();
        click(a, R.id.phoneLoginBtn);
        ((EditText) a.findViewById(R.id.phoneInput)).setText(mobile);
        click(a, R.id.sendCode);
        String[] code = new String[1];
        // The one-element array lets the lambda pass the polled code out; polling ends once the
        // code is non-empty.
        assertTrue(AppHarness.waitFor(() -> !(code[0] = AppHarness.smsCode("0086" + mobile)).isEmpty()));
        ((EditText) a.findViewById(R.id.codeInput)).setText(code[0].startsWith("1") ? "200000" : "100000");
        click(a, R.id.submitButton);
        assertTrue(AppHarness.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.login_error))));
        // The progress dialog must already be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) a.findViewById(R.id.codeInput)).setText(code[0]);
        click(a, R.id.submitButton);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /** A typed country code shows the country's name; picking a country fills both. */
    @Test
    public void countryCodeAndPicker() {
        // With step 1 the country code fields are on screen without any click.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("step", 1)).setup().get();
        EditText code = (EditText) a.findViewById(R.id.countryCodeInput);
        TextView name = (TextView) a.findViewById(R.id.countryCode);
        code.setText("852");
        assertEquals(Country.getCountryNameByCode(852), name.getText().toString());
        assertFalse(name.getText().toString().isEmpty());
        // A leading plus sign is ignored, so "+44" shows the same name as 44.
        code.setText("+44");
        assertEquals(Country.getCountryNameByCode(44), name.getText().toString());
        code.setText("");
        assertEquals("", name.getText().toString());
        code.setText("99999999999"); // more digits than an int holds: no country, no crash
        assertEquals("", name.getText().toString());

        // Tapping the name opens the picker in login_container; idle lets the fragment transaction
        // run.
        name.performClick();
        AppHarness.idle();
        CountryPickerFragment picker = (CountryPickerFragment) a.getFragmentManager().findFragmentById(R.id.login_container);
        ListView list = (ListView) picker.getView().findViewById(R.id.country_lv);
        int pos = 0;
        // The list may contain rows that are not Country objects, so the scan skips them and stops
        // at the first country whose code is 81.
        while (!(list.getItemAtPosition(pos) instanceof Country) || ((Country) list.getItemAtPosition(pos)).getCountryCode() != 81) {
            pos++;
        }
        // Clicking with the adapter's own view for that row fires the list's item listener just as
        // a tap would.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
        AppHarness.idle();
        // Picking a country returns to the login form and fills both the code field and the name.
        assertTrue(a.getFragmentManager().findFragmentById(R.id.login_container) instanceof LoginFragment);
        assertTrue(code.isShown());
        assertEquals("81", code.getText().toString());
        assertEquals(Country.getCountryNameByCode(81), name.getText().toString());
    }

    /** Eight taps on the env flag within 2 s open the switch; the choice is saved. */
    @Test
    public void hiddenEnvSwitch() {
        // The current environment is saved so the finally block can restore it.
        String env = ServerEnvironment.getEnvName();
        LoginActivity a = welcome();
        for (int i = 0; i < 7; i++) {
            click(a, R.id.envFlagImage);
        }
        // the taps are timed by the wall clock: the next seven are 2 s after the seventh, which the fourteenth meets
        long seventh = System.currentTimeMillis();
        // The result is ignored; this only pauses until more than 2 s have passed since the
        // seventh tap.
        AppHarness.waitFor(() -> System.currentTimeMillis() - seventh > 2000);
        for (int i = 0; i < 7; i++) {
            click(a, R.id.envFlagImage);
        }
        // Fourteen taps have been made, but only seven fall inside the last 2 s, so no dialog has
        // appeared yet; the next tap is the eighth recent one.
        assertNull(ShadowDialog.getLatestDialog());
        click(a, R.id.envFlagImage);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(ServerEnvironment.getEnvDisplayName(env)));
        // The neutral button moves to the next environment, and the saved host must follow it.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();
        // The finally block restores the environment and points the app back at the test server,
        // even if an assertion fails, so later tests are not affected.
        try {
            assertEquals(ServerEnvironment.nextEnvironment(env), ServerEnvironment.getEnvName());
            assertEquals(ServerEnvironment.getCurrent().getHost(), PrefsStore.getPgmHost(null));
        } finally {
            PrefsStore.saveServerHostType(env);
            AppHarness.pointAppAtServer();
        }
    }

    /** Logout from the settings closes every screen and shows the welcome page, logged out. */
    @Test
    public void logoutFromSettings() {
        AppHarness.login(newMobile());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.setting_iv_logout);
        // The positive button confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextActivity();
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("step", -1));
        assertFalse(PrefsStore.hasLogin());
        assertNull(PrefsStore.getLoginToken(null));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // For step 0 the welcome page hosts EnvSwitchFragment.
        assertTrue(login.getFragmentManager().findFragmentById(R.id.login_container) instanceof EnvSwitchFragment);
        // The latest dialog is the closed logout confirmation, so no later dialog has been shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // no kicked-out notice
    }

    /** A login of the same person elsewhere revokes the token; the next 401 logs out and says why. */
    @Test
    public void kickedOutBy401() {
        // The account carries a four-character prefix, which substring(4) strips to get the bare
        // mobile number for login.
        String account = "0086" + newMobile();
        AppHarness.login(account.substring(4));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Requests a sign-in code and logs the same account in through /cas/v1/tickets, as another
        // device would.
        AppHarness.hook("POST", "/api/sms", "{\"mobile\":\"" + account + "\",\"type\":\"SIGN_IN\"}");
        AppHarness.hook("POST", "/cas/v1/tickets", "username=" + account + "&password=" + AppHarness.smsCode(account));
        // Both callbacks are empty because the test only checks how the app itself reacts to the
        // 401.
        ApiClient.fetchProfile(new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
            }

            @Override
            public void onFailure(int code, JSONObject err) {
            }
        });
        Intent next = nextActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(PrefsStore.hasLogin());
        // Being kicked out must not post a notification.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您的账号在别处登录", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // Confirming the dialog clears the kicked-out flag and leaves the welcome page showing.
        assertFalse(PhoneCallApplication.isKickedOut);
        assertTrue(login.findViewById(R.id.phoneLoginBtn).isShown());
    }

    // ---- helpers ----

    private static String newMobile() {
        // "139" plus a number from 10000000 to 99999999 always gives 11 digits; for example, a
        // draw of 5 gives "13910000005".
        return "139" + (10000000 + RND.nextInt(90000000));
    }


    /** No saved login, as after the app's own logout. */
    private void loggedOut() {
        // Logs out only if a login is saved, so a test can call this from either state.
        if (PhoneCallApplication.hasLogin()) {
            PhoneCallApplication.logout();
        }
        AppHarness.idle();
        // Drops queued activity intents, including the one that logout starts, so nextActivity
        // sees only later ones.
        shadowOf(app).clearNextStartedActivities();
    }

    private LoginActivity welcome() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("step", 0))
                .setup().get();
    }

    private void sendCodeAndSubmit(LoginActivity a, String mobile) {
        // The code is read before sending so that a code left over from an earlier send, such as
        // the sign-up round, is not reused.
        String earlier = AppHarness.smsCode("0086" + mobile);
        ((EditText) a.findViewById(R.id.phoneInput)).setText(mobile);
        click(a, R.id.sendCode);
        String[] code = new String[1];
        assertTrue(AppHarness.waitFor(() -> !(code[0] = AppHarness.smsCode("0086" + mobile)).isEmpty() && !code[0].equals(earlier)));
        ((EditText) a.findViewById(R.id.codeInput)).setText(code[0]);
        click(a, R.id.submitButton);
    }

    private static void click(android.app.Activity a, int id) {
        // Asserting visibility first makes a click on a hidden view fail the test instead of doing
        // nothing.
        assertTrue(a.findViewById(id).isShown());
        a.findViewById(id).performClick();
        // idle runs the work queued on the main looper by the click.
        AppHarness.idle();
    }

    private static boolean shown(android.app.Activity a, int id) {
        // The view may not exist yet while a page is loading, so a null result counts as not
        // shown.
        return a.findViewById(id) != null && a.findViewById(id).isShown();
    }

    /** The page on top of the login screen. */
    private static android.view.View top(LoginActivity a) {
        // Returns the view of whichever fragment currently fills login_container.
        return a.getFragmentManager().findFragmentById(R.id.login_container).getView();
    }

    /** The next activity the app starts, creating the services it starts meanwhile (the host's part). */
    private Intent nextActivity() {
        Intent[] next = new Intent[1];
        assertTrue("no activity started", AppHarness.waitFor(() -> {
            // On each poll, drains all started services, builds each one by class name and runs
            // onCreate and then onStartCommand with flags 0 and startId 1; an unknown class fails
            // the test.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s)
                            .create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Keeps the first activity found, so later polls do not replace it.
            if (next[0] == null) {
                next[0] = shadowOf(app).getNextStartedActivity();
            }
            return next[0] != null;
        }));
        return next[0];
    }
}
