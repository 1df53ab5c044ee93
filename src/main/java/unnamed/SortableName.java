/*
 * Pairs a display name with its upper-case pinyin and orders instances by pinyin first, with the
 * raw name as a tie-break.
 */
package unnamed;

public final class SortableName implements Comparable {

	private String name = "";

	private String pinyin = "";

	@Override
	public final int compareTo(Object o) {
		return compareSortKey((SortableName)o);
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public final void setName(String name) {
		this.name = name;
		// The pinyin is recomputed whenever the name changes, so the sort key stays in step with
		// the name.
		this.pinyin = PinyinUtils.toPinyin(name);
	}

	/**
	 * @return the pinyin
	 */
	public final String getPinyin() {
		return pinyin;
	}

	public final int compareSortKey(SortableName o) {
		if (o == this) {
			return 0;
		}
		// Names with the same pinyin but different characters still get a stable order from the
		// name comparison.
		int r = pinyin.compareTo(o.pinyin);
		if (r == 0) {
			r = name.compareTo(o.name);
		}
		return r;
	}

}
