/*
 * Keeps the app's small settings and login values in one SharedPreferences file,
 * "mx_private_data", behind static getters and setters. A single instance, built when the class
 * loads from the application context, owns the preferences and one shared editor. Every setter
 * puts one value and commits it at once, so each write is saved before the call returns. Getters
 * take or supply a default for a missing key. Two kinds of setter do more: setPcLoggedIn sends a
 * broadcast, and the internal version and upgrade setters refresh the file log level.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.com.dormetra.PhoneCallApplication;

/**
 * 各种本地文件存储操作
 */
public final class PrefsStore
{
    /**
     * Built during class loading, so PhoneCallApplication.getInstance() must already return the
     * application before any method here is first used.
     */
    static PrefsStore INSTANCE = new PrefsStore();

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PrefsStore(Context context)
    {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        this.prefs = context.getSharedPreferences("mx_private_data", 0);
        // Every setter reuses this one editor rather than calling edit() each time.
        this.editor = this.prefs.edit();
    }

    public PrefsStore()
    {
        this(PhoneCallApplication.getInstance().getApplicationContext());
    }

    /**
     * Setter for any string key; the typed setters below use fixed key names.
     */
    public static void saveString(String key, String val)
    {
        INSTANCE.editor.putString(key, val);
        INSTANCE.editor.commit();
    }

    public static void saveMobile(String mobile)
    {
        INSTANCE.editor.putString("mobile", mobile);
        INSTANCE.editor.commit();
    }

    /**
     * Returns the stored mobile, or defVal when none is saved. A null withCcPrefix returns the
     * number unchanged; otherwise the country code goes in front, with "00" before it when the
     * flag is true. Example: mobile "123" and no saved country code give "0086123" for true and
     * "86123" for false. A null defVal with no saved number turns into the text "null" after the
     * prefix.
     */
    public static String getMobile(String defVal, Boolean withCcPrefix)
    {
        String mobile = INSTANCE.prefs.getString("mobile", defVal);

        if(withCcPrefix != null)
        {
        	String getCountryCodeWithPrefix = getCountryCodeWithPrefix("86", withCcPrefix);
            mobile = getCountryCodeWithPrefix + mobile;
        }

        return mobile;
    }

    /**
     * The country code falls back to defVal when none is saved.
     */
    public static String getCountryCodeWithPrefix(String defVal, boolean withPrefix)
    {
        String prefix = "";
        if(withPrefix)
        {
            prefix = "00";// 无+CC时，默认加00
        }
        return prefix + INSTANCE.prefs.getString("country_code", defVal);
    }

    /**
     * 本地存储当前用户的tgt代码
     *
     */
    public static void saveLoginTgt(String tgt)
    {
        INSTANCE.editor.putString("login_tgt", tgt);
        INSTANCE.editor.commit();
    }

    public static String getLoginTgt(String defVal)
    {
        return INSTANCE.prefs.getString("login_tgt", defVal);
    }

    public static void saveLoginToken(String token)
    {
        INSTANCE.editor.putString("login_token", token);
        INSTANCE.editor.commit();
    }

    public static String getLoginToken(String defVal)
    {
        return INSTANCE.prefs.getString("login_token", defVal);
    }

    /**
     * Writes an empty string instead of removing the key, so later reads get "" and not their
     * default.
     */
    public static void clearLoginCookie()
    {
        StringBuilder sb = new StringBuilder();
        INSTANCE.editor.putString("login_cookie", sb.toString());
        INSTANCE.editor.commit();
    }

    public static void saveHasLogin(boolean hasLogin)
    {
        INSTANCE.editor.putBoolean("hasLogin", hasLogin);
        INSTANCE.editor.commit();
    }

    public static boolean hasLogin()
    {
        return INSTANCE.prefs.getBoolean("hasLogin", false);
    }

    public static void savePgmHost(String pgmHost)
    {
        INSTANCE.editor.putString("pgm_host", pgmHost);
        INSTANCE.editor.commit();
    }

    public static String getPgmHost(String defValue)
    {
        return INSTANCE.prefs.getString("pgm_host", defValue);
    }

    public static boolean isEnableVideoCall()
    {
        return INSTANCE.prefs.getBoolean("enableVideoCall", false);
    }

    public static void saveEnableVideoCall(boolean enableVideoCall)
    {
        INSTANCE.editor.putBoolean("enableVideoCall", enableVideoCall);
        INSTANCE.editor.commit();
    }

    /**
     * Only ever sets the flag to true. isBoxMode reads the same key and returns false until this
     * has run.
     */
    public static void setBoxAsUser()
    {
        INSTANCE.editor.putBoolean("box_sASUSER", true);
        INSTANCE.editor.commit();
    }

    public static boolean isBoxMode()
    {
        return INSTANCE.prefs.getBoolean("box_sASUSER", false);
    }

    public static void savePcLoginKey(String key)
    {
        INSTANCE.editor.putString("PCLoginKey", key);
        INSTANCE.editor.commit();
    }

    /**
     * Returns null when no key has been saved.
     */
    public static String getPcLoginKey()
    {
        return INSTANCE.prefs.getString("PCLoginKey", null);
    }

    public static void savePcLoginPath(String path)
    {
        INSTANCE.editor.putString("PCLoginPath", path);
        INSTANCE.editor.commit();
    }

    public static String getPcLoginPath(String defaultPath)
    {
        return INSTANCE.prefs.getString("PCLoginPath", defaultPath);
    }

    /**
     * Writes and broadcasts only when the value changes, so repeated calls with the same state
     * send no broadcast. The broadcast goes out after the commit, so a receiver that calls
     * isPcLoggedIn sees the new value.
     */
    public static void setPcLoggedIn(boolean loggedIn)
    {
        boolean hasLoggedIn = isPcLoggedIn();
        if(loggedIn != hasLoggedIn)
        {
            INSTANCE.editor.putBoolean("PCLogin_hasLoggedIn", loggedIn);
            INSTANCE.editor.commit();

            Intent intent = new Intent("cn.com.homedoorbroadcast.pcLoginStatus");
            PhoneCallApplication.getInstance().sendBroadcast(intent);
        }
    }

    public static boolean isPcLoggedIn()
    {
        return INSTANCE.prefs.getBoolean("PCLogin_hasLoggedIn", false);
    }

    public static void saveContactListServerFlag(String flag)
    {
        INSTANCE.editor.putString("ContactListServerFlag", flag);
        INSTANCE.editor.commit();
    }

    public static String getContactListServerFlag(String defaultValue)
    {
        return INSTANCE.prefs.getString("ContactListServerFlag", defaultValue);
    }

    public static boolean isEcKitSdk()
    {
        return INSTANCE.prefs.getBoolean("ECKitSdk", false);
    }

    /**
     * Package-private, so only code in this package can set the log number; it reads as 0 until
     * set.
     */
    static void saveLogCurrentNum(int i)
    {
        INSTANCE.editor.putInt("MxLog_CurrentLogNum", i);
        INSTANCE.editor.commit();
    }

    public static int getLogCurrentNum()
    {
        return INSTANCE.prefs.getInt("MxLog_CurrentLogNum", 0);
    }

    /**
     * Stores the current wall-clock time in milliseconds; getLastSipAliveTime returns 0 if it was
     * never saved.
     */
    public static void saveLastSipAliveTime()
    {
        INSTANCE.editor.putLong("LAST_SIP_ALIVE_TIME", System.currentTimeMillis());
        INSTANCE.editor.commit();
    }

    public static long getLastSipAliveTime()
    {
        return INSTANCE.prefs.getLong("LAST_SIP_ALIVE_TIME", 0);
    }

    public static void setIgnoredAlertSipAlive()
    {
        INSTANCE.editor.putBoolean("IGNORED_ALERT_SIP_ALIVE", true);
        INSTANCE.editor.commit();
    }

    public static boolean isIgnoredAlertSipAlive()
    {
        return INSTANCE.prefs.getBoolean("IGNORED_ALERT_SIP_ALIVE", false);
    }

    /**
     * 设置内部版本
     */
    public static void setInternalVersion(boolean v)
    {
        // The commit comes before the log level refresh, so the refresh runs with the new flag
        // already stored.
        INSTANCE.editor.putBoolean("INTERNAL_VERSION", v);
        INSTANCE.editor.commit();

        // 更新文件日志输出级别
        FileLogger.updateLogLevel();
    }

    /**
     * 是否内部版本
     */
    public static boolean isInternalVersion()
    {
        return INSTANCE.prefs.getBoolean("INTERNAL_VERSION", false);
    }

    /**
     * 设置升级
     */
    public static void setInternalUpgrade(boolean v)
    {

        // As in setInternalVersion, the flag is committed before the log level is refreshed.
        INSTANCE.editor.putBoolean("INTERNAL_UPGRADE", v);
        INSTANCE.editor.commit();

        // 更新文件日志输出级别
        FileLogger.updateLogLevel();
    }

    /**
     * 是否升级
     */
    public static boolean isInternalUpgrade()
    {
        return INSTANCE.prefs.getBoolean("INTERNAL_UPGRADE", false);
    }

    /**
     * 设置 服务器主机类型
     *
     * @param type
     *            正式 集成测试 开发
     */
    public static void saveServerHostType(String type)
    {
        INSTANCE.editor.putString("SERVER_HOST_TYPE", type);
        INSTANCE.editor.commit();
    }

    /**
     * 获取 服务器主机类型
     */
    public static String getServerHostType()
    {
        // Falls back to "public" when no type has been saved.
        return INSTANCE.prefs.getString("SERVER_HOST_TYPE", "public");
    }

    public static void saveTlsOn(String on)
    {
        INSTANCE.editor.putString("tls_on", on);
        INSTANCE.editor.commit();
    }

    public static String getTlsOn()
    {
        // Returns an empty string, not null, when unset; registerSip treats that as TLS on.
        return INSTANCE.prefs.getString("tls_on", "");
    }

    public static boolean isDefaultConfWithIm()
    {
        // Unlike the other flags here, this one defaults to true.
        return INSTANCE.prefs.getBoolean("DEFAULT_CONF_WITH_IM", true);
    }

    public static void saveCountryCode(String cc)
    {
        INSTANCE.editor.putString("country_code", cc);
        INSTANCE.editor.commit();
    }

    public static String getDefaultConAndNum(String defaultValue)
    {
        String result = INSTANCE.prefs.getString("DEFAULT_CON_AND_NUM", defaultValue);
        return result;
    }

    /**
     * Always returns null after saving.
     */
    public static String saveDefaultConAndNum(String conAndNum)
    {
        INSTANCE.editor.putString("DEFAULT_CON_AND_NUM", conAndNum);
        INSTANCE.editor.commit();
        return null;
    }

    public static void setRemoteVoiceOn(boolean on)
    {
        INSTANCE.editor.putBoolean("REMOTE_VOICE_ON", on);
        INSTANCE.editor.commit();
    }

    public static boolean isRemoteVoiceOn()
    {
        return INSTANCE.prefs.getBoolean("REMOTE_VOICE_ON", false);
    }

    public static void setRemoteVibrateOn(boolean on)
    {
        INSTANCE.editor.putBoolean("REMOTE_VIBRATE_ON", on);
        INSTANCE.editor.commit();
    }

    public static boolean isRemoteVibrateOn()
    {
        return INSTANCE.prefs.getBoolean("REMOTE_VIBRATE_ON", false);
    }
}
