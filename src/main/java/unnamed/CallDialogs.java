/*
 * Checks and starts calls from the UI. callContact and callGroup first check friendship, group
 * membership and whether a call is already running, and show an AlertDialog when a check fails. A
 * contact call then goes straight to Conference, or lets the user choose between a bound meeting
 * terminal and the phone. Group calls ask for confirmation, then startGroupConf queries the
 * group's live conference state to decide between rejoining and creating a conference.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.InCallActivityWithBox;
import cn.com.dormetra.phonecall.MatchedBoxManager;
import org.json.JSONObject;

public final class CallDialogs {

	/**
	 * Returns true at once for a connected contact. Otherwise it shows a prompt that can't be
	 * cancelled, using message or, when that is null, a default text, and returns false without
	 * waiting for the user's answer.
	 */
	public static boolean checkFriend(final Activity activity, final Contact contact, final String message) {
		if (contact.isConnected()) {
			return true;
		} else {
			CharSequence prompt = (message == null)? "您还不是TA的好友。请先发送好友验证请求，对方通过后才能通话和聊天。是否现在发送验证？": message;
			new AlertDialog.Builder(activity)
					.setTitle("注意")
					.setMessage(prompt)
					.setCancelable(false)
					.setNegativeButton(android.R.string.no, null)
				 	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("addcontact://" + contact.getId()));
						activity.startActivity(intent);
					}
				}).show();
			return false;
		}
	}

	/**
	 * Refuses a new call while PhoneCallApplication reports one in progress; the alert is skipped
	 * if the activity is finishing, but false is still returned.
	 */
	private static boolean checkNotInCall(Activity activity) {
		if (PhoneCallApplication.isInCall()) {
			if (!activity.isFinishing()) {
				AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("您已经在会议或呼叫中").setMessage("请结束当前呼叫或会议，再发起新呼叫")
						.setPositiveButton("确定", null).create();
				dialog.show();
			}
			return false;
		}

		return true;
	}

	public static void callContact(final Activity activity, final Contact contact, final boolean forceVideo,
								   final ProgressHandler progress) {
		if (contact == null || !checkFriend(activity, contact, null) || !checkNotInCall(activity)) {
			return;
		}
		// With no bound terminal, or when the contact is the bound terminal itself, the phone
		// calls directly without a choice dialog.
		if (!MatchedBoxManager.isBound()) {
			startDirectCall(contact, forceVideo, progress);
			return;
		}

		if (contact.getType() == Contact.TYPE_OTHER && MatchedBoxManager.isBoundBoxIdNum(contact.getId())) {
			startDirectCall(contact, forceVideo, progress);
			return;
		}
		// The negative button picks the meeting terminal and the positive button picks a direct
		// phone call.
		DialogUtils.showChoiceDialog(activity, "呼出方式", "请选择呼出方式", "会议终端呼出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Binding is checked again because it can change between showing the dialog and
				// the tap.
				if (!MatchedBoxManager.isBound()) {
					ViewUtils.showToast("尚未绑定会议终端");
					return;
				}
				MainThread.runInTaskQueue("p2p session init with box", new Runnable() {
					@Override
					public void run() {
						MatchedBoxManager.startP2pCall(progress, contact, forceVideo);
						Intent intent = new Intent(activity,
								InCallActivityWithBox.class);
						intent.putExtra("mode", "p2p");
						activity.startActivity(intent);
					}
				});
			}
		}, "手机直接呼出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDirectCall(contact, forceVideo, progress);
			}
		});
	}

	public static boolean startDirectCall(Contact contact, boolean forceVideo, ProgressHandler progress) {
		Conference.createOneToOneConf(contact, progress, forceVideo);
		ViewUtils.showToast("正在发起呼叫...");
		return true;
	}

	public static void callGroup(final Activity activity, final ChatGroup group, final boolean forceVideo, final ProgressHandler progress) {
		if (group == null) {
			return;
		}

		boolean hasGroupMember = group != null && !group.isDismissed() && group.hasSelfMember();
		if (!hasGroupMember) {
			return;
		}
		if (!checkNotInCall(activity)) {
			return;
		}
		// Groups of more than six members get a choice whose focused positive button calls
		// everyone and whose negative button joins only the caller. For example, 7 members shows
		// the choice, and 6 shows a plain confirm that calls everyone.
		if (group.getMemberCount() > 6) {
			DialogUtils.createChoiceDialog(activity, "群会议", "向所有群成员发起会议吗？", "自己入会", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CallDialogs.startGroupConf(group, forceVideo, progress, true);
				}
			}, "呼叫全员", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CallDialogs.startGroupConf(group, forceVideo, progress, false);
				}
			}, DialogInterface.BUTTON_POSITIVE);
		} else {
			DialogUtils.postDialog(activity, "群会议", "向所有群成员发起会议吗？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CallDialogs.startGroupConf(group, forceVideo, progress, false);
				}
			});
		}
	}

	public static void startGroupConf(final ChatGroup group, final boolean forceVideo, final ProgressHandler progress, final boolean callSelfOnly) {
		FileLogger.debug(group, forceVideo, callSelfOnly);
		if (group == null) {
			return;
		}

		// The fresh in-conference status decides between rejoining a running conference and
		// creating a new one. The group and reply arguments are not read.
		group.queryInConfStatus(true, new AppContext.BiConsumer<ChatGroup, JSONObject>() {
			@Override
			public void accept(ChatGroup queried, JSONObject reply) {
				// Reads the status refreshed by the query: IN rejoins, and any other status
				// creates a conference, passing callSelfOnly along.
				if(group.getInConfStatus().getMatchingStatus() == ChatGroup.InConfStatus.IN){
					progress.showProgress("正在加入会议...");
					Conference.rejoinConf(group, progress, forceVideo);
				} else {
					progress.showProgress("正在创建会议...");
					Conference.startConfAsync(group, progress, forceVideo, callSelfOnly);
				}
			}
		});
	}

	/**
	 * Returns false and toasts reason only for a non-null group that has an openid when
	 * isSelfNotAttacher is false. A null reason uses the default text, and a zero-length one
	 * suppresses the toast.
	 */
	public static boolean checkGroupMember(ChatGroup group, ProgressHandler progress, String reason) {
		if (group != null && group.hasOpenid() && !group.isSelfNotAttacher()) {
			if (reason == null) {
				reason = "您不是本群的正式成员，无法进行此操作";
			}
			if (reason.length() > 0) {
				progress.showToast(reason);
			}
			return false;
		}
		return true;
	}
}
