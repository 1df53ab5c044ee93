/*
 * Handles VIEW intents whose scheme is "addcontact" or "addcontacts" and whose host holds user ids
 * separated by ';'. The ids are parsed into a set, and the screen closes at once if none are valid
 * or if every one is already an accepted friend. Otherwise a dialog shows an editable verification
 * message prefilled with the user's own nickname. Sending issues one add-friend request per id
 * from a background thread, records each success on that id's Contact, hides the progress and
 * finishes.
 */
package cn.com.dormetra.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import cn.com.dormetra.phonecall.Contact;

import java.util.HashSet;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.ViewUtils;

/**
 * 处理内部URL
 */
public class UrlHandlerActivity extends BaseActivity {
    @Override
    public final int getLayoutResId() {
        // No layout id is supplied; the only UI this screen shows is the dialog and the toast
        // built in initViews.
        return 0;
    }

    @Override
    public final void initViews() {
        super.initViews();
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        FileLogger.warnFormat("intent action=%s, data=%s", action, data);
        if (action.equals(Intent.ACTION_VIEW)) {
            switch (data.getScheme()) {
                // Both spellings of the scheme share one branch.
                case "addcontacts"://请求加好友
                case "addcontact"://请求加好友
                    // For a host of "12;abc;-3;12" the set ends up as {12}: "abc" throws
                    // NumberFormatException and is skipped, -3 fails the id >= 0 check, and the
                    // repeated 12 collapses in the HashSet.
                    String[] params = data.getHost().split(";");
                    final HashSet<Long> set = new HashSet<>();
                    for (String uid : params) {
                        long id;
                        try {
                            // Long.valueOf also throws on an empty segment, so ";;" between ids is
                            // simply skipped.
                            id = Long.valueOf(uid);
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        if (id >= 0) {
                            set.add(id);
                        }
                    }
                    // Nothing usable was parsed, so the screen closes without a dialog.
                    if (set.size() == 0) {
                        finish();
                        return;
                    }
                    // Stays true only if every id resolves to a Contact accepted as a friend; one
                    // unknown id or one non-friend is enough to show the dialog.
                    boolean allFriend = true;
                    for (Long userId : set) {
                        Contact contact = Contact.getById(userId);
                        if (contact == null || !contact.isAcceptedFriend(false)) {
                            allFriend = false;
                            break;
                        }
                    }
                    if (allFriend) {
                        ViewUtils.showToast("你们已经是好友，无需再次验证");
                        finish();
                        return;
                    }
                    final EditText text = new EditText(UrlHandlerActivity.this);
                    // Prefilled with "我是" plus the user's own nickname; the user may edit it
                    // before sending.
                    text.setText("我是" + Contact.self.getNickname());
                    new AlertDialog.Builder(UrlHandlerActivity.this)
                            .setView(text)
                            .setTitle("好友验证")
                            .setMessage("您需要发送验证请求，并在对方通过后才能成为好友")
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    UrlHandlerActivity.this.finish();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UrlHandlerActivity.this.finish();
                                }
                            })
                            .setPositiveButton("发送验证", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The requests are issued from a background thread rather than
                                    // from the dialog's click handler.
                                    MainThread.runInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            final String message = text.getText().toString();
                                            activityHelper.showProgress("正在发送验证请求，请稍候...");
                                            // A request goes to every id in the set, including ids
                                            // already accepted as friends. For an id with no local
                                            // Contact, TYPE_PERSON and an empty nickname are sent.
                                            for (long userId : set) {
                                                Contact contact = Contact.getById(userId);
                                                final long finalUserId = userId;
                                                ApiClient.requestAddFriend(false,
                                                        finalUserId, contact != null ? contact.getType() : Contact.TYPE_PERSON,
                                                        contact != null ? contact.getNickname() : "",
                                                        message, null,
                                                        new ApiClient.ResultCallback() {
                                                            @Override
                                                            public void onSuccess(final JSONObject d) {
                                                                // The success response and the sent message are
                                                                // passed to the Contact obtained for this id as
                                                                // TYPE_PERSON.
                                                                Contact.obtain(finalUserId, Contact.TYPE_PERSON).onAcceptResponse(d, message);
                                                            }

                                                            @Override
                                                            public void onFailure(int errorCode, JSONObject res) {

                                                            }
                                                        }
                                                );
                                            }
                                            // 10001: 隐藏进度框
                                            activityHelper.sendMessage(10001, null);
                                            // Runs after the loop has issued every request.
                                            finish();
                                        }
                                    });
                                }
                            }).show();
                    break;
            }
        }
    }
}
