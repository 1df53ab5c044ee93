/*
 * Routes one conference notification, identified by a type string and carrying a JSON payload, to
 * the matching update on a Conference, ChatGroup, the Linphone call core or an app-wide broadcast
 * Intent. Two conferences are resolved up front: the current one and the one keyed by the
 * payload's confID, which may be null, so every branch using it checks first. Typed payloads are
 * read with Jackson from the same JSON text, and any IOException from that parsing is logged and
 * swallowed. JSONException is not caught and reaches the caller. Types with no case, and the
 * listed no-op types, do nothing.
 */
package unnamed;

import android.content.Intent;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.entity.AddMemberNotify;
import cn.com.dormetra.ui.entity.ConfCallNotify;
import cn.com.dormetra.ui.entity.DelMemberNotify;
import cn.com.dormetra.ui.entity.KickMemberNotify;
import cn.com.dormetra.ui.entity.MuteMemberNotify;
import cn.com.dormetra.ui.entity.MuteNotify;
import cn.com.dormetra.ui.entity.PPTShareNotify;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public final class ConfMessageDispatcher {
	/**
	 * Each call builds a new ObjectMapper, and confId and groupId are null when the payload lacks
	 * confID or groupID.
	 */
	static void dispatchConfMessage(String type, JSONObject data)
			throws JSONException {
		String json = data.toString();
		ObjectMapper om = new ObjectMapper();
		String confId = JsonUtil.getString(data, "confID", null);
		String groupId = JsonUtil.getString(data, "groupID", null);
		Conference conf = Conference.getCurrentConf();
		// Unlike conf, this lookup follows the payload's confID, so notifications for a conference
		// other than the current one still reach it.
		Conference confCreate = Conference.getOrCreateConf(confId, false);
		try {
			switch (type) {
				case "mx.conf.joinconf":
				case "mx.conf.p2p":
				case "mx.conf.p2p2":
				case "mx.conf.polling":
				case "mx.conf.chang_model":
					break;
				// Ends the whole app process at once, so nothing after this case runs.
				case "mx.conf.kill": {
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				}
				case "mx.conf.mss_update_notify": {
					if (confCreate != null) {
						confCreate.updateMss(data);
					}
					break;
				}
				case "mx.conf.create_group": {
					// Acts only when the current conference has type 1 and matches confID. Its
					// type then becomes the payload's type, defaulting to 2.
					if (conf != null && conf.getType() == 1 && conf.getConfId().equals(confId)) {
						conf.setType(JsonUtil.getInt(data, "type", 2));
						ChatGroup group = ChatGroup.getOrCreateGroup(groupId);
						group.refreshDetails(null);
						String confStr = JsonUtil.getString(data, "msg", null);
						if (confStr != null && confStr.length() > 0) {
							// Builds the end-of-call record for the current session, marks it as
							// conferenced and deletes it from the chat log. The new conference
							// from "msg" is then loaded, announced and started, all on the same
							// session and target.
							ChatMessage call = ChatMessage.endCall(conf.getCallTargetId(), conf.getCallSession(),
								conf.isInviterSelf(), conf.isVideoConf(), 0, true);
							((ChatMessage.CallContent)call.getContent()).markConferenced();
							ChatDatabase.getInstance().deleteChatLog(call);
							JSONObject conf2 = new JSONObject(confStr);
							Conference.fromJson(conf2);
							Intent intent = new Intent("cn.com.homedoorbroadcast.p2p2ConfReceived");
							intent.putExtra("confID", confId);
							PhoneCallApplication.getInstance().sendBroadcast(intent);
							ChatMessage.startCall(conf.getCallTargetId(), conf.getCallSession(), conf.isInviterSelf(), conf.isVideoConf(), false);
						}
					}
					break;
				}
				case "mx.conf.member_status": {
					if (confCreate != null) {
						confCreate.onMemberStatusNotify(data);
					}
					break;
				}
				case "mx.conf.update_status_notify": {
					if (confCreate != null) {
						String conferMemberId = JsonUtil.getString(data, "conferMemberID", null);
						String uid = JsonUtil.getString(data, "userID", null);
						int refresh = JsonUtil.getInt(data, "refreshTimes", 0);
						int videoStatus = JsonUtil.getInt(data, "videoStatus", 0);
						confCreate.updateMemberStatus(uid,
								conferMemberId, refresh,
								videoStatus);
					}
					break;
				}
				case "mx.conf.add_member_notify": {
					if (confCreate != null) {
						AddMemberNotify n = om.readValue(json, AddMemberNotify.class);
						confCreate.onAddMember(n);
					}
					break;
				}
				case "mx.conf.takeFloor": {
					if (confCreate != null) {
						confCreate.onTakeFloor(data);
					}
					break;
				}
				case "mx.conf.applyFloor": {
					if (confCreate != null) {
						confCreate.updateApplyFloorTimes(data);
					}
					break;
				}
				case "mx.conf.chaircontrol": {
					if (confCreate != null) {
						confCreate.updateChairControl(data);
					}
					break;
				}
				case "mx.conf.start_talking": {
					if (confCreate != null) {
						confCreate.updateSpeakers(data);
					}
					break;
				}
				// Removal of the local user shows a normal-clearing exit toast on the current
				// conference rather than confCreate. Any other user is removed from confCreate.
				case "mx.conf.del_member_notify": {
					if (confCreate != null) {
						DelMemberNotify n = om.readValue(json, DelMemberNotify.class);
						if (n.getUserID().equals(Contact.self.getIdString())) {
							Conference currentConf = Conference.getCurrentConf();
							if ( currentConf != null ) {
								currentConf.showExitToast(Conference.ExitReason.NORMAL_CLEARING);
							}
						} else {
							confCreate.onDelMember(n);
						}
					}
					break;
				}
				case "mx.conf.mute_member_notify": {
					if (confCreate != null) {
						MuteMemberNotify n = om.readValue(json, MuteMemberNotify.class);
						confCreate.onMuteMember(n);
					}
					break;
				}
				case "mx.conf.ppt_share_start_notify": {
					if (confCreate != null) {
						PPTShareNotify n = om.readValue(json, PPTShareNotify.class);
						confCreate.onPptShare(n);
					}
					break;
				}
				case "mx.conf.ppt_share_end_notify": {
					if (confCreate != null) {
						PPTShareNotify n = om.readValue(json, PPTShareNotify.class);
						confCreate.stopPpt();
					}
					break;
				}
				case "mx.conf.kick_member_notify": {
					String string = JsonUtil.getString(data, "userID", null);
					String cause = JsonUtil.getString(data, "cause", null);
					// A "Group@DEL" cause naming the local user means the group was deleted. Only
					// non-owners get the dismissal broadcast.
					if (cause != null) {
						if ("Group@DEL".equals(cause)) {
							if (Contact.self.getIdString().equals(string)) {
								ChatGroup group = ChatGroup.findGroupById(groupId);
								if (group != null && !group.isSelfOwner()) {
									Intent intent = new Intent("cn.com.homedoorbroadcast.groupdismissed");
                                    intent.putExtra("cn.com.dormetra.phonecall.Group.groupDissMiss",groupId);
									PhoneCallApplication.getInstance().sendBroadcast(intent);
								}
							}
						}
					}
					if (confCreate != null) {
						KickMemberNotify n = om.readValue(json, KickMemberNotify.class);
						if (n.getUserID().equals(Contact.self.getIdString())) {
							Conference currentConf = Conference.getCurrentConf();
							// For a group deletion, the kicked-out toast is suppressed, so the
							// user is not told they were kicked.
							if (currentConf != null && !"Group@DEL".equals(cause)) {
								currentConf.showExitToast(Conference.ExitReason.BE_KICKED);
							}
						} else {
							confCreate.onKickMember(n);
						}
					}
					break;
				}
				case "mx.conf.start_conf": {
					break;
				}
				case "mx.conf.start_conf_notify": {
					ChatGroup group = ChatGroup.findGroupById(groupId);
					if (null != group) {
						group.setInConfStatus(ChatGroup.InConfStatus.IN);
						String chairman = JsonUtil.getString(data, "chairman_userID", null);
						boolean onlyself = JsonUtil.getBoolean(data, "onlyself", false);
						// The hint message is added only when the conference was started by
						// someone else and the payload sets onlyself.
						if (!chairman.equals(Contact.self.getIdString()) && onlyself) {
							ChatMessage.createPlainText(group, "群组会议已开启，可主动加入");
						}
					}
					break;
				}
				case "mx.conf.end_conf_notify": {
					ChatGroup group = ChatGroup.findGroupById(groupId);
					if (null != group) {
						group.setInConfStatus(ChatGroup.InConfStatus.NOT_IN);
						group.setInConfJson(null);
					}
					// The group's conference status is cleared first. The conference, if known, is
					// then either hung up through its call session or, lacking one, marked ended.
					// The endConf broadcast is sent even when neither group nor conference is
					// found.
					Conference confById = Conference.getOrCreateConf(confId, false);
					if (confById != null) {
						if (Conference.getCurrentConf() == confById) {
							// Only the conference the user is currently in shows the
							// conference-ended toast.
							confById.showExitToast(Conference.ExitReason.CONF_END);
						}
						if (confById.getCallSession() != null) {
							CallManager.getCore().terminateCall(confById.getCallSession());
						} else {
							confById.setEnded(true);
						}
					}
					Intent intent = new Intent("cn.com.homedoorbroadcast.endConf");
					intent.putExtra("groupID", groupId);
					intent.putExtra("confID", confId);
					PhoneCallApplication.getInstance().sendBroadcast(intent);
					break;
				}
				case "mx.conf.end_call": {
					LinphoneCore core = CallManager.getCore();
					LinphoneCall[] listCalls = core.getCalls();
					// Terminates every call the core reports, walking the array from last to
					// first.
					for (int i = listCalls.length - 1; i >= 0; i--) {
						LinphoneCall call = listCalls[i];
						core.terminateCall(call);
					}
					break;
				}
				case "mx.conf.mute_box": {
					MuteNotify n = om.readValue(json, MuteNotify.class);
					String t = n.getType();
					if ("mic".equals(t)) {
						CallManager.getCore().muteMic(n.isMute());
					} else if ("speaker".equals(t)) {
						FileLogger.info("speaker mute " + n.isMute());
						if (n.isMute()) {
							// The speaker is not silenced. Muting sets playback gain to -4 and
							// unmuting sets it to 4.
							CallManager.getCore().setPlaybackGain(-4f);
						} else {
							CallManager.getCore().setPlaybackGain(4f);
						}
					}
					break;
				}
				case "mx.conf.conf_call_notify": {
					ConfCallNotify call = om.readValue(json,
							ConfCallNotify.class);
					long inviteid = call.getInviter_long();
					// Invitations sent by the local user are only logged. All others go to the
					// application to show the incoming conference call.
					if (inviteid == Contact.self.getId()) {
						FileLogger.debug("inviter is myself");
					} else {
						PhoneCallApplication.getInstance().onConfCallNotify(
								call);
					}
					break;
				}
				case "mx.conf.timeout": {
					// The timeout broadcast is sent only for the current conference with a
					// matching confID. The continue case below sends its broadcast without any
					// conference check.
					if (conf != null && conf.getConfId().equals(confId)) {
						Intent intent = new Intent();
						intent.setAction("cn.com.homedoorbroadcast.confTimeOutOrContinue");
						intent.putExtra("timeoutAction", "timeout");
						intent.putExtra("cn.com.dormetra.phonecall.conf.isChairMan", conf.getSelfMember() != null && conf.getSelfMember().isInCurrentConf());
						intent.putExtra("cn.com.dormetra.phonecall.conf.confid", confId);
						PhoneCallApplication.getInstance().sendBroadcast(intent);
					}
					break;
				}
				case "mx.conf.continue": {
					Intent intent = new Intent();
					intent.setAction("cn.com.homedoorbroadcast.confTimeOutOrContinue");
					intent.putExtra("timeoutAction", "timeoutContinue");
					PhoneCallApplication.getInstance().sendBroadcast(intent);
					break;
				}
			}
		} catch (IOException e) {
			FileLogger.error(null, e);
		}

	}
}
