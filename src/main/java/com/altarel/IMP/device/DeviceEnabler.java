/*
 * Sets the enabled property on the given device, if there is one, then reports that device,
 * possibly null, to the session listener.
 */
package com.altarel.IMP.device;

import android.content.Context;

/**
 * A minimal {@link DeviceSession} used to enable a device.
 */
public class DeviceEnabler extends DeviceSession {
    private Device device;

    public DeviceEnabler(Context context, Device device) {
        super(context);

        this.device = device;
    }

    @Override
    public void start() {
        if (device != null) {
            device.setProperty(true, "dev.prop.enabled");
        }

        notifyListener(device);
    }
}
