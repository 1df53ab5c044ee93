/*
 * Carries a delete-member notice naming the user, display name, group, conference and conference
 * member ID, each held in a plain getter and setter pair.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra JSON fields are ignored instead of failing deserialization, so only these five properties
 * are bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DelMemberNotify {
	private String userID;// 用户ID
	private String name;// 名称
	private String groupID;// 群组ID
	private String confID;// 会议ID
	private String conferMemberID;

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

	public String getConferMemberID() {
		return conferMemberID;
	}

	public void setConferMemberID(String conferMemberID) {
		this.conferMemberID = conferMemberID;
	}

}
