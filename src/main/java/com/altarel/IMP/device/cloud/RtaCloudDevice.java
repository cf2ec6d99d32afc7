/*
 * Presents server-hosted featured tracks as a cloud device, with a background reconcile thread
 * that keeps the library records in step with the server. The first connect, tracked by a stored
 * flag, deletes legacy records on a separate thread, and the reconcile thread joins that thread
 * before its first sync. disconnect and close interrupt the reconcile thread. Each sync loads the
 * track list, reconciles it into the library under the device ID, and stores an expiry time that
 * sets when the next sync runs. The device accepts URLs by host, rewrites rta URLs before
 * fetching, and sends an authorization token header.
 */
package com.altarel.IMP.device.cloud;

import android.content.Context;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.featuredtracks.FeaturedTracksTokens;
import com.altarel.IMP.featuredtracks.request.TrackListLoader;
import com.altarel.IMP.imagemanager.ImageDescriptor;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.util.ConnectivityChangeReceiver;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RtaCloudDevice extends Device {
	/** the thread that reconciles tracks with expiry dates. */
	private RtaReconThread reconThread;
	
	/** synchronizes access to members. */
	private final Object syncLock = new Object();
	
	/** the deletion of legacy records, which the first sync awaits. */
	private Thread cleanupThread;

	/** the URL of the RTA server, taken from the configuration. */
	private final URL rtaUrl;

	public RtaCloudDevice(Context context) {
		super(context, 64, "RTACloud", "RTACloud", 0);
		// The production URL is read once, here; canHandleUrl compares the host of each request
		// against it.
		rtaUrl = new URL(ConfigManager.getConfig().getProductionUrl());
	}
	
	@Override
	public void connect(Map<String, Object> sessionInfo, CompletionCallback callback) {
		synchronized(syncLock) {
		    // clean up legacy versions of downloaded RTA records before reconciling new ones initially
		    
		    if (!AppConfig.getBoolean("rta.cleaned.legacy.tracks", false)) {
                // The flag is written before the deletion runs, so the cleanup is attempted at
                // most once for a stored configuration, even if it fails.
                AppConfig.putBoolean("rta.cleaned.legacy.tracks", true);

                // also reset the save expiry date preference
                AppConfig.putLong("rta.rec.expiry-date", 0L);

                // The recon thread awaits the delete before its first sync.
                cleanupThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MediaLibrary lib = MediaLibrary.getInstance();
                            // Matches every record whose device ID equals this device's ID. A
                            // failure is only printed, and the recon thread continues after join
                            // either way.
                            MediaPropertyPredicate lhs = new MediaPropertyPredicate("RTACloud", MediaItem.PROPERTY_DEVICE_ID, 0);
                            MediaLibraryQuery deleteOldRtaRecords = new MediaLibraryQuery(0);
                            deleteOldRtaRecords.addPredicate(lhs);
                            lib.deleteEntities(deleteOldRtaRecords);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                );
                cleanupThread.start();
            }
            
            // A recon thread is started on every connect, including the connects triggered by
            // enabling the device.
            reconThread = new RtaReconThread();
            reconThread.start();
		}	
		
		// The state is set and the callback run without waiting for either thread.
		setState(3);
		
		if (callback != null) {
			callback.onComplete(this, null);
		}		
	}
	
	@Override
	public boolean canHandleUrl(URL url) {		
		// check host name
		
		return (url.getHost().compareTo(rtaUrl.getHost()) == 0);
	}
	
	@Override
    public Map<String, String> getRequestHeaders(URL url) {
        // The map is built fresh rather than from super.getRequestHeaders, so only the token
        // header is sent, and the token is rebuilt for each request.
        Map<String, String> headers = new HashMap<String, String>();
        		
        headers.put("X-RSL-AUTHORIZATION", FeaturedTracksTokens.buildToken());        
        
        return headers;
    }

	@Override
	public void disconnect() {
		synchronized(syncLock) {
			// Clearing the thread under syncLock pairs with connect, which creates it under the
			// same lock.
			if (reconThread != null) {
				reconThread.stopRecon();
				reconThread = null;
			}			
		}
		
		setState(0);
	}
	
	@Override
	protected void onPropertyChanged(Object value, String property) {
		// Enabling connects and disabling disconnects; changes to other properties are ignored.
		if (property.equals("dev.prop.enabled")) {
			if (value == Boolean.TRUE) {
				connect(null, null);
			} else {
				disconnect();
			}
		}
	}
	
	@Override
    public void refresh() throws IOException {
        // not supported
    }
	
	@Override
	public void close() throws IOException {
		super.close();
		
		// close interrupts the thread without taking syncLock and leaves the state unchanged.
		if (reconThread != null) {
			reconThread.stopRecon();
			reconThread = null;
		}
	}
	
	@Override
	public void fetchItemWithProgress(
			MediaItem item,
			int numFiles, 
			boolean onlyRepresentativeUrl,
			ProgressCallback callback) {
		// Completes synchronously with either the rewritten asset URL or the conversion error,
		// passing the fixed arguments false and 2. Nothing happens when there is no callback.
		if (callback != null) {
			HashMap<MediaProperty, Object> props = null;
			DeviceException err = null;
			
			try {
				props = buildItemProperties(item);	
			} catch (DeviceException ex) {
				err = ex;
			}
			
			callback.onProgress(this, props, false, 2, err);
		}
	}
	
	@Override
	public void fetchItemWithProperties(
			MediaItem item,	
			int numFiles,
			HashMap<MediaProperty, Object> properties,
			boolean onlyRepresentativeUrl, 
			ResultCallback callback) {
		
		// Gives the same synchronous result as fetchItemWithProgress; numFiles, the given
		// properties and the resolution flag are not used.
		if (callback != null) {
			HashMap<MediaProperty, Object> props = null;
			DeviceException err = null;
			
			try {
				props = buildItemProperties(item);	
			} catch (DeviceException ex) {
				err = ex;
			}
			
			callback.onResult(this, props, false, err);
		}
	}
	
	@Override
	public ImageDescriptor createImageRequest(URL url, int width, int height, boolean isRingSafe) {
		try {
			return new ImageDescriptor(toRemoteUrl(url), 0, true);
		} catch (DeviceException ex) {
			// The checked conversion error is rethrown as an unchecked exception, because this
			// override cannot declare it.
			throw new RuntimeException(ex);
		}
	}

	// MARK: Private methods
	
	/**
	 * Converts an RTA URL to a remote URL.
	 * @param url		RTA URL, possibly starting with "rta://"
	 * 
	 * @return	if the URL was an RTA URL,	it is converted to a remote URL;
	 *			Otherwise, the URL is returned unchanged.
	 */
	@NonNull
	private URL toRemoteUrl(@NonNull URL url) throws DeviceException {
		synchronized (syncLock) {
			// For the rta scheme, the first 15 characters of the full URL string are dropped and
			// the rest is parsed as a new URL. Any other scheme returns the same object.
			if (url.getScheme().compareTo("rta") == 0) {
				String path = url.toString().substring(15);            
				return new URL(path);				
			} else {
				return url;
			}
		}
	}
	
	private HashMap<MediaProperty, Object> buildItemProperties(MediaItem item) throws DeviceException {
		// Returns a one-entry map that holds only the rewritten asset URL.
		URL assetUrl = toRemoteUrl(item.getAssetUrl());		
		
		HashMap<MediaProperty, Object> props = new HashMap<MediaProperty, Object>(1);
		props.put(MediaItem.assetUrl, assetUrl);
		
		return props;
	}

	// MARK: Virtual method implementations

	@Override
	public boolean canHandleEntity(MediaEntity entity) {
		return false;
	}

	@Override
	public boolean canHandleType(int entityType) {
		// Only entity type 403 is claimed; every per-item media check returns false.
		return (entityType == 403);
	}

	@Override
	protected boolean canHandleAudio(MediaItem item) {
		return false;
	}

	@Override
	protected boolean canHandleVideo(MediaItem item) {
		return false;
	}
	
	@Override
	protected boolean canHandlePhoto(MediaItem item) {
		return false;
	}

	// MARK: Private classes
	
	private final class RtaReconThread extends Thread {	
		public RtaReconThread() {	
			setName("rta-recon");
		}
		
		public void stopRecon() {			
			// Interruption ends the thread whether it is joining the cleanup or sleeping. An
			// interrupt during a sync is noticed at the next loop test.
			interrupt();
		}
		
		@Override
		public void run() {
			long tmout = 0;
            boolean retry = false;
            try {
                if (cleanupThread != null) {
                    cleanupThread.join();
                }
            } catch (InterruptedException ex) {
                return;
            }
			
			while (!isInterrupted()) {
                // After a failed sync the wait is one hour, or a day when the network reports
                // connected. At start or after a success, the wait runs until the stored expiry.
                if (retry) {	// wait before retrying after failure
                    tmout = 3600000; // 1 hour default timeout after failure

                    // check connectivity

                    if (ConnectivityChangeReceiver.isNetworkConnected(getContext())) {
                        tmout = 86400000; // daily
                    }

                } else { // try now, set timeout from expiry date
                    long expiry = AppConfig.getLong("rta.rec.expiry-date", 0L);
                    long now = System.currentTimeMillis();
                    // For example, an expiry two hours ahead gives a sleep of 7,200,000 ms, while
                    // a past or zero expiry syncs at once.
                    tmout = (expiry > now) ? (expiry - now) : 0;
				}

				if (tmout > 0) {
                    try {
                        sleep(tmout);
                    } catch (InterruptedException ex) {
                        // we've been shut down
                        return;
                    }
				}

				try {
                    // retry is set before the sync, so any exception, which is swallowed here,
                    // leaves it true and selects the failure delay for the next loop.
                    retry = true;
                    syncFeaturedTracks();
                    retry = false;
                } catch (Exception ex) {
                }
			}						
		}
		
		private void syncFeaturedTracks() throws IOException, AbortedException {
		    final List<MediaItem> tracks = new ArrayList<>();
		    // A one-element array and a final list let the anonymous callback hand its results
		    // back to this method.
		    final long[] latest = new long[1];
		    
		    new TrackListLoader().loadTracks(new TrackListLoader.Callback() {
		        @Override
		        public void onTracksLoaded(List<MediaItem> loadedTracks, long latestExpiry) {
		            latest[0] = latestExpiry;
		            tracks.addAll(loadedTracks);
		        }
		    });
		    
		    // the loader reports an unreachable server as no tracks with no expiry; that is a
		    // failure, retried after the delay rather than at once
		    if (latest[0] == 0)
		        throw new IOException("featured tracks not loaded");

		    MediaLibrary lib = MediaLibrary.getInstance();
		    // Reconciles the loaded tracks into the library under this device's ID, passing 4 and
		    // leaving the other arguments null.
		    lib.reconcileNestedRelationships("RTACloud", tracks, null, null, 4, null);
		    
            // Stores the next sync time 300000 ms before the latest expiry, never below zero. For
            // example, a latest expiry one hour ahead stores a time 55 minutes ahead, and the loop
            // sleeps until then.
            long expiry = Math.max(latest[0] - 300000L, 0L);
            AppConfig.putLong("rta.rec.expiry-date", expiry);		    
		}
				
	}
}
