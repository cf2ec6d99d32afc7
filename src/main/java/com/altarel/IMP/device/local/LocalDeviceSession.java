package com.altarel.IMP.device.local;

import android.content.Context;

import com.altarel.util.StorageVolumes;

import java.io.File;
import java.util.ArrayList;

/**
 * The session over the device's storage volumes: on start it makes a LocalDevice for the primary
 * volume (id 1, "local") and one for each other mounted volume (id 2), enables them and hands them
 * to the listener.
 */
public class LocalDeviceSession extends com.altarel.IMP.device.DeviceSession {
    private final ArrayList<LocalDevice> devices = new ArrayList<>();

    public LocalDeviceSession(Context context) {
        super(context);
    }

    @Override
    public void start() {
        if (devices.isEmpty()) {
            File primary = StorageVolumes.getExternalStorageRoot();
            devices.add(new LocalDevice(getContext(), 1, "local", "Device", primary));
            try {
                for (File root : StorageVolumes.getInstance().getVolumeRoots()) {
                    if (!root.equals(primary))
                        devices.add(new LocalDevice(getContext(), 2, "local:" + StorageVolumes.getInstance().getVolumeId(root.getPath()), "SD Card", root));
                }
            } catch (Exception e) {
                // only the primary volume is known
            }
        }
        for (LocalDevice device : devices) {
            device.setProperty(true, "dev.prop.enabled");
            notifyListener(device);
        }
    }

    @Override
    public void stop() {
        for (LocalDevice device : devices)
            device.setProperty(false, "dev.prop.enabled");
    }
}
