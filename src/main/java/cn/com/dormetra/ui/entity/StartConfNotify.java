/*
 * A start-conference notice holding the conference and group IDs, the conference name, a SIP URI
 * and a video flag, each with a getter and a setter.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 开始会议通知实体类
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartConfNotify {
	private String confID;// 会议ID
	private String groupID;// 群组ID
	private String confName;// 会议名称
	private String sipURI;
	/**
	 * Boxed with a default of true, so an omitted field means video while an explicit JSON null
	 * stores null.
	 */
	private Boolean videoConf = true;

	public String getConfName() {
		return confName;
	}

	public void setConfName(String confName) {
		this.confName = confName;
	}

	/**
	 * Returns the boxed value, which can be null after setVideoConf(null).
	 */
	public Boolean getVideoConf() {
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

	public String getSipURI() {
		return sipURI;
	}

	public void setSipURI(String sipURI) {
		this.sipURI = sipURI;
	}

}
