/*
 * Downloads run by DownloadManager take the manager at construction and an id of the form DL plus
 * a counter when started. canStart keeps a queued download waiting until the network is up, a
 * transfer is attached and, unless the device check is skipped, the source device is found in
 * state 3.
 */
package com.altarel.IMP.transfermanager;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.Logger;
import com.altarel.util.NetworkMonitor;

/**
 * Base class for download handlers
 */
public abstract class Download extends BaseTransfer {

	/**
	 * Shared by all downloads. start takes the current value and then increments it, giving DL0,
	 * DL1 and so on.
	 */
	protected static int nextId;

	protected DownloadManager manager;
	/**
	 * Byte position to resume from. FileDownload seeks its file here and requests a Range starting
	 * at it.
	 */
	protected long offset;

	protected Download() {
        manager = DownloadManager.getInstance();
	}
	
	public void setOffset(long offset) {
		this.offset = offset;
	}

    @Override
	public synchronized void start() {
        super.start();

        transferId = "DL" + nextId++;

        // Pushes the current source URL, stream URL and headers to the attached transfer once the
        // download starts.
        if (transfer != null) {
            transfer.onUrlUpdated(sourceUrl, streamUrl, headers);
        }

	}
	
	public void stop() {
        super.stop();
    }
	
	public void enqueue() {
		manager.enqueue(this);
	}

    public boolean canStart() {
        boolean canStart = true;

        if (!NetworkMonitor.getInstance().isConnected() || transfer == null) {
            Logger.logVerbose("RP-Transfer", "download waiting for network");
            canStart = false;
        } else if (!TransferManager.getInstance().skipsDeviceCheck()) {
            // wait for device connection if this item is actually coming from the device
            String deviceId = transfer.getSourceDeviceId();
            Device device = DeviceManager.getInstance().findByName(deviceId);
            // A device missing by name or in any other state keeps the download queued.
            if (device == null || device.getState() != 3) {
                Logger.logVerbose("RP-Transfer", "download waiting for cloud");
                canStart = false;
            }
        }

        return canStart;
    }

    /**
	 * Does nothing; subclasses provide the actual transfer work.
	 */
	@Override
	public void run() {		
	}
}
