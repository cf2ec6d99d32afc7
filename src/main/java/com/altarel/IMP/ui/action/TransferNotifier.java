package com.altarel.IMP.ui.action;

import android.content.res.Resources;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.ToastManager;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NetworkUtils;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * @class TransferNotifier
 * 
 * Notifies the user when a multiple item transfer is complete. The method
 * @c trackBatch should be called with the items of a multiple item transfer.
 * When all items have either been transferred, canceled or have had an error,
 * the user will be notified either by a toast message indicating
 * success or a popup providing information about the error.
 * 
 */

public class TransferNotifier implements NotificationObserver {
	
	/**
	 * Each batch maps "<globalPersistentID>_<deviceId>" to "pending", "completed", "failed" or
	 * "canceled". It also holds a "transferType" entry. Collection batches carry "collectionName"
	 * and further non-transfer entries.
	 */
	private List<HashMap<String, String>> pendingBatches;
	private static TransferNotifier instance;

	private String failedTitle;
	/**
	 * completedKind and completedTitle describe the most recent completed transfer. failedTitle
	 * describes the most recent failure. These are not tracked per batch.
	 */
	private int completedKind;
	private String completedTitle;

	
	/**
	 * TransferNotifier
	 */
	private TransferNotifier() {
		this.pendingBatches = new ArrayList<HashMap<String, String>>();
		
		// register for transfer state notifications
		NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
	}

	/**
	 * Get a reference to the singleton instance of the TransferNotifier
	 * @return the instance of the TransferNotifier
	 */ 
	public static TransferNotifier getInstance() {
		// Created on first use. The constructor registers this instance for
		// "transfer.state.change".
		if (instance == null) {
			instance = new TransferNotifier();
		}

		return instance;
	}

	/**
	 * Reset the notifier on shutdown
	 */
	public static void reset() {
		
		if (instance != null) {
			try {
				instance.release();
			} catch (Exception e) {
				// do nothing
			}
		}
	}
	
	private static String entryKey(MediaEntity item, String deviceId) {
		// The same item on two devices gives two distinct keys.
		return item.getGlobalPersistentID() + "_" + deviceId;
	}
	
	/**
	 * @param transfer the transfer act upon
	 * @return the key associated with the transfer
	 */
	public static String keyFor(Transfer transfer) {
		// This matches a tracked entry only when the transfer's device id equals the deviceID
		// passed to trackBatch.
		return entryKey(transfer.getSourceItem(), transfer.getLocalDeviceId());
	}
	
	/**
	 * Called when the singleton is released
	 * @throws java.io.IOException on unrecoverable error
	 */
	public void release() throws IOException {
		
		// clear out the singleton instance
		instance = null;
	}

	/**
	 * Starts tracking a batch of transfers
	 * @param items the media entities being transferred
	 * @param deviceID is the source of the transfers
	 */
	public void trackBatch(Set<MediaEntity> items, String deviceID) {

		// store the batch details
		HashMap<String, String> batch = buildBatchMap(items, deviceID);

		// add batch to the pending list
		this.pendingBatches.add(batch);
	}
	
	private HashMap<String, String> buildBatchMap(Set<MediaEntity> items, String deviceID) {
		
		HashMap<String, String> batch = new HashMap<String, String>();

		for (MediaEntity item : items) {
			// Items sharing a global persistent ID collapse into one entry, which makes the batch
			// smaller than the set.
			batch.put(TransferNotifier.entryKey(item, deviceID), "pending");
		}
		
		// add the transfer type to the batch details
		Device device = DeviceManager.getInstance().findByName(deviceID);
		
		// Local and remote devices both give "download". Any other lookup result stores a null
		// transferType.
		String type = null;
		if (device instanceof LocalDevice) {
			type = "download";
		} else if (device instanceof GenericRemoteDevice) {
			type = "download";
		}
		
		// This entry is counted by batch.size(), which is why onTransferStateChanged subtracts 1.
		batch.put("transferType", type);
		
		return batch;
	}

	/**
	 * Receive notification
	 * @see com.altarel.util.NotificationObserver#handleNotification(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void handleNotification(String notification, Object object, Object sender) {
		
		if (notification.equals("transfer.state.change")) {
			// The sender of this notification must be a Transfer.
			onTransferStateChanged((Transfer)sender);
		}
	}

	/**
	 * Called when a transfer state changes
	 * @param transfer is the transfer that has changed state
	 */
	private void onTransferStateChanged(Transfer transfer) {

		// get the key for the item 
		String key = TransferNotifier.entryKey(transfer.getSourceItem(), transfer.getLocalDeviceId());
		
		// State code 4 is recorded as "completed", 6 as "failed" and 5 as "canceled". Any other
		// code returns before any batch is touched.
		String state = null;

		// check to see if the transfer has completed
		if (transfer.getState() == 4) {
			MediaItem item = transfer.getSourceItem();
			// store both title and kind for use in progress messages.
			completedTitle = item.getAugmentedTitle();
			// Stored before the batch lookup, so completions outside any tracked batch also
			// overwrite these fields.
			completedKind = item.getMediaType();
			state = "completed";
		}
		
		// check to see if the transfer has failed
		else if (transfer.getState() == 6) {
			// store title for use in failure messages.
			failedTitle = transfer.getSourceItem().getAugmentedTitle();
			state = "failed";
		}
		
		// check to see if the transfer was canceled
		else if (transfer.getState() == 5) {
			state = "canceled";
		}
		
		// bail if we're not sure about the state of the transfer
		if (state == null) {
			return;
		}
			
		// look for the specified key in any of the pending batches
		HashMap<String, String> batch = null;
		// The loop does not stop at the first match. A key present in several batches is updated
		// in all of them, and the last one is the batch processed.
		for (HashMap<String, String> candidate : this.pendingBatches) {
			if (candidate.get(key) != null) {
				candidate.put(key, state);
				batch = candidate;
			}
		}
		
		// bail if batch is null
		if (batch == null) {
			return;
		}
		
		// determine if this is a collection download
		boolean cloudCatalogDownload = (batch.containsKey("collectionName"));
		
		// get number of transfers in the batch
		int count = batch.size();
		
		// a collection download has 3 extra entries in the batch, others only the transfer type
		if (cloudCatalogDownload) {
			// Converts the entry count to a transfer count. A plain batch with 5 entries holds 4
			// transfers, and a collection batch with 7 entries holds 4.
			count -= 3;
		} else {
			count -= 1;
		}
		
		// count the number of pending transfers in the batch
		int pending = 0;

		for (String url : batch.keySet()) {
			if ("pending".equals(batch.get(url))) {
				pending += 1;
			}
		}
		
		// if no pending transfers exist in the batch, all transfers are done and we can notify the user, tear down the temporary data
		if (pending == 0) {
			
			// remove the batch of transfers
			this.pendingBatches.remove(batch);

			// count how many of each type to account for all situations
			int failed = 0;
			int completed = 0;
			int canceled = 0;
						
			for (String url : batch.keySet()) {				
				String itemState = batch.get(url);

				// count number of failed items
				if ("failed".equals(itemState)) {
					 failed += 1;
				}
				
				// count number of completed items
				if ("completed".equals(itemState)) {
					 completed += 1;
				}
				
				// count number of canceled items
				if ("canceled".equals(itemState)) {
					canceled += 1;
				}
				
			}
			
			// fetch the application resources 
			Resources resources = ApplicationHolder.getInstance().getResources();
			
			// notify the user on completion based on what kinds of items were transferred
			
			String title = null;
			// Stays 0 when several items completed, so the download early return below does not
			// apply.
			int kind = 0;
				
			// extract the item details if we have one item or exactly one completed and none failed
			if (count == 1  || (completed == 1 && failed == 0)) {
				// Taken from the last completion seen by the notifier, which may belong to another
				// batch.
				title = completedTitle;
				kind = completedKind;
			}
			
			String toastMessage = null;
			// The == checks below match only the interned literals stored by buildBatchMap. A
			// value with equal text built at runtime would not match.
			String transferType = batch.get("transferType");
			
			// don't notify for a download whose item kind has any of the low byte bits set
			if (transferType == "download" && (kind&0xff) != 0) {
				// A download whose recorded kind has any of bits 0..7 set ends here, with no
				// message.
				return;
			}
			
			// test for collection based downloads
			if (transferType == "collectionDownload") {

				// Only a fully successful collection batch names the collection in its message.
				if (failed == 0 && canceled == 0) {
					String collectionName = batch.get("collectionName");
					toastMessage = String.format(resources.getString(R.string.transfermanager_albumdownloaded), collectionName);
				} else {
					if (completed > 0) {
						if (completed == 1) {
							// set message depending on type of download
							if ((kind&0xff00) != 0) {
								resources.getString(R.string.transfermanager_one_video);
							} else {
								resources.getString(R.string.transfermanager_one_photo);
							}
							toastMessage = resources.getString(R.string.transfermanager_videodownloaded);

						} else {
							toastMessage = String.format(resources.getString(R.string.transfermanager_videosdownloaded), completed);
						}
					}
				}
				
				// display the messages
				if (!ToastManager.getInstance().isSuspending()) {
					ToastManager.getInstance().showMessage(toastMessage);
				}
				
				// Collection batches always return here and never reach the failure dialogs below.
				return;
			}
			
			// notify user if there is at least one failed transfer in the batch
			if (failed > 0) {
				
				// add type specific messaging
				if (batch.get("transferType") == "download") {
					
					// set the title of the last failed item
					title = failedTitle;
					
					// With one failure, the message names the last item that failed. With more, it
					// gives the count.
					toastMessage = (failed == 1) ? 
							String.format(resources.getString(R.string.transfermanager_error_videodownloaded), title) : 
							String.format(resources.getString(R.string.transfermanager_error_videosdownloaded), failed);
							
					if (NetworkUtils.isCellularConnection(ApplicationHolder.getInstance().getAppContext())) {
						toastMessage += "\n" + String.format(resources.getString(R.string.transfermanager_try_wifi), resources.getString(R.string.transfermanager_download));
					}

					// check to see if the user is suspended
					if (ToastManager.getInstance().isSuspending()) {
						
						// notify the toast manager of the interruption
						ToastManager.getInstance().setNotifyOnInterrupt(true);
						
						// While toasts are suspended, failed transfers go back to TransferManager
						// with no retry offered.
						for (Transfer failedTransfer : this.failedBatchTransfers(batch)) {
							TransferManager.getInstance().processTransfer(failedTransfer);
						}

					} else {

						final List<HashMap<String, String>> pendingBatches = this.pendingBatches;
						final List<Transfer> failedTransfers = this.failedBatchTransfers(batch);

                        ToastManager.getInstance().showMessage(toastMessage);

                        for (Transfer failedTransfer : failedTransfers) {
                            TransferManager.getInstance().processTransfer(failedTransfer);
                        }
					}
					
				}
					
				else if (batch.get("transferType") == "upload") {
					
					// get the device name
					String deviceName = transfer.getLocalDeviceName(); 
					
					// set the title of the last failed item
					title = failedTitle;
					
					toastMessage = (failed == 1) ? 
							String.format(resources.getString(R.string.transfermanager_error_videouploaded), title, deviceName) : 
							String.format(resources.getString(R.string.transfermanager_error_videosuploaded), failed, deviceName);
							
					if (NetworkUtils.isCellularConnection(ApplicationHolder.getInstance().getAppContext())) {
						toastMessage += "\n" + String.format(resources.getString(R.string.transfermanager_try_wifi), resources.getString(R.string.transfermanager_upload));
					}
							
					// check to see if the user is suspended
					if (ToastManager.getInstance().isSuspending()) {
						
						// notify the toast manager of the interruption
						ToastManager.getInstance().setNotifyOnInterrupt(true);
						
						for (Transfer failedTransfer : this.failedBatchTransfers(batch)) {
							TransferManager.getInstance().processTransfer(failedTransfer);
						}

					} else {
												
						final List<HashMap<String, String>> pendingBatches = this.pendingBatches;
						final HashMap<String, String> retryBatch = batch;

						final List<Transfer> failedTransfers = this.failedBatchTransfers(batch);
												
						// if there are failed uploads, give the user the option to retry them
						if (!failedTransfers.isEmpty()) {
							// Button 1 marks the failures for retry, resubmits them, turns their
							// entries back to "pending" and re-adds the batch, so their next state
							// changes are tracked again. Button 0 resubmits them without retrying.
							AlertViewController.show(R.string.transfermanager_errortitle_upload, toastMessage, R.string.dialog_button_retry, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler() {
								@Override
								public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {

									// if button was selected, retry the uploads and update the batch
									if (buttonIndex == 1) {
										
										for (Transfer failedTransfer : failedTransfers) {
											failedTransfer.restartFromScratch();
											TransferManager.getInstance().processTransfer(failedTransfer);
										}
										
										// reset failed items to pending
										TransferNotifier.this.resetFailedToPending(retryBatch); 
										
										// place the batch back in the pending list
										pendingBatches.add(retryBatch);

									} else if (buttonIndex == 0)  {
										// if the user cancels, process the failed transfers without retrying
										for (Transfer failedTransfer : failedTransfers) {
											TransferManager.getInstance().processTransfer(failedTransfer);
										}
									}
								}
							});
						} else {
							// Reached when no failed key resolves to a live transfer. Only a
							// cancel button is offered.
							AlertViewController.show(R.string.transfermanager_errortitle_upload, toastMessage, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler() {
								@Override
								public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
									if (buttonIndex == 1)  {
										for (Transfer failedTransfer : failedTransfers) {
											TransferManager.getInstance().processTransfer(failedTransfer);
										}
									}
								}
							});
						}
					}

				} else if (batch.get("transferType") == "sendTo") {
					
					// set the title of the last failed item
					title = failedTitle;
					
					toastMessage = (failed == 1) ? 
							String.format(resources.getString(R.string.transfermanager_error_videosent), title) : 
							String.format(resources.getString(R.string.transfermanager_error_videossent), failed);
							
					if (NetworkUtils.isCellularConnection(ApplicationHolder.getInstance().getAppContext())) {
						toastMessage += "\n" + String.format(resources.getString(R.string.transfermanager_try_wifi), resources.getString(R.string.transfermanager_send));
					}
							
					// check to see if the user is suspended
					if (ToastManager.getInstance().isSuspending()) {

						// notify the toast manager of the interruption
						ToastManager.getInstance().setNotifyOnInterrupt(true);
						
						for (Transfer failedTransfer : this.failedBatchTransfers(batch)) {
							TransferManager.getInstance().processTransfer(failedTransfer);
						}

					} else {
																			
						final List<HashMap<String, String>> pendingBatches = this.pendingBatches;
						final HashMap<String, String> retryBatch = batch;

						final List<Transfer> failedTransfers = this.failedBatchTransfers(batch);
												
						// if there are failed sends, give the user the option to retry them
						if (!failedTransfers.isEmpty()) {
							AlertViewController.show(R.string.transfermanager_errortitle_send, toastMessage, R.string.dialog_button_retry, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler() {
								@Override
								public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {

									// if button was selected, retry the sends and update the batch
									if (buttonIndex == 1) {

										for (Transfer failedTransfer : failedTransfers) {
											failedTransfer.restartFromScratch();
											TransferManager.getInstance().processTransfer(failedTransfer);
										}
										
										// reset failed items to pending
										TransferNotifier.this.resetFailedToPending(retryBatch); 
										
										// place the batch back in the pending list
										pendingBatches.add(retryBatch);

									} else if (buttonIndex == 0) {
										// if the user cancels, process the failed transfers without retrying
										for (Transfer failedTransfer : failedTransfers) {
											TransferManager.getInstance().processTransfer(failedTransfer);
										}
									}
								}
							});
						} else {
							AlertViewController.show(R.string.transfermanager_errortitle_send, toastMessage, R.string.dialog_button_cancel, new ViewController.PresentationCompletionHandler() {
								@Override
								public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
									if (buttonIndex == 1) {
										for (Transfer failedTransfer : failedTransfers) {
											TransferManager.getInstance().processTransfer(failedTransfer);
										}
									}
								}
							});
						}
					}
				}

			} else if (completed > 0) {
				
				// Here failed is 0, so title was set from the single completion above.
				if (completed == 1) {

					// set message depending on type of transfer
					if (batch.get("transferType") == "download") {
						// no message for a single download
					} else {
						if (batch.get("transferType") == "upload") {
							toastMessage = resources.getString(R.string.transfermanager_videouploaded);
						} else if (batch.get("transferType") == "sendTo") {
							toastMessage = String.format(resources.getString(R.string.transfermanager_videosent), title);
						}
					}

				} else {
					
					// set message depending on type of transfer
					if (batch.get("transferType") == "download") {
						toastMessage = String.format(resources.getString(R.string.transfermanager_videosdownloaded), completed);
					} else if (batch.get("transferType") == "upload") {
						toastMessage = String.format(resources.getString(R.string.transfermanager_videosuploaded), completed);
					} else if (batch.get("transferType") == "sendTo") {
						toastMessage = String.format(resources.getString(R.string.transfermanager_videossent), completed);
					}
				}
				
				// display message if caller did not suspend
				if (!ToastManager.getInstance().isSuspending()) {
					ToastManager.getInstance().showMessage(toastMessage);
				}
			}
		}
	}
	
	/**
	 * Helper method to extract the failed batch transfers
	 */
	private List<Transfer> failedBatchTransfers(HashMap<String, String> batch) {

		// setup the list
		List<Transfer> failedTransfers = new ArrayList<Transfer>();

		// extract the failed transfers
		for (String url : batch.keySet()) {

			if ("failed".equals(batch.get(url))) {
				// Batch keys double as TransferManager lookup keys. A failed entry whose transfer
				// no longer exists is skipped.
				Transfer transfer = TransferManager.getInstance().findTransfer(url);
				if (transfer != null) {
					failedTransfers.add(transfer);
				}
			}
		}

		// return list of failed transfers
		return failedTransfers;
	}
	
	/**
	 * Helper to reset failed transfers to pending
	 */
	private void resetFailedToPending(HashMap<String, String> batch) {

		// walk the batch and modify the failed transfers to be pending
		for (String url : batch.keySet()) {
			// Only failed entries become pending again. Completed and canceled entries keep their
			// state, so they do not hold the batch open.
			if ("failed".equals(batch.get(url))) {
				batch.put(url, "pending");
			}
		}
	}

}
