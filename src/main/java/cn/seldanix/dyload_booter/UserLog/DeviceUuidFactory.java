package cn.seldanix.dyload_booter.UserLog;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** One UUID per device, made once and kept in SharedPreferences. */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "dyload_device_uuid";
    private static final String PREFS_DEVICE_UUID = "device_uuid";
    private String mUuid = null;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mUuid = prefs.getString(PREFS_DEVICE_UUID, null);
        // The UUID is made only when absent, so it survives restarts until the app data is
        // cleared.
        if (mUuid == null) {
            mUuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_DEVICE_UUID, mUuid).commit();
        }
    }

    public String getDeviceUuid() {return mUuid;}
}
