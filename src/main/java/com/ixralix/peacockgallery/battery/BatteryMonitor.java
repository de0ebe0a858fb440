/*
 * Reads the battery charge as a percentage from the sticky battery broadcast, without keeping a
 * receiver registered.
 */
package com.ixralix.peacockgallery.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryMonitor {

    /** The level in percent from the sticky battery broadcast, -1 when unknown. */
    public static float batteryPercent(Context context) {
        // With a null receiver this only returns the last sticky intent, or null if none was sent.
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (null == status) {
            return -1f;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1f;
        }
        // For example, level 54 with scale 100 gives 54.0, and level 3 with scale 4 gives 75.0.
        return level * 100f / scale;
    }
}
