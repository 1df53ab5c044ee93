/*
 * A set-top box state notice that extends Notify with state, uuid and command type strings.
 */
package cn.com.dormetra.ui.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 机顶盒终端状态通知
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StateNotify extends Notify {
	private String state;
	private String uuid;
	private String commandType;

	public StateNotify() {
		// Presets the inherited name to this fixed value. A name in incoming JSON still overwrites
		// it through setName.
		this.name = "mx.box.state.res";
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * The underscore in the accessor names makes the property name command_type.
	 */
	public String getCommand_type() {
		return commandType;
	}

	public void setCommand_type(String commandType) {
		this.commandType = commandType;
	}

}
