/*
 * Gathers app-wide lookups into static methods: application context and resources, build flags
 * fixed to release, drawable and string resource ids, avatar URL templates built on the current
 * server environment, phone-number helpers backed by PrefsStore, and event reporting. Events go
 * out only when the environment name is "public".
 */
package unnamed;

import cn.com.dormetra.R;
import android.content.Context;
import android.content.res.Resources;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.activity.SessionActivity;

import java.util.HashMap;

public final class AppHelper {
	
	/**
	 * contact type of the self contact
	 */
	public static final int selfContactType = Contact.TYPE_PERSON;
	
	/**
	 * Always false, while isReleaseBuild always returns true.
	 */
	public static boolean isDebugBuild() {
		return false;
	}
	
	public static boolean isReleaseBuild() {
		return true;
	}
	
	public static Context getAppContext() {
		return PhoneCallApplication.getInstance();
	}
	
	public static Resources getAppResources(){
		return PhoneCallApplication.getInstance().getResources();
	}
	
	/**
	 * @return 设备ID(目前直接使用手机号码)
	 */
	public static String getDeviceId() {
		return PrefsStore.getMobile("", true);
	}
	
	/**
	 * Person contacts get one call-state drawable, and every other contact gets the other.
	 */
	public static int getCallStateIcon(Contact contact) {
		if (contact.isPerson()) {
			return R.drawable.call_state_ic;
		} else {
			return R.drawable.call_state_icon;
		}
	}
	
	public static int getDefaultAvatarRes() {
		return R.drawable.default_avatar;
	}
	
	public static int getDefaultGroupAvatarRes() {
		return R.drawable.default_group_avatar;
	}
	
	public static int getDialogPaddingRes() {
		return R.string.call_summary_seconds;
	}
	
	public static int getDialogMarginRes() {
		return R.string.call_summary_minutes;
	}
	
	public static int getDialogSpacingRes() {
		return R.string.call_summary_hours;
	}
	
	
	/**
	 * The result still holds a %d placeholder for the caller to format; detail requests get the
	 * full path, others the "_S" path, e.g. false yields base + "/image/usericon/down/%d_S".
	 */
	public static String getAvatarDownloadUrl(boolean isDetail) {
		return ServerEnvironment.getCurrent().getHttpsUrl()
				+ (isDetail ? "/image/usericon/down/%d" : "/image/usericon/down/%d_S");
	}

	public static String getAvatarUrl(boolean isDetail) {
		return ServerEnvironment.getCurrent().getHttpsUrl()
				+ (isDetail ? "/image/usericon/%d" : "/image/usericon/%d_S");
	}
	
	/**
	 * True only for the environment names "dev" and "test".
	 */
	public static boolean isDevOrTestEnv() {
		return ServerEnvironment.getEnvName().equals("dev")
				|| ServerEnvironment.getEnvName().equals("test");
	}
	
	public static String getClientVersion() {
		return PrefsStore.getServerHostType();
	}
	
	/**
	 * 根据国家码格式化对应的国家对应的号码，使其符合对应国家的电话号码常识。
	 * 
	 */
	public static String formatPhoneNumber(String aPhone) {
		return PrefsStore.getCountryCodeWithPrefix(aPhone, false);
	}
	
	public static Class<?> getSessionActivityClass() {
		return SessionActivity.class;
	}
	
	public static void reportEvent(String aEventID) {
		reportEventWithParam(aEventID, null, null);
	}
	
	public static void reportEventWithParam(String aEventID, String aParamName, String aParamValue) {
		// In any other environment the call does nothing.
		if ("public".equals(ServerEnvironment.getEnvName())) {
			HashMap<String, String> lParamMap = new HashMap<String, String>();
			lParamMap.put("SystemVersion", "Android手机");
			
			// A null name leaves the map with only the fixed SystemVersion entry.
			if (aParamName != null) {
				lParamMap.put(aParamName, aParamValue);
			}
			
			ActivityHelper.sendEvent(PhoneCallApplication.getCurrentActivity(), aEventID, lParamMap);
		}
	}
	
	public static String getFullPhoneNumber() {
		String phone = PrefsStore.getMobile("", null); 
		// "86" is the default passed in; the phone is prefixed only when the stored code differs,
		// e.g. code "44" and phone "7700" give "447700", while code "86" returns the phone
		// unchanged.
		String code = PrefsStore.getCountryCodeWithPrefix("86", false); 
		if(!code.equals("86")){
			phone = code + phone; 
		}
		
		return phone; 
	}
}
