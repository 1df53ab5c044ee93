/*
 * Base notice class that gives subclasses a name plus three type strings, each with a default
 * value.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 通知的超类
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notify {
	/**
	 * Protected so that subclasses such as StateNotify can preset it in their constructors.
	 */
	protected String name;// 通知名称
	private String pubType = "online";// 通知发布类型
	private String ntyType = "app";// 应用类型
	private String msgType = "other";// 内容类型 

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Accessor names with underscores make the bean property names pub_type, nty_type and
	 * msg_type, while the Java fields use camel case.
	 */
	public String getPub_type() {
		return pubType;
	}

	public void setPub_type(String pub_type) {
		this.pubType = pub_type;
	}

	public String getNty_type() {
		return ntyType;
	}

	public void setNty_type(String nty_type) {
		this.ntyType = nty_type;
	}

	public String getMsg_type() {
		return msgType;
	}

	public void setMsg_type(String msg_type) {
		this.msgType = msg_type;
	}

}
