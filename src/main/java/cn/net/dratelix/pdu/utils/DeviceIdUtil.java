/*
 * Returns an identifier for the device, read from the system's ANDROID_ID setting.
 */
package cn.net.dratelix.pdu.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdUtil {
    /**
     * The device's ANDROID_ID, or a random UUID where it is empty.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            // A new UUID is made on each call and not saved, so every call gets a different value
            // while the setting is empty.
            id = UUID.randomUUID().toString();
        }
        return id;
    }
}
