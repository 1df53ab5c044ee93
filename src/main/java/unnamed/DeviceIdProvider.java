/*
 * Base for one named identifier source; subclasses implement readValue.
 */
package unnamed;

/**
 * 设备标识的一种来源，key为该标识的名称（如serial、idmd5）。
 */
public abstract class DeviceIdProvider {
	protected final String key;

	protected DeviceIdProvider(String key) {
		this.key = key;
	}

	public abstract String readValue();
}
