/*
 * Records transfers as snapshots. When run, it polls every 500 ms until each awaited device is
 * found and in state 3, or until 5 seconds pass. It then shows a toast that summarises the
 * snapshot states, and rebuilds each transfer from its matching media library item and re-enqueues
 * it. captureTransfers must be called before run, because run reads snapshots, and the devices set
 * must also be non-null by then. Device lookups are written back into the set's entries, so later
 * passes reuse them.
 */
package com.altarel.IMP.transfermanager.pending;

import android.os.SystemClock;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.TransferNotifier;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.ToastManager;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Measurable;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Waits for the devices to appear, shows a message about the transfer states 
 *  and then resumes the captured transfers.
 */
public abstract class PendingTransfersTask implements Runnable {

	protected String sourceId;
	protected ArrayList<TransferSnapshot> snapshots;
	
	// devices to wait for, keyed by device id
	protected Set<Map.Entry<String, Device>> devices;

	/**
	 * Subclass calls this to specify all transfers that it needs to be resumed.
	 * 
	 * @param transfers
	 * @param sourceId
	 */
	public void captureTransfers(List<Transfer> transfers, String sourceId) {
		
		this.sourceId = sourceId;
		
		// create snapshots of the transfers
		snapshots = new ArrayList<TransferSnapshot>();

		// Each call replaces any earlier snapshot list. An empty list gives a summary with a total
		// of zero and resumes nothing.
		for (Transfer t : transfers) {
			
			TransferSnapshot snapshot = new TransferSnapshot();
			snapshot.persistentId = t.getSourceItem().getPersistentID();
			snapshot.globalPersistentId = t.getSourceItem().getGlobalPersistentID();
			snapshot.deviceId = t.getSourceDeviceId();
			// Field names differ from the getters that supply them, but the snapshot's getters
			// below return each value under the transfer getter's name. For example, name holds
			// getLocalDeviceId and is returned by getLocalDeviceId.
			snapshot.name = t.getLocalDeviceId();
			snapshot.kind = t.getRemoteDeviceFlags();
			snapshot.status = t.getLocalDeviceFlags();
			snapshot.title = t.getRemoteDeviceName();
			snapshot.subtitle = t.getLocalDeviceName();
			snapshot.dataFlags = t.getRetryCount();
			snapshot.state = t.getFlags();
			snapshot.subState = t.getState();
			snapshot.errorCode = t.getPhase();
			snapshot.createdAt = t.getLastChange();
			snapshot.sourceUrl = t.getSourceName();
			snapshot.totalBytes = t.getStartOffset();
			snapshot.thumbnailUrl = t.getStreamUrl();
			snapshot.pageUrl = t.getThumbnailUrl();
			snapshot.largeImageUrl = t.getPreviewUrl();
			snapshot.previewUrl = t.getArtworkUrl();
			snapshot.downloadUrl = t.getDescription();
			snapshot.streamUrl = t.getDetail();
			
			// When extraInfo is null, bytesDone and bytesWritten keep their default of 0.
			Measurable extraInfo = t.getExtraInfo();
			if (extraInfo != null) {
				snapshot.bytesDone = extraInfo.getMinimum();
				snapshot.bytesWritten = extraInfo.getMaximum();
			}
			
			snapshot.label = t.getSubtitle();
			snapshot.priority = t.getProgressStep();
			snapshot.retries = t.getPriority();
			snapshot.flagsExtra = t.getDefaultProfile();
	
			snapshots.add(snapshot);
		}
	}
	
	@Override
	public void run() {
		
		// elapsedRealtime is monotonic, so changes to the wall clock cannot stretch or shorten the
		// 5-second limit.
		long start = SystemClock.elapsedRealtime();
		
		// check for devices to appear within the first 5 seconds
		boolean resolved = false;
		while (!resolved) {
			// Each pass starts by assuming every device is ready. Any entry that is missing or not
			// in state 3 clears the flag.
			resolved = true;
			
			for (Map.Entry<String, Device> entry : devices) {
				
				Device device = entry.getValue();
				// An empty entry is looked up by its key through findByName, and the result, even
				// null, is stored back. A device found once is therefore not searched for again.
				if (device == null) {
					device = DeviceManager.getInstance().findByName(entry.getKey());
					entry.setValue(device);
				}
				
				if (device != null) {
					// 3: device connected
					if (device.getState() != 3) {
						resolved = false;
					}
				}
				else {
					resolved = false;
				}
			}
			
			// The summary is shown either when every device is ready or once more than 5000 ms
			// have passed. An empty devices set resolves on the first pass. In both cases the
			// transfers are resumed afterwards.
			if (resolved || SystemClock.elapsedRealtime() - start > 5000) {

				// analyze transfer status and count completed and failed transfers
				int canceled = 0;
				int paused = 0;
				int active = 0;
				int failed = 0;
				int completed = 0;
				
				int total = 0;
				
				for (TransferSnapshot t : snapshots) {
					
					// The masks are tested in this order, so each snapshot lands in at most one
					// bucket, the first that matches. For example, state 0x6 counts as paused, not
					// active. A snapshot that matches none is still counted in total.
					if ((t.state & 0x81) != 0)
						++canceled;
					else if ((t.state & 0x2) != 0)
						++paused;
					else if ((t.state & 0x4) != 0)
						++active;
					else if ((t.state & 0x128) != 0)
						++failed;
					else if ((t.state & 0x10) != 0)
						++completed;
					
					++total;
				}
				
				// show message about transfer statuses
				String msg = TransferManager.getInstance().buildStatusMessage(canceled, paused, active, failed, completed, total);
				// The waiting note is added only when the time limit, not readiness, ended the
				// wait.
				if (!resolved) {
					msg = msg + "\n" + ApplicationHolder.getInstance().getContext().getString(
							R.string.transfermanager_waiting_for_connection);
				}
				
				ToastManager.getInstance().showMessage(msg);
				
				break;
			}
			else {
				try {
					// An interrupt is ignored, and polling continues until readiness or the limit.
					Thread.sleep(500);
				} catch (InterruptedException e) {}
			}
		}

		// resume the captured transfers
		resumeTransfers();
	}
	
	private void resumeTransfers() {
		
		// create transfer for each item, re-enqueue and notify
		for (TransferSnapshot snapshot : snapshots) {
			// The query uses the global id. The loop takes the first result whose local persistent
			// id and device id also match, so at most one transfer is re-enqueued per snapshot.
			MediaLibraryQuery predicate = MediaLibraryQuery.forPersistentId(snapshot.globalPersistentId);
			for (MediaItem mi : MediaLibrary.getInstance().<MediaItem>queryEntities(predicate)) {
				
				if (mi.getPersistentID().equals(snapshot.persistentId) && mi.getDeviceID().equals(snapshot.deviceId)) {
					Transfer t = Transfer.createFromRecord(snapshot, mi);
					// createFromRecord may return null. The item is then skipped with no enqueue
					// or notification, but the search for that snapshot still stops.
					if (t != null) {
						TransferManager.getInstance().enqueueTransfer(t);
						
						// notify about the resumed item
						Set<MediaEntity> transfersSet = new HashSet<>();
						transfersSet.add(mi);
						// Each resumed item is reported as its own one-item batch, tagged with the
						// local device id held in name.
						TransferNotifier.getInstance().trackBatch(transfersSet, snapshot.getLocalDeviceId());
					}
					
					break;
				}
			}
		}
	
	}
	
	/**
	 * To be implemented by subclass.
	 */
	public abstract void onFinished();
	
	/**
	 * Snapshot of a transfer's state, used to recreate the transfer later.
	 */
	public class TransferSnapshot implements com.altarel.IMP.transfermanager.pending.records.TransferSnapshot {

		/**
		 * captureTransfers fills these fields. The getters expose them as the records interface
		 * expects, so Transfer.createFromRecord can rebuild the transfer.
		 */
		String persistentId;
		String globalPersistentId;
		String deviceId;
		String name;
		int kind;
		int status;
		String title;
		String subtitle;
		int dataFlags;
		int state;
		int subState;
		int errorCode;
		long createdAt;
		String sourceUrl;
		long totalBytes;
		String thumbnailUrl;
		String pageUrl;
		String largeImageUrl;
		String previewUrl;
		String downloadUrl;
		String streamUrl;
		long bytesDone;
		long bytesWritten;
		String label;
		int priority;
		int retries;
		int flagsExtra;
		
		public int getKind() {
			return kind;
		}
		public String getDeviceId() {
			return deviceId;
		}
		public int getStatus() {
			return status;
		}
		public String getName() {
			return name;
		}
		/**
		 * getState and getSubState both return subState, which was captured from the transfer's
		 * getState. getFlags returns state.
		 */
		public int getState() {
			return subState;
		}
		public int getSubState() {
			return subState;
		}
		public int getErrorCode() {
			return errorCode;
		}
		public URL getThumbnailUrl() {
			// These URL getters return null when the stored string fails IMPUtil.isNotEmpty,
			// instead of building a URL. They read the fields as captureTransfers fills them.
			return IMPUtil.isNotEmpty(pageUrl) ? new URL(pageUrl) : null;
		}
		public URL getPageUrl() {
			return IMPUtil.isNotEmpty(pageUrl) ? new URL(pageUrl) : null;
		}
		public URL getLargeImageUrl() {
			return IMPUtil.isNotEmpty(largeImageUrl) ? new URL(largeImageUrl) : null;
		}
		public URL getPreviewUrl() {
			// getPreviewUrl and getLargeImageUrl both read largeImageUrl, which holds the
			// transfer's preview URL.
			return IMPUtil.isNotEmpty(largeImageUrl) ? new URL(largeImageUrl) : null;
		}
		public URL getDownloadUrl() {
			return IMPUtil.isNotEmpty(downloadUrl) ? new URL(downloadUrl) : null;
		}
		/**
		 * getStreamUrl reads thumbnailUrl, which captureTransfers fills from the transfer's stream
		 * URL.
		 */
		public URL getStreamUrl() {
			return IMPUtil.isNotEmpty(thumbnailUrl) ? new URL(thumbnailUrl) : null;
		}
		public long getTotalBytes() {
			return totalBytes;
		}
		public String getTitle() {
			return title;
		}
		public String getSubtitle() {
			return subtitle;
		}
		public String getLabel() {
			return label;
		}
		/**
		 * getPriority and getRetries both return retries, which holds the transfer's getPriority
		 * value.
		 */
		public int getPriority() {
			return retries;
		}
		public int getRetries() {
			return retries;
		}
		public String getSourceDeviceId() {
			return deviceId;
		}
		public String getLocalDeviceId() {
			return name;
		}
		public int getRemoteDeviceFlags() {
			return kind;
		}
		public int getLocalDeviceFlags() {
			return status;
		}
		public String getRemoteDeviceName() {
			return title;
		}
		public String getLocalDeviceName() {
			return subtitle;
		}
		public int getPhase() {
			return errorCode;
		}
		public int getFlags() {
			return state;
		}
		public long getStartOffset() {
			return totalBytes;
		}
		public URL getArtworkUrl() {
			return IMPUtil.isNotEmpty(previewUrl) ? new URL(previewUrl) : null;
		}
		/**
		 * getTempFileUrl and getDownloadUrl both read downloadUrl, which was captured from the
		 * transfer's description.
		 */
		public URL getTempFileUrl() {
			return IMPUtil.isNotEmpty(downloadUrl) ? new URL(downloadUrl) : null;
		}
		public URL getTargetFileUrl() {
			return IMPUtil.isNotEmpty(streamUrl) ? new URL(streamUrl) : null;
		}
		/**
		 * Returns sourceUrl, which was captured from the transfer's getSourceName.
		 */
		public String getSourceId() {
			return sourceUrl;
		}
		public int getExtraFlags() {
			return flagsExtra;
		}
	};
}
