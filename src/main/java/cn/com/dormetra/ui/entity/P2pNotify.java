/*
 * A point-to-point call notice holding only the number to call and a video flag.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 终端用户点对点呼叫通知pojo
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class P2pNotify {
	/**
	 * Starts as an empty string, and videoCall as false, so omitted fields never read as null.
	 */
	private String number = "";// 呼叫号码
	private Boolean videoCall = false;// 是否为视频呼叫

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Boolean getVideoCall() {
		return videoCall;
	}

	public void setVideoCall(Boolean videoCall) {
		this.videoCall = videoCall;
	}

}
