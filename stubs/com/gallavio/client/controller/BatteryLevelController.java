// Host stand-in: the host's battery state, read from Android's PowerManager.
package com.gallavio.client.controller;

import android.content.Context;
import android.os.PowerManager;

public class BatteryLevelController {

    public enum BatterySaverStatus {
        ON, OFF
    }

    private final Context context;

    public BatteryLevelController(Context context) {
        this.context = context;
    }

    public BatterySaverStatus getBatterySaverStatus() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode() ? BatterySaverStatus.ON : BatterySaverStatus.OFF;
    }
}
