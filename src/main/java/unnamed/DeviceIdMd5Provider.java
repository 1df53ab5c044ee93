/*
 * Supplies, under the key "idmd5", the device-id MD5 that DeviceUtils computes from the context
 * given at construction.
 */
package unnamed;

import android.content.Context;

public final class DeviceIdMd5Provider extends DeviceIdProvider {
    private Context context;

    public DeviceIdMd5Provider(Context context) {
        super("idmd5");

        this.context = context;
    }

    @Override
    public String readValue() {
        return DeviceUtils.getDeviceIdMd5(context);
    }
}
