/*
 * Moves settings stored in the default shared preferences into SettingsManager's config and the
 * call core, then erases those preferences. Preference keys come from string resources, and
 * account keys carry a numeric suffix for every account after the first. applySettings writes the
 * app flags first, clears the core's auth and proxy lists, rebuilds one proxy config per usable
 * account and picks the default by position. The preferences are cleared at the end, so
 * hasAccounts reports false after a completed apply.
 */
package cn.com.dormetra.phonecall;

import cn.com.dormetra.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;

public final class SettingsApplier {

    private Resources resources;
    private SharedPreferences preferences;
    private SettingsManager manager;

    public SettingsApplier(Context context) {

        this.manager = SettingsManager.getInstance();
        this.resources = context.getResources();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public  final boolean hasAccounts() {

        String key = resString(R.string.pref_register_accounts_size_key);

        // The -1 default doubles as the absent marker, so a stored value of -1 also counts as no
        // accounts.
        return preferences.getInt(key, -1) != -1;
    }

    public final void applySettings() {

        SettingsManager.initialize();

        // Default settings value initialize
        SettingsManager.getConfig().setBool("sip", "store_auth_info", true);

        boolean defaultFrontCamera = resBool(R.string.pref_front_camera_default_key, true);
        SettingsManager.getConfig().setBool("app", "front_camera_default", defaultFrontCamera);

        Boolean wifiOnly = resBool(R.string.pref_network_on_wifi_only_key, false);
        SettingsManager.getConfig().setBool("app", "wifi_only", wifiOnly);

        boolean randomPort = resBool(R.string.pref_random_port_key, true);
        SettingsManager.getConfig().setBool("app", "random_port", randomPort);

        boolean autoLogin = resBool(R.string.pref_auto_login_key, false);
        manager.setAutoLogin(autoLogin);

        String regServer = resPrefString(R.string.pref_register_server_key);
        SettingsManager.setServerAddress(regServer);

        boolean autoAnswer = resBool(R.string.pref_auto_answer_key, false);
        manager.setAutoAnswer(autoAnswer);

        boolean backgroundMode = resBool(R.string.pref_background_mode_key, true);
        SettingsManager.getConfig().setBool("app", "background_mode", backgroundMode);

        boolean animations = resBool(R.string.pref_animation_enable_key, false);
        SettingsManager.getConfig().setBool("app", "animations", animations);

        boolean autoStart = resBool(R.string.pref_auto_start_key, false);
        SettingsManager.getConfig().setBool("app", "auto_start", autoStart);

        String shareServer = resPrefString(R.string.pref_share_server_key);
        SettingsManager.getConfig().setString("app", "sharing_server", shareServer);

        SettingsManager.setRegistrationServer(resPrefString(R.string.pref_images_sever_address_key));

        // Account settings values initialize
        LinphoneCore lc = CallManager.getCore();

        // Clearing both lists first means the proxy list holds only the configs built in the loop
        // below, which the positional default lookup relies on.
        lc.clearAuthInfos();
        lc.clearProxyConfigs();

        // When the count key is missing the bound defaults to 1, so the unsuffixed first account
        // is still tried; the count is re-read on each iteration.
        for (int i = 0; i < preferences.getInt(resString(R.string.pref_register_accounts_size_key), 1); i++) {
            boolean isDefault = i == preferences.getInt(resources.getString(R.string.pref_register_default_account_key), 0);
            // Account 0 reads the bare keys, while account 2 reads each key with "2" appended.
            String index = (i == 0) ? "" : String.valueOf(i);

            String username = prefString(resString(R.string.pref_register_username_key) + index);
            String displayName = prefString(resString(R.string.pref_register_display_name_key) + index);
            String domain = prefString(resString(R.string.pref_register_domain_key) + index);
            String passwd = prefString(resString(R.string.pref_register_passwd_key) + index);

            // Accounts with an empty username or no domain are skipped; a null password or display
            // name is still passed to the builder.
            if (username != null && username.length() > 0 && domain != null) {
                String proxy = prefString(resString(R.string.pref_register_proxy_key) + index);
                // Transport is read from an unsuffixed key, so every account gets the same value.
                String transport = resPrefString(R.string.pref_register_transport_key);


                SettingsManager.ProxyConfigBuilder builder = new SettingsManager.ProxyConfigBuilder(CallManager.getCore())
                        .setIdentity(username)
                        .setDisplayName(displayName)
                        .setAuthUser(passwd)
                        .setDomain(domain)
                        .setOutboundProxy(proxy)
                        .setTransport(transport);

                String enabledKey = resString(R.string.pref_register_enable_key) + index;
                boolean enabled = preferences.getBoolean(enabledKey, false);
                if (enabled) {
                    builder.setEnabled();
                }

                // Push contact parameters are added only when the resource flag is on, a token
                // exists and the config's push_notification flag is true.
                if (resources.getBoolean(R.bool.enable_push_id)) {
                    String regId = SettingsManager.getPushToken();
                    String appId = resString(R.string.push_sender);

                    if (regId != null && SettingsManager.getConfig().getBool("app", "push_notification", false)) {
                        String contactInfos = "app-id=" + appId + ";pn-type=google;pn-tok=" + regId;
                        builder.setContactParams(contactInfos);
                    }
                }

                // A build failure is only printed; the loop still goes on to the default-selection
                // step.
                try {
                    builder.build();
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }

                // The loop index is used as a position in the core's list; the bounds check skips
                // selection when fewer configs exist than i+1.
                if (isDefault) {
                    LinphoneProxyConfig[] proxyConfigs = CallManager.getCore().getProxyConfigList();

                    if (i >= 0 && i < proxyConfigs.length) {
                        CallManager.getCore().setDefaultProxyConfig(proxyConfigs[i]);
                    }
                }
            }
        }

        // Cleaning old settings
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in the default preferences, including the account keys read above;
        // commit writes synchronously.
        editor.clear();
        editor.commit();
    }

    private String resString(int resId) {

        return resources.getString(resId);
    }

    /**
     * The preference key is the text of the given string resource.
     */
    private boolean resBool(int resId, boolean defValue) {

        return preferences.getBoolean(resources.getString(resId), defValue);
    }

    private String resPrefString(int resId) {

        // Returns null when the preference is absent.
        return preferences.getString(resources.getString(resId), null);
    }

    private String prefString(String key) {

        return preferences.getString(key, null);
    }
}
