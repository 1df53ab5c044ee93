package cn.com.dormetra.ui.entity;

/**
 * Holder for a String key with a boolean flag
 * 
 * 
 */
public final class KeyedFlag {

	/** The key */
	private String key;

	/** The flag */
	private boolean flag;

	/** Retrieve the key */
	public final String getKey() {
		return key;
	}

	/** Set the key */
	public final void setKey(String key) {
		this.key = key;
	}

	/** Retrieve the flag */
	public final boolean isFlag() {
		return flag;
	}

	/** Set the flag */
	public final void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * Equality uses only the key, and the flag is ignored. Throws NullPointerException if this key
	 * is null.
	 */
	@Override
	public final boolean equals(Object o) {
		boolean rv;

		if (o instanceof KeyedFlag) {
			KeyedFlag ko = (KeyedFlag) o;
			rv = key.equals(ko.key);
		} else {
			// The argument is not this object here, so this is always false.
			rv = super.equals(o);
		}
		return rv;
	}

	/** Hash code uses only the key, consistent with equals */
	@Override
	public final int hashCode() {
		return key == null ? 0 : key.hashCode();
	}
}
