/*
 * Orders Contact objects by up to three name fields in turn, each read through a reflective getter
 * that returns a SortableName. When no primary key is set, it falls back to comparing the
 * contacts' display holders. Null contacts sort before non-null ones.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

import cn.com.dormetra.phonecall.Contact;
import junit.framework.Assert;

public final class ContactComparator implements Comparator {

	public enum SortKey {
		NICKNAME("getNickNameWithPinyin"),
		REALNAME("getRealNameWithPinyin"), 
		REMARK("getRemarkWithPinyin");
		
		Method methodToGetName;
		SortKey(String actionName) {
			try {
				// The getter is resolved once per constant when the enum loads. An unknown method
				// name fails the assertion.
				methodToGetName = Contact.class.getMethod(actionName);
			} catch (NoSuchMethodException e) {
				Assert.assertTrue(false);
			}
		}
	}
	
	private SortKey primaryKey;
	private SortKey secondaryKey;
	private SortKey tertiaryKey;
	
	@Override
	public final int compare(Object o1, Object o2) {
		return compareContacts((Contact)o1, (Contact)o2);
	}
	
	private int compareContacts(Contact c1, Contact c2) {
		if (c1 == c2) {
			return 0;
		}
		if (c1 == null) {
			return -1;
		}
		if (c2 == null) {
			return 1;
		}
		
		// With no primary key, the secondary and tertiary keys are ignored as well.
		if (primaryKey == null) {
			return c1.getDisplayHolder().compareSortKey(c2.getDisplayHolder());
		}
		
		int result = 0;
		try {
			// Each later key is consulted only while every earlier key ties. For example, equal
			// nicknames with different real names are ordered by real name.
			result = ((SortableName)primaryKey.methodToGetName.invoke(c1)).compareSortKey((SortableName)primaryKey.methodToGetName.invoke(c2));
			
			if (result == 0 && secondaryKey != null)
			{
				result = ((SortableName)secondaryKey.methodToGetName.invoke(c1)).compareSortKey((SortableName)secondaryKey.methodToGetName.invoke(c2));
				if (result == 0 && tertiaryKey != null)
				{
					result = ((SortableName)tertiaryKey.methodToGetName.invoke(c1)).compareSortKey((SortableName)tertiaryKey.methodToGetName.invoke(c2));
				}
			}
			
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			Assert.assertTrue(false);
		}
		
		return result;
	}

}
