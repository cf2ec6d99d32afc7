/*
 * Keeps one reference-counted, process-wide manager that owns a fixed list of device sessions and
 * a registry of the devices they report. Each initialize call adds a reference and creates the
 * manager on the first one; each release removes one and shuts the manager down when the count
 * reaches zero. Sessions report through the SessionListener callbacks: additions and removals
 * build new list and map objects under the instance lock instead of editing the old ones, and each
 * addition posts a "devman.didDiscoverDevice" notification. The lookups filter that registry by id
 * bits, state, key, root path or URL, and setRunning starts or stops every session together.
 */
package com.altarel.IMP.device;

import android.content.Context;
import android.util.Pair;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.cloud.RtaCloudDevice;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.device.local.LocalDeviceSession;
import com.altarel.util.NotificationCenter;
import com.altarel.util.PathUtils;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DeviceManager implements DeviceSession.SessionListener {
    private static DeviceManager instance;
    /**
     * Number of initialize calls not yet matched by release; it is only changed while holding the
     * class lock.
     */
    private static volatile int refCount = 0;
    /**
     * Only while running (or discovering) are session reports accepted by onDeviceDiscovered.
     */
    private boolean running;
    private boolean discovering;
    private final Context context;
    /**
     * Sessions in construction order, which is also the order setRunning starts and stops them.
     */
    private ArrayList<DeviceSession> scanners;
    /**
     * Registered devices in discovery order; add and remove swap in a new list, so a caller still
     * holding the old one sees no change.
     */
    private ArrayList<Device> devices;
    /**
     * Same devices keyed by getKey, replaced together with devices so the two stay in step.
     */
    private HashMap<String, Device> devicesByName;

    public static void initialize(Context context) {
        initialize(context, false);
    }

    /**
     * Later calls only add a reference: the clear flag of a second call has no effect because the
     * existing instance is kept. The application context is stored so the manager does not hold on
     * to an activity.
     */
    public static synchronized void initialize(Context context, boolean clearDeviceAutoConnectSettings) {
        if (refCount == 0) {
            instance = new DeviceManager(context.getApplicationContext(),
                    clearDeviceAutoConnectSettings);
        }
        ++refCount;
    }

    /**
     * Returns null before the first initialize and after the final release.
     */
    public static DeviceManager getInstance() {
        return instance;
    }

    public static void release() {
        DeviceManager toShutdown = null;
        synchronized (DeviceManager.class) {
            // Clamping to zero keeps an extra release from leaving a negative count that the next
            // initialize would not bring back to zero.
            if (--refCount <= 0) {
                toShutdown = (instance != null) ? instance : null;
                refCount = 0;
                instance = null;
            }
        }
        // Shutdown runs after leaving the class lock, and any exception from it is dropped so
        // release itself does not throw.
        if (toShutdown != null) {
            try {
                toShutdown.shutdown();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Each device is wrapped in a session whose listener is this manager; the local session is
     * registered directly as it is already a session.
     */
    private DeviceManager(Context context, boolean clearDeviceAutoConnectSettings) {
        this.context = context;
        scanners = new ArrayList<DeviceSession>();
        devices = new ArrayList<Device>();
        devicesByName = new HashMap<String, Device>();

        AppSandboxDevice appSandboxDevice = new AppSandboxDevice(context);
        DeviceEnabler appSandboxDeviceEnabler = new DeviceEnabler(context, appSandboxDevice);
        appSandboxDeviceEnabler.setListener(this);
        scanners.add(appSandboxDeviceEnabler);

        AppTransientDevice appTransientDevice = new AppTransientDevice(context);
        DeviceEnabler appTransientDeviceEnabler = new DeviceEnabler(context, appTransientDevice);
        appTransientDeviceEnabler.setListener(this);
        scanners.add(appTransientDeviceEnabler);

        SandboxDevice sandBoxDevice = new SandboxDevice(context);
        DeviceEnabler sandBoxDeviceEnabler = new DeviceEnabler(context, sandBoxDevice);
        sandBoxDeviceEnabler.setListener(this);
        scanners.add(sandBoxDeviceEnabler);

        LocalDeviceSession localDevice = new LocalDeviceSession(context);
        localDevice.setListener(this);
        scanners.add(localDevice);

        RtaCloudDevice rtaCloudDevice = new RtaCloudDevice(context);
        DeviceEnabler rtaCloudDeviceEnabler = new DeviceEnabler(context, rtaCloudDevice);
        rtaCloudDeviceEnabler.setListener(this);
        scanners.add(rtaCloudDeviceEnabler);

        // The partner cloud device only joins the sessions when the configuration requires profile
        // completion.
        if (ConfigManager.getConfig().isProfileCompletionRequired()) {
            PartnerCloudDevice partnerCloudDevice = new PartnerCloudDevice(context);
            // Auto-connect is set to the inverse of the clear flag: passing true to initialize
            // stores false here.
            partnerCloudDevice.setProperty(!clearDeviceAutoConnectSettings,
                    "dev.prop.autoconnect");
            DeviceEnabler partnerCloudDeviceEnabler = new DeviceEnabler(context, partnerCloudDevice);
            partnerCloudDeviceEnabler.setListener(this);
            scanners.add(partnerCloudDeviceEnabler);
        }

        GenericRemoteDevice remoteDevice = new GenericRemoteDevice(context);
        // Same auto-connect rule as the partner device, applied unconditionally.
        remoteDevice.setProperty(!clearDeviceAutoConnectSettings, "dev.prop.autoconnect");
        DeviceEnabler remoteDeviceEnabler = new DeviceEnabler(context, remoteDevice);
        remoteDeviceEnabler.setListener(this);
        scanners.add(remoteDeviceEnabler);
    }

    /**
     * A device matches when its id shares any bit with flags, e.g. id 0x0100 against flags 0x0101
     * gives 0x0100, non-zero; the first match in discovery order wins.
     */
    public Device findFirstWithFlags(int flags) {
        synchronized (this) {
            for (Device d : devices) {
                if ((d.getId() & flags) != 0)
                    return d;
            }
        }
        return null;
    }

    /**
     * Same any-bit test as findFirstWithFlags, returning every match in a new list the caller may
     * change.
     */
    public ArrayList<Device> findAllWithFlags(int flags) {
        synchronized (this) {
            ArrayList<Device> result = new ArrayList<Device>(devices.size());
            for (Device d : devices) {
                if ((d.getId() & flags) != 0)
                    result.add(d);
            }
            return result;
        }
    }

    public synchronized Device findByName(String name) {
        return devicesByName.get(name);
    }

    /**
     * Adds a second condition to the any-bit test: the device state must equal 3.
     */
    public ArrayList<Device> findAllOfKind(int flags) {
        synchronized (this) {
            ArrayList<Device> result = new ArrayList<Device>(devices.size());
            for (Device d : devices) {
                if ((d.getId() & flags) != 0 && d.getState() == 3)
                    result.add(d);
            }
            return result;
        }
    }

    /**
     * Same filter as findAllOfKind but returns the devices' keys, the values findByName accepts.
     */
    public ArrayList<String> getNamesOfKind(int flags) {
        synchronized (this) {
            ArrayList<String> result = new ArrayList<String>(devices.size());
            for (Device d : devices) {
                if ((d.getId() & flags) != 0 && d.getState() == 3)
                    result.add(d.getKey());
            }
            return result;
        }
    }

    // Local device root paths, longest first, so the most specific root matches first
    private ArrayList<Pair<String, Device>> sortedFilePaths() {
        // Runs inside findDeviceForPath's lock; the nested synchronized block in findAllWithFlags
        // re-enters the same monitor.
        final List<Device> allLocalDevices = findAllWithFlags(33795);
        ArrayList<Pair<String, Device>> paths = new ArrayList<Pair<String, Device>>();
        for (Device d : allLocalDevices) {
            // Devices that pass the flag test but are not local have no root folder and are
            // skipped.
            if (!(d instanceof LocalDevice))
                continue;
            File path = ((LocalDevice) d).getRootDir();
            String pathString;
            // If resolving the canonical path fails, the absolute path is used so the device still
            // takes part in matching.
            try {
                pathString = path.getCanonicalPath();
            } catch (Exception ex) {
                pathString = path.getAbsolutePath();
            }
            paths.add(new Pair<String, Device>(pathString, d));
        }
        Collections.sort(paths, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByLength((Pair<String, Device>) lhs,
                        (Pair<String, Device>) rhs);
            }

            public int compareByLength(Pair<String, Device> lhs,
                    Pair<String, Device> rhs) {
                // Subtracting lhs from rhs sorts in descending length: "/a/b" against "/a" gives 2
                // - 4 = -2, so "/a/b" is placed first.
                return rhs.first.length() - lhs.first.length();
            }
        });
        return paths;
    }

    /**
     * Given roots "/sdcard" and "/sdcard/Music", the path "/sdcard/Music/x.mp3" matches
     * "/sdcard/Music" because longer roots are tried first. Returns null when no root contains the
     * path; an IOException from canonicalizing the argument reaches the caller.
     */
    public LocalDevice findDeviceForPath(String path) throws IOException {
        LocalDevice device = null;
        synchronized (this) {
            ArrayList<Pair<String, Device>> paths = sortedFilePaths();
            String canonicalPath = new File(path).getCanonicalPath();
            for (Pair<String, Device> p : paths) {
                // A root matches when it equals the path or when PathUtils.isChildPath reports the
                // path lies under it.
                if (canonicalPath.equals(p.first) || PathUtils.isChildPath(canonicalPath, p.first)) {
                    device = (LocalDevice) p.second;
                    break;
                }
            }
        }
        return device;
    }

    /**
     * Compares dirname with each local device's getDirName, among devices sharing a bit with
     * 0x8403; null if none matches.
     */
    public LocalDevice findLocalDevice(String dirname) {
        synchronized (this) {
            for (Device d : devices) {
                if ((d.getId() & 0x8403) == 0 || !(d instanceof LocalDevice))
                    continue;
                LocalDevice ld = (LocalDevice) d;
                if (dirname.equals(ld.getDirName()))
                    return ld;
            }
        }
        return null;
    }

    /**
     * Unlike the flag lookups this needs the id to equal 16384 exactly, so an id carrying any
     * other bit as well does not match.
     */
    public Device findPrimaryDevice() {
        synchronized (this) {
            for (Device d : devices)
                if (d.getId() == 16384)
                    return d;
        }
        return null;
    }

    /**
     * Exact id equality with 32768, as in findPrimaryDevice.
     */
    public Device findSecondaryDevice() {
        synchronized (this) {
            for (Device d : devices)
                if (d.getId() == 32768)
                    return d;
        }
        return null;
    }

    /**
     * The first device in discovery order whose canHandleUrl accepts the URL wins, so order
     * matters when several accept it.
     */
    public Device findByUrl(URL url) {
        synchronized (this) {
            for (Device d : devices)
                if (d.canHandleUrl(url))
                    return d;
        }
        return null;
    }

    public void setRunning(boolean running) {
        ArrayList<DeviceSession> toSignal = null;
        synchronized (this) {
            // A call that repeats the current state does nothing, so sessions are not started or
            // stopped twice.
            if (this.running != running) {
                this.running = running;
                // The sessions are copied under the lock and signalled after this method's own
                // synchronized block ends.
                toSignal = new ArrayList<DeviceSession>(scanners);
            }
        }
        if (toSignal != null) {
            for (DeviceSession session : toSignal) {
                if (running)
                    session.start();
                else
                    session.stop();
            }
        }
    }

    /**
     * A changed device goes through the discovery path, so it is added only if its key is not yet
     * registered and is otherwise ignored.
     */
    @Override
    public void onDeviceChanged(DeviceSession session, Device device) {
        onDeviceDiscovered(session, device);
    }

    public void onDeviceDiscovered(DeviceSession session, final Device device) {
        synchronized (this) {
            // Reports arriving while neither running nor discovering are dropped.
            if (!running && !discovering)
                return;
            String name = device.getKey();
            // A second device with a key already present is ignored and no notification is posted
            // for it.
            if (findByName(name) != null)
                return;
            // New list and map are built from the current ones and then swapped in, leaving any
            // earlier snapshot untouched.
            ArrayList<Device> allDevices = new ArrayList<Device>(devices);
            allDevices.add(device);
            HashMap<String, Device> byName = new HashMap<String, Device>(
                    devicesByName);
            byName.put(name, device);
            devices = allDevices;
            devicesByName = byName;
        }
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("device", device);
        // Posted outside the lock with the new device under the key "device".
        NotificationCenter.getInstance().postNotification("devman.didDiscoverDevice", info, this);
    }

    public void onDeviceRemoved(DeviceSession session, Device device) {
        // A null device is ignored.
        if (device == null) {
            return;
        }
        synchronized (this) {
            // The list drops the entry equal by reference, while the map below drops the entry by
            // key. Unlike discovery, removal posts no notification.
            ArrayList<Device> allDevices = new ArrayList<Device>(devices.size());
            for (Device d : devices) {
                if (d != device)
                    allDevices.add(d);
            }
            devices = allDevices;
            HashMap<String, Device> byName = new HashMap<String, Device>(
                    devicesByName);
            byName.remove(device.getKey());
            devicesByName = byName;
        }
    }

    /**
     * Called from release once the last reference is gone; afterwards the manager holds no
     * sessions or devices.
     */
    private void shutdown() {
        ArrayList<DeviceSession> sessions;
        ArrayList<Device> tobeClosed;
        synchronized (this) {
            // setRunning re-enters the monitor already held here, stopping every session if it was
            // running.
            setRunning(false);
            discovering = false;
            // Sessions and devices are copied before both lists are cleared, then closed after the
            // lock is left.
            sessions = new ArrayList<DeviceSession>(scanners);
            tobeClosed = new ArrayList<Device>(devices);
            scanners.clear();
            devices.clear();
        }
        for (DeviceSession s : sessions) {
            try {
                // The listener is detached first so a closing session does not call back into this
                // manager.
                s.setListener((DeviceSession.SessionListener) null);
                // Each close failure is swallowed so one failing session or device does not stop
                // the others from closing.
                s.close();
            } catch (Exception ex) {
                // we don't handle in case an exception is thrown
            }
        }
        for (Device device : tobeClosed) {
            try {
                device.close();
            } catch (Exception ex) {
                // we don't handle in case an exception is thrown
            }
        }
        // Shutdown also drops the shared cache, so the next manager starts with an empty one.
        SharedCache.destroy();
    }
}
