/*
 * Enumerates fragment kinds as plain constants, with no fields or methods.
 */
package cn.com.dormetra.phonecall;

public enum FragmentType {
	UNKNOW,
	DIALER,
	HISTORY,
	HISTORY_DETAIL,
	CONTACTS,
	CONTACT,
	EDIT_CONTACT,
	ABOUT,
	ABOUT_INSTEAD_OF_SETTINGS,
	ABOUT_INSTEAD_OF_CHAT,
	ACCOUNT_SETTINGS,
	SETTINGS,
	CHATLIST,
	CHAT
}
