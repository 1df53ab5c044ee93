/*
 * Binds only the name field of a notice and ignores everything else, so the name can be read on
 * its own.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 用来获取解析name字段的类
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SuperNotify {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
