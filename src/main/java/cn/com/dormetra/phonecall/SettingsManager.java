/*
 * Reads and writes call-engine settings through the LpConfig of the running core, and edits the
 * core's SIP proxy configs and auth info. The config is cached in a static field that load fills
 * from CallManager.getCore; getInstance and initialize both call load, so the cache picks up a
 * core created after the first read. Two builders add accounts: AccountBuilder creates a new
 * account and makes it the default, and ProxyConfigBuilder builds one from stored values with a
 * display name, transport and contact parameters.
 */
package cn.com.dormetra.phonecall;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.LpConfig;

/**
 * The call engine's settings, kept in the core's LpConfig, and its SIP accounts. Callers bind it
 * to the running core through getInstance(), initialize() or load() before reading the config.
 */
public final class SettingsManager {

    private static SettingsManager instance;
    /**
     * Null until load finds a core, and every accessor below needs it set.
     */
    private static LpConfig config;

    private SettingsManager() {
    }

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        // load runs on every getInstance call, not only on creation, so the cached config follows
        // the current core.
        load();
        return instance;
    }

    public static void initialize() {
        load();
    }

    public static synchronized void load() {
        LinphoneCore lc = CallManager.getCore();
        // With no core, the config already cached, possibly null, is kept.
        if (lc != null) {
            config = lc.getConfig();
        }
    }

    public static LpConfig getConfig() {
        return config;
    }

    public static boolean isSoftwareCodec() {
        return config.getBool("video", "software_codec", false);
    }

    public static boolean isAutoAcceptVideo() {
        return config.getBool("video", "automatically_accept", false);
    }

    public static void setAutoLogin(boolean autoLogin) {
        config.setBool("app", "auto_login", autoLogin);
    }

    public static void setAutoAnswer(boolean autoAnswer) {
        config.setBool("app", "auto_answer", autoAnswer);
    }

    public static void setServerAddress(String address) {
        config.setString("app", "server_address", address);
    }

    public static void setRegistrationServer(String address) {
        config.setString("app", "registration_server", address);
    }

    /** Null: no push service hands out a token here. */
    public static String getPushToken() {
        return config.getString("app", "push_notification_regid", null);
    }

    public static int getAccountCount() {
        // Needs a running core; CallManager.getCore is null before start.
        return CallManager.getCore().getProxyConfigList().length;
    }

    /**
     * Points the first account at another SIP server (host:port) with new credentials, keeping the
     * proxy's transport, and registers again.
     */
    public static void updateAccount(String username, String password, String hostPort) {
        LinphoneCore lc = CallManager.getCore();
        LinphoneProxyConfig[] cfgs = lc.getProxyConfigList();
        // With no accounts nothing is changed and nothing registers again.
        if (cfgs.length == 0) {
            return;
        }
        LinphoneProxyConfig cfg = cfgs[0];
        cfg.setIdentity("sip:" + username + "@" + hostPort);
        String proxy = cfg.getProxy();
        // Parameters from the first ';' of the old proxy are carried over: with proxy
        // sip:old:5060;transport=tcp and hostPort new:5070 the proxy becomes
        // sip:new:5070;transport=tcp, while a proxy without ';', or a null one, gives just
        // sip:new:5070.
        int params = proxy == null ? -1 : proxy.indexOf(';');
        cfg.setProxy("sip:" + hostPort + (params < 0 ? "" : proxy.substring(params)));
        // Credentials are added with hostPort as the domain, then refreshRegisters registers
        // again.
        lc.addAuthInfo(username, password, hostPort);
        lc.refreshRegisters();
    }

    /** A new SIP account, registered and made the default. */
    public static final class AccountBuilder {
        private final LinphoneCore lc;
        private String username;
        private String password;
        private String sipHost;
        private String proxy;

        public AccountBuilder(LinphoneCore lc) {
            this.lc = lc;
        }

        /**
         * Stores the value as the account's username.
         */
        public AccountBuilder setLoginHost(String username) {
            this.username = username;
            return this;
        }

        /**
         * Stores the value as the account's password.
         */
        public AccountBuilder setDomain(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setSipHost(String sipHost) {
            this.sipHost = sipHost;
            return this;
        }

        public AccountBuilder setProxy(String proxy) {
            this.proxy = proxy;
            return this;
        }

        public void saveNewAccount() throws LinphoneCoreException {
            String identity = "sip:" + username + "@" + sipHost;
            String proxyUri = proxy != null ? proxy : "sip:" + sipHost;
            lc.addAuthInfo(username, password, sipHost);
            LinphoneProxyConfig cfg = lc.createProxyConfig(identity, proxyUri, null, true);
            lc.addProxyConfig(cfg);
            // Made the default so that CallManager.connect resolves bare user names against this
            // account's domain.
            lc.setDefaultProxyConfig(cfg);
        }
    }

    /** An account from stored preferences. */
    public static final class ProxyConfigBuilder {
        private final LinphoneCore lc;
        private String username;
        private String displayName;
        private String password;
        private String domain;
        private String outboundProxy;
        private String transport;
        private boolean enabled;
        private String contactParams;

        public ProxyConfigBuilder(LinphoneCore lc) {
            this.lc = lc;
        }

        /**
         * Stores the value as the username.
         */
        public ProxyConfigBuilder setIdentity(String username) {
            this.username = username;
            return this;
        }

        public ProxyConfigBuilder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        /**
         * Stores the value as the password.
         */
        public ProxyConfigBuilder setAuthUser(String password) {
            this.password = password;
            return this;
        }

        public ProxyConfigBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public ProxyConfigBuilder setOutboundProxy(String outboundProxy) {
            this.outboundProxy = outboundProxy;
            return this;
        }

        public ProxyConfigBuilder setTransport(String transport) {
            this.transport = transport;
            return this;
        }

        /**
         * Without this call the config is created with enabled false.
         */
        public ProxyConfigBuilder setEnabled() {
            this.enabled = true;
            return this;
        }

        public ProxyConfigBuilder setContactParams(String contactParams) {
            this.contactParams = contactParams;
            return this;
        }

        public void build() throws LinphoneCoreException {
            String uri = "sip:" + username + "@" + domain;
            String identity = displayName == null || displayName.length() == 0 ? uri : "\"" + displayName + "\" <" + uri + ">";
            // A non-empty outbound proxy replaces the domain as the proxy host; sip: is added only
            // when missing and the transport is appended lowercased, so domain example.org with
            // transport TCP gives sip:example.org;transport=tcp.
            String host = outboundProxy == null || outboundProxy.length() == 0 ? domain : outboundProxy;
            String proxy = (host.startsWith("sip:") ? host : "sip:" + host)
                    + (transport == null || transport.length() == 0 ? "" : ";transport=" + transport.toLowerCase());
            if (password != null) {
                // Auth info is added only when a password was set.
                lc.addAuthInfo(username, password, domain);
            }
            LinphoneProxyConfig cfg = lc.createProxyConfig(identity, proxy, null, enabled);
            if (contactParams != null) {
                cfg.setContactParameters(contactParams);
            }
            lc.addProxyConfig(cfg);
        }
    }
}
