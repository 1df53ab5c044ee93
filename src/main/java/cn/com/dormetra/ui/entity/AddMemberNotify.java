/*
 * Carries a notice that a member was added to a conference: user, conference member, conference,
 * SIP number and a video flag. Each property is a private field with a plain getter and setter
 * that stores its argument unchanged.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing the bind, so extra fields in a message do
 * not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddMemberNotify {
	private String userID;// 用户ID
	private String conferMemberID;
	private String confID;// 会议ID
	private String sipnumber;
	/**
	 * A primitive, so a message without this field leaves it false.
	 */
	private boolean video;// 是否为视频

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

	public String getSipnumber() {
		return sipnumber;
	}

	public void setSipnumber(String sipnumber) {
		this.sipnumber = sipnumber;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public String getConferMemberID() {
		return conferMemberID;
	}

	public void setConferMemberID(String conferMemberID) {
		this.conferMemberID = conferMemberID;
	}

}
