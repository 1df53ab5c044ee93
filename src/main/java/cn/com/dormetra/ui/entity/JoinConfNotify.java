/*
 * A join-conference notice that adds a conference ID and a video flag to the name and type strings
 * inherited from Notify.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 加入会议通知
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JoinConfNotify extends Notify {
	/**
	 * Primitive, so it reads false when the message omits it.
	 */
	private boolean video;// 是否为视频
	private String confID;// 会议ID

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public String getConfID() {
		return confID;
	}

	public void setConfID(String confID) {
		this.confID = confID;
	}

}
