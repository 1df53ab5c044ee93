/*
 * Orders ChatGroup objects by their pinyin-keyed real group names, placing nulls first.
 */
package unnamed;

import java.util.Comparator;

import cn.com.dormetra.phonecall.ChatGroup;

public final class GroupComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		ChatGroup g1 = (ChatGroup)o1;
		ChatGroup g2 = (ChatGroup)o2;
		if (g1 == g2)
			return 0;
		if (g1 == null)
			return -1;
		if (g2 == null)
			return 1;
		int r = g1.getRealGroupNameWithPinyin().compareSortKey(g2.getRealGroupNameWithPinyin());
		return r;
	}

}
