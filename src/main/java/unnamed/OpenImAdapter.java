/*
 * Connects the app to the IM SDK. It obtains the account and decrypts its password, initialises
 * the SDK and one shared core, and logs in under a retry timer. It also sends text, image and
 * audio messages into peer or group conversations. login runs loadCredentials on a worker thread,
 * then does the SDK setup and login call on the main thread. The static account fields, imCore and
 * loginTimer are shared with LoginCallback, LoginTimerTask and the push listeners. Sending uses
 * imCore directly, so a login pass must have created the core first.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;

import com.alibaba.mobileim.IYWLoginService;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationCreater;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.login.YWLoginState;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class OpenImAdapter {
    /**
     * Account id taken from the settings. It is empty at start and after logout2, and stays
     * unchanged when loadCredentials finds no complete pair.
     */
    private static String userId = "";
    /**
     * Decrypted password; when decryption throws, it keeps its previous value.
     */
    private static String password = "";
    /**
     * Leading letters of userId; displayNameOf puts them in front of numeric ids.
     */
    private static String accountPrefix = "";

    /**
     * Created once, on the first login pass that knows a user id; the push listeners read it to
     * look up conversations by id.
     */
    static YWIMCore imCore;

    /**
     * Set on the first main-thread pass and not reset here, so YWAPI.init runs only once.
     */
    private static boolean initialized = false;

    /**
     * loadCredentials may wait on an account request, so it runs on a new thread. The SDK calls
     * are then posted to the main thread, which is also where the flag and the timer change.
     */
    public static void login() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                loadCredentials();

                MainThread.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        // The SDK is initialised only on the first pass. The core is created on the
                        // first pass that knows a user id; later calls reuse it.
                        if (!initialized) {
                            initialized = true;

                            YWAPI.init(PhoneCallApplication.getInstance(), "YOUR_OPENIM_APP_KEY");
                        }
                            if (imCore == null && !TextUtils.isEmpty(userId)) {
                                FileLogger.info("userid:" + userId + "APP_KEY:YOUR_OPENIM_APP_KEY");
                                imCore = YWAPI.createIMCore(userId, "YOUR_OPENIM_APP_KEY");
                                imCore.addConnectionListener(new ConnectionListener());
                                imCore.getConversationService().addP2PPushListener(new P2PPushListener());
                                imCore.getConversationService().addTribePushListener(new TribePushListener());
                            }

                        // Each pass replaces the retry timer. If nothing cancels it within 18
                        // seconds, LoginTimerTask calls login again; LoginCallback cancels it on
                        // success, progress or error.
                        if (loginTimer != null) {
                            loginTimer.cancel();
                        }
                        loginTimer = new Timer("loginTimer");
                        loginTimer.schedule(new LoginTimerTask(), 18000);

                        // With no user id or no core the login call is skipped but the timer stays
                        // armed, so passes repeat every 18 seconds until an account is available.
                        if (imCore != null && !TextUtils.isEmpty(userId) && password != null) {
                            IYWLoginService mLoginService = imCore.getLoginService();
                            FileLogger.debugFormat("%s", userId);
                            mLoginService.login(YWLoginParam.createLoginParam(userId, password), new LoginCallback());
                        }
                    }
                });
            }
        }, "OpenIMAdapter login");
        thread.start();
    }

    /**
     * Reads the stored user id and encrypted password. If either is missing, it requests an
     * account, stores both values and copies them into the local array that the check below reads.
     */
    public static void loadCredentials() {
        String[] credentials = new String[]{
                ChatDatabase.getInstance().getSetting("openimu"),
                ChatDatabase.getInstance().getSetting("openimp"),
        };

        if (credentials[0] == null || credentials[1] == null) {
            ApiClient.requestImAccount(new ApiClient.ResultCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject tpInfo = JsonUtil.getJsonObject(response, "tp_info");
                    String tp_userid = JsonUtil.getString(tpInfo, "tp_userid", null);
                    String tp_pass = JsonUtil.getString(tpInfo, "tp_pass", null);
                    // Missing fields are only logged; the values are still stored as they are, so
                    // a null leaves the next pass requesting the account again.
                    if (tp_userid == null || tp_pass == null) {
                        FileLogger.warn("tp_userid == null || tp_pass == null");
                    }

                    ChatDatabase.getInstance().putSetting("openimu", tp_userid);
                    ChatDatabase.getInstance().putSetting("openimp", tp_pass);
                    credentials[0] = tp_userid;
                    credentials[1] = tp_pass;
                }

                @Override
                public void onFailure(int status, JSONObject response) {
                    FileLogger.warn("requestContact_imAccount failed");
                }
            });
        }

        // Off the main thread the callback has run by now, except on the push socket's thread
        // (mx.user.imaccountnew), where the values wait in the settings for the next login pass.
        // If either is still null, the previous userId, password and prefix stay.
        if (credentials[0] != null && credentials[1] != null) {
            userId = credentials[0];
            // Keeps the leading letters and drops the digits after them: "ab12345" gives "ab", and
            // an all-digit id gives an empty prefix.
            accountPrefix = userId.replaceFirst("([a-zA-Z]*)[0-9]*", "$1");
            try {
                // The key is the user id plus a fixed suffix, with a fixed IV. On failure the
                // exception is logged and the old password stays.
                AesDecryptor decryptor = new AesDecryptor(userId + "YOUR_KEY_SUFFIX", "YOUR_AES_IV_HERE");
                password = decryptor.decrypt(credentials[1]);
            } catch (Exception e) {
                FileLogger.warnTagged(null, e);
            }
        }
    }

    /**
     * Clears stored and in-memory credentials and the logged-in flag first, so the next login
     * fetches new ones. The SDK logout is sent only while logged in. imCore and the init flag are
     * kept.
     */
    public static void logout2() {
        FileLogger.debug("");

        ChatDatabase.getInstance().putSetting("openimu", null);
        ChatDatabase.getInstance().putSetting("openimp", null);
        userId = "";
        password = "";
        accountPrefix = "";
        AppInitializer.loggedIn = false;

        // The logout callback only logs, so local state is already cleared whatever the SDK
        // reports.
        if (imCore != null && imCore.getLoginState() == YWLoginState.success) {
            imCore.getLoginService().logout(new IWxCallback() {
                @Override
                public void onSuccess(Object... objects) {
                    FileLogger.debug();
                }

                @Override
                public void onProgress(int i) {
                    FileLogger.debug();
                }

                @Override
                public void onError(int i, String s) {
                    FileLogger.warnFormat("%d, %s", i, s);
                }
            });
        }
    }

    /**
     * Drops leading letters and parses the digits: "ab123456" gives 123456. Values below 10000 get
     * 10010000000 added, so "ab42" gives 10010000042. An empty id, or one with no digits after its
     * letters, gives -1.
     */
    static long parseUserId(String userId) {
        String s = userId.replaceFirst("([a-zA-Z]*)([0-9]*)", "$2");
        long rv = -1;
        if (s != null && s.length() != 0) {
            rv = Long.valueOf(s);
            if (rv < 10000) {
                rv += 10010000000l;
            }
        }
        return rv;
    }

    /**
     * Builds the account name for a numeric id: the contact's third-party id when set, else
     * accountPrefix plus the number. For example, "ab" and 123456 give "ab123456".
     */
    private static String displayNameOf(long userId) {
        Contact contact = Contact.obtain(userId, Contact.TYPE_PERSON);
        if (contact != null && !TextUtils.isEmpty(contact.getThirdPartyId())) {
            return contact.getThirdPartyId();
        } else {
            return new StringBuilder(accountPrefix).append(userId).toString();
        }
    }

    /**
     * A peer conversation is created if absent, keyed by the peer's account name; a group uses its
     * chat id parsed as a long. When the conversation has neither, or the SDK returns null, it
     * logs and returns without calling callback.
     */
    private static void sendMessage2(Conversation conversation, YWMessage message, final ApiClient.RequestCallback callback) {
        YWConversationCreater conversationCreater = imCore.getConversationService().getConversationCreater();
        YWConversation ywConversation = null;
        if (conversation.hasPeer()) {
            ywConversation = conversationCreater.createConversationIfNotExist(YWContactFactory.createAPPContactImpl(displayNameOf(conversation.getPeerId()), "YOUR_OPENIM_APP_KEY"));
        } else if (conversation.hasContact()) {
            ywConversation = conversationCreater.createTribeConversation(AppContext.parseLongOrDefault(conversation.getContact().getChatid()));
        }

        if (ywConversation == null) {
            FileLogger.warn("conversation == null");
            return;
        }

        // The watchdog fires after 121 seconds, one more than the 120 handed to sendMessage, and
        // reports onFailure(-1, "timeout"). Success and error cancel it first, and it cancels its
        // own timer when it fires.
        final Timer timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                FileLogger.warn("sendMessage timeout");

                timeoutTimer.cancel();
                if (callback != null) {
                    callback.onFailure(-1, "timeout");
                }
            }
        }, 121000);

        // The caller's callback receives the SDK result objects on success, or the code and text
        // on error; progress is only logged.
        ywConversation.getMessageSender().sendMessage(message, 120, new IWxCallback() {
            @Override
            public final void onSuccess(Object... objects) {
                FileLogger.debug();

                timeoutTimer.cancel();
                if (callback != null) {
                    callback.onSuccess(objects);
                }
            }

            @Override
            public final void onProgress(int i) {
                FileLogger.debug(i);
            }

            @Override
            public final void onError(int i, String s) {
                FileLogger.warnFormat("%d, %s", i, s);

                timeoutTimer.cancel();
                if (callback != null) {
                    callback.onFailure(i, s);
                }
            }
        });
    }

    /**
     * Wraps the text in an SDK text message; the outcome reaches callback through sendMessage2.
     */
    public static void sendTextMessage(Conversation conversation, String message, ApiClient.RequestCallback callback) {
        YWMessage yuemMessage = YWMessageChannel.createTextMessage(message);
        sendMessage2(conversation, yuemMessage, callback);
    }

    /**
     * Scales the source to fit 1024x1024 in a temp file, then makes a 480x480 thumbnail when
     * needed. tempFilePrefix names only the thumbnail file. An IOException is reported to the
     * callback as onFailure(-1, "createTempFile failed").
     */
    public static void sendImageMessage(String tempFilePrefix, String filename, Conversation conversation, final ApiClient.RequestCallback callback) {
        Bitmap scaledBitmap = null;
        String mediaUrl = null;
        String thumbUrl = null;

        try {
            File tempImage = File.createTempFile("image_temp", ".jpg");
            mediaUrl = tempImage.getAbsolutePath();
            // The source is scaled to fit 1024x1024 and saved to the temp path. The returned
            // bitmap can be null, which the thumbnail step handles.
            scaledBitmap = BitmapUtils2.scaleAndSave(filename, mediaUrl, 1024, 1024);
        } catch (IOException e) {
            FileLogger.errorWithThrowable(null, e, "createTempFile failed");
            if (callback != null) {
                callback.onFailure(-1, "createTempFile failed");
            }
            return;
        }

        // Width and height sent with the message are read from the saved scaled file, not from the
        // source.
        BitmapFactory.Options options = BitmapUtils2.readBounds(mediaUrl);
        // A separate thumbnail is made only when either side exceeds 480, so a 400x300 image
        // serves as its own thumbnail. The scaled bitmap is reused if present; otherwise the saved
        // file is scaled again.
        if (options.outWidth > 480 || options.outHeight > 480) {
            try {
                File thumbFile = File.createTempFile(tempFilePrefix, ".jpg");
                thumbUrl = thumbFile.getAbsolutePath();

                if (scaledBitmap != null) {
                    Bitmap thumbBitmap = BitmapUtils2.scaleBitmap(scaledBitmap, 480, 480);

                    BitmapUtils2.saveBitmap(thumbBitmap, thumbUrl);
                } else {
                    BitmapUtils2.scaleAndSave(mediaUrl, thumbUrl, 480, 480);
                }
            } catch (IOException e) {
                FileLogger.errorWithThrowable(null, e, "createTempFile failed");
                if (callback != null) {
                    callback.onFailure(-1, "createTempFile failed");
                }
                return;
            }
        } else {
            thumbUrl = mediaUrl;
        }

        // Size is the length of the scaled file, cast to int.
        int mediaSize = (int) new File(mediaUrl).length();
        String format = "jpg";
        YWMessage yuemMessage = YWMessageChannel.createImageMessage(
                mediaUrl,
                thumbUrl,
                options.outWidth, options.outHeight,
                mediaSize, format,
                YWEnum.SendImageResolutionType.ORIGINAL_IMAGE
        );
        sendMessage2(conversation, yuemMessage, callback);
    }

    public static void sendAudioMessage(String filename, int durationMillis, Conversation conversation, ApiClient.RequestCallback callback) {
        int mediaSize = (int) new File(filename).length();
        String format = "amr";
        // Milliseconds become whole seconds by rounding: 2600 gives 2.6, which is sent as 3.
        float durationSeconds = durationMillis / 1000f;
        YWMessage yuemMessage = YWMessageChannel.createAudioMessage(
                filename,
                Math.round(durationSeconds),
                mediaSize,
                format
        );
        sendMessage2(conversation, yuemMessage, callback);
    }

    /**
     * Finds an existing SDK conversation only while logged in and creates none. When logged out,
     * or when no match exists, it returns null.
     */
    private static YWConversation findConversation(Conversation conversation) {
        YWConversation ywConversation = null;
        if (AppInitializer.loggedIn) {
            if (conversation.hasPeer()) {
                String peerDisplayName = displayNameOf(conversation.getPeerId());
                ywConversation = imCore.getConversationService().getConversationByUserId(peerDisplayName);
            } else if (conversation.hasContact()) {
                String mchatid = conversation.getContact().getChatid();
                // Letters are stripped from the chat id before parsing, so "g123" gives 123.
                long chatgroupId = Long.valueOf(mchatid.replaceAll("[a-zA-Z-_]", ""));
                ywConversation = imCore.getConversationService().getTribeConversation(chatgroupId);
            }
        }
        return ywConversation;
    }

    /**
     * Asks the loader for 20 messages and returns its list, or null when no conversation is found,
     * in which case callback is not called.
     */
    public static List<YWMessage> loadMessages(Conversation conversation, IWxCallback callback) {
        YWConversation ywConversation = findConversation(conversation);
        return ywConversation == null ? null : ywConversation.getMessageLoader().loadMessage(20, callback);
    }

    /**
     * Does nothing, and does not call callback, when no conversation is found.
     */
    public static void loadMoreMessages(Conversation conversation, IWxCallback callback) {
        YWConversation ywConversation = findConversation(conversation);
        if (ywConversation != null) {
            ywConversation.getMessageLoader().loadMoreMessage(callback);
        }
    }

    /**
     * Pending retry; each login pass replaces it and LoginCallback cancels it on any login result.
     */
    static Timer loginTimer = null;
}
