/*
 * A conference update notice that extends Notify with a conference ID, a notification count and an
 * array of MssMessage entries.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 会议MSS更新通知pojo
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MssUpdateNotify extends Notify {
	private String confID;// 会议ID
	private int notifyTimes;// 第几次通知
	/**
	 * C-style array declaration. It stays null when the message has no such array.
	 */
	private MssMessage msss[];// 更新数据信息

	public String getConfID() {
		return confID;
	}

	public void setConfID(String confID) {
		this.confID = confID;
	}

	public int getNotifyTimes() {
		return notifyTimes;
	}

	public void setNotifyTimes(int notifyTimes) {
		this.notifyTimes = notifyTimes;
	}

	public MssMessage[] getMsss() {
		return msss;
	}

	public void setMsss(MssMessage[] msss) {
		this.msss = msss;
	}

	/**
	 * Declares no properties, so with ignoreUnknown every field of each array element is discarded
	 * and only the number of elements survives.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public final static class MssMessage {

	}
}
