package cn.com.dormetra;

import static cn.com.dormetra.AppHarness.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.MatchedBoxManager;
import cn.com.dormetra.phonecall.OrderInfo;
import cn.com.dormetra.phonecall.OrderInfo2;
import cn.com.dormetra.ui.activity.BoxAdminActivity;
import cn.com.dormetra.ui.activity.BoxUsersActivity;
import cn.com.dormetra.ui.activity.ChatLogSetBoxUserActivity;
import cn.com.dormetra.ui.activity.ContactDetailActivity;
import cn.com.dormetra.ui.activity.CheckOrderActivity;
import cn.com.dormetra.ui.activity.BoxExpressActivity;
import cn.com.dormetra.ui.activity.BoxReNameActivity;
import cn.com.dormetra.ui.activity.MainActivity;
import cn.com.dormetra.ui.activity.MatchedBoxActivity;
import cn.com.dormetra.ui.activity.MxRemoteActivity;
import cn.com.dormetra.ui.activity.MyDevicesActivity;
import cn.com.dormetra.ui.activity.RemoteListActivity;
import cn.com.dormetra.ui.entity.ExpiringSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ApiClient;
import unnamed.PushClient;
import unnamed.RemoteDeviceCache;

/** The box and order jobs: my devices, orders, device users and admin, rename, remote, delivery, matched box. */
@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {
    /**
     * Controllers of every screen started here, including the remote list built directly; after
     * the test each is paused, stopped and destroyed.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Services created for the start requests that opened screens made, destroyed after the test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private int port;
    private long me;

    /**
     * Before each test, any leftover session is ended and the push keeper is released. The login
     * below then waits until push is offline, so it starts from a closed push connection.
     */
    @Before
    public void logIn() throws Exception {
        if (PhoneCallApplication.hasLogin()) {
            PhoneCallApplication.logout(); // a session left by an earlier test: the app's own reset
        }
        AppHarness.releasePushKeeper();
        assertTrue(AppHarness.waitFor(() -> !PushClient.isOnline()));
        port = AppHarness.pointAppAtServer();
        // "138" followed by eight digits: 10000000 plus a random part below 89999999 stays within
        // 10000000..99999998, e.g. a random value of 0.5 gives 13854999999.
        String mobile = "138" + (10000000 + (long) (Math.random() * 89999999));
        me = AppHarness.login(mobile);
    }

    /**
     * After each test, the screens and services are ended first, then the app logs out and the
     * looper runs what the logout posted.
     */
    @After
    public void logOut() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        for (ServiceController<?> c : services) {
            c.destroy();
        }
        PhoneCallApplication.logout();
        AppHarness.idle();
    }

    @Test
    public void myDevicesListsTheBoxesIAdministerAndUse() throws Exception {
        box("{\"nickname\":\"HallBox\",\"sn\":\"SN-HALL-1\",\"admin\":" + me + "}");
        box("{\"nickname\":\"RoomBox\",\"admin\":" + person("Owner") + ",\"users\":[" + me + "]}");
        box("{\"nickname\":\"OtherBox\"}");
        MyDevicesActivity screen = open(MyDevicesActivity.class, null);
        // The list fills from a server reply, so the test waits for the last expected name before
        // it reads all the texts.
        assertTrue(AppHarness.waitFor(() -> texts(screen).contains("RoomBox")));
        List<String> shown = texts(screen);
        // The two headers are section titles; the index checks require the admin section and its
        // box to come before the user section and its box.
        assertTrue(shown.toString(), shown.contains("我管理的会议终端") && shown.contains("我使用的会议终端"));
        assertTrue(shown.indexOf("我管理的会议终端") < shown.indexOf("HallBox"));
        assertTrue(shown.indexOf("HallBox") < shown.indexOf("我使用的会议终端"));
        assertTrue(shown.indexOf("我使用的会议终端") < shown.indexOf("RoomBox"));
        // The admin's row shows the serial number after its label prefix.
        assertTrue(shown.contains("序列号：SN-HALL-1"));
        assertFalse(shown.contains("OtherBox"));
    }

    @Test
    public void checkingAnOrderAndClaimingItMakesMeAdminOfItsBoxes() throws Exception {
        // The seller administers all three devices until the order is claimed.
        long seller = person("Seller");
        // The hook's answer gives the order's oid and, under "devices", the device ids, which are
        // keys of the state's users map at the end of the test.
        JSONObject order = AppHarness.hook("POST", "/test/orders", "{\"order\":{\"user\":\"Wang\",\"amount\":\"980\","
                + "\"rec_name\":\"Li\"},\"devices\":[{\"sn\":\"SN-A1\",\"model\":\"M1\",\"admin\":" + seller + "},"
                + "{\"sn\":\"SN-A2\",\"model\":\"M1\",\"admin\":" + seller + "},{\"sn\":\"SN-B1\",\"model\":\"M2\",\"admin\":" + seller + "}]}");
        String oid = order.getString("oid");
        MyDevicesActivity devices = open(MyDevicesActivity.class, null);
        // The buy-more button starts the order check screen, and its recorded intent is used to
        // open that screen.
        devices.findViewById(R.id.mydevices_buymore).performClick();
        CheckOrderActivity check = open(CheckOrderActivity.class, shadowOf(devices).getNextStartedActivity());
        ((TextView) check.findViewById(R.id.order_id_input)).setText(oid);
        check.findViewById(R.id.query_order_button).performClick();
        // The order info view is looked up until it exists, because it appears only once the
        // query's reply is shown.
        assertTrue(AppHarness.waitFor(() -> check.findViewById(R.id.order_info_text) != null));
        String info = ((TextView) check.findViewById(R.id.order_info_text)).getText().toString();
        assertTrue(info, info.contains("订单号：" + oid) && info.contains("下单人：Wang") && info.contains("终端数量：3"));
        check.findViewById(R.id.order_devices_button).performClick();
        AppHarness.idle();
        assertTrue(AppHarness.waitFor(() -> texts(check).contains("型号：M1")));
        ListView list = check.findViewById(R.id.list_devices);
        List<String> rows = new ArrayList<>(); // all rows, also those below the screen's fold
        // getView builds the row for every adapter position, not only the attached children, so
        // the rows below the fold are read too.
        for (int i = 0; i < list.getCount(); i++) {
            rows.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        // A device row shows its serial after "SN: ", its model, and the not-yet-claimed state.
        assertTrue(rows.toString(), rows.containsAll(List.of("SN: SN-A2", "M1", "未领用")));
        // The list holds five rows for this order of three devices.
        assertEquals(5, list.getCount());
        View claim = check.findViewById(R.id.confirm_order);
        // The claim button is waited on until it is enabled rather than clicked at once.
        assertTrue(AppHarness.waitFor(claim::isEnabled));
        claim.performClick();
        // Claiming asks for confirmation, and the positive button sends the claim.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success shows as a start of MyDevicesActivity; peek leaves that intent in the queue.
        assertTrue(AppHarness.waitFor(() -> {
            Intent next = shadowOf(check).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MyDevicesActivity.class.getName());
        }));
        assertTrue(AppHarness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing())); // 正在领用会议终端... ends
        JSONObject state = state();
        assertEquals(me, state.getJSONObject("orders").getJSONObject(oid).getLong("claimedBy"));
        JSONArray ids = order.getJSONArray("devices");
        for (int i = 0; i < ids.length(); i++) {
            // Each device id is looked up as a key of users, and the id in its admin object must
            // be mine.
            assertEquals(me, state.getJSONObject("users").getJSONObject(ids.get(i).toString()).getJSONObject("admin").getLong("id"));
        }
    }

    @Test
    public void aWrongOrderNumberIsToldAndTheOrderScreenStaysUsable() throws Exception {
        // An order seeded with no fields still gets an oid, which is enough for the second query
        // to succeed.
        String oid = AppHarness.hook("POST", "/test/orders", "{}").getString("oid");
        CheckOrderActivity check = open(CheckOrderActivity.class, null);
        TextView number = check.findViewById(R.id.order_id_input);
        View query = check.findViewById(R.id.query_order_button);
        number.setText("O-NONE");
        query.performClick();
        assertTrue(AppHarness.waitFor(() -> "查询失败，请重试".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The same field and button still work for a second query with the real number.
        number.setText(oid);
        query.performClick();
        assertTrue(AppHarness.waitFor(() -> check.findViewById(R.id.order_info_text) != null));
        // the order's step covers the number step: a tap where the query button lies does not reach it
        Dialog progress = ShadowDialog.getLatestDialog();
        // The tap is aimed at the query button's centre in window coordinates and sent to the
        // decor view as a down and then an up 10 ms later.
        int[] at = new int[2];
        query.getLocationInWindow(at);
        float x = at[0] + query.getWidth() / 2f, y = at[1] + query.getHeight() / 2f;
        check.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        check.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle();
        // No new dialog appeared, so the tap started no query.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adminInvitesAUserAndRemovesAnother() throws Exception {
        // Guest will be invited, while helper is already a user of the box.
        long guest = person("Guest");
        long helper = person("Helper");
        long boxId = box("{\"nickname\":\"Lobby\",\"admin\":" + me + ",\"users\":[" + helper + "]}");
        // Waits until the app has fetched the box with helper among its users.
        knownBox(boxId, () -> Contact.getById(boxId).getUserIds().contains(helper));
        // Fetching guest's contact first lets the confirmation below show guest's nickname.
        Contact.obtain(guest, Contact.TYPE_PERSON);
        assertTrue(AppHarness.waitFor(() -> "Guest".equals(Contact.getById(guest).getNickname())));
        BoxUsersActivity screen = open(BoxUsersActivity.class, new Intent(RuntimeEnvironment.getApplication(), BoxUsersActivity.class).putExtra("box_id", boxId));
        assertTrue(AppHarness.waitFor(() -> texts(screen).contains("Helper")));

        // invite: the picker returns the present user and the new one
        screen.findViewById(R.id.box_user_add_btn).performClick();
        // The contact picker's answer comes back as an activity result holding both ids, and the
        // confirmation message must name Guest.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("cn.com.dormetra.selected_contact_ids", new long[] {helper, guest}));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Guest"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(() -> queue(guest)
                .contains("mx.contact.bind_todevice")));

        // remove the present user from the row's context menu
        ListView list = screen.findViewById(R.id.box_user_list);
        // The context menu is shown for the row of helper's contact, and its first item removes
        // that user.
        list.showContextMenuForChild(rowOf(list, Contact.getById(helper)));
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        assertTrue(AppHarness.waitFor(() -> !texts(screen).contains("Helper")));
        assertEquals(0, state().getJSONObject("users").getJSONObject(String.valueOf(boxId)).getJSONArray("users").length());
    }

    @Test
    public void anInvitedPersonAcceptsAndBecomesAUser() throws Exception {
        long owner = person("Owner");
        long boxId = box("{\"nickname\":\"Studio\",\"admin\":" + owner + "}");
        JSONObject invite = AppHarness.hook("POST", "/test/as/" + owner, "{\"method\":\"POST\",\"path\":\"/api/devices/"
                + boxId + "/users\",\"body\":{\"users\":[" + me + "],\"comment\":\"join us\"}}");
        assertEquals(200, invite.getInt("code"));
        // the push made the inviter and the box known; the chat bubble opens the invitation with these extras
        assertTrue(AppHarness.waitFor(() -> Contact.getById(owner) != null && Contact.getById(boxId) != null));
        // a box that has all its users refuses: the progress closes and the screen stays for another try
        long full = box("{\"nickname\":\"Full\",\"admin\":" + owner + ",\"users\":[" + person("U1") + "," + person("U2")
                + "," + person("U3") + "," + person("U4") + "," + person("U5") + "]}");
        // The refused try opens with the same extras as the real invitation: box id, box name and
        // inviter.
        ChatLogSetBoxUserActivity refused = open(ChatLogSetBoxUserActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ChatLogSetBoxUserActivity.class).putExtra("boxid", full).putExtra("boxName", "Full").putExtra("inviter", owner));
        refused.findViewById(R.id.btn_accept_invitation).performClick();
        // The refusal shows a toast, closes the progress dialog and leaves the screen open for
        // another try.
        assertTrue(AppHarness.waitFor(() -> "操作失败，请重试".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(refused.isFinishing());
        Intent invitation = new Intent(RuntimeEnvironment.getApplication(), ChatLogSetBoxUserActivity.class)
                .putExtra("boxid", boxId).putExtra("boxName", "Studio").putExtra("inviter", owner);
        ChatLogSetBoxUserActivity screen = open(ChatLogSetBoxUserActivity.class, invitation);
        // The invitation text names the inviter and the box.
        assertTrue(AppHarness.waitFor(() -> texts(screen).contains("Owner邀请您成为Studio使用人")));
        screen.findViewById(R.id.btn_accept_invitation).performClick();
        // Accepting finishes the screen and starts the contact detail screen.
        assertTrue(AppHarness.waitFor(screen::isFinishing));
        assertEquals(ContactDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The regex reduces each user object to its id, e.g. [{"id":5,"name":"A"}] becomes [5], so
        // the box's only user must be me.
        assertEquals("[" + me + "]", state().getJSONObject("users").getJSONObject(String.valueOf(boxId))
                .getJSONArray("users").toString().replaceAll("\\{\"id\":(\\d+)[^}]*}", "$1"));
    }

    @Test
    public void theAdminHandsTheBoxToAnotherPerson() throws Exception {
        long friend = person("Zhao");
        long boxId = box("{\"nickname\":\"Office\",\"admin\":" + me + "}");
        // The box only needs to be fetched with an admin; there is no further condition.
        knownBox(boxId, () -> true);
        Contact.obtain(friend, Contact.TYPE_PERSON);
        // Fetching Zhao's contact first lets the confirmation name Zhao.
        assertTrue(AppHarness.waitFor(() -> "Zhao".equals(Contact.getById(friend).getName())));
        Intent adminOf = new Intent(RuntimeEnvironment.getApplication(), BoxAdminActivity.class)
                .putExtra("box_id", boxId).putExtra("contact_id", me);
        BoxAdminActivity screen = open(BoxAdminActivity.class, adminOf);
        View transfer = screen.findViewById(R.id.box_admin_transfer_btn);
        // The screen is opened for me, the box's admin, and it shows the transfer button.
        assertEquals(View.VISIBLE, transfer.getVisibility());
        transfer.performClick();
        // The picker's answer holds the single id, and the confirmation must end with the transfer
        // question naming Zhao.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("cn.com.dormetra.selected_contact_ids", new long[] {friend}));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("转让给Zhao？"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(screen::isFinishing));
        assertEquals(MyDevicesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(friend, state().getJSONObject("users").getJSONObject(String.valueOf(boxId)).getJSONObject("admin").getLong("id"));
    }

    @Test
    public void scanningABoxsRenameCodeRenamesTheBox() throws Exception {
        long boxId = box("{\"nickname\":\"OldName\",\"uuid\":\"U-77\",\"admin\":" + me + "}");
        // The QR code holds the box's id, name and uuid; scanning it from the main menu leads to
        // the rename screen.
        String code = boxCode(boxId, "OldName", "U-77");
        MainActivity main = open(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.main_menu_scan);
        // The scanner's answer is fed back as an activity result whose "text" extra is the code's
        // URL.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("text", code));
        BoxReNameActivity rename = open(BoxReNameActivity.class, nextStarted(BoxReNameActivity.class));
        TextView name = rename.findViewById(R.id.box_rename_editText_box);
        // The rename field is filled in with the name from the code.
        assertEquals("OldName", name.getText().toString());
        name.setText("New Name");
        rename.findViewById(R.id.box_rename_btn_ok).performClick();
        // A name with a space is refused at once with a toast, so no wait is needed.
        assertEquals("输入有误", ShadowToast.getTextOfLatestToast());
        name.setText("NewName");
        rename.findViewById(R.id.box_rename_btn_ok).performClick();
        assertTrue(AppHarness.waitFor(() -> "为盒子改名成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("NewName", state().getJSONObject("users").getJSONObject(String.valueOf(boxId)).getString("nickname"));
    }

    @Test
    public void scanningABoxsBindCodePairsTheBox() throws Exception {
        long boxId = box("{\"nickname\":\"Desk\",\"sn\":\"SN-BIND\"}");
        MainActivity main = open(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.main_menu_scan);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("text", code("{\"plat\":\"boxcall\",\"sn\":\"SN-BIND\",\"ver\":\"1.0.3\"}")));
        MatchedBoxActivity matched = open(MatchedBoxActivity.class, nextStarted(MatchedBoxActivity.class));
        assertEquals("与会议终端Desk配对确认", ((TextView) matched.findViewById(R.id.status_text)).getText().toString());
        matched.findViewById(R.id.bind_text).performClick();
        // Tapping bind records the pairing at once, so it is checked without waiting.
        assertTrue(MatchedBoxManager.isBoundBoxIdNum(boxId));
        AppHarness.idle();
        // The main screen's matched-box bar shows once the looper has run, and the box's log then
        // receives bind true.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_matched_box_bar).getVisibility());
        assertTrue(AppHarness.waitFor(() -> boxLog(boxId).contains("\"bind\":true")));
    }

    @Test
    public void aScannedBoxIsRemoteControlledFromThePhone() throws Exception {
        long boxId = box("{\"nickname\":\"Lounge\",\"uuid\":\"U-9\"}");
        // Built directly instead of through open(), and kept in opened so it is torn down; the
        // test later pauses and resumes it.
        ActivityController<RemoteListActivity> list = Robolectric.buildActivity(RemoteListActivity.class).setup();
        opened.add(list);
        shadowOf(list.get()).clickMenuItem(R.id.menu_remote_scan);
        shadowOf(list.get()).receiveResult(shadowOf(list.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("text", boxCode(boxId, "Lounge", "U-9")));
        // Scanning a box code from the list opens the remote with a toast about temporary remote
        // permission.
        MxRemoteActivity remote = open(MxRemoteActivity.class, nextStarted(MxRemoteActivity.class));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("临时遥控权限"));
        remote.findViewById(R.id.volume_up).performClick();
        View pad = remote.findViewById(R.id.control_panel);
        // A touch at 90% of the pad's width and half its height, sent as a down and then an up.
        float x = pad.getWidth() * 0.9f, y = pad.getHeight() / 2f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // The pad touch reaches the box's log as keycode 22; the volume press, made first, must
        // appear before it as keycode 24.
        assertTrue(AppHarness.waitFor(() -> boxLog(boxId).contains("\"keycode\":\"22\"")));
        assertTrue(boxLog(boxId).indexOf("\"keycode\":\"24\"") < boxLog(boxId).indexOf("\"keycode\":\"22\""));
        // back on the list, the scanned box is offered for 24 hours
        list.pause().resume();
        assertTrue(AppHarness.waitFor(() -> texts(list.get()).contains("Lounge")));
        assertTrue(texts(list.get()).contains("可临时遥控的会议终端       24小时"));
    }

    @Test
    public void theDeliveryScreenShowsTheBoxsExpressDetails() throws Exception {
        // The box is seeded with every delivery field, and the screen must show each one as given.
        long boxId = box("{\"nickname\":\"Shipped\",\"admin\":" + me + ",\"box_code\":\"BX-5\",\"express_name\":\"SF\","
                + "\"express_tel\":\"95338\",\"pick_time\":\"9:00-18:00\",\"pick_tel\":\"0571-1\",\"delivery_number\":\"SF100\"}");
        knownBox(boxId, () -> true);
        BoxExpressActivity screen = open(BoxExpressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BoxExpressActivity.class).putExtra("boxid", boxId));
        TextView number = screen.findViewById(R.id.box_express_delivery_number);
        // The screen fills from a reply, so the test waits on the delivery number before it reads
        // the rest.
        assertTrue(AppHarness.waitFor(() -> "SF100".equals(number.getText().toString())));
        assertEquals("BX-5", ((TextView) screen.findViewById(R.id.box_express_box_code)).getText().toString());
        assertEquals("SF", ((TextView) screen.findViewById(R.id.box_express_express_name)).getText().toString());
        assertEquals("95338", ((TextView) screen.findViewById(R.id.box_express_express_tel)).getText().toString());
        assertEquals("9:00-18:00", ((TextView) screen.findViewById(R.id.box_express_pick_time)).getText().toString());
        assertEquals("0571-1", ((TextView) screen.findViewById(R.id.box_express_pick_tel)).getText().toString());
    }

    @Test
    public void theRemoteListOffersTheBoxesIUseAndOpensTheirRemote() throws Exception {
        long boxId = box("{\"nickname\":\"Meeting\",\"admin\":" + person("Boss") + ",\"users\":[" + me + "]}");
        RemoteListActivity screen = open(RemoteListActivity.class, null);
        assertTrue(AppHarness.waitFor(() -> texts(screen).contains("Meeting")));
        assertTrue(texts(screen).contains("我是固定使用人的会议终端"));
        ListView list = screen.findViewById(R.id.list_view);
        View row = null;
        // Only the attached rows are searched for the one showing Meeting; getPositionForView
        // gives its adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Meeting")) {
                row = list.getChildAt(i);
            }
        }
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent remote = nextStarted(MxRemoteActivity.class);
        assertEquals(boxId, remote.getLongExtra("contact_id", -1));
        // getBooleanExtra defaults to true here, so a false result means the list set scaned_box
        // to false.
        assertFalse(remote.getBooleanExtra("scaned_box", true));
    }

    @Test
    public void theMatchedBoxBarLeadsToUnpairingTheBox() throws Exception {
        long boxId = box("{\"nickname\":\"Desk\",\"sn\":\"SN-DESK\"}");
        // Paired through the manager directly, without scanning; the main screen shows the bar
        // when it opens.
        MatchedBoxManager.bindBox("SN-DESK", boxId, "1.0.3");
        MainActivity main = open(MainActivity.class, null);
        View bar = main.findViewById(R.id.main_matched_box_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        MatchedBoxActivity matched = open(MatchedBoxActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("您已与会议终端配对", ((TextView) matched.findViewById(R.id.status_text)).getText().toString());
        // Cancel unpairs at once and finishes the screen; the bar is gone once the looper has run.
        matched.findViewById(R.id.cancel_text).performClick();
        assertFalse(MatchedBoxManager.isBound());
        assertTrue(matched.isFinishing());
        AppHarness.idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(AppHarness.waitFor(() -> boxLog(boxId).contains("\"bind\":false")));
        // The bind true from bindBox comes before the unpairing's bind false in the box's log.
        assertTrue(boxLog(boxId).indexOf("\"bind\":true") < boxLog(boxId).indexOf("\"bind\":false"));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void orderAndDeliveryDetailsAreReadFromTheServersFields() throws Exception {
        // address is read from "address", not rec_address; receiver from rec_name; receiverPhone
        // from receiver_phone, not rec_phone. An absent express name stays null.
        OrderInfo own = OrderInfo.fromJson(new JSONObject("{\"address\":\"A st\",\"rec_address\":\"B st\","
                + "\"rec_name\":\"Li\",\"receiver_phone\":\"139\",\"rec_phone\":\"138\",\"oid\":\"O1\"}"));
        assertEquals("A st", own.address);
        assertEquals("Li", own.receiver);
        assertEquals("139", own.receiverPhone);
        assertEquals(null, own.expressName);

        // otime is in seconds, so 1500000000 becomes 1500000000000 ms. Devices are grouped by
        // model in the order the models first appear (M2, then M1), each group in input order. A
        // numeric u_id is parsed to a long, while "x7" or an empty u_id gives -1.
        OrderInfo2 order = OrderInfo2.fromJson(new JSONObject("{\"order\":{\"oid\":\"O9\",\"otime\":\"1500000000\"},"
                + "\"devices\":[{\"sn\":\"S1\",\"model\":\"M2\",\"u_id\":\"20000000007\"},"
                + "{\"sn\":\"S2\",\"model\":\"M1\",\"u_id\":\"x7\"},{\"sn\":\"S3\",\"model\":\"M2\",\"u_id\":\"\"}]}"));
        assertEquals(1500000000000L, order.createTime.getTimeInMillis());
        assertEquals(3, order.deviceCount);
        assertEquals("[M2, M1]", order.devicesByModel.keySet().toString());
        assertEquals("S3", order.devicesByModel.get("M2").get(1).serialNumber);
        assertEquals(20000000007L, order.devicesByModel.get("M2").get(0).uniqueId);
        assertEquals(-1L, order.devicesByModel.get("M1").get(0).uniqueId);
        assertEquals(-1L, order.devicesByModel.get("M2").get(1).uniqueId);
    }

    @Test
    public void scannedRemotesLastADayAndAreKeptOncePerBox() {
        long now = System.currentTimeMillis();
        // A session made with an id expires 24 h from now, checked to within a minute; one made
        // with no arguments has already expired.
        ExpiringSession fresh = new ExpiringSession("20000000101");
        assertTrue(Math.abs(fresh.getExpiryTime() - (now + 24 * 3600 * 1000L)) < 60000);
        assertTrue(new ExpiringSession().getExpiryTime() < now);

        fresh.setName("First");
        // Saving the same id twice keeps one entry with the later name, and the expired session is
        // saved but not returned.
        RemoteDeviceCache.saveRemote(fresh);
        ExpiringSession renamed = new ExpiringSession("20000000101");
        renamed.setName("Second");
        RemoteDeviceCache.saveRemote(renamed);
        ExpiringSession old = new ExpiringSession("20000000102");
        old.setName("Old");
        old.setExpiryTime(now - 1);
        RemoteDeviceCache.saveRemote(old);

        List<ExpiringSession> valid = RemoteDeviceCache.getValidRemotes();
        assertEquals(1, valid.size());
        assertEquals("20000000101", valid.get(0).getId());
        assertEquals("Second", valid.get(0).getName());
    }

    @Test
    public void theMatchedBoxIsKeptByItsSerialNumberAndDrivenOverPush() throws Exception {
        // A box with only a serial number, which is what the pairing is kept by.
        long boxId = box("{\"nickname\":\"Pad\",\"sn\":\"SN-PAD\"}");
        assertFalse(MatchedBoxManager.isBound());
        assertFalse(MatchedBoxManager.isBoundBoxId(String.valueOf(boxId)));
        // Once bound, the box id matches both as a string and as a number, while any other id does
        // not.
        MatchedBoxManager.bindBox("SN-PAD", boxId, "1.0.3");
        assertTrue(MatchedBoxManager.isBound());
        assertTrue(MatchedBoxManager.isBoundBoxId(String.valueOf(boxId)));
        assertFalse(MatchedBoxManager.isBoundBoxIdNum(boxId + 1));

        // newer boxes are driven over push and need the running call's id
        int[] failed = {0};
        int[] done = {0};
        ApiClient.ResultCallback result = new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                done[0]++;
            }

            @Override
            public void onFailure(int code, JSONObject json) {
                failed[0] = code;
            }
        };
        // With no call uuid set, hangUp fails at once with -1.
        MatchedBoxManager.hangUp(result);
        assertEquals(-1, failed[0]);
        // Set directly, in place of a running call.
        MatchedBoxManager.callUuid = "call-1";
        // setSpeaker reports success at once, and the command reaches the box's log together with
        // the call's uuid.
        MatchedBoxManager.setSpeaker(true, result);
        assertEquals(1, done[0]);
        assertTrue(AppHarness.waitFor(() -> boxLog(boxId).contains("\"command_type\":\"speaker_off\"")));
        assertTrue(boxLog(boxId).contains("\"uuid\":\"call-1\""));

        // Unbinding clears the bound box and the call uuid and broadcasts matchedBox; reduce keeps
        // the last such broadcast, whose mode must be "unmatch".
        MatchedBoxManager.unbindBox();
        assertFalse(MatchedBoxManager.isBound());
        assertEquals(null, MatchedBoxManager.boundBox);
        assertEquals(null, MatchedBoxManager.callUuid);
        assertEquals("unmatch", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().filter(i -> "cn.com.homedoorbroadcast.matchedBox".equals(i.getAction()))
                .reduce((a, b) -> b).get().getStringExtra("mode"));
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the screen (with the intent, if any) and ends it after the test. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume, up to visible.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        // Robolectric only records startService; the host creates the services the screen started
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                services.add(Robolectric.buildService(Class.forName(s.getComponent().getClassName())
                        .asSubclass(Service.class), s).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return c.get();
    }

    /** A box's QR code ("bind and rename"), as the text the scanner reads from it. */
    private String boxCode(long boxId, String name, String uuid) throws Exception {
        // The values are put into the JSON text as given.
        return code("{\"plat\":\"boxcall\",\"type\":\"bind_modify_name\",\"boxid\":\"" + boxId + "\",\"boxname\":\"" + name
                + "\",\"uuid\":\"" + uuid + "\"}");
    }

    /** A QR code holding the content, as the text the scanner reads from it. */
    private String code(String content) throws Exception {
        String id = AppHarness.hook("POST", "/test/qrcodes", "{\"content\":" + content + "}").getString("id");
        return "http://127.0.0.1:" + port + "/apps/?id=" + id;
    }

    /** The intent of the activity the app started from its own context, once it is there. */
    private static Intent nextStarted(Class<?> activity) {
        // Polls the application's started-activity queue until the wanted class comes up, and
        // other intents taken meanwhile are dropped; e.g. with [Main, Rename] queued and Rename
        // wanted, Main is taken and then replaced by Rename.
        Intent[] next = new Intent[1];
        assertTrue(activity.getName(), AppHarness.waitFor(() -> {
            if (next[0] == null || !next[0].getComponent().getClassName().equals(activity.getName())) {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return next[0] != null && next[0].getComponent().getClassName().equals(activity.getName());
        }));
        return next[0];
    }

    /** What the simulated box was sent. */
    private static String boxLog(long boxId) {
        try {
            // The log is returned as JSON text, and the tests search it for pieces such as
            // "bind":true.
            return state().getJSONObject("users").getJSONObject(String.valueOf(boxId)).getJSONArray("log").toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The box as the app learns it (Contact.obtain fetches it), once the condition holds. */
    private static Contact knownBox(long boxId, BooleanSupplier loaded) {
        // Contact.obtain starts the fetch; an admin id above 0 shows the box's details have
        // arrived, and the caller's condition covers any other fields.
        Contact box = Contact.obtain(boxId, Contact.TYPE_OTHER);
        assertTrue(AppHarness.waitFor(() -> box.getAdminId() > 0 && loaded.getAsBoolean()));
        return box;
    }

    private static long person(String nickname) throws Exception {
        return AppHarness.hook("POST", "/test/users", "{\"nickname\":\"" + nickname + "\",\"name\":\"" + nickname + "\"}").getLong("userID");
    }

    private static long box(String json) throws Exception {
        return AppHarness.hook("POST", "/test/devices", json).getLong("userID");
    }

    /** The list's row that shows the item. */
    private static View rowOf(ListView list, Object item) {
        // Child i shows position firstVisible + i, so only rows on screen are found; any other
        // item ends in an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (item.equals(list.getItemAtPosition(list.getFirstVisiblePosition() + i))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + item);
    }

    /** The events kept for a user who has no socket (the hook answers a JSON array). */
    private String queue(long uid) {
        // Read raw because the answer is a JSON array, and hook() would turn any non-object answer
        // into {"code":...}.
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + port + "/test/queue/" + uid).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible text views under the activity's window, in layout order. */
    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is invisible or gone is skipped with its whole subtree. The walk is
        // depth-first, parent before children, so buttons and fields, being TextViews, add their
        // texts in layout order.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
