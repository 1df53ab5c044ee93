/*
 * A plain data holder for a kick-member notice with user ID, name, group ID and conference ID,
 * each exposed by a getter and a setter.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are dropped, so only these four fields are bound from a message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KickMemberNotify {
	private String userID;// 用户ID
	private String name;// 名称
	private String groupID;// 群组ID
	private String confID;// 会议ID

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
