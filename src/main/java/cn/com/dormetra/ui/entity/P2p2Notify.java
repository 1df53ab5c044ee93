/*
 * A point-to-point call notice naming the caller by ID and name, the called number, and whether
 * the call is video.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 终端用户点对点呼叫通知pojo
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class P2p2Notify {
	/**
	 * The defaults (false and empty strings) hold when the message omits a field. Getters
	 * therefore return non-null unless the JSON sends an explicit null.
	 */
	private Boolean videoCall = false;// 是否为视频呼叫
	private String callerID = "";// 主叫方ID
	private String callerName = "";// 主叫方名称
	private String calledNo = "";// 被呼用户

	public Boolean getVideoCall() {
		return videoCall;
	}

	public void setVideoCall(Boolean videoCall) {
		this.videoCall = videoCall;
	}

	public String getCallerID() {
		return callerID;
	}

	public void setCallerID(String callerID) {
		this.callerID = callerID;
	}
	
	public String getCallerName() {
		return callerName;
	}

	public void setCallerName(String callerName) {
		this.callerName = callerName;
	}

	public String getCalledNo() {
		return calledNo;
	}

	public void setCalledNo(String calledNo) {
		this.calledNo = calledNo;
	}

}
