/*
 * Supplies the hardware serial under the key "serial"; below Gingerbread it returns null, since
 * Build.SERIAL is not read there.
 */
package unnamed;

import android.os.Build;

public final class SerialIdProvider extends DeviceIdProvider {
    public SerialIdProvider() {
        super("serial");
    }

    @Override
    public String readValue() {
        String id = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            id = Build.SERIAL;
        }
        return id;
    }
}
