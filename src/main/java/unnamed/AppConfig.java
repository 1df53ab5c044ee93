/*
 * Keeps app-wide settings in mutable public static fields that any class can read or change: a
 * cookie cache, debug and test switches, app identifiers, video-quality labels, and call, push and
 * login flags.
 */
package unnamed;

import java.util.HashMap;

import org.apache.http.cookie.Cookie;

/**
 * APP配置类
 */
public final class AppConfig {

	/** Cookie缓存*/
	public static HashMap<String, Cookie> cookies = new HashMap();
	/** 调试开关*/
	public static boolean debugEnabled = true;
	/** 测试模式开关*/
	public static boolean testMode = false;
	/** App标识*/
	public static String appPrefix = "dh";
	/** App ID*/
	public static String appId = "YOUR_APP_ID";

	/**
	 * Ordered from the highest video quality down, with a last entry for video turned off.
	 */
	public final static String[] videoQualityLabels = { "超清", "高清", "标清", "低清", "视频已关闭"};

	public static boolean enableVideoCall = false;

	public static boolean remoteVoiceEnabled = false;
	public static boolean remoteVibrateEnabled = false;

	/** 推送连接已通过身份验证(断开或出错时清除) */
	public static boolean pushActive = false;
	/** 登录走 CAS 票据流程 (/cas/v1/tickets) */
	public static boolean useCasLogin = true;
}
