/*
 * Returns a random identifier for this install. It is created on the first call and read back from
 * private preferences on every later call.
 */
package com.sysalio.idiomguide;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 匿名设备 ID 提供者，仅生成随机 UUID 并持久化到 SharedPreferences。
 * 不读取 IMEI / MEID / AndroidID 等硬件标识。
 */
public final class DeviceIdProvider {
    private static final String PREFS_NAME = "idiom_guide_identity";
    private static final String KEY_DEVICE_ID = "anonymous_device_id";

    private DeviceIdProvider() {
    }

    public static String getOrCreate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String current = preferences.getString(KEY_DEVICE_ID, "");
        // A stored value that is empty or whitespace-only counts as absent and is replaced by a
        // new UUID.
        if (current != null && !current.trim().isEmpty()) {
            return current;
        }
        String created = UUID.randomUUID().toString();
        // `apply()` writes in the background, and the new value is returned at once without
        // waiting for the write to finish.
        preferences.edit().putString(KEY_DEVICE_ID, created).apply();
        return created;
    }
}
