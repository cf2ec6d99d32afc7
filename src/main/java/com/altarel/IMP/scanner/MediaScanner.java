package com.altarel.IMP.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.configuration.StorageLocations;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.PathUtils;
import com.altarel.util.StorageVolumes;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * One worker thread takes messages from a priority queue, higher message ids first. Queuing a
 * message with a higher id than the one running aborts a running scan, path request or suspend,
 * and puts it back in the queue unless the new message is QUIT, or is RESUME and the running one
 * is a suspend. The system scanner connection callbacks are used by systemScanFile.
 */
public final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient, Runnable
{
	// ref count
	private static int refCount;
	
	// singleton instance
	private static MediaScanner instance;
	
	// the application context
	private Context context;
	
	// the scanning thread
	private Thread thread;
	
	// the message queue
	private PriorityBlockingQueue<ScanMessage> messageQueue;
	
	// the list of current directories
	private ArrayList<ScanContext> directories;
	
	// the storage root
	private String storageRoot;
	
	// the current message (if any)
	private ScanMessage currentMessage;
	
	// the scan context for the current scan (if any)
	private ArrayList<ScanContext> activeDirectories;
	
	// the suspend lock and count and flag
	private volatile Object suspendLock;
	private volatile int suspendCount;
	private volatile boolean aborted;

	// the most recent date added (seconds)
	private long mostRecentVideoDate;
	private long mostRecentPhotoDate;
	private long mostRecentMusicDate;
	
	// if we've scanned the flash
	private boolean flashScanned;		
	
	// ignore recording-related changes during this time window: start-start+N seconds
	private long recordingWindowStart;
	private long lastStopRecordingTime;
	
	// synchronizes with system file scans
	private Semaphore scanSemaphore;
	private boolean scanFileResult;
	
	// observing
	private boolean observing;
	private MediaStoreObserver videoObserver;
	private MediaStoreObserver imageObserver;
	private MediaStoreObserver audioObserver;
	
	// the lock
	private final Object lock = new Object();
	
	// if the first full scan has finished
	private boolean firstFullScanDone;
	
	// the message sequence counter
	private static int messageCounter;
	
	/**
	 * Retains the media scanner singleton object from the current thread (which must be the main
	 * thread).  When the last retain is freed the singleton is destroyed.
	 */
	public static synchronized void retain(Context context)
	{
		// create the singleton object on the first retain
		if (refCount == 0)
			instance = new MediaScanner(context.getApplicationContext());
		
		// increment the ref count
		refCount++;
	}
	
	/**
	 * Returns the app media item singleton.  Retain/release must be balanced.
	 */
	public synchronized static MediaScanner getInstance()
	{
		// Null before the first retain and after the last release.
		return instance;
	}
	
	/**
	 * Frees the media scanner singleton object from the current thread (which must be the main
	 * thread).  When the last retain is freed the singleton is destroyed.
	 */
	public static synchronized void release()
	{
		// decrement and check the ref count
		refCount--;
		// The count is clamped back to 0, so an extra release does not leave it negative.
		if (refCount <= 0)
		{
			if (instance != null)
			{
				try
				{
					instance.quit();
				}
				catch (IOException ex)
				{
					
				}
			}
			
			// destroy the singleton
			refCount = 0;
			// The old thread keeps running until it dispatches QUIT. A later retain creates a new
			// scanner and a new thread.
			instance = null;
		}
	}	
	
	public MediaScanner(Context context)
	{
		// set the app context
		this.context = context;
		
		// create the directories list
		directories = new ArrayList<ScanContext>(2);
		
		// initialize the recording window to invalid
		recordingWindowStart = -1;
		lastStopRecordingTime = -1;
		
		// create the message queue
		messageQueue = new PriorityBlockingQueue<MediaScanner.ScanMessage>();
		
		// create the scanning thread
		thread = new Thread(this, "scanner");
		// Scanning runs at the lowest thread priority.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		
		// Queued before the constructor returns, so INIT is the first message this thread takes.
		// Its id of 10 also ranks it ahead of anything queued later.
		requestInit();
	}
	
	/**
	 * Requests the media scanner to quit.
	 */
	public void quit() throws IOException
	{
		// send a message
		requestQuit();
	}
	
	/**
	 * Re-registers the given device.
	 */
	public void register(String deviceId, File rootFolder) throws IOException
	{
		// synchronize
		synchronized (lock)
		{
			// check for an existing directory entry
			for (int ii = 0; ii < directories.size(); ii++)
			{
				// get the directory by index
				ScanContext scanContext = directories.get(ii);
				// Re-registering a device id replaces its entry, so each id appears at most once
				// in directories.
				if (scanContext.deviceId.equals(deviceId))
				{
					// remove the directory
					directories.remove(ii);
					
					// stop looking
					break;
				}
			}
			
			// add the directory
			ScanContext scanContext = new ScanContext(deviceId, rootFolder);
			directories.add(scanContext);
			
			// sort the directories in descending path length order
			sortDirectories();
			
			// say
			logInfo("registered: " + scanContext);
		}
	}
	
	/**
	 * De-registers the given device.
	 */
	public void unregister(String deviceId)
	{
		// synchronize
		synchronized (lock)
		{
			// check for an existing directory entry
			for (int ii = 0; ii < directories.size(); ii++)
			{
				// get the directory by index
				ScanContext scanContext = directories.get(ii);
				if (scanContext.deviceId.equals(deviceId))
				{
					// remove the directory
					directories.remove(ii);
					
					// say
					logInfo("de-registered: " + scanContext);
					
					// stop looking
					break;
				}
			}
			
			// sort the directories
			sortDirectories();
		}
	}
	
	/**
	 * Sorts the directories list by path length descending.
	 */
	private void sortDirectories()
	{
		// sort the directories in descending path length order
		Collections.sort(directories, new Comparator() 
		{
			
		    public int compare(Object o1, Object o2) 
		    {
		        return compareByPathLength((ScanContext) o1, (ScanContext) o2);
		    }

		    /**
		     * Orders longer root paths first.
		     */	   
		    public int compareByPathLength(ScanContext lhs, ScanContext rhs)
		    {
		    	// Longer root paths sort first, so the startsWith matching picks the most specific
		    	// of nested roots. Example: "/storage/emulated/0/DCIM" (24 chars) comes before
		    	// "/storage/emulated/0" (19 chars), so a file under DCIM goes to the first one.
		    	return rhs.rootPath.length() - lhs.rootPath.length();
		    }
		});
		
	}
	
	/**
	 * Suspends receiving of media store notifications.
	 */
	public void suspend()
	{
		// Suspends nest, and only the first one queues a message. SUSPEND (4) outranks the scan
		// messages (0 to 3), so a running scan is aborted and put back in the queue to run after
		// the resume.
		synchronized (lock)
		{
			// increment the suspend count
			suspendCount++;
			
			// process first suspend
			if (suspendCount == 1)
			{
				// say
				logInfo("suspending");
				
				// enqueue the message
				enqueue(new ScanMessage(MSG_SUSPEND, null));
				
				// give the scanning thread as much time as possible
				Thread.yield();
			}
		}
	}
	
	/**
	 * Resumes receiving of media store notifications.
	 */
	public void resume()
	{
		// Throws IllegalStateException on a resume without a matching suspend. Only the last
		// resume acts. RESUME (5) outranks SUSPEND (4), so enqueueing it wakes a blocked suspend
		// without putting it back. Suspend messages still waiting in the queue are then removed so
		// the thread does not block again.
		synchronized (lock)
		{
			// not supended?
			if (suspendCount == 0)
				throw new IllegalStateException();
			
			// decrement the suspend count
			suspendCount--;
			
			// process first resume
			if (suspendCount == 0)
			{
				// say
				logInfo("resuming");
				
				// enqueue the message
				enqueue(new ScanMessage(MSG_RESUME, null));
				
				// scan the message-queue for suspend messages and prune them
				for (ScanMessage msg : messageQueue)
				{
					// intentionally remove *all* suspend messages
					if (msg.what == MSG_SUSPEND)
						messageQueue.remove(msg);
				}
			}
		}
	}
	
	/**
	 * Notes that a stop-recording event has occurred.
	 */
	public void noteStopRecording()
	{
		// Starts the 6000 ms grace period checked by recordingStatus.
		synchronized (lock)
		{
			// say
			logInfo("noteStopRecording");
		
			// update the window
			lastStopRecordingTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Requests a flash-scan unless one is already pending.
	 */
	public void requestFlashScan(Object tag)
	{
		synchronized (lock)
		{
			// if a flash-scan is pending?
			ScanMessage msg = findQueuedMessage(MSG_FLASH_SCAN);
			// Only a queued flash scan counts as pending. A running flash scan does not stop
			// another one from being queued.
			if (msg != null)
				return;
			
			// say
			logInfo("requestFlashScan()");
			
			// enqueue the message
			enqueue(new ScanMessage(MSG_FLASH_SCAN, tag));
		}
	}
	
	/**
	 * Requests a full scan.
	 */
	public void requestFullScan(Object tag)
	{
		synchronized (lock)
		{
			// if a full-scan is pending?
			ScanMessage msg = findQueuedMessage(MSG_FULL_SCAN);
			if (msg != null)
				return;
			
			// say
			logInfo("requestFullScan()");
			
			// enqueue the message
			enqueue(new ScanMessage(MSG_FULL_SCAN, tag));
		}
	}
	
	/**
	 * Requests an incremental scan.
	 */
	public void requestIncrementalScan(int flags, Object tag)
	{
		synchronized (lock)
		{
			// if a incremental scan is pending?
			IncrementalScanRequest msg = (IncrementalScanRequest)findQueuedMessage(MSG_INCREMENTAL_SCAN);
			// A queued incremental request absorbs the new one when the tags are the same object,
			// or when the queued one is untagged and the new one is tagged. The new tag is then
			// adopted. Flags are OR'ed, so queued 1 plus new 4 gives 5, which covers video and
			// music. Otherwise a separate request is queued.
			if ((msg != null) && ((msg.tag == tag) || ((tag != null) && (msg.tag == null))))
			{
				// say
				logInfo("requestIncrementalScan(" + flags + ") [UPGRADE]");
				
				// upgrade the message
				msg.scanTypes |= flags;
				msg.tag = tag;
			}
			else
			{
				// say
				logInfo("requestIncrementalScan(" + flags + ")");
				
				// enqueue the message
				enqueue(new IncrementalScanRequest(flags, tag));
			}
		}
	}
		
	/**
	 * Requests the media item for the given URI.
	 */
	public void requestMediaItemForUri(Uri uri, UriMediaItemListener listener)
	{
		// null listener?
		if (listener == null)
			return;
		
		synchronized (lock)
		{
			// say
			logInfo("requestMediaItemForUri(" + uri + ")");
			
			// enqueue the message
			enqueue(new UriMediaItemRequest(uri, listener));
		}
	}		
	
	/**
	 * Requests all media items for the given types.
	 */
	public void requestMediaItemsForScanTypes(int scanTypes, long sinceMillis, int limit, MediaItemsForScanTypesListener listener)
	{
		// null listener?
		if (listener == null)
			return;
		
		synchronized (lock)
		{
			// say
			logInfo("requestMediaItemsForScanTypes(" + sinceMillis + ")");
		
			// enqueue the message
			enqueue(new MediaItemsRequest(scanTypes, sinceMillis, limit, listener));
		}
	}		
		
	/**
	 * Converts a file path to a sandbox URL.
	 */
	public String toSandboxUrl(String path)
	{
		return "sbx:/" + path;
	}
	
	/**
	 * Returns the given item's containing group.
	 */
	public MediaItemGroup getGroupForPath(String path)
	{
		// find the owner
		ScanContext scanContext = findDirectoryForPath(path);
		// Throws IllegalArgumentException for a path no registered directory owns.
		if (scanContext == null)
			throw new IllegalArgumentException("MS: path not owned by anyone: " + path);

		// Without the cache, every call builds a new AlbumGroup.
		return getOrCreateGroup(path, false, scanContext);
	}	
	
	/**
	 * Counts the media items in the given path.
	 */
	public int countMediaItems(String path, boolean recursive)
	{
		// find the owner
		ScanContext scanContext = findDirectoryForPath(path);
		if (scanContext == null)
			throw new IllegalArgumentException("MS: path not owned by anyone: " + path);
		
		// count the items
		return scanContext.countItems(path, recursive);
	}
	
	/**
	 * Finds the directory which supposedly owns a given path.
	 */
	private ScanContext findDirectoryForPath(String path)
	{
		// synchronize
		synchronized (lock)
		{
			// check if the file is under a directory owned by a device
			for (ScanContext scanContext : directories)
			{
				// found an owner?
				if (path.equals(scanContext.rootPath) || PathUtils.isChildPath(path, scanContext.rootPath))
					return scanContext;
			}

			// none
			return null;
		}
	}
	
	/**
	 * Requests media scanner initialization.
	 */
	private void requestInit()
	{
		// synchronize
		synchronized (lock)
		{
			// say
			logInfo("requestInit()");
			
			// enqueue the message
			enqueue(new ScanMessage(MSG_INIT, null));
		}
	}

	/**
	 * Requests media scanner quit.
	 */
	private void requestQuit()
	{
		// synchronize
		synchronized (lock)
		{
			// say
			logInfo("requestQuit()");
			
			// clear all pending messages
			messageQueue.clear();
			
			// enqueue the message
			enqueue(new ScanMessage(MSG_QUIT, null));
		}
	}
	
	/**
	 * Enqueues a message and discards older messages if appropriate.
	 */
	private void enqueue(ScanMessage msg)
	{
		// put the message
		messageQueue.put(msg);
		
		// abort the current scan if it's obsolete
		if ((currentMessage != null) && (msg.what > currentMessage.what) && !aborted)
		{
			// abort
			abortCurrent();
			
			// retry current
			if ((msg.what != MSG_QUIT) && aborted)
			{
				// if we're on resume and current is suspend, then requeue current
				if (!((msg.what == MSG_RESUME) && (currentMessage.what == MSG_SUSPEND)))
					messageQueue.put(currentMessage);
			}
		}
	}
	
	/**
	 * Called from enqueue, holding lock, when a message with a higher id than the running one
	 * arrives. Only scans, file scans and path requests are cancelled here, through the aborted
	 * flag and ScanContext.cancel. A suspend is woken through suspendLock. Init, resume, URI and
	 * media-items requests run to completion. Returns the running message, or null when idle.
	 */
	private ScanMessage abortCurrent()
	{
		// get the message
		ScanMessage msg = currentMessage;
		if (msg != null)
		{
			// decide what to do next
			int what = msg.what;
			// Once aborted is set, checkAborted throws for the rest of this message. The run loop
			// clears the flag only after dispatch returns.
			if ((what == MSG_FULL_SCAN) ||
				(what == MSG_FLASH_SCAN) ||
				(what == MSG_INCREMENTAL_SCAN) ||
				(what == MSG_FILE_SCAN) ||
				(what == MSG_PATH_MEDIA_ITEM))
			{
				// flag as aborted
				aborted = true;
	
				// cancel all directories
				for (ScanContext scanContext : directories)
					scanContext.cancel();
				
				// current message
				msg = currentMessage;
			}
			// suspendLock is never null here. run creates it under lock before making a suspend
			// current, and clears it only after the suspend has finished.
			if (what == MSG_SUSPEND)
			{
				// flag as aborted
				aborted = true;
	
				// break out of suspend
				synchronized (suspendLock)
				{
					// notify
					suspendLock.notifyAll();;
				}
				
				// current message
				msg = currentMessage;
			}
		}
		
		// done
		return msg;
	}
	
	/**
	 * Returns the first queued message with the given type (if any).
	 */
	private ScanMessage findQueuedMessage(int what)
	{
		// scan the message-queue for matching messages
		for (ScanMessage msg : messageQueue)
		{
			// matches?
			if (msg.what == what)
				return msg;
		}
		
		// none
		return null;
	}
	
	/**
	 * The thread's run function.
	 */
	public void run()
	{
		// run until quit
		for (boolean terminate = false; !terminate;)
		{
			// get the next message
			ScanMessage msg = null;
			// take blocks while the queue is empty. An interrupt only retries, so the loop ends
			// only after a QUIT message has been dispatched.
			try
			{
				// we don't synchronize here
				msg = messageQueue.take();
			}
			catch (InterruptedException ex)
			{
				continue;
			}
			
			// current?
			synchronized (lock)
			{
				// create the suspend lock for msgs that can be aborted
				if (msg.what == MSG_SUSPEND)
				{
					// create the suspend lock
					suspendLock = new Object();
				}
				
				// this is the current active msg
				currentMessage = msg;
			}
			
			// catch all errors
			try
			{
				// dispatch
				dispatch(msg);	
			}
			catch (Exception ex)
			{
				// log
				if (!(ex instanceof AbortedException))
					logError("run", ex);
			}
			
			// sync
			synchronized (lock)
			{
				// clear the suspend lock
				currentMessage = null;
				// These three are reset together under lock. A later enqueue then finds no current
				// message and cannot abort or wake a message that has already ended.
				suspendLock = null;
				aborted = false;
			}
		
			// are we done?
			terminate = (msg.what == MSG_QUIT);
		}
	}
	
	/**
	 * Dispatches a scanner message
	 */
	private void dispatch(ScanMessage msg)
	{
		// decide what to do next
		switch (msg.what)
		{
		// init
		case MSG_INIT:
			performInit();
			break;
			
		// quit
		case MSG_QUIT:
			performQuit();
			break;
			
		// suspend
		case MSG_SUSPEND:
			blockUntilResumed();
			break;
			
		// resume
		case MSG_RESUME:
			performResume();
			break;
			
		// full scan
		case MSG_FULL_SCAN:
			// Once a flash scan has committed, a full scan commits in batches through
			// incrementalFullScan. Otherwise fullScan commits once at the end. Either way, a run
			// that is not aborted clears flashScanned.
			if (flashScanned)
				incrementalFullScan(msg.tag);
			else
				fullScan(msg.tag);
			break;
			
		// flash scan
		case MSG_FLASH_SCAN:
			// count warm items
			int numVideos = countItemsOfType(65280);
			int numPhotos = countItemsOfType(65536);
			int numMusic = countItemsOfType(1);
			
			// only do the flash-scan when there's no video, audio, or photo items at all in the system
			if ((numVideos == 0) || (numPhotos == 0) || (numMusic == 0))
				flashScan(msg.tag, numVideos, numPhotos, numMusic);
			else
				incrementalScan(7, true, msg.tag);
			break;
		
		// incremental scan
		case MSG_INCREMENTAL_SCAN:
			// Only IncrementalScanRequest is created with this id.
			incrementalScan(((IncrementalScanRequest)msg).scanTypes, true, msg.tag);
			break;
			
		// file scan
		case MSG_FILE_SCAN:
			fileScan(((FileScanRequest)msg).path, msg.tag);
			break;
			
		// URI-based media item request
		case MSG_URI_MEDIA_ITEM:
			resolveMediaItemForUri(((UriMediaItemRequest)msg).uri, ((UriMediaItemRequest)msg).listener);
			break;

		// media-items-for-scan types
		case MSG_MEDIA_ITEMS_FOR_SCAN_TYPES:
			MediaItemsRequest mir = (MediaItemsRequest)msg;
			scanMediaItemsForTypes(mir.scanTypes, mir.sinceMillis, mir.limit, mir.listener);
			break;

		// path-based media item request
		case MSG_PATH_MEDIA_ITEM:
			PathMediaItemRequest pmir = (PathMediaItemRequest)msg;
			resolveMediaItemForPath(pmir.path, pmir.recursive, pmir.listener);
			break;
			
		// unknown
		default:
			// Unknown ids are logged and dropped.
			logInfo("?? msg.what == " + msg.what);
			break;
		}
	}
	
	/**
	 * Perform first-time initialization.
	 */
	private void performInit()
	{
		// synchronize
		synchronized (lock)
		{
			// get the last-check value
			mostRecentVideoDate = AppConfig.getLong(configKeyForType(1), 0);
			// Types 1, 2 and 4 map to video, photo and music. A missing key gives 0, which is then
			// the since value the scanners get for that type.
			mostRecentPhotoDate = AppConfig.getLong(configKeyForType(2), 0);
			mostRecentMusicDate = AppConfig.getLong(configKeyForType(4), 0);
			logInfo("init: most-recent-date-added-video: " + mostRecentVideoDate);			
			logInfo("init: most-recent-date-added-photo: " + mostRecentPhotoDate);
			logInfo("init: most-recent-date-added-music: " + mostRecentMusicDate);
		}
		
		// start observing
		startObserving();
		
		logInfo("inited");
	}
	
	/**
	 * Perform full quit
	 */
	private void performQuit()
	{
		// Observers are unregistered and directories emptied. The run loop ends after this
		// message.
		logInfo("quitting");
		
		// stop observing
		stopObserving();
	
		// clear
		directories.clear();
	}

	/**
	 * Blocks until we get resumed
	 */
	private void blockUntilResumed()
	{
		// synchronize
		synchronized (suspendLock)
		{
			try
			{
				// There is no wait loop. The suspend ends on the notifyAll from abortCurrent, or
				// on an interrupt or a spurious wakeup.
				if (!aborted && (suspendCount > 0))
					suspendLock.wait();
			}
			catch (InterruptedException ex)
			{
			
			}
		}
	}
	
	/**
	 * The resume work is done in enqueue and abortCurrent by waking the blocked suspend, so the
	 * thread has nothing left to do.
	 */
	private void performResume()
	{
		// nothing to do
	}
	
	/**
	 * Performs the flash-scan operation.
	 */
	private void flashScan(Object tag, int numVideos, int numPhotos, int numMusic)
	{
		// only scan the diff of what's cold
		int maxPhotos = (numPhotos >= 200) ? 0 : 200;
		// Each cap is 0 when that type already has at least as many items as the cap, and the cap
		// otherwise. Example: with 50 photos and no videos, photos get 200. If 120 photos are
		// found, videos get 75 + (200 - 120) = 155.
		int maxVideos = (numVideos >= 75) ? 0 : 75;
		int maxMusic = (numMusic >= 25) ? 0 : 25;
		
		// say
		logInfo("flashScan [BEGIN]");
		
		// prepare (flash scans report as incremental scans)
		prepareScan(MediaScanner.SCAN_INCREMENTAL);
		
		// create the scanners
		VideoScanner vs = new VideoScanner(this);
		PhotoScanner ps = new PhotoScanner(this);
		MusicScanner ms = new MusicScanner(this);
		int videoCount = 0;
		int photoCount = 0;
		int musicCount = 0;
		
		// Any exception zeroes the counts. No dates are saved, finishScan reports zeros, and
		// flashScanned keeps its old value.
		try
		{
			// scan photos
			photoCount = ps.scan(maxPhotos, 0, true);
			
			// scan videos using the remaining capacity
			videoCount = vs.scan(maxVideos + (maxPhotos - photoCount), 0, true);
			
			// scan audio
			musicCount = ms.scan(maxMusic, 0, false);
			
			// say
			logInfo("flashScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
			
			// commit all scans
			for (ScanContext scanContext : activeDirectories)
				scanContext.commit();
			
			// flag as scanned
			flashScanned = true;
		}
		catch (Exception ex)
		{
			// reset the counts
			photoCount = 0;
			videoCount = 0;
			musicCount = 0;
		}
					
		// save the most recent record
		if (videoCount > 0)
			setMostRecentDateAdded(1, vs.getMostRecentDate());
		if (photoCount > 0)
			setMostRecentDateAdded(2, ps.getMostRecentDate());
		if (musicCount > 0)
			setMostRecentDateAdded(4, ms.getMostRecentDate());
				
		// finish
		finishScan(SCAN_INCREMENTAL, photoCount, videoCount, musicCount, false, tag);

		// say
		logInfo("flashScan [END]");
	}
	
	/**
	 * Perform a full scan.
	 */
	private void fullScan(Object tag)
	{
		// say
		logInfo("fullScan [BEGIN]");
		
		// prepare
		prepareScan(MediaScanner.SCAN_FULL);

		// scan the download folder
		fixDownloadFolder();
		
		// create the scanners
		VideoScanner vs = new VideoScanner(this);
		PhotoScanner ps = new PhotoScanner(this);
		MusicScanner ms = new MusicScanner(this);
		int videoCount = 0;
		int photoCount = 0;
		int musicCount = 0;
		boolean canceled;
		
		try
		{
			// scan
			videoCount = vs.scan(Integer.MAX_VALUE, 0, false);
			photoCount = ps.scan(Integer.MAX_VALUE, 0, false);
			musicCount = ms.scan(Integer.MAX_VALUE, 0, false);
			
			// say
			logInfo("fullScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
			
			// commit all scans
			for (ScanContext scanContext : activeDirectories)
				scanContext.commitAll();
			
			// track stats
			EventTracker.getInstance().trackCameraRollStats(videoCount, photoCount);
			
			// not cancelled
			canceled = false;
		}
		catch (Exception ex)
		{
			// log error
			logError("fullScan - error", ex);
			// Only an abort counts as cancelled. Any other exception still leads to flashScanned
			// being cleared below.
			canceled = ex instanceof AbortedException;
			
			// reset the counts
			photoCount = 0;
			videoCount = 0;
			musicCount = 0;
		}
		
		// flag the flash-scan
		if (!canceled)
			flashScanned = false;
		
		// save the most recent record
		if (videoCount > 0)
			setMostRecentDateAdded(1, vs.getMostRecentDate());
		if (photoCount > 0)
			setMostRecentDateAdded(2, ps.getMostRecentDate());
		if (musicCount > 0)
			setMostRecentDateAdded(4, ms.getMostRecentDate());

		// finish
		finishScan(SCAN_FULL, photoCount, videoCount, musicCount, false, tag);
		
		// say
		logInfo("fullScan [END]");
	}
	
	/**
	 * Perform an incremental full scan that commits progressively.
	 */
	private void incrementalFullScan(Object tag)
	{
		// say
		logInfo("incrementalFullScan [BEGIN]");
		
		// prepare
		prepareScan(MediaScanner.SCAN_FULL);

		// scan the download folder
		fixDownloadFolder();
		
		// create the scanners
		final VideoScanner videoScanner = new VideoScanner(this);
		final PhotoScanner photoScanner = new PhotoScanner(this);
		final MusicScanner musicScanner = new MusicScanner(this);
		int videoCount = 0;
		int photoCount = 0;
		int musicCount = 0;
		
		// create the progress listener
		BaseScanner.ProgressListener progressListener = new BaseScanner.ProgressListener()
		{
			// Called by the scanners as they go, with one count for the scanner's type. Each call
			// commits that batch and resets every active directory, so committed work survives a
			// later abort. It can throw AbortedException to stop the scan.
			public void onProgress(BaseScanner scanner, int count) throws AbortedException
			{
				// get the media type
				int type = scanner.getType();
				
				// accumulate the scan count for the media type (one of them will be non-zero)
				int numVideos = (type == 1) ? count : 0;
				int numPhotos = (type == 2) ? count : 0;
				int numAudio = (type == 4) ? count : 0;
				
				// say
				logInfo("incrementalFullScan [REC] (v:" + numVideos + "|p:" + numPhotos + "|m:" + numAudio + ")");
				
				// commit all batches
				for (ScanContext scanContext : activeDirectories)
				{
					// commit the latest changes
					scanContext.commitDelta();
					
					// reset the context
					scanContext.finish();
					// finish followed by prepare starts a fresh batch in the same context.
					scanContext.prepare();
				}
								
				// update the most recent record
				if (count > 0)
				{
					// The read, max and write happen under one lock, so the stored date never
					// moves backwards during this scan.
					synchronized (lock)
					{
						// get the latest
						long maxDate = getMostRecentDateAdded(type);
						
						// take the date of the scanner for this type
						long scannerDate = (type == 1) ? videoScanner.getMostRecentDate()
							: (type == 2) ? photoScanner.getMostRecentDate()
							: musicScanner.getMostRecentDate();
						
						// update
						maxDate = Math.max(scannerDate, maxDate);
						
						// update
						setMostRecentDateAdded(type, maxDate);
					}
				}
			}
		};
		boolean canceled;
		
		try
		{
			// scan
			videoCount = videoScanner.scan(900, Integer.MAX_VALUE, 0, progressListener);
			photoCount = photoScanner.scan(900, Integer.MAX_VALUE, 0, progressListener);
			musicCount = musicScanner.scan(900, Integer.MAX_VALUE, 0, progressListener);
			
			// not cancelled
			canceled = false;
		}
		catch (Exception ex)
		{
			// log error
			logError("incrementalFullScan - error", ex);
			// Batches already committed in onProgress stay committed. Only AbortedException counts
			// as a cancel, so any other failure still clears flashScanned.
			canceled = ex instanceof AbortedException;
		}
		
		// flag the flash-scan
		if (!canceled)
			flashScanned = false;
		
		// say the result of scanning and committing
		if (canceled)
			logInfo("incrementalFullScan [CANCELED]");
		else
			logInfo("incrementalFullScan [SUM] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
		
		// finish
		finishScan(SCAN_FULL, photoCount, videoCount, musicCount, false, tag);
		
		// say
		logInfo("incrementalFullScan [END]");
	}
	
	/**
	 * Performs an incremental scan.
	 */
	private void incrementalScan(int scanTypes, boolean userInitiated, Object tag)
	{
		// say
		logInfo("incrementalScan(" + scanTypes + ", " + userInitiated + ") [BEGIN]");
		
		// prepare
		prepareScan(MediaScanner.SCAN_INCREMENTAL);
		
		// create the scanners
		VideoScanner vs = new VideoScanner(this);
		PhotoScanner ps = new PhotoScanner(this);
		MusicScanner ms = new MusicScanner(this);
		int videoCount = 0;
		int photoCount = 0;
		int musicCount = 0;
		
		// Only the bits set in scanTypes are scanned, each from its own stored most-recent date.
		try
		{
			// scan
			if ((scanTypes & 1) != 0)
				videoCount = vs.scan(Integer.MAX_VALUE, getMostRecentDateAdded(1), false);
			if ((scanTypes & 2) != 0)
				photoCount = ps.scan(Integer.MAX_VALUE, getMostRecentDateAdded(2), false);
			if ((scanTypes & 4) != 0)
				musicCount = ms.scan(Integer.MAX_VALUE, getMostRecentDateAdded(4), false);
			
			// say the result of scanning and committing
			logInfo("incrementalScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
			
			// commit all batches
			for (ScanContext scanContext : activeDirectories)
			{
				// commit the latest changes
				scanContext.commitDelta();
			}
		}
		catch (Exception ex)
		{
			// reset the counts
			videoCount = 0;
			photoCount = 0;
			musicCount = 0;
		}
		
		// update the most recent record
		if (videoCount > 0)
			setMostRecentDateAdded(1, vs.getMostRecentDate());
		if (photoCount > 0)
			setMostRecentDateAdded(2, ps.getMostRecentDate());
		if (musicCount > 0)
			setMostRecentDateAdded(4, ms.getMostRecentDate());

		// finish
		finishScan(SCAN_INCREMENTAL, photoCount, videoCount, musicCount, userInitiated, tag);
		
		// say
		logInfo("incrementalScan [END]");
	}
	
	/**
	 * Perform the file scan.
	 */
	private boolean fileScan(String path, Object tag)
	{
		// Photo, video and music scanners are tried in that order, and the first to accept the
		// path wins, so at most one count becomes 1. Exceptions are swallowed, and any count
		// raised before a throw is still reported.
		int videoCount = 0;
		int photoCount = 0;
		int musicCount = 0;
		boolean result;
		
		// say
		logInfo("fileScan(" + path + ") [BEGIN]");
		
		// prepare
		prepareScan(MediaScanner.SCAN_FILE);
		
		try
		{
			// scan for photo
			PhotoScanner ps = new PhotoScanner(this);
			boolean add = ps.scanPath(path);
			if (add)
				photoCount++;
			
			// if not a photo see if it's a video
			if (!add)
			{
				VideoScanner vs = new VideoScanner(this);
				add = vs.scanPath(path);
				if (add)
					videoCount++;
			}
			
			// if not a video then maybe it's audio
			if (!add)
			{
				MusicScanner ms = new MusicScanner(this);
				add = ms.scanPath(path);
				if (add)
					musicCount++;
			}

			// add it to all batches
			if (add)
			{
				// say the result of scanning and committing
				logInfo("fileScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
				
				// add it to all batches
				for (ScanContext scanContext : activeDirectories)
					scanContext.commitDelta();
			}
		}
		catch (Exception ex)
		{
			// ignore
		}
		
		// finish
		finishScan(SCAN_FILE, photoCount, videoCount, musicCount, false, tag);
		
		// say
		logInfo("fileScan [END]");
		
		// anything found?
		result = ((videoCount + photoCount + musicCount) > 0);
		
		// done
		return result;
	}
	
	/**
	 * Blocks the scanner thread until onScanCompleted releases scanSemaphore. Observers are paused
	 * during the scan and are resumed in finally even if scanFile throws. Returns true when the
	 * system reported a URI for the path.
	 */
	private boolean systemScanFile(String path)
	{
		// pause observers
		pauseObservers();
		
		try
		{
			// create the semaphore
			scanSemaphore = new Semaphore(0);
			
			// ask the system media scanner to scan the file
			MediaScannerConnection.scanFile(context, new String[] { path }, null, this);
			
			// wait for the scan to complete
			try
			{
				scanSemaphore.acquire();
			}
			catch (InterruptedException e)
			{
			
			}
			
			// unset
			scanSemaphore = null;
		}
		finally
		{
			// resume observers
			resumeObservers();
		}
		
		// done
		return scanFileResult;
	}
	
	public void onMediaScannerConnected()
	{
		// ignore
	}
	
	/**
	 * Runs on a system callback thread. The result is written before release, so the waiting
	 * thread reads it after acquire.
	 */
	public void onScanCompleted(String path, Uri uri)
	{
		// set the result
		scanFileResult = (uri != null);
		
		// release
		scanSemaphore.release();
	}
	
	/**
	 * Resolves the given path to a media item, scanning for it if necessary.
	 */
	private void resolveMediaItemForPath(String path, boolean createIfNotFound, PathMediaItemListener listener)
	{
		// query by URL (should be bound)
		MediaLibraryQuery pp = MediaLibraryQuery.forUrl(URL.forPath(path));
		// Lookup order is library, app scan, system scan with a rescan, then creating the item
		// when createIfNotFound is set. The listener is called exactly once on the scanner thread,
		// with null if nothing resolved.
		pp.setSorted(true);
		List list = MediaLibrary.getInstance().queryEntities(pp);

		// got an item?
		if (!list.isEmpty())
		{
			listener.onMediaItemResolved(this, path, (MediaItem) list.get(0));
			return;
		}
		
		// ask media scanner to scan the item
		boolean scanned = fileScan(path, null);
		
		// try system scan
		// When the first app scan fails, the library is queried again only after a successful
		// system scan followed by a second app scan.
		if (!scanned && systemScanFile(path))
		{
			// perform another file scan
			scanned = fileScan(path, null);
		}
		
		// got an item?
		if (scanned)
		{
			list = MediaLibrary.getInstance().queryEntities(pp);
			if (!list.isEmpty())
			{
				listener.onMediaItemResolved(this, path, (MediaItem) list.get(0));
				return;
			}
		}
		
		// create the item?
		MediaItem mi = createIfNotFound ? createMediaItem(path) : null;
		if (mi != null)
		{
			listener.onMediaItemResolved(this, path, mi);
			return;
		}
		
		// done
		listener.onMediaItemResolved(this, path, null);
	}	
	
	private MediaItem createMediaItem(String path)
	{
		// no owner?
		ScanContext dir = findDirectoryForPath(path);
		// Returns null when no registered directory owns the path.
		logDebug("Can't resolve path to MI: " + path + " hasDirectoryOwner: " + (dir != null));
		
		// we have a path, create the media item
		return dir != null ? MediaItemFactory.createMediaItem(path, dir) : null;
	}
	
	/**
	 * Resolves the given URI to the required media item, scanning for it if necessary.
	 */
	private void resolveMediaItemForUri(Uri uri, UriMediaItemListener listener)
	{
		// query the content resolver for the path
		Cursor cursor = null;
		String path = null;
		// Any query failure, or an empty cursor, leaves path null, and the listener then gets
		// null. The cursor is always closed.
		try
		{
			// query for media items
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			
			// got the data column ("_data")?
			if ((cursor != null) && cursor.moveToFirst())
			{
				// get the file path
				path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			}
		}
		catch (Exception ex)
		{
			// log
			logError("requestMediaItemForUri - error", ex);
			path = null;
		}
		finally
		{
			// close cursor
			if (cursor != null)
				cursor.close();
		}
		
		// no path?
		if (path == null)
		{
			listener.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, null);
			return;
		}
			
		// query by URL (should be bound)
		MediaLibraryQuery pp = MediaLibraryQuery.forUrl(URL.forPath(path));
		// Unlike the path request, there is no system scan and no item creation. A path the app
		// scan does not accept resolves to null.
		List list = MediaLibrary.getInstance().queryEntities(pp);

		// got an item?
		if (!list.isEmpty())
		{
			listener.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, (MediaItem) list.get(0));
			return;
		}
		
		// ask media scanner to scan the item
		boolean scanned = fileScan(path, null);
		
		// got an item?
		if (scanned)
		{
			list = MediaLibrary.getInstance().queryEntities(pp);
			if (!list.isEmpty())
			{
				listener.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, (MediaItem) list.get(0));
				return;
			}
		}
		
		// no item
		listener.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, null);
	}
	
	/**
	 * Scans for new media items of the given types and reports which types were found.
	 */
	private void scanMediaItemsForTypes(int scanTypes, long sinceMillis, int limit, MediaItemsForScanTypesListener listener)
	{
		int result = 0;
		int videoCount = 0;
		int photoCount = 0;
		int musicCount = 0;
		
		// params
		List<String> idsList = new ArrayList<String>();
		// Converts to seconds to compare with the stored date-added values. Example: 90500 ms
		// becomes 90.
		long since = sinceMillis / 1000;
		
		// check the time-stamps before creating scanners
		boolean canScanVideo = getMostRecentDateAdded(1) <= since;
		boolean canScanPhoto = getMostRecentDateAdded(2) <= since;
		boolean canScanMusic = getMostRecentDateAdded(4) <= since;
		
		// say
		logInfo("handleMediaItemsForScanTypesScan(" + sinceMillis + ") [BEGIN]");
		
		// prepare
		prepareScan(MediaScanner.SCAN_MEDIA_ITEMS);
		
		// create the scanners
		VideoScanner vs = new VideoScanner(this);
		PhotoScanner ps = new PhotoScanner(this);
		MusicScanner ms = new MusicScanner(this);
		
		try
		{
			// scan
			if (((scanTypes & 1) != 0) && canScanVideo)
				videoCount = vs.scan(Integer.MAX_VALUE, since, false);
			if (((scanTypes & 2) != 0) && canScanPhoto)
				photoCount = ps.scan(Integer.MAX_VALUE, since, false);
			if (((scanTypes & 4) != 0) && canScanMusic)
				musicCount = ms.scan(Integer.MAX_VALUE, since, false);
			
			// say the result of scanning and committing
			logInfo("handleMediaItemsForScanTypes [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
			
			// commit all batches
			for (ScanContext scanContext : activeDirectories)
			{
				// commit the latest changes
				scanContext.commitDelta();
			}			
		}
		catch (Exception ex)
		{
			// log error
			logError("handleMediaItemsForScanTypes - error", ex);
			
			// reset the counts
			musicCount = 0;
			photoCount = 0;
			videoCount = 0;
		}

		// finish
		finishScan(SCAN_MEDIA_ITEMS, photoCount, videoCount, musicCount, false, null);
		
		// say
		logInfo("handleMediaItemsForScanTypesScan(" + sinceMillis + ") [END]");
		
		// add the result flags
		if (photoCount > 0)
			result |= 65536;
		// 0xff00 is 65280, so the result flags use the same values that the flash scan passes to
		// countItemsOfType. The result is 0 when nothing was found or the scan failed.
		if (videoCount > 0)
			result |= 0xff00;
		if (musicCount > 0)
			result |= 1;
		
		// notify
		listener.mediaScannerDidCompleteMediaItemsForScanTypesRequest(scanTypes, sinceMillis, limit, result);
	}

	/**
	 * Returns the content resolver.
	 */
	ContentResolver getContentResolver()
	{
		return context.getContentResolver();
	}
	
	/**
	 * Throws if aborted.
	 */
	void checkAborted() throws AbortedException
	{
		// synchronize
		synchronized (lock)
		{
			// aborted?
			if (aborted)
				throw new AbortedException();
		}
	}
	
	/**
	 * Returns the most recent date_added for the given type.
	 */
	long getMostRecentDateAdded(int type)
	{
		// synchronize
		synchronized (lock)
		{
			// decide what to do
			switch (type)
			{
			// Type codes are 1 for video, 2 for photo and 4 for music. Any other code is logged
			// and gives 0.
			case 1:
				return mostRecentVideoDate;
			case 2:
				return mostRecentPhotoDate;
			case 4:
				return mostRecentMusicDate;
			default:
				// say
				logInfo("??: " + type);
				break;
			}
			
			// none
			return 0;
		}
	}
	
	/**
	 * Sets the most recent date_added for the given type.
	 */
	void setMostRecentDateAdded(int type, long value)
	{
		// synchronize
		synchronized (lock)
		{
			// decide what to do
			switch (type)
			{
			// Persisted on every call, so performInit reloads the value after a restart.
			case 1:
				mostRecentVideoDate = value;
				logInfo("set most-recent-date-added-video: " + value);
				break;
			case 2:
				mostRecentPhotoDate = value;
				logInfo("set most-recent-date-added-photo: " + value);
				break;
			case 4:
				mostRecentMusicDate = value;
				logInfo("set most-recent-date-added-music: " + value);
				break;
			default:
				// say
				logInfo("??: " + type);
				break;
			}
			
			// update storage
			AppConfig.putLong(configKeyForType(type), value);
		}
	}
	
	/**
	 * Returns null for any type other than 1, 2 or 4.
	 */
	private String configKeyForType(int type)
	{
		// decide what to do
		switch (type)
		{
		case 1:
			return "scanner_most_recent_date_added_video";
		case 2:
			return "scanner_most_recent_date_added_photo";
		case 4:
			return "scanner_most_recent_date_added_music";
		default:
			// say
			logInfo("??: " + type);
			return null;
		}
	}

	/**
	 * Prior to performing a scan, this method collects and saves scan metadata objects.
	 */
	private void prepareScan(int scanType)
	{
		// generate and broadcast a scanner notification
		Map<String, Object> notificationArguments = new HashMap<String, Object>(1);
		// Every scan path calls finishScan after this, because each one catches its own
		// exceptions. Each prepare posts "scanner.will.scan" and is matched by a
		// "scanner.did.scan".
		notificationArguments.put("scan.type", Integer.valueOf(scanType));
		NotificationCenter.getInstance().postNotification("scanner.will.scan", notificationArguments, this);
		
		// save the storage root
		storageRoot = StorageVolumes.getInstance().getInstagramMoviesDir();
		
		// Snapshot of directories. A register or unregister during a scan does not change the set
		// being scanned.
		synchronized (lock)
		{
			// create the active directories
			activeDirectories = new ArrayList<ScanContext>(directories);
		}
		
		// prepare the scan context each directory
		for (ScanContext scanContext : activeDirectories)
			scanContext.prepare();
		
	}

	/**
	 * Finishes the active directories and broadcasts the scan result.
	 */
	private void finishScan(int scanType, int photoCount, int videoCount, int musicCount, boolean userInitiated, Object tag)
	{
		// allocate notification arguments
		Map<String, Object> notificationArguments = new HashMap<String, Object>(4);
		// activeDirectories is null after this, so owner lookups through activeDirectories only
		// work between prepareScan and finishScan. Any SCAN_FULL finish sets the first-full-scan
		// flag, including aborted and failed runs.
		notificationArguments.put("scan.type", Integer.valueOf(scanType));
		notificationArguments.put("end.scan.photo.count", Integer.valueOf(photoCount));
		notificationArguments.put("end.scan.video.count", Integer.valueOf(videoCount));
		notificationArguments.put("end.scan.music.count", Integer.valueOf(musicCount));
		
		// set tag?
		if (tag != null)
			notificationArguments.put("scan.tag", tag);
		
		// finish each directory
		for (ScanContext scanContext : activeDirectories)
			scanContext.finish();
		
		// destroy the active directories
		activeDirectories = null;
		
		// flag the full scan as finished
		if (scanType == SCAN_FULL)
		{
			firstFullScanDone = true;
			AppConfig.putBoolean("first.full.scan", true);
		}
		
		// broadcast a scanner notification
		NotificationCenter.getInstance().postNotification("scanner.did.scan", notificationArguments, this);
	}
	
	/**
	 * Counts the number of media items by type.
	 */
	private int countItemsOfType(int mediaType)
	{
		// get the media library
		MediaLibrary mediaLibrary = MediaLibrary.getInstance();
		// Sums over registered devices while holding lock, so register and unregister wait for
		// these library queries.
		int totalCount = 0;
		
		// synchronize
		synchronized (lock)
		{
			for (ScanContext scanContext : directories)
			{
				// match the items of this device and media type
				MediaLibraryQuery pp1 = new MediaLibraryQuery(0);
				pp1.addPredicate(new MediaPropertyPredicate(scanContext.deviceId, MediaItem.PROPERTY_DEVICE_ID, 0));
				pp1.addPredicate(new MediaPropertyPredicate(Integer.valueOf(mediaType), MediaItem.mediaType, 8));
				pp1.setSorted(false);
				totalCount += mediaLibrary.countEntities(pp1);
			}
		}
		
		// done
		return totalCount;
	}
	
	/**
	 * Returns the scan context owning the given path, or null if the path is excluded or unowned.
	 */
	ScanContext findDirectoryOwner(String path)
	{
		// get the config
		AppConfig config = ConfigManager.getConfig();

		// own in-app downloads?
		if (path.contains(config.getStorageLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME)))
			return null;
		
		// own voice narrations?
		if (path.contains(config.getStorageLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME)))
			return null;
		
		// own exclusions?
		if (path.contains(config.getStorageLocation(StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME)))
			return null;
		
		// own storage root?
		if ((storageRoot != null) && path.contains(storageRoot))
			return null;

		// check if the file is under a directory owned by a device
		for (ScanContext scanContext : activeDirectories)
		{
			// found an owner?
			if (path.equals(scanContext.rootPath) || PathUtils.isChildPath(path, scanContext.rootPath))
				return scanContext;
		}
		
		// none
		return null;
	}
	
	/**
	 * Starts observing photo, video and music changes in the media store.
	 */
	private void startObserving()
	{
		// observing?
		if (!observing)
		{
			// setup the video observer and register it
			try
			{
				// Each observer registers on its own. A failure leaves that field null and the
				// others active. observing is set either way, so a second call does nothing.
				videoObserver = new MediaStoreObserver(this);
				context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
				logInfo("start observing: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			}
			catch (Exception e)
			{
				videoObserver = null;
			}
			
			// setup the photo observer and register it
			try
			{
				imageObserver = new MediaStoreObserver(this);
				context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageObserver);
				logInfo("start observing: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			catch (Exception e)
			{
				imageObserver = null;
			}
			
			// setup the music observer and register it
			try
			{
				audioObserver = new MediaStoreObserver(this);
				context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, audioObserver);
				logInfo("start observing: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			}
			catch (Exception e)
			{
				audioObserver = null;
			}

			// flag observing started
			observing = true;
		}
	}
	
	/**
	 * Stops observing changes.
	 */
	private void stopObserving()
	{
		// observing?
		if (observing)
		{
			// flag
			observing = false;
			
			// unregister the audio observer
			try
			{
				// observing is cleared first, and each field is nulled in finally even if
				// unregistering throws.
				if (audioObserver != null)
				{
					context.getContentResolver().unregisterContentObserver(audioObserver);
					logInfo("stopped observing: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				}
			}
			catch (Exception e)
			{
				// ignore errors
			}
			finally
			{
				audioObserver = null;
			}
			
			// unregister the photo observer
			try
			{
				if (imageObserver != null)
				{
					context.getContentResolver().unregisterContentObserver(imageObserver);
					logInfo("stopped observing: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				}
			}
			catch (Exception e)
			{
				// ignore errors
			}
			finally
			{
				imageObserver = null;
			}
			
			// unregister the video observer
			try
			{
				if (videoObserver != null)
				{
					context.getContentResolver().unregisterContentObserver(videoObserver);
					logInfo("stopped observing: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				}
			}
			catch (Exception e)
			{
				// ignore errors
			}
			finally
			{
				videoObserver = null;
			}
		}
	}
	
	/**
	 * Pauses the observers.
	 */
	private void pauseObservers()
	{
		// pause each observer
		if (audioObserver != null)
			audioObserver.pause();
		// The null checks cover observers whose registration failed or that have been stopped.
		if (imageObserver != null)
			imageObserver.pause();
		if (videoObserver != null)
			videoObserver.pause();
	}
	
	/**
	 * Resumes paused observers.
	 */
	private void resumeObservers()
	{
		// resume each observer
		if (audioObserver != null)
			audioObserver.resume();
		if (imageObserver != null)
			imageObserver.resume();
		if (videoObserver != null)
			videoObserver.resume();				
	}
	
	/**
	 * Returns the status of the given media-item's registration: 1 while inside the recording
	 * window (or its grace period after a stop-recording event), otherwise 0.
	 */
	int recordingStatus(MediaItem item)
	{
		// Returns 1 once the window has started, if no stop has been noted or the last stop was
		// less than 6000 ms ago. Example: a stop at t gives 1 at t+5000 and 0 at t+6000.
		int result = 0;
		
		// synchronize
		synchronized (lock)
		{
			// in a recording interval?
			long now = System.currentTimeMillis();
			if ((recordingWindowStart != -1) && (now >= recordingWindowStart))
			{
				// still within the grace period?
				if ((lastStopRecordingTime == -1) || (now < (lastStopRecordingTime + 6000L)))
				{
					// register
					result = 1;
				}
			}
		}
		
		// done
		return result;
	}
	
	/**
	 * Returns the parent album for the given path, caching items as appropriate to allow
	 * for multiple calls to share an album object.
	 */
	MediaItemGroup getOrCreateGroup(String path, boolean useCache, ScanContext scanContext)
	{
		MediaItemGroup album = null;
		
		// get the parent file
		String parentPath = PathUtils.getParentPath(path);
		
		// check the cache for the group
		if (useCache)
			album = scanContext.groupsByName.get(parentPath);
		
		// not cached? create it
		if (album == null)
		{
			album = new AlbumGroup();
			String id = "local://" + scanContext.deviceId + "/" + parentPath;
			// Album dates come from the parent folder's modification time.
			Date date = getFileDate(parentPath);
			album.setPersistentID(id);
			album.setTitle(PathUtils.getFileName(parentPath));
			album.setDeviceID(scanContext.deviceId);
			album.setLibraryInsertionDate(date);
			album.setLastModificationDate(date);
			
			// cache
			if (useCache)
				scanContext.groupsByName.put(parentPath, album);
		}

		// done
		return album;
	}
	
	/**
	 * Returns the date to use for a file; a week ago if the file has no modification date.
	 */
	Date getFileDate(String path)
	{
		// File.lastModified returns 0 when the time is unavailable. The fallback is 604800000 ms
		// (7 × 24 × 3600 × 1000) before now.
		long date = (new File(path)).lastModified();
		return (date > 0) ? new Date(date) : new Date(System.currentTimeMillis() - 604800000L);
	}
	
	/**
	 * Scans the contents of the given folder
	 */
	void scanFolder(String path)
	{
		// get all paths in the the folder
		File dir = new File(path);
		// Waits until completion callbacks have come in for as many distinct paths as were
		// submitted. An empty folder returns without scanning.
		File[] files = dir.listFiles();
		
		// create the array
		final String[] paths = new String[files.length];
		final HashSet<String> scanned = new HashSet<String>();
		if (files.length > 0)
		{
			// fill the paths array
			for (int ii = 0, jj = 0; ii < files.length; ii++, jj++)
				paths[jj] = files[ii].getAbsolutePath();
			
			// setup the semaphore
			final Semaphore done = new Semaphore(0);
			
			// scan all files
			MediaScannerConnection.scanFile(context, paths, null, 
				new MediaScannerConnection.OnScanCompletedListener() 
				{
					
			        public void onScanCompleted(String path, Uri uri) 
			        {
			            // add to scanned
			            scanned.add(path);
			            
			            // done?
			            if (scanned.size() >= paths.length)
			            	done.release();
			        }
			    }
			);
			
			// wait
			try
			{
				done.acquire();
			}
			catch (InterruptedException ex)
			{
				
			}
		}
	}
	
	/**
	 * Has the system media scanner scan each active directory's folder once.
	 */
	private void fixDownloadFolder()
	{
		// already done?
		if (AppConfig.getBoolean("didSystemScanDownloadFolder", false))
			return;

		// say
		logInfo("fixing downloads");
		
		// pause observers
		pauseObservers();

		// scan each directory's folder
		for (ScanContext scanContext : activeDirectories)
		{
			// This runs once per installation. The flag is set even when some folder scans fail,
			// so they are never retried.
			File directory = scanContext.getDirectory();
			if (directory != null)
			{
				try
				{
					scanFolder(directory.getAbsolutePath());
				}
				catch (Exception ex)
				{
					// ignore
				}
			}
		}
		
		// resume observers
		resumeObservers();
		
		// flag as done
		AppConfig.putBoolean("didSystemScanDownloadFolder", true);		
	}
	
	/**
	 * Logs a debug-level message.
	 */
	void logDebug(String message)
	{
		Logger.logDebug("RP-MediaScanner", message);
	}
	
	/**
	 * Logs an info-level message.
	 */
	void logInfo(String message)
	{
		Logger.logInfo("RP-MediaScanner", message);
	}
	
	/**
	 * Logs an error-level message.
	 */
	void logError(String message, Throwable e)
	{
		Logger.logErrorQuietly("RP-MediaScanner", message, e);
	}
	
	/**
	 * Scan message.
	 */
	class ScanMessage implements Comparable
	{
		// the id of the message
		int what;
		
		// the sequence number of the message
		int sequence;
		
		// an object associated with the message
		Object tag;
		
		public ScanMessage(int what, Object tag)
		{
			// set the message parameters
			this.what = what;
			// messageCounter is static and shared by every instance. It breaks ties between equal
			// ids.
			this.sequence = messageCounter++;
			this.tag = tag;
		}

		/**
		 * Order: the higher message id comes first, and equal ids go oldest first by sequence.
		 * Example: a queued FULL_SCAN (0, seq 3) and INCREMENTAL_SCAN (2, seq 5) give the
		 * incremental scan first. INIT (10) and QUIT (9) outrank every other message.
		 */
		@Override
		public int compareTo(@NonNull Object msg2)
		{
			return compareMessages((ScanMessage)msg2);
		}
		
		/**
		 * Orders higher message ids first, then older messages first.
		 */
		public int compareMessages(@NonNull ScanMessage msg2)
		{
			// compare what values
			if (what > msg2.what)
				return -1;
			
			if (what < msg2.what)
				return 1;
			
			// compare sequence values
			if (sequence < msg2.sequence)
				return -1;
			
			if (sequence > msg2.sequence)
				return 1;
						
			// equal
			return 0;
		}
	}
	
	/**
	 * File scanner request.
	 */
	final class FileScanRequest extends ScanMessage
	{
		String path;
		
		/**
		 * Constructor
		 */
		protected FileScanRequest()
		{
			super(MSG_FILE_SCAN, null);
		}
	}
	
	/**
	 * Path-based media item request
	 */
	final class PathMediaItemRequest extends ScanMessage
	{
		public String path;
		public boolean recursive;
		PathMediaItemListener listener;
		
		/**
		 * Constructor
		 */
		protected PathMediaItemRequest()
		{
			super(MSG_PATH_MEDIA_ITEM, null);
		}
	}
	
	/**
	 * URI-based media item request
	 */
	final class UriMediaItemRequest extends ScanMessage
	{
		public Uri uri;
		UriMediaItemListener listener;
		
		/**
		 * Constructor
		 */
		public UriMediaItemRequest(Uri uri, UriMediaItemListener listener)
		{
			super(MSG_URI_MEDIA_ITEM, null);
			
			// set the uri and listener
			this.uri = uri;
			this.listener = listener;
		}
	}
	
	/**
	 * Request handled by scanMediaItemsForTypes. It carries no tag.
	 */
	final class MediaItemsRequest extends ScanMessage
	{
		public int scanTypes;
		public long sinceMillis;
		public int limit;
		MediaItemsForScanTypesListener listener;
		
		/**
		 * Constructor
		 */
		public MediaItemsRequest(int scanTypes, long sinceMillis, int limit, MediaItemsForScanTypesListener listener)
		{
			super(MSG_MEDIA_ITEMS_FOR_SCAN_TYPES, null);
			
			// set the request parameters and listener
			this.scanTypes = scanTypes;
			this.sinceMillis = sinceMillis;
			this.limit = limit;
			this.listener = listener;
		}
	}
	
	/**
	 * Incremental scan request
	 */
	final class IncrementalScanRequest extends ScanMessage
	{
		/**
		 * The scan type flags.
		 */
		int scanTypes;
		
		/**
		 * Constructor
		 */
		public IncrementalScanRequest(int scanTypes, Object tag)
		{
			super(MSG_INCREMENTAL_SCAN, tag);
			
			// set the flags
			this.scanTypes = scanTypes;
		}
	}
	
	/** Path-based media item request listener */
	public interface PathMediaItemListener
	{
		/**
		 * Called on the scanner thread, with null when the path did not resolve.
		 */
		void onMediaItemResolved(MediaScanner sender, String path, MediaItem mi);
	}
	
	/** URI-based listener method */
	public interface UriMediaItemListener
	{
		/**
		 * Called on the scanner thread, with null when the URI did not resolve.
		 */
		public void mediaScannerDidCompleteMediaItemForUriRequest(MediaScanner sender, Uri uri, MediaItem mi);
	}
	
	/** media items for scan types listener method */
	public interface MediaItemsForScanTypesListener
	{
		/**
		 * resultScanTypes uses 65536 for photos, 0xff00 for videos and 1 for music.
		 */
		public void mediaScannerDidCompleteMediaItemsForScanTypesRequest(int requestedScanTypes, long requestSinceMillis, int requestedLimit, int resultScanTypes);
	}	
	
	/** suspend the scanner */
	private static final int MSG_SUSPEND = 4;
	
	/** resume scanner notifications */
	private static final int MSG_RESUME = 5;
	
	/** incremental scan message */
	private static final int MSG_INCREMENTAL_SCAN = 2;
	
	/** full scan message */
	private static final int MSG_FULL_SCAN = 0;
	
	/** flash scan message */
	private static final int MSG_FLASH_SCAN = 1;
	
	/** file scan message */
	private static final int MSG_FILE_SCAN = 3;
	
	/** URI-based media item request */
	private static final int MSG_URI_MEDIA_ITEM = 7;
	
	/** path-based media item request */
	private static final int MSG_PATH_MEDIA_ITEM = 6;
	
	/** media items for scan types */
	private static final int MSG_MEDIA_ITEMS_FOR_SCAN_TYPES = 8;
	
	/** quit message */
	private static final int MSG_QUIT = 9;
	
	/** init message */
	private static final int MSG_INIT = 10;
	
	// the distinct types of scans
	
	/** full scan */
	private static final int SCAN_FULL = 0;
	
	/** incremental scan */
	private static final int SCAN_INCREMENTAL = 1;
	
	/** file scan */
	private static final int SCAN_FILE = 2;
	
	/** media items for a scan type */
	private static final int SCAN_MEDIA_ITEMS = 3;
}
