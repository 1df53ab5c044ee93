/*
 * Drives the app's main screen and own-account screens under Robolectric after a real login
 * through AppHarness, then checks each outcome both in the UI and in server state read back with
 * AppHarness.hook("GET", "/test/state"). Each test starts with loginAs, which makes a new mobile
 * number from the shared seq counter. Other users are made with newUser and act through
 * AppHarness.as. Effects that arrive later are awaited with AppHarness.waitFor instead of fixed
 * sleeps. The @After method logs out and releases the push keeper so no login, database or push
 * connection carries into the next test.
 */
package cn.com.dormetra;

import static cn.com.dormetra.AppHarness.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.dormetra.entity.FsServer;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.LinphoneService;
import cn.com.dormetra.ui.activity.AboutActivity;
import cn.com.dormetra.ui.activity.AvatarImageActivity;
import cn.com.dormetra.ui.activity.ContactDetailActivity;
import cn.com.dormetra.ui.activity.FeedbackActivity;
import cn.com.dormetra.ui.activity.MainActivity;
import cn.com.dormetra.ui.activity.MyInfoActivity;
import cn.com.dormetra.ui.activity.MyQrCodeActivity;
import cn.com.dormetra.ui.activity.UrlHandlerActivity;
import cn.com.dormetra.ui.layout.RadioButtonWithBadge;

import com.dtr.zxing.activity.CaptureActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.com.dormetra.phonecall.ChatDatabase;
import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.PrefsStore;
import unnamed.PushClient;

/**
 * The main screen's jobs and the jobs of the own account (profile, QR code, feedback, staying
 * logged in), each through the real screens and the stand-in backend after a login.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * Starting point for generated mobile numbers, taken from nanoTime mod 1,000,000 so repeated
     * runs tend to pick numbers not yet registered; loginAs increments it once per login.
     */
    private static int seq = (int) (System.nanoTime() % 1000000);

    /**
     * Runs after every test, failed ones included, so a test that stops midway still leaves no
     * login behind.
     */
    @After
    public void logOut() {
        // The app's own reset: logout stops push, clears the tokens and closes the database.
        if (PrefsStore.hasLogin() || PhoneCallApplication.isInitialized()) {
            // Logout runs only when there is a saved login or an initialized application, so tests
            // that never log in, such as the About test, skip it.
            PhoneCallApplication.logout();
        }
        // The harness's push keeper is released even when no logout ran, and idle comes last,
        // after any work the logout posted.
        AppHarness.releasePushKeeper();
        AppHarness.idle();
    }

    /** A tab shows its page and title; a friend request puts a badge on the contacts tab. */
    @Test
    public void mainScreenTabsAndBadges() {
        long self = loginAs();
        long bob = newUser("Bob");
        MainActivity main = startMain();
        RadioButton contactsTab = main.findViewById(R.id.main_tab_contacts);
        contactsTab.performClick();
        AppHarness.idle();
        // Page index 1 of the pager is the contacts page that the tab click must select.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.main_view_pager)).getCurrentItem());
        assertEquals(contactsTab.getText().toString(), main.getTitle().toString());
        // A radius of 0 means no badge dot, so the contacts tab starts clean before the request
        // arrives.
        assertEquals(0f, badge(main, R.id.main_tab_contacts), 0f);

        // The second user sends self a friend request through the API. The badge only appears once
        // the app handles the resulting event, hence the waitFor below.
        as(bob, "POST", "/api/contacts", "{\"userid\":\"" + self + "\",\"usertype\":\"PERSON\",\"desc\":\"hi\"}");
        assertTrue(AppHarness.waitFor(() -> badge(main, R.id.main_tab_contacts) > 0));
    }

    /** Starting the main screen loads contacts, groups and the SIP account. */
    @Test
    public void mainScreenStartSyncsContactsGroupsAndSipAccount() {
        long self = loginAs();
        long bea = newUser("Bea");
        // Changes made while this phone was offline; the events it missed are gone.
        PushClient.stop();
        // Waiting until the client reports offline ensures the changes below are made while no
        // push connection can deliver them.
        assertTrue(AppHarness.waitFor(() -> !PushClient.isOnline()));
        // Requests in both directions make the two users accepted friends; self then sets a remark
        // on the new contact.
        as(bea, "POST", "/api/contacts", "{\"userid\":\"" + self + "\",\"usertype\":\"PERSON\",\"desc\":\"hi\"}");
        as(self, "POST", "/api/contacts", "{\"userid\":\"" + bea + "\",\"usertype\":\"PERSON\",\"desc\":\"ok\"}");
        as(self, "PUT", "/api/contacts/" + bea, "{\"remark\":\"Bea from work\"}");
        // The group is created directly on the server with both users as members; its id is read
        // back for the checks below.
        String gid = AppHarness.hook("POST", "/test/groups",
                "{\"name\":\"Sync club\",\"owner\":" + bea + ",\"members\":[" + self + "," + bea + "]}").optString("groupid");
        // Self's queued events are deleted, so after reconnecting nothing is replayed and only the
        // sync done when the main screen starts can bring these changes in.
        AppHarness.hook("DELETE", "/test/queue/" + self, null);
        PushClient.start2();
        assertTrue(AppHarness.waitFor(PushClient::isOnline));
        // Precondition: the contact is not known locally yet, so finding it later proves that the
        // start-time sync fetched it.
        assertNull(Contact.getById(bea));
        // With the flag cleared, starting the main screen has to load the SIP account again.
        PhoneCallApplication.sipAccountLoaded = false; // as in a fresh process

        startMain();
        // All four results are awaited in one condition because they load independently and in no
        // fixed order.
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) != null
                && Contact.getById(bea) != null && "Bea from work".equals(Contact.getById(bea).getRemark())
                && PhoneCallApplication.sipAccountLoaded));
        assertEquals("Sync club", ChatGroup.findGroupById(gid).getName());
        assertTrue(Contact.getById(bea).isAcceptedFriend(false));
        // The SIP username is the user id written as a decimal string.
        assertEquals(String.valueOf(self), FsServer.defaultUsername);
    }

    /** The hourly alarm refreshes the ticket; a dead ticket logs out. */
    @Test
    public void keepAliveAlarmRefreshesTicketAndDeadTicketLogsOut() throws Exception {
        loginAs();
        // The real token is kept so the refresh can be recognised by the saved token changing back
        // to it.
        String token = PrefsStore.getLoginToken(null);
        MxService service = Robolectric.buildService(MxService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Overwriting the token with "stale" means only a successful refresh can restore the
        // original value.
        PrefsStore.saveLoginToken("stale");
        // The service armed the hourly alarm; when it goes off, the manifest's KeepAliveReceiver
        // hands its action on to MxService.
        PendingIntent hourly = null;
        // Scans the alarms the service scheduled and keeps the one whose saved intent carries the
        // keep-alive action.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("cn.com.dormetra.service.keepAliveTimer".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                hourly = a.operation;
            }
        }
        assertNotNull(hourly);
        // Sending the PendingIntent fires the broadcast as the alarm would; the receiver then
        // starts MxService with the same action.
        hourly.send();
        AppHarness.idle();
        Intent relayed = null;
        // Drains the queue of started services and keeps the last one aimed at MxService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (MxService.class.getName().equals(i.getComponent().getClassName())) {
                relayed = i;
            }
        }
        assertEquals("cn.com.dormetra.service.keepAliveTimer", relayed.getAction());
        // The relayed intent is passed to onStartCommand directly, because Robolectric records
        // startService without running the service.
        service.onStartCommand(relayed, 0, 1);
        assertTrue(AppHarness.waitFor(() -> token.equals(PrefsStore.getLoginToken(null))));
        assertTrue(PrefsStore.hasLogin());

        // The ticket is gone on the server (ended elsewhere): the next refresh logs out.
        String[] done = new String[1];
        // Ends the login ticket on the server. fetch(done) fills done[0] on success or failure, so
        // the wait below only needs some outcome.
        ApiClient.logoutUser(PrefsStore.getLoginTgt(""), false, fetch(done));
        assertTrue(AppHarness.waitFor(() -> done[0] != null));
        // The same intent again, with a new start id; this refresh fails against the ended ticket,
        // and the app is expected to clear its login.
        service.onStartCommand(relayed, 0, 2);
        assertTrue(AppHarness.waitFor(() -> !PrefsStore.hasLogin()));
    }

    /** Scanning a contact's code opens the contact; another URL opens a browser. */
    @Test
    public void scanFromMainMenuOpensContactOrBrowser() {
        loginAs();
        long cai = newUser("Cai");
        // Creates a server QR code whose content points at the new user's contact, valid for 365
        // days.
        JSONObject qr = as(cai, "POST", "/api/qrcodes",
                "{\"content\":{\"plat\":\"mobile\",\"type\":\"contact\",\"id\":\"" + cai + "\"},\"ttl\":\"365\",\"unit\":\"day\"}");
        // The code's id from the reply body becomes the id parameter of the scanned URL.
        String code = qr.optJSONObject("body").optString("id");
        MainActivity main = startMain();
        // A URL of the app-portal form with the code id; the app resolves it through the server to
        // a contact and opens ContactDetailActivity.
        scan(main, "http://www.app-portal.example/apps/?id=" + code);
        Intent detail = waitForStarted(main, ContactDetailActivity.class);
        // The contact_id extra must be the scanned user's id; the -1 default would fail the check.
        assertEquals(cai, detail.getLongExtra("contact_id", -1));

        // A URL that is not an app code is handed to the system as an ACTION_VIEW intent with the
        // same Uri.
        scan(main, "https://example.org/page");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/page"), browser.getData());
    }

    /** My QR code screen shows a code that resolves to my own contact. */
    @Test
    public void myQrCodeShowsCodeOfSelf() throws Exception {
        long self = loginAs();
        MyQrCodeActivity screen = Robolectric.buildActivity(MyQrCodeActivity.class).setup().get();
        ImageView qrView = screen.findViewById(R.id.activity_qrcode_image);
        // The QR image is produced asynchronously, so the test waits until the ImageView holds a
        // bitmap.
        assertTrue(AppHarness.waitFor(() -> qrView.getDrawable() instanceof BitmapDrawable));
        String text = decodeQr(((BitmapDrawable) qrView.getDrawable()).getBitmap());
        assertTrue(text, text.matches("https?://[^/]+/apps/\\?id=\\w+"));
        // The text after "id=" (index of "id=" plus 3) is the code id, looked up on the server as
        // self.
        JSONObject info = as(self, "GET", "/api/qrcodes/" + text.substring(text.indexOf("id=") + 3), null);
        JSONObject dimension = info.getJSONObject("body").getJSONObject("dimension");
        assertEquals("contact", dimension.getString("type"));
        assertEquals(String.valueOf(self), dimension.getString("id"));
    }

    /** The "check update" row shows the update dialog for a newer release, and none otherwise. */
    @Test
    public void manualUpdateCheckFromMineTab() throws Exception {
        loginAs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String current = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        current = current == null ? "" : current;
        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_mine).performClick();
        // The main screen's own automatic check runs first; a manual one is refused meanwhile.
        AppHarness.waitFor(() -> !cn.com.dormetra.phonecall.UpdateChecker.isChecking());

        try {
            // A release equal to the installed version: the manual check must show the up-to-date
            // toast and no dialog.
            AppHarness.hook("POST", "/test/release", "{\"version\":\"" + current + "\",\"tips\":\"same\"}");
            main.findViewById(R.id.checkUpdateView).performClick();
            assertTrue(AppHarness.waitFor(() -> "您当前已是最新版本，无需升级".equals(ShadowToast.getTextOfLatestToast())));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // A release with the current name plus "9.1"; its tips text must become the dialog
            // message.
            AppHarness.hook("POST", "/test/release", "{\"version\":\"" + current + "9.1\",\"tips\":\"Faster calls\"}");
            main.findViewById(R.id.checkUpdateView).performClick();
            assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Faster calls", shadowOf(dialog).getMessage().toString());
            // A newer release also puts a badge on the mine tab.
            assertTrue(badge(main, R.id.main_tab_mine) > 0);
            // The negative button closes the dialog without starting an update.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } finally {
            // Other tests start the main screen, whose automatic check would find the newer release.
            AppHarness.hook("POST", "/test/release", "{\"version\":\"" + current + "\"}");
            // Cleared in finally as well, so the reset happens whatever the test's outcome.
            PhoneCallApplication.currentHost = null;
        }
    }

    /** An addcontact: link asks for confirmation and sends the friend request. */
    @Test
    public void addContactLinkSendsFriendRequest() throws Exception {
        long self = loginAs();
        long dan = newUser("Dan");
        // An addcontact link naming the new user's id opens UrlHandlerActivity, which asks for
        // confirmation in a dialog.
        Robolectric.buildActivity(UrlHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("addcontact://" + dan))).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server now holds a request from me to Dan.
        assertTrue(AppHarness.waitFor(() -> user(self).optJSONArray("requests").toString().contains(String.valueOf(dan))));
    }

    /** The nickname edited on my info screen reaches the server; a picked avatar is uploaded. */
    @Test
    public void myInfoEditsNicknameAndUploadsAvatar() throws Exception {
        long self = loginAs();
        MyInfoActivity screen = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        // The nickname row opens a dialog with a text field. The field is found by walking the
        // dialog's view tree, since the test does not use its id.
        screen.findViewById(R.id.my_info_nickname_row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("Eve Newname");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new name must reach both the server record and the locally held self contact.
        assertTrue(AppHarness.waitFor(() -> "Eve Newname".equals(user(self).optString("nickname"))));
        assertTrue(AppHarness.waitFor(() -> "Eve Newname".equals(Contact.self.getNickname())));

        // "Choose from the library" opens the picker, which writes the raw image and reports RESULT_OK.
        screen.findViewById(R.id.my_info_avatar_row).performClick();
        // Item 1 of the avatar choice list opens the library picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The picker request is taken from the queue so receiveResult can answer that exact
        // request.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A 40×40 PNG is written to the raw avatar path before the result arrives, because that
        // file is what the screen works from.
        writePng(new File(MyInfoActivity.getRawAvatarPath()), 40, 40);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent());
        // The server marks the user as having an avatar once the upload succeeds.
        assertTrue(AppHarness.waitFor(() -> user(self).optBoolean("hasAvatar")));
    }

    /** A contact's avatar is downloaded and shown. */
    @Test
    public void avatarOfContactIsDownloadedAndShown() throws Exception {
        long self = loginAs();
        // The user is created directly so its token is available for the upload below.
        JSONObject fay = AppHarness.hook("POST", "/test/users", "{\"nickname\":\"Fay\"}");
        long fayId = fay.getLong("userID");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 37×23 image with two different sides, so checking width and height shows the uploaded
        // file itself was decoded and displayed.
        writePng(png, 37, 23);
        upload("/image/usericon/" + fayId, fay.getString("token"), png.toByteArray());
        // A friend request from that user makes it a local contact, which the avatar screen needs.
        as(fayId, "POST", "/api/contacts", "{\"userid\":\"" + self + "\",\"usertype\":\"PERSON\",\"desc\":\"hi\"}");
        assertTrue(AppHarness.waitFor(() -> Contact.getById(fayId) != null));

        // As on a device, a picture file that is not there decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        AvatarImageActivity screen = Robolectric.buildActivity(AvatarImageActivity.class,
                new Intent().putExtra("contact", fayId)).setup().get();
        ImageView avatar = screen.findViewById(R.id.avatarView);
        assertTrue(AppHarness.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 37));
        assertEquals(23, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
    }

    /** Feedback typed and submitted reaches the server, the app's logs under its id. */
    @Test
    public void feedbackIsSubmitted() throws Exception {
        long self = loginAs();
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.feedback_content)).setText("The call bar stays after hanging up twice");
        // A reply whose handling keeps the push connection busy for 1 s, so the submit's reply comes late.
        CountDownLatch busy = new CountDownLatch(1);
        // This callback sleeps one second on the thread that delivers replies. The latch is
        // released before the sleep, so the await below returns while that thread is still
        // blocked.
        ApiClient.fetchProfile(new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                busy.countDown();
                AppContext.sleepQuietly(1000);
            }

            @Override
            public void onFailure(int code, JSONObject json) {
            }
        });
        // Fails after ten seconds if the profile reply never arrives.
        assertTrue(busy.await(10, TimeUnit.SECONDS));
        // Submitting during the blocked second makes the submit's reply arrive late; the test
        // still expects the result dialog.
        screen.findViewById(R.id.fb_submit).performClick();
        assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Server feedback entries are keyed by id. The loop picks the entry whose user is self and
        // whose content starts with the typed text.
        JSONObject feedback = AppHarness.hook("GET", "/test/state", null).optJSONObject("feedback");
        String found = null;
        for (java.util.Iterator<String> it = feedback.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject fields = feedback.optJSONObject(id).optJSONObject("fields");
            if (String.valueOf(self).equals(fields.optString("user"))
                    && fields.optString("content").startsWith("The call bar stays after hanging up twice")) {
                found = id;
            }
        }
        assertNotNull(feedback.toString(), found);
        String id = found;
        // Logs stored under that feedback id must arrive, counted as a positive number.
        assertTrue(AppHarness.waitFor(() -> AppHarness.state().optJSONObject("logs").optInt(id) > 0));
    }

    /** About shows the installed version. */
    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String shown = ((TextView) about.findViewById(R.id.about_version)).getText().toString();
        // Requires three numeric parts and allows any suffix, e.g. "1.4.2" or "1.4.2-debug".
        assertTrue(shown, shown.matches("\\d+\\.\\d+\\.\\d+.*"));
    }

    /** Once push is identified, the IM credentials are fetched and kept. */
    @Test
    public void imCredentialsFetchedAfterLogin() {
        long self = loginAs();
        // The IM credentials the server holds for self, under body.tp_info.
        JSONObject im = as(self, "GET", "/api/im", null).optJSONObject("body").optJSONObject("tp_info");
        // The app stores the user id and password as the "openimu" and "openimp" settings; both
        // must match the server's values.
        assertTrue(AppHarness.waitFor(() -> im.optString("tp_userid").equals(ChatDatabase.getInstance().getSetting("openimu"))));
        assertEquals(im.optString("tp_pass"), ChatDatabase.getInstance().getSetting("openimp"));
    }

    // ------------------------------------------------------------------ helpers

    private static long loginAs() {
        // "147" plus seq as eight zero-padded digits; seq 456789 gives "14700456789".
        String mobile = "147" + String.format("%08d", seq++ % 100000000);
        return AppHarness.login(mobile);
    }

    private static long newUser(String nickname) {
        // optLong yields 0 if the reply lacks a userID.
        return AppHarness.hook("POST", "/test/users", "{\"nickname\":\"" + nickname + "\"}").optLong("userID");
    }

    private static JSONObject user(long uid) {
        // Self's server record from the state dump, keyed by the user id as a string.
        return AppHarness.hook("GET", "/test/state", null).optJSONObject("users").optJSONObject(String.valueOf(uid));
    }

    private static MainActivity startMain() {
        // Robolectric records startService without creating the service; the host creates it.
        if (!LinphoneService.isReady()) {
            // LinphoneService is created only when not ready, so repeated calls within one process
            // do not create it twice.
            Robolectric.buildService(LinphoneService.class).create();
        }
        // setup takes the activity through create, start and resume; idle then lets work posted at
        // start run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.idle();
        return main;
    }

    /** The radius of the badge dot drawn on a tab button (0 = no badge). */
    private static float badge(Activity activity, int id) {
        try {
            // radius is a private field of RadioButtonWithBadge, read by reflection. A reflection
            // failure becomes an AssertionError so the test fails and shows the cause.
            Field f = RadioButtonWithBadge.class.getDeclaredField("radius");
            f.setAccessible(true);
            return f.getFloat(activity.findViewById(id));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The scan menu item, then the scanner screen with the code's text, then its result back to main. */
    private static void scan(MainActivity main, String text) {
        shadowOf(main).clickMenuItem(R.id.main_menu_scan);
        // The scan menu item must start CaptureActivity for a result; that request is reused to
        // build the scanner and to deliver its answer.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        // The scanner's first content view is taken as the layout root: child 1 is the text field
        // and child 2 the button that returns the text.
        ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText(text);
        root.getChildAt(2).performClick();
        // The scanner's result code and intent are handed to the main screen as the answer to its
        // request.
        shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AppHarness.idle();
    }

    /** The next screen of that class the activity starts (others it started before are skipped). */
    private static Intent waitForStarted(Activity activity, Class<?> screen) {
        // A one-element array lets the polling lambda store the match.
        Intent[] found = new Intent[1];
        AppHarness.waitFor(() -> {
            // Intents ahead of the match are consumed and skipped; the loop stops at the first
            // match, so later intents stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        // The screen's class name is the failure message when nothing matched in time.
        assertNotNull(screen.getName(), found[0]);
        return found[0];
    }

    private static String decodeQr(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies ARGB pixels row by row with stride w. ZXing's decode throws if no QR code is
        // found, which fails the test.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                .getText();
    }

    /**
     * Depth-first search in child order that returns the first EditText, or null if the tree holds
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void writePng(File file, int w, int h) throws Exception {
        // Parent directories are created first so the raw avatar path can be written on a fresh
        // file system.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            writePng(out, w, h);
        }
    }

    private static void writePng(OutputStream out, int w, int h) throws Exception {
        // A new TYPE_INT_RGB image is all black; only its size matters to the callers.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", out);
    }

    /** Another user's own upload, as their app makes it (direct HTTPS with their token). */
    private static void upload(String path, String token, byte[] data) throws Exception {
        // PUT to the current server environment's HTTPS base URL plus the path, with the raw token
        // as Authorization.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiClientHost.https() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", token);
        c.setRequestProperty("Content-Type", "image/png");
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        // getResponseCode completes the request; anything but 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }

    private static final class ApiClientHost {
        /**
         * HTTPS base URL of the current server environment, used by upload.
         */
        static String https() {
            return unnamed.ServerEnvironment.getCurrent().getHttpsUrl();
        }
    }

    /**
     * Writes "ok" or "failed <code>" to done[0], so the value is non-null after either outcome.
     */
    private static ApiClient.FetchCallback fetch(String[] done) {
        return new ApiClient.FetchCallback() {
            @Override
            public void onSuccess(Object data) {
                done[0] = "ok";
            }

            @Override
            public void onFailure(int code, Object data) {
                done[0] = "failed " + code;
            }
        };
    }
}
