/*
 * A notice that sharing started, carrying the sharer's user ID, an end user ID, a name, a group
 * and a conference.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * PPT开始共享通知体pojo
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PPTShareStartNotify {
	/**
	 * Has no default, so any of these five fields stays null when the message omits it.
	 */
	private String userID;// 共享用户ID
	private String endUserID;// 结束共享的用户ID
	private String name;// 名称
	private String groupID;// 群组ID
	private String confID;// 会议ID

	public String getEndUserID() {
		return endUserID;
	}

	public void setEndUserID(String endUserID) {
		this.endUserID = endUserID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getConfID() {
		return confID;
	}

	public void setConfID(String confID) {
		this.confID = confID;
	}

}
