/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneCoreFactoryImpl: makes the engine
 * stand-in (LinphoneCoreImpl) and file-backed LpConfig objects.
 */
package org.linphone.core;

public class LinphoneCoreFactoryImpl {

    private static LinphoneCoreFactoryImpl instance;

    public static synchronized LinphoneCoreFactoryImpl instance() {
        if (instance == null) {
            instance = new LinphoneCoreFactoryImpl();
        }
        return instance;
    }

    public LpConfig createLpConfig(String file) {
        return new LpConfig(file);
    }

    /**
     * The core reads and writes its settings in userConfig; factoryConfig, userData and context
     * are accepted for the SDK's shape and not needed here.
     */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
                                           Object userData, Object context) throws LinphoneCoreException {
        if (listener == null) {
            throw new LinphoneCoreException("No listener");
        }
        return new LinphoneCoreImpl(listener, createLpConfig(userConfig));
    }
}
