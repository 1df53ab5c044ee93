/*
 * Tracks the one box this phone is bound to and routes calls through it. bindBox stores the box's
 * SN, id and firmware version, broadcasts a "match" intent and arms a timer that unbinds after
 * four idle hours; unbindBox clears that state and broadcasts "unmatch". Call controls choose by
 * firmware: versions ordered before 1.0.3 go through ApiClient server calls, later ones get push
 * commands built by sendP2pCommand. All state is static and shared by the main thread, the timer
 * thread and task-queue jobs.
 */
package cn.com.dormetra.phonecall;

import cn.com.dormetra.R;
import android.app.AlertDialog;
import android.content.Intent;

import cn.com.dormetra.PhoneCallApplication;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.Conference;
import unnamed.FileLogger;
import unnamed.JsonUtil;
import unnamed.MainThread;
import unnamed.ProgressHandler;
import unnamed.PushClient;

public class MatchedBoxManager {
  public static String boxSn = ""; //绑定的盒子的SN
  public static Contact boundBox = null; //绑定的盒子, 是一个用户
  public static String boxVersion = ""; // 绑定的盒子的固件版本号
  /**
   * Identifies the box-side call for hangup, mic and speaker push commands; while it is null,
   * those commands report failure.
   */
  public static String callUuid = null;
  public static long lastActivityTime; // 最后活动时间
    /** 超过该毫秒数没有活动就解绑盒子*/
  final static long UNMATCH_DELAY_MS = 4 * 3600 * 1000;
  /**
   * Holds at most one pending unmatch task: scheduleUnmatch cancels any previous Timer before
   * creating a new one. The delay 4 * 3600 * 1000 is 14,400,000 ms, which fits in an int.
   */
  static Timer unmatchTimer = null;

  /**
   * Binding is judged by boxSn alone, so this can be true while boundBox is still null until
   * fetchBoxId resolves the id.
   */
  public static boolean isBound() {
    if (boxSn != null && !boxSn.isEmpty()) {
      return true;
    }
    return false;
  }

  public static boolean isBoundBoxId(String boxId) {
    if (!isBound())
      return false;
      String id = String.valueOf(boundBox.getId());
      return AppContext.equalsSafe(boxId, id);
  }

  public static boolean isBoundBoxIdNum(long boxId) {
    if (isBound() && boxId == boundBox.getId()) {
      return true;
    }
    return false;
  }

  /**
   * State is set before the broadcast so receivers see the new box, and scheduleUnmatch replaces
   * any timer from an earlier binding, so rebinding restarts the four-hour countdown.
   */
  public static void bindBox(String SN, long id, String version) {
      FileLogger.warnFormat("sn:%s, id:%d, ver:%s", SN, id, version);
      boxSn = SN;
      boundBox = Contact.obtain(id, Contact.TYPE_OTHER);
      boxVersion = version;
      PhoneCallApplication.getInstance().sendBroadcast(new Intent("cn.com.homedoorbroadcast.matchedBox").putExtra("mode", "match"));
      PhoneCallApplication.bindMobile(String.valueOf(id), true);
      scheduleUnmatch(UNMATCH_DELAY_MS);
  }

  /**
   * The TimerTask fires on the timer's own thread and hops to the main thread, so the checks and
   * unbindBox run alongside UI code.
   */
  private static void scheduleUnmatch(long delayMS) {
        FileLogger.warnFormat("delayMS:%d", delayMS);
        if (unmatchTimer != null) {
            unmatchTimer.cancel();
        }
        unmatchTimer = new Timer(MatchedBoxManager.class.getName() + " unmatchTimer");
        unmatchTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                MainThread.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        FileLogger.warn("unmatchTask");
                        if (unmatchTimer != null) {
                            unmatchTimer.cancel();
                            unmatchTimer = null;
                        }
                        // A live P2P session, or a conference while bound, postpones the unbind by
                        // a full delay instead of unbinding mid-call.
                        if (P2pSession.getCurrent() != null || (isBound() && Conference.getCurrentConf() != null)) {
                            scheduleUnmatch(UNMATCH_DELAY_MS);
                            return;
                        }
                        long currentTimeMS = System.currentTimeMillis();
                        // Reschedules for the rest of the idle window: with activity one hour ago,
                        // 14,400,000 - 3,600,000 = 10,800,000 ms remain. A lastActivityTime of 0
                        // or in the future fails this test and falls through to unbinding.
                        if (lastActivityTime < currentTimeMS && currentTimeMS - lastActivityTime < UNMATCH_DELAY_MS) {
                            scheduleUnmatch(UNMATCH_DELAY_MS - (currentTimeMS - lastActivityTime));
                            return;
                        }
                        if (PhoneCallApplication.getCurrentActivity() != null) {
                            new AlertDialog.Builder(PhoneCallApplication.getCurrentActivity()).setTitle(boundBox == null ? "" : boundBox.getNameOrDefault()).setMessage(R.string.unbind_for_3_hours).setOnCancelListener(null).setPositiveButton(android.R.string.ok, null).show();
                        }
                        unbindBox();
                    }
                });
            }
        }, delayMS);
    }

  /**
   * Works whether or not a box is bound; bindMobile is told to unbind only when boundBox is set.
   * boxVersion and lastActivityTime are left unchanged.
   */
  public static void unbindBox() {
      FileLogger.debug();
    if (unmatchTimer != null) {
      unmatchTimer.cancel();
      unmatchTimer = null;
    }
    if (boundBox != null)
      PhoneCallApplication.bindMobile(String.valueOf(boundBox.getId()), false);
    boundBox = null;
    boxSn = "";
    callUuid = null;
    P2pSession.setCurrent(null);
      PhoneCallApplication.callManager = null;
      Intent intent = new Intent("cn.com.homedoorbroadcast.matchedBox");
      intent.putExtra("mode", "unmatch");
      PhoneCallApplication.getInstance().sendBroadcast(intent);
  }

  /**
   * Proceeds only when the core has no calls and a box is bound; otherwise it just records
   * activity. The current P2pSession is set before the background job, which keeps the unmatch
   * task from unbinding, and each failure branch clears it again.
   */
  public static void startP2pCall(final ProgressHandler progressHandler, final Contact contact, final boolean isVideo) {
      FileLogger.debug();
      lastActivityTime = System.currentTimeMillis();
      if ((CallManager.getCore().getCallsNb() == 0) && (isBound())) {
      progressHandler.showProgress("正在通过视频会议终端发起呼叫");
      P2pSession.setCurrent(new P2pSession(contact));
      MainThread.runInTaskQueue("p2p session thread", new Runnable() {
      @Override
      public final void run() {
        // boundBox is read again right after, so it is non-null here only if the id was already
        // known or the lookup finished in time.
        fetchBoxId();
        if (boundBox == null) {
          P2pSession.setCurrent(null);
          progressHandler.dismissProgress("发起会话失败，请检查网络");
        } else if ((boxVersion == null) || (UpdateChecker.compareVersions(boxVersion, "1.0.3") < 0)) {
            ApiClient.createP2pSession(String.valueOf(boundBox.getId()), contact, isVideo, new ApiClient.ResultCallback() {
                @Override
                public final void onSuccess(JSONObject json) {
                    progressHandler.postMessage(10001, null);
                    FileLogger.debug(new Object[] { "P2P session create success" });
                }

                @Override
                public final void onFailure(int code, JSONObject json) {
                    FileLogger.debug(new Object[] { "create P2P session failure. json is " + json });
                    progressHandler.dismissProgress("发起会话失败，请检查网络");
                    P2pSession.setCurrent(null);
                }
            });
        } else {
            Contact.Accounts accounts = contact.getAccounts();
            if (accounts == null) {
                progressHandler.dismissProgress("您目前无法呼叫该用户，请稍后重试");
                P2pSession.setCurrent(null);
              return;
            }
            progressHandler.postMessage(10001, null);
            sendP2pCommand(accounts.getByType("AVACCOUNT").name, isVideo, contact.getNickname(), "call", "");
        }
      }
    });
  }
  }

    /**
     * On 1.0.3 or later, success only means the hangup command was published, which needs a
     * callUuid. Older firmware hands callback to the server call.
     */
    public static void hangUp(ApiClient.ResultCallback callback) {
        boolean success = false;

        FileLogger.debug();
        if (UpdateChecker.compareVersions(boxVersion, "1.0.3") >= 0) {
            if (callUuid != null) {
                sendP2pCommand(null, null, null, "hangup", callUuid);
                success = true;
            }
            if (callback != null) {
                if (success) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(-1, null);
                }
            }
        } else {
           ApiClient.hangUpP2pSession(String.valueOf(boundBox.getId()), callback);
        }
    }

    /**
     * The push path is taken only when turnOn is false and the firmware is 1.0.3 or later; there
     * callback is invoked unconditionally, so it must not be null.
     */
    public static void setMicrophone(boolean turnOn, boolean onOff, ApiClient.ResultCallback callback) {
        FileLogger.debug();
        if (UpdateChecker.compareVersions(boxVersion, "1.0.3") >= 0 && !turnOn) {
            boolean on = !onOff;
            boolean success = false;
            if (callUuid != null) {
                sendP2pCommand(null, null, null, "mic_" + (on ? "on" : "off"), callUuid);
                success = true;
            }
            if (success) {
                callback.onSuccess(null);
            } else {
                callback.onFailure(-1, null);
            }
        } else {
            ApiClient.setBoxSwitch(String.valueOf(boundBox.getId()), "mic", onOff, callback);
        }
    }

    /**
     * Same dispatch as setMicrophone without the turnOn flag; callback must not be null on the
     * push path.
     */
    public static void setSpeaker(boolean onOff, ApiClient.ResultCallback callback) {
        FileLogger.debug();
        if (UpdateChecker.compareVersions(boxVersion, "1.0.3") >= 0) {
            boolean on = !onOff;
            boolean success = false;
            if (callUuid != null) {
                sendP2pCommand(null, null, null, "speaker_" + (on ? "on" : "off"), callUuid);
                success = true;
            }
            if (success) {
                callback.onSuccess(null);
            } else {
                callback.onFailure(-1, null);
            }
        } else {
            ApiClient.setBoxSwitch(String.valueOf(boundBox.getId()), "speaker", onOff, callback);
        }
    }

  /**
   * The result is read right after getUserIdBySn returns, so it reflects the lookup only if its
   * callback has run by then. A reply without userID leaves boundBox null.
   */
  public static boolean fetchBoxId() {
    if (boundBox == null)
      ApiClient.getUserIdBySn(false, boxSn, new ApiClient.ResultCallback() {
          @Override
        public final void onSuccess(JSONObject json) {
          long userId = JsonUtil.getLong(json, "userID", -1L);
          if (userId != -1L)
            boundBox = Contact.obtain(userId, Contact.TYPE_OTHER);
        }

          @Override
        public final void onFailure(int code, JSONObject json) {
          FileLogger.errorFormat("get box id failed: %s", json);
        }
      });
    if (boundBox != null)
      return true;
    return false;
  }

    /**
     * Every key is present even when its value is null. video is three-valued: null leaves
     * show_video null, otherwise it becomes "true" or "false". The message targets boundBox's id,
     * so boundBox must be set.
     */
    private static void sendP2pCommand(String number, Boolean video, String callName, String cmd, String callUUID) {
        HashMap<String, Object> data = new HashMap();
        data.put("bind_mobile_id", String.valueOf(Contact.self.getId()));
        data.put("called_number", number);
        String videoString = null;
        if (video != null) {
            videoString = video ? "true" : "false";
        }
        data.put("show_video", videoString);
        data.put("bind_mobile_name", callName);
        data.put("called_name", null);
        data.put("command_type", cmd);
        data.put("uuid", callUUID);
        PushClient.publishToUser(boundBox.getId(), "mx.bindbox.p2pcall", "online", data);
    }

}
