/*
 * Holds a conference call notice with conference and group IDs, a name, an int type, the inviter,
 * a server IP and a video flag. Besides the plain accessors, getInviter_long parses the inviter
 * string into a number.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 会议呼叫通知实体类
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfCallNotify {
	private String confID;// 会议ID
	private String groupID;// 群组ID
	private String confName;// 会议名称
	private int type;
	private String inviter;
	private String serverIP;
	/**
	 * Boxed and defaulting to true, so a message that omits it is treated as video; an explicit
	 * JSON null stores null.
	 */
	private Boolean videoConf = true;

	public String getConfName() {
		return confName;
	}

	public void setConfName(String confName) {
		this.confName = confName;
	}

	public Boolean isVideoConf() {
		return videoConf;
	}

	public void setVideoConf(Boolean videoConf) {
		this.videoConf = videoConf;
	}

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

	public String getInviter() {
		return inviter;
	}

	/**
	 * Parses the inviter as a decimal long, so "12345" gives 12345. Null, empty or non-numeric
	 * text such as "abc" throws inside the try and yields -1, which callers cannot tell apart from
	 * a literal -1.
	 */
	public long getInviter_long() {
		long res = -1;
		try {
			res = Long.valueOf(getInviter());
		} catch (Exception e) {
			// not a number: keep -1
		}
		return res;
	}

	public void setInviter(String inviter) {
		this.inviter = inviter;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

}
