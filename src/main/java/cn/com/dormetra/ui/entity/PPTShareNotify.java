/*
 * A sharing notice keyed by conference and group, with an int share type, a device type string,
 * and conference member IDs for the sharer and for the member ending the share.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * PPT共享通知pojo
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PPTShareNotify {
	private String confID;// 会议ID
	private String groupID;// 群组ID
	/**
	 * An int, so a missing type reads as 0 and is indistinguishable from an explicit 0.
	 */
	private int type;// 共享类型
	private String deviceType;// 共享设备类型
	/**
	 * Either member ID can be null, since neither has a default and only properties present in the
	 * message are set.
	 */
	private String shareConferMemberID;
	private String endConferMemberID;

	public String getConfID() {
		return confID;
	}

	public void setConfID(String confID) {
		this.confID = confID;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getShareConferMemberID() {
		return shareConferMemberID;
	}

	public void setShareConferMemberID(String shareConferMemberID) {
		this.shareConferMemberID = shareConferMemberID;
	}

	public String getEndConferMemberID() {
		return endConferMemberID;
	}

	public void setEndConferMemberID(String endConferMemberID) {
		this.endConferMemberID = endConferMemberID;
	}

}
