/*
 * Keeps a size-capped on-disk cache of media prepared for RealTimes playback, and prepares a list
 * of segments into it. A shared instance is reference-counted through init and release.
 * estimateBytes only predicts the cost. prepareAssets sorts segments into ready ones and cache
 * jobs: remote items are requested from their device and downloaded, local high-resolution videos
 * are transcoded synchronously, and wide photos are cropped on a single background thread. Jobs
 * normally end in completeJob, which counts down pendingCount and calls finishPrepare when the
 * count reaches zero; errors and cancel call finishPrepare directly. Per-run fields shared with
 * transfer and transcoder callbacks are guarded by the private lock object, while file operations
 * use the instance monitor.
 */
package com.altarel.IMP.realtimes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Base64;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NoConnectionException;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.VisualExtractor;
import com.altarel.IMP.transfermanager.BaseTransfer;
import com.altarel.IMP.transfermanager.FileDownload;
import com.altarel.IMP.transfermanager.TransferListener;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.Logger;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.PathUtils;
import com.altarel.util.StorageVolumes;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads RealTimes media items to local disk cache from device (if needed,) 
 * determines sizes to reserve and preemptively cleans disk cache.
 */
@TargetApi(16)
public final class AssetCacheManager
    implements RealTimesTranscoder.ProgressListener,
               TransferListener
{
    /**
     * Shared instance, created by the first init call and dropped when release brings refCount
     * back to zero; getInstance returns null outside that window.
     */
    private static AssetCacheManager instance = null;

    /**
     * Number of init calls not yet matched by release, guarded by the class monitor through the
     * static synchronized methods and the synchronized block in release.
     */
    private static int refCount = 0;

    
    /**
     * Receives overall preparation progress between 0 and 1, aggregated by reportProgress from
     * download and transcoder progress weighted per job.
     */
    public interface ProgressListener
    {
        void onProgress(AssetCacheManager assetCacheManager, float progress);
    }

    /**
     * Called by finishPrepare at the end of a run with the segments that became ready, whether any
     * download was queued, and the error, which is null on success; prepareAssets also calls it
     * directly when preparation is skipped.
     */
    public interface CompletionListener
    {
        void onComplete(AssetCacheManager assetCacheManager, List<Segment> segments,boolean hasDownloads, Throwable error);
    }

    private static final long MEGABYTE = 1048576L;
    
    /**
     * Cap on the summed size of all files directly in the cache directory; ensureSpace evicts the
     * oldest files to stay under it.
     */
    private static final long MAX_PERSISTED_FOOTPRINT = 500L * MEGABYTE;    // 500 MB
    
    /**
     * Free space that must still remain on the volume after a reservation, checked at the end of
     * ensureSpace.
     */
    private static final long SPACE_RESERVE           = 100L * MEGABYTE;    // 100+ MB free on storage
    
    /**
     * Sentinel value of targetBytes in estimateBytes; it selects the budget derived from
     * targetGoogleBytes and the CLI_NON_CACHE_F adjustment.
     */
    private static final int SEGMENT_ESTIMATE_INVALID = -1;
    
    /**
     * Added in estimateBytes to the local non-cache fraction when that fraction is below this
     * value and targetBytes is the sentinel.
     */
    private static final double CLI_NON_CACHE_F = 0.5;
    
    /**
     * Added to the local non-cache fraction when it is below this value and targetBytes is a real
     * target.
     */
    private static final double CSI_NON_CACHE_F = 0.3;
    
    /**
     * Upper bound, in kb/s, on the bitrate requested for remote videos that are played for their
     * frames.
     */
    private static final int MAX_REALTIMES_BITRATE = 1900;  // kb/s
    /**
     * Bitrate used for audio-only remote videos and as the per-second cap in the audio size
     * estimate.
     */
    private static final int MIN_REALTIMES_BITRATE = 800;   // kb/s
    
    /**
     * Prefix for files created through the asset-name methods, which keeps them apart from segment
     * files named photo_, scene or video_for_audio_.
     */
    private static final String CACHED_ASSET_FILENAME_PREFIX = "ua_";

    // Segment media types: 0 = video, 1 = photo, 2 = video used only for its audio

    // One pending cache operation for a segment
    private class CacheJob
    {
        /**
         * Segment this job prepares; completeJob rewrites its URL when the job ends.
         */
        Segment segment;
        
        /**
         * False for items on a remote device, which are requested and then downloaded, and true
         * for local items, which are transcoded or cropped, as the constructor calls in
         * startPrepare show.
         */
        boolean fromCloud;
        
        /**
         * Set from needsDownscale for photo segments; it raises the job's progress weight and
         * marks photos that are cropped after download.
         */
        boolean needsCrop;
        
        /**
         * Relative cost set in startPrepare from the media kind, the duration and cropping.
         */
        double weight;
        
        /**
         * weight divided by the total weight of the run, so the values of all jobs sum to 1 and
         * reportProgress can add them into one progress value.
         */
        float normalizedWeight;
        
        /**
         * Set by completeJob when the job ends, so reportProgress counts the job's full normalized
         * weight from then on.
         */
        boolean started;
        
        
        CacheJob(Segment segment, boolean fromCloud, boolean needsCrop)
        {
            this.segment  = segment;
            this.fromCloud = fromCloud;
            this.needsCrop = needsCrop;
        }
    }
    
    /**
     * Job whose transcoder is running; onProgress reads it under lock to attribute transcoder
     * progress, and transcode clears it when the transcoder returns.
     */
    private CacheJob transcodingJob;
    
    /**
     * Maps each queued download to its job so transfer callbacks can find it; entries are removed
     * on completion or failure, and cancelDownloads cancels the remaining keys.
     */
    private HashMap<RangedDownloadTask, CacheJob> downloadJobs;
    
    /**
     * All jobs of the current run, iterated by reportProgress; finishPrepare sets it to null
     * between runs.
     */
    private ArrayList<CacheJob> pendingJobs;
    
    /**
     * Highest progress reported in this run; reportProgress never lowers it, and finishPrepare
     * resets it to 0.
     */
    private float progress;
    
    /**
     * Jobs not yet completed; completeJob calls finishPrepare when it drops to zero.
     */
    private int pendingCount;
    
    private ProgressListener progressListener;
    
    private CompletionListener completionListener;

    /**
     * Segments usable for playback, collected while the run proceeds and handed to the completion
     * listener; null outside a run.
     */
    private ArrayList<Segment> readySegments;
    
    /**
     * True once startDownload has queued at least one transfer in the current run.
     */
    private boolean hasDownloads;
    
    /**
     * Volatile because finishPrepare can set it from a callback thread while the job loop in
     * startPrepare reads it.
     */
    private volatile boolean cancelled;
    
    /**
     * Set by a device or transfer failure; finishPrepare then reports an ACMCloudException
     * wrapping error, unless another error is already being reported.
     */
    private boolean failed;
    
    private Exception error;
    
    // Construction
    
    private final Context context;
    
    /**
     * Resolved once in the constructor; every cache file name is built inside this directory.
     */
    private File cacheDir;
    
    /**
     * Guards the per-run state shared with callbacks, separately from the instance monitor used
     * for file operations.
     */
    private final Object lock;
    
    /**
     * Created lazily by cropPanorama as a single-thread executor, so crops run one at a time in
     * submission order; shutdown stops it.
     */
    private Executor executor;


    /**
     * Creates the instance only on the first call, using the application context so that no
     * activity is held; later calls only raise refCount. For example, init, init, release leaves
     * the instance alive, and a second release shuts it down.
     */
    public static synchronized void init(Context context)
    {
        if(0 == refCount)
        {
            instance = new AssetCacheManager(context.getApplicationContext());
        }

        ++refCount;
    }

    public static synchronized AssetCacheManager getInstance()
    {
        return instance;
    }

    
    /**
     * A stored version below 1 (0 when none was ever stored) purges every cached file and records
     * 1, so later instances keep their cache.
     */
    private AssetCacheManager(Context context)
    {
        this.context = context;
        // Must be set before clearCache below, which lists this directory.
        cacheDir = resolveCacheDir();
        lock = new Object();
        
        // Purge the cache when the stored cache version is older than the current one.
        
        long currentVersion = 1L;
        long storedVersion  = AppConfig.getLong("AssetCacheManagerVersion", 0L);
        
        if(currentVersion > storedVersion)
        {
            clearCache();
            
            AppConfig.putLong("AssetCacheManagerVersion", currentVersion);
            
        }
        return;
    }
    
    /** Synchronously estimates the preparation cost for the given items. 
     * Does not download or prepare anything.
     */
    
    public long estimateBytes(List<MediaItem> media, AudioSegment audioSegment, long targetBytes, long targetPhotoBytes, long targetGoogleBytes, long minTranscodableBytes, HelixVideoTranscoder.Profile profile)
    {
        // Classifies each item as remote video, remote photo, local photo or local video and
        // counts what is already cached, then scales per-kind byte budgets by the share that still
        // needs work. A null or empty list logs an error and returns 0.
        if(media != null && media.size() != 0)
        {
            // Take directory list snapshot under lock
            
            String[] cachedAssets;
            // Listed under the instance monitor so the snapshot is not taken while the
            // synchronized methods create or delete cache files.
            synchronized(this)
            {
                cachedAssets = cacheDir.list();
            }
            
            int localPanosToCrop = 0, cloudPanosToCrop = 0;
            int uncachedCloudPhotos = 0, cachedCloudPhotos = 0, localPhotos = 0;
            int cachedCloudVideos = 0, uncachedCloudVideos = 0;
            
            long durationTMS = 0;
            long durationLocalCached = 0, durationLocalHighres = 0;
            long durationCloudCached = 0, durationCloudUncached = 0;
            
            for(MediaItem mediaItem : media)
            {
                // A null castableOrNull is treated as content on a remote device throughout this
                // class.
                if(mediaItem.castableOrNull() == null)    // content on remote device
                {
                    if(mediaItem.isVideo())
                    {
                        // Playback duration is scaled by 1000, then raised to minTranscodableBytes
                        // as a floor; for example, a 2.5 s clip gives 2500, and with a floor of
                        // 3000 it counts as 3000.
                        long durationForItem = (long)(mediaItem.getPlaybackDuration() * 1000.0);
                        if(durationForItem <= minTranscodableBytes)
                        {
                            durationForItem = minTranscodableBytes;
                        }
                        
                        durationTMS += durationForItem;
                        
                        if(!isCachedFile(mediaItem, cachedAssets))
                        {
                            durationCloudUncached += durationForItem;
                            uncachedCloudVideos++;
                        }
                        else
                        {
                            durationCloudCached += durationForItem;
                            cachedCloudVideos++;
                        }
                    }
                    else if(!isCachedFile(mediaItem, cachedAssets))
                    {
                        // Only uncached remote photos are tested for cropping, because a cached
                        // photo already holds its prepared form.
                        if(needsCrop(mediaItem))
                        {
                            cloudPanosToCrop++;
                        }
                        uncachedCloudPhotos++;
                    }
                    else
                    {
                        cachedCloudPhotos++;
                    }
                }
                else if(mediaItem.isPhoto())    // local photo
                {
                    localPhotos++;
                    // Every local photo adds to the local photo budget, but only uncached wide
                    // ones count as crops.
                    if(needsCrop(mediaItem) && !isCachedFile(mediaItem, cachedAssets))
                    {
                        localPanosToCrop++;
                    }
                }
                else    // local video
                {
                    long durationForItem = (long)(mediaItem.getPlaybackDuration() * 1000.0);
                    if(durationForItem <= minTranscodableBytes)
                    {
                        durationForItem = minTranscodableBytes;
                    }
                    
                    durationTMS += durationForItem;
                    
                    // A local video counts as needing work only when it is uncached and more than
                    // 720 pixels on its short side; all other local videos go to the cached
                    // bucket.
                    if(!isCachedFile(mediaItem, cachedAssets) && isHighResolution(mediaItem))
                    {
                        durationLocalHighres += durationForItem;
                    }
                    else
                    {
                        durationLocalCached += durationForItem;
                    }
                }
            }
            
            long localDuration = durationLocalCached + durationLocalHighres;
            float cloudNonCacheF = 1.0f;
            // Fraction of local video duration that still needs transcoding, 1 when there is no
            // local video; for example, 20000 ms high-res out of 80000 ms gives 0.25.
            float localNonCacheF = localDuration == 0 ? 1.0f : (float)durationLocalHighres / localDuration;
            
            long cloudDuration = durationCloudCached + durationCloudUncached;
            if(cloudDuration != 0)
            {
                // Fraction of remote video duration not yet cached; it stays 1 when there is no
                // remote video.
                cloudNonCacheF = (float)durationCloudUncached / cloudDuration;
            }
            
            long videoBudget;
            // With the sentinel, the budget is targetGoogleBytes, raised to at least a tenth of
            // the total duration and capped at the total; targetGoogleBytes 5000 with 100000 ms
            // gives 10000.
            if(targetBytes == SEGMENT_ESTIMATE_INVALID)
            {
                videoBudget = Math.min(Math.max(targetGoogleBytes, (long)(durationTMS * 0.1)), durationTMS);
                
                if(localNonCacheF < CLI_NON_CACHE_F)
                {
                    // A small fraction is raised by 0.5 so that a mostly cached set still counts
                    // some work; 0.25 becomes 0.75.
                    localNonCacheF = (float)(localNonCacheF + CLI_NON_CACHE_F);
                }
            }
            else
            {
                // With a real target, the budget is targetBytes capped at the total duration, and
                // fractions below 0.3 get 0.3 added; 0.25 becomes 0.55.
                videoBudget = Math.min(targetBytes, durationTMS);
                
                if(localNonCacheF < CSI_NON_CACHE_F)
                {
                    localNonCacheF = (float)(localNonCacheF + CSI_NON_CACHE_F);
                }
            }
            
            // Each remote video costs targetGoogleBytes, whether or not it is cached.
            long cloudVideoEstimate = (cachedCloudVideos + uncachedCloudVideos) * targetGoogleBytes;
            long localVideoEstimate;
            // Local video gets what is left of the budget after remote video. It gets 0 when the
            // remote estimate exceeds the budget or when the budget equals the remote duration.
            if(videoBudget - cloudDuration != 0 && cloudVideoEstimate <= videoBudget)
            {
                localVideoEstimate = videoBudget - cloudVideoEstimate;
            }
            else
            {
                localVideoEstimate = 0;
            }
            
            long localPhotoEstimate = localPhotos * targetPhotoBytes;
            long cloudPhotoEstimate = (cachedCloudPhotos + uncachedCloudPhotos) * targetPhotoBytes;
            
            // With a real target, remote photos are capped at 1.33 times the target; target 1000
            // gives a cap of 1330. Local photos then get at most what remains below the target.
            if(targetBytes != SEGMENT_ESTIMATE_INVALID)
            {
                cloudPhotoEstimate = Math.min(cloudPhotoEstimate, (long)(targetBytes * 1.33));
                if(cloudPhotoEstimate < targetBytes)
                {
                    localPhotoEstimate = Math.min(targetBytes - cloudPhotoEstimate, localPhotoEstimate);
                }
            }
            
            long audioFootprint = 0;
            
            // Audio is counted only when the audio segment's item is remote and no reusable
            // video_for_audio file exists; its duration is taken as the footprint.
            if(audioSegment != null && audioSegment.getMediaItem().castableOrNull() == null && !findVideoForAudioFile(audioSegment).exists())
            {
                audioFootprint = audioSegment.getDuration();
            }
            
            long overall = localVideoEstimate + cloudVideoEstimate + localPhotoEstimate + cloudPhotoEstimate;
            
            Logger.logDebug("RP-RealTimes", "Estimation LocalVideo=" + localVideoEstimate + " CloudVideo=" + cloudVideoEstimate + " LocalPhoto=" + localPhotoEstimate + " CloudPhoto=" + cloudPhotoEstimate + " Audio=" + audioFootprint + " Overall=" + overall + " LocalPanosToCrop=" + localPanosToCrop + " CloudPanosToCrop=" + cloudPanosToCrop);
            
            // Each term is a bucket's estimate times its share of overall. Local video is also
            // scaled by its non-cache fraction and remote video by half of its fraction. Each
            // local pano to crop costs 1000, each uncached remote photo 500 and each remote pano
            // 1000, and a quarter of the audio duration is added.
            long estimate = (long)(localVideoEstimate * localNonCacheF) * localVideoEstimate / overall
                    + (long)(cloudVideoEstimate * cloudNonCacheF / 2.0f) * cloudVideoEstimate / overall
                    + localPanosToCrop * 1000 * localPhotoEstimate / overall
                    + (uncachedCloudPhotos * 500 + cloudPanosToCrop * 1000) * cloudPhotoEstimate / overall
                    + audioFootprint / 4L;
            
            Logger.logDebug("RP-RealTimes", "Estimation LclNonCacheF=" + localNonCacheF + " CloudNonCacheF=" + cloudNonCacheF + " Estimate=" + estimate);
            return estimate;
        }
        Logger.logError("RP-RealTimes", "Estimation routine invoked for 0 items!");
        return 0;
    }
    
    /**
     * A cache file matches when its name ends with key_revision, whatever its prefix; key 123456
     * with revision clip.jpg matches photo_123456_clip.jpg.
     */
    private boolean isCachedFile(MediaItem currentItem, String[] cachedAssets)
    {
        String keySuffix = itemKey(currentItem) + "_" + itemRevision(currentItem);
        int length = cachedAssets.length;
        
        for(int index = 0; index < length; ++index)
        {
            if(!cachedAssets[index].endsWith(keySuffix))
            {
                continue;
            }
            else
            {
                return true;
            }
        }
        return false;
    }
    
    /** Prepares assets (download, crop, transcode). Asynchronous; the completion listener is 
     * invoked when all jobs are done or on failure.
     */
    
    public void prepareAssets(List<Segment> targetSegments, final HelixVideoTranscoder.Profile targetProfile, final ProgressListener progressListener, final CompletionListener completionListener, boolean preparationNotRequired)
    {
        // Skip path: the listener is called synchronously on the caller's thread with the segments
        // unchanged, and no run state or progress is touched.
        if(preparationNotRequired == true)
        {
            completionListener.onComplete(this, targetSegments, false, null);
        }
        else
        {
            startPrepare(targetSegments, targetProfile, progressListener, completionListener);
        }
    }

    /**
     * Runs all setup under the instance monitor: classifies segments, checks network and space,
     * weights jobs, then starts each job. Transcodes run to completion inside the loop, so this
     * call blocks for their duration; downloads and crops finish later on other threads.
     */
    private void startPrepare(List<Segment> targetSegments, final Profile targetProfile, final ProgressListener progressListener, final CompletionListener completionListener)
    {
        synchronized(this)
        {
            synchronized(lock)
            {
                // A non-null completionListener means a run is in progress, so an overlapping call
                // throws; finishPrepare clears it when the run ends.
                if(this.completionListener != null)
                {
                    throw new IllegalStateException();
                }
                else
                {
                    failed = false;
                }
            }
            
            Logger.logInfo("RP-RealTimes", "Asset cache manager starting to cache items. Item count=" + targetSegments.size());
            // Download entries left over from earlier runs are only logged here, not removed.
            if(downloadJobs != null && downloadJobs.size() > 0)
            {
                Logger.logError("RP-RealTimes", "Size of download queue at start of ACM (stalled items in progress)=" + downloadJobs.size());
            }
            
            this.completionListener = completionListener;
            this.progressListener = progressListener;
            // A fresh list each run; finishPrepare hands it to the listener and sets the field to
            // null.
            readySegments = new ArrayList<Segment>();
            cancelled = false;
            
            // Build work list
            
            ArrayList<CacheJob> jobs = null;
            long neededBytes = 0;
            boolean needNetwork = false;

            for(Segment segment: targetSegments)
            {
                if(segment.getMediaItem() != null)
                {
                    MediaItem mediaItem = segment.getMediaItem();    
                    CacheJob job = null;
                    boolean needsDownScaling = false;                    
                    
                    // Only photo segments can need downscaling, decided by isWideAspect on the
                    // segment's own dimensions.
                    if(segment.getMediaType() == 1)
                    {
                        if(needsDownscale(segment))
                        {
                            needsDownScaling = true;
                        }
                    }
                    
                    if(mediaItem.castableOrNull() == null)  // content on remote device
                    {
                        // For segments other than audio-only ones, findVideoForAudioFile just
                        // builds the plain cache name, so this tests whether the remote item is
                        // already cached. On a hit, readImageSize fills in missing photo
                        // dimensions from the cached file.
                        File file = findVideoForAudioFile(segment);
                        if(!file.exists())
                        {
                            job = new CacheJob(segment, false, needsDownScaling);
                            needNetwork = true;
                        }
                        else
                        {
                            // Cached file already exists (cache hit)
                            
                            readImageSize(mediaItem, file.getAbsolutePath());  // set Image size from cached files 
                            Logger.logDebug("RP-RealTimes", "Cache hit: Cached file size: " + file.length() + " MediaItem size: " + mediaItem.getFileSize() + "Cache file name= " + file.getName());
                        }
                    }
                    else if((segment.getMediaType() == 0 && isHighResolution(mediaItem.castableOrNull())) || needsDownScaling)
                    {
                        // local high resolution video or panorama
                        
                        if(!buildSegmentFile(segment, true).exists())
                        {
                            // A local job is created for a high-resolution video or a wide photo
                            // whose cached output does not exist yet.
                            job = new CacheJob(segment, true, needsDownScaling);
                        }
                        else
                        {
                            // Cache Hit: reset any previously assigned slice to play back whole file
                            
                            if(segment.getMediaType() == 0)
                            {
                                // The cached file already holds only the chosen slice, so playback
                                // must start at time 0 of that file.
                                segment.setCachedSourceStartTime(0);
                            }
                        }
                    }
                    // A segment without a job is ready now, with its URL pointing at the cached
                    // file or, for local media, the original asset.
                    if(job != null)
                    {
                        if(jobs == null)
                        {
                            jobs = new ArrayList<CacheJob>();
                        }
                        jobs.add(job);
                    }
                    else
                    {
                        segment.setUrl(getSegmentUrl(segment, false));
                        readySegments.add(segment);
                    }
                }
                else
                {
                    // Segments without a media item pass through unchanged.
                    readySegments.add(segment);
                }
            }
            
            // No work is needed: finish at once with no error, handing over every segment.
            if(jobs == null)
            {
                finishPrepare(null);
                return;
            }
            
            // Check network and storage
            
            if(needNetwork && !NetworkMonitor.getInstance().isConnected())
            {
                // A network connection is required only when at least one remote item is uncached.
                finishPrepare(new NoConnectionException());
                return;
            }
            
            for(CacheJob job : jobs)
            {
                // Space per job: remote items use estimateSegmentBytes, local videos use
                // estimateCloudBytes (duration times 2048), and local photos use their file size.
                neededBytes = neededBytes + (!job.fromCloud ? estimateSegmentBytes(job.segment, targetProfile) : job.segment.getMediaType() == 0 ? estimateCloudBytes(job.segment, targetProfile) : job.segment.getMediaItem().getFileSize());
            }
            // ensureSpace may evict old files but skips those referenced by segments already
            // marked ready; on failure the ready list is emptied, so the listener gets an empty
            // list.
            if(!ensureSpace(neededBytes, readySegments))
            {
                readySegments.clear();
                finishPrepare(new NotEnoughStorageException(neededBytes));
                return;
            }
            
            // Setup normalization & progress
            
            double totalWeight = 0;
            for(CacheJob job: jobs)
            {
                double weight = 0;
                MediaItem mediaItem = job.segment.getMediaItem();
                
                // For example, a 30000 ms segment weighs 15 as a remote video and 30 as a local
                // video.
                if(job.fromCloud != true)    // content on remote device
                {
                    if(mediaItem.isPhoto())
                    {
                        // Photos: 0.5 not cropping, 1.5 cropping
                        weight = job.needsCrop ? 1.5 : 0.5;
                    }
                    else
                    {
                        // Videos: cost = duration/2000
                        weight = job.segment.getDuration()/2000;
                    }
                }
                else    // local content
                {
                    if(mediaItem.isVideo())
                    {
                        // Videos: cost = duration/1000.
                        weight = job.segment.getDuration()/1000;
                    }
                    else
                    {
                        // Pictures: 1 cropping, 0 not cropping
                        weight = job.needsCrop ? 1 : 0;
                    }
                }
                
                job.weight = weight;
                totalWeight += weight;
            }
            for(CacheJob job: jobs)
            {
                // For example, weights 30 and 10 give normalized weights 0.75 and 0.25.
                job.normalizedWeight = (float)(job.weight / totalWeight);
            }
            
            // Start jobs
            
            pendingJobs = jobs;
            // Set before any job starts, so completions arriving on other threads cannot reach
            // zero early.
            pendingCount = jobs.size();
            reportProgress(null, 0);

            for(final CacheJob job : jobs)
            {
                // finishPrepare with an error, whether from cancel or a failed transcode, sets
                // cancelled, which stops the jobs not yet started.
                if(cancelled)
                {
                    Logger.logWarning("RP-RealTimes", "ACM preparation cancelled!");
                    break;
                }

                if(job.fromCloud != true)
                {
                    // Remote items start with a request to their device; the download follows in
                    // onDeviceResponse.
                    requestFromDevice(job, targetProfile);
                }
                else
                {
                    if(job.segment.getMediaType() == 0)
                    {
                        // Blocks until this transcode ends, before the loop moves on.
                        transcode(job, targetProfile);
                    }
                    else
                    {
                        // a copied segment (scene selection) carries no URL: the crop reads the asset
                        job.segment.setUrl(getSegmentUrl(job.segment, false));
                        // Queued on the single-thread executor; completion comes later from that
                        // thread.
                        cropPanorama(job, targetProfile);
                    }
                }
            }
        }
    }
    
    /**
     * Decodes only the image header (inJustDecodeBounds) to set the dimensions of photos whose
     * width is 0; failures are only logged.
     */
    private void readImageSize(MediaItem mediaItem, String filePath)
    {
        if(mediaItem != null && mediaItem.isPhoto() && mediaItem.getVideoWidth() == 0)
        {
            try
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, opts);
                mediaItem.setVideoWidth(opts.outWidth);
                mediaItem.setVideoHeight(opts.outHeight); 
            }
            catch (Exception e)
            {
                Logger.logErrorQuietly("RP-RealTimes", "Failed to retrieve image dimensions", e);
            }
        }
    }
    
    /** Cancels any ongoing prepare operation; the completion listener supplied at prepare time 
     * receives a CancellationException. Invoking this method while no operation is in progress 
     * is safe.
     */
    
    public void cancel()
    {
        // With no run in progress, completionListener is null, so finishPrepare only resets state
        // and logs a warning. During a run it also cancels transcodes and downloads and delivers a
        // CancellationException.
        finishPrepare(new CancellationException());
    }
    
    /** Deletes the exported file for the segment, if it exists.*/
    
    public synchronized void deleteSegmentFile(Segment segment)
    {
        File file = resolveSegmentFile(segment, true);
        // Only files directly inside cacheDir are deleted; for local items resolveSegmentFile can
        // return the original asset, which must survive.
        if(file != null && cacheDir.equals(file.getParentFile()))
        {
            Logger.logDebug("RP-RealTimes", "Deleting ACM file: " + file.getAbsolutePath());
            file.delete();
        }
        return;
    }

    /**
     * Returns null when no existing file is found for the segment.
     */
    public URL getSegmentUrl(Segment segment, boolean prefersExported)
    {
        URL url = null;
        File workFile = resolveSegmentFile(segment, prefersExported);
        if(workFile != null)
        {
            url = URL.forFile(workFile);
        }
        return url;
    }

    /** Gets the cached file for the given segment, or null if none exists. */
    
    public synchronized File getSegmentFile(Segment segment)
    {
        // Uses the non-exported lookup; for a remote item this may return a reusable
        // video_for_audio file of another duration.
        return resolveSegmentFile(segment, false);
    }

    // Asset caching
    
    /** Reserves a file within cache of the specified size and returns it, or null if could not 
     * be allocated. Any file present under the given name will be deleted.
     */
    
    public synchronized File reserveAssetFile(String name, long bytes)
    {
        File result = null;
        
        // A size of 0 or less skips the space check and eviction.
        if(bytes > 0 && !ensureSpace(bytes, null))
        {
            return result;
        }
        // Any existing file under the name is deleted so the caller writes into an empty file.
        result = assetFileFor(name);
        if(result != null && result.exists())
        {
            result.delete();
        }
        return result;
    }

    /** Performs basic verification on cached asset. Throws on any missing/error. */
    
    public synchronized void verifyAsset(String name, boolean hasNoMoreChunks) throws FileNotFoundException, NotEnoughStorageException
    {
        // A missing file throws FileNotFoundException.
        File result = findAssetFile(name);
        if(result == null)
        {
            throw new FileNotFoundException("Cached asset under name: " + name + " could not be found");
        }
        else
        {
            if(!hasNoMoreChunks)
            {
                result.delete();
            }
        }
        long fileSize = result.length();
        // The space check runs on the file's size; on failure the file is removed and
        // NotEnoughStorageException is thrown.
        if(!ensureSpace(fileSize, null))
        {
            result.delete();
            throw new NotEnoughStorageException(fileSize);
        }
    }

    public synchronized void deleteAsset(String name)
    {
        File file = findAssetFile(name);
        if(file != null && file.exists())
        {
            file.delete();
        }
        return;
    }

    /** Returns the asset file, or null if missing from cache.*/
    public synchronized File findAssetFile(String name)
    {
        // assetFileFor throws IllegalArgumentException for a null or empty name.
        File result = assetFileFor(name);
        return result.exists() ? result : null;
    }


    /**
     * Deletes every file directly in the cache directory, including asset files and the segment
     * files of a run in progress.
     */
    public void clearCache()
    {
        synchronized(this)
        {
            Logger.logWarning("RP-RealTimes", "ACM purging all cached assets!");
            for(File file : cacheDir.listFiles())
            {
                file.delete();
            }
            return;
        }
    }
    
    /**
     * refCount is decremented under the class monitor, but shutdown runs outside it so that
     * cancellation and listener callbacks do not hold that monitor. Exceptions from shutdown are
     * swallowed.
     */
    public static void release()
    {
        AssetCacheManager localInstance = null;

        synchronized(AssetCacheManager.class)
        {
            --refCount;

            if(refCount <= 0)
            {
                if(instance != null)
                {
                    localInstance = instance;
                }
                else
                {
                    localInstance = null;
                }

                // Clamped to zero so that extra release calls do not leave a negative count.
                refCount = 0;
                instance = null;
            }
        }

        if(localInstance != null)
        {
            try
            {
                localInstance.shutdown();
            }
            catch(Exception e)
            {

            }
        }
    }

    /**
     * Cancels any run first, then shuts down the crop executor; under ExecutorService.shutdown,
     * tasks already queued still run.
     */
    private void shutdown()
    {
        cancel();
        if(executor != null)
        {
            if(executor instanceof ExecutorService)
            {
                ((ExecutorService)executor).shutdown();
            }
            executor = null;
        }
    }
    
    // Deletes the oldest cache files when the footprint would exceed the limit, then checks 
    // that enough free storage remains.
    
    private boolean ensureSpace(long requiredBytes, ArrayList<Segment> keepSegments)
    {
        // NOTE
        // Snapshot of directory is not taken under any lock
        
        File[] files = cacheDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, which is reported as
        // not enough space.
        if(files == null)
        {
            return false;
        }
        else
        {
            long footprint = 0;
            for(File f : files)
            {
                footprint = footprint + f.length();
            }
            // Evicts only when the current total plus the request exceeds 500 MB; 480 MB plus 50
            // MB gives 530 MB and starts eviction, which goes on until the footprint is at most
            // 450 MB.
            if(footprint + requiredBytes > MAX_PERSISTED_FOOTPRINT)
            {
                ArrayList<File> sortFiles = new ArrayList<File>(files.length);
                for(File f: files)
                {
                    sortFiles.add(f);
                }
                // Oldest first by lastModified; the comparator returns only the sign of the long
                // difference, so large time gaps cannot overflow an int result.
                Collections.sort(sortFiles, 
                        new Comparator() 
                    {
                        @Override
                        public int compare(Object o1, Object o2)
                        {
                            return compareLastModified((File)o1, (File)o2);
                        }
                        public int compareLastModified(File f1, File f2)
                        {
                            long nf1 = 0, nf2 = 0;
                            long diff;

                            nf1 = f1.lastModified();
                            nf2 = f2.lastModified();

                            diff = nf1 - nf2;

                            if(diff < 0)
                                return -1;
                            if(diff > 0)
                                return 1;

                            return 0;
                        }
                    });
                
                File thumbnailFolder = StorageVolumes.getInstance().getNoMediaFolder();
                
                for(File f : sortFiles)
                {
                    boolean skipFile = false;
                    
                    // Files whose path equals, ignoring case, the URL path of a segment to keep
                    // are never evicted here.
                    if(keepSegments != null)
                    {
                        for(Segment segment : keepSegments)
                        {
                            URL fileUrl = segment.getUrl();
                            
                            if(fileUrl != null && f.getAbsolutePath().equalsIgnoreCase(fileUrl.getPath()))
                            {
                                // File in use by existing segment -- skip
                                
                                skipFile = true;
                                break;
                            }
                        }
                    }
                    if(skipFile == true)
                    {
                        continue;
                    }
                    
                    // Delete file + thumbnail (if any)
                    
                    long fileSize = f.length();
                    // Freed bytes are counted only when the delete succeeds; a failed delete
                    // leaves the footprint unchanged.
                    if(f.delete())
                    {
                        // The thumbnail name is the file name with dots turned into underscores,
                        // given a jpg extension through PathUtils.withExtension, and looked up in
                        // the no-media folder.
                        String thumbnailName = f.getName().replace('.', '_');
                        thumbnailName = PathUtils.withExtension(thumbnailName, "jpg");
                        File thumbnailFile = new File(thumbnailFolder, thumbnailName);
                        if(thumbnailFile.exists())
                        {
                            thumbnailFile.delete();
                        }
                        
                        // The footprint drops by each freed file. Eviction stops once the
                        // footprint plus requiredBytes fits under the cap.
                        footprint -= fileSize;
                        
                        if(footprint + requiredBytes <= MAX_PERSISTED_FOOTPRINT)
                        {
                            break;
                        }
                    }
                }
                
                // If we're still over the footprint, just wipe everything
                
                if(footprint > MAX_PERSISTED_FOOTPRINT)
                {
                    // If the footprint alone still exceeds the cap after every file was tried, the
                    // whole cache is wiped and false is returned, even if space would now be free.
                    clearCache();
                    return false;
                }
            }

            // The final check must leave 100 MB usable; 150 MB free with 60 MB required leaves 90
            // MB and fails.
            return cacheDir.getUsableSpace() - requiredBytes >= SPACE_RESERVE ? true : false;
        }
    }
    
    private File assetFileFor(String name)
    {
        if(name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("asset name");
        }
        // For example, name abc maps to ua_abc inside the cache directory.
        return new File(cacheDir, CACHED_ASSET_FILENAME_PREFIX + name);
    }
    
    private File resolveCacheDir()
    {
        return ConfigManager.getConfig().resolveAssetCacheDir(context.getApplicationContext(), true);
    }

    private synchronized File resolveSegmentFile(Segment segment, boolean exported)
    {
        // A null result means the segment's media is on a remote device.
        MediaItem mediaItem = segment.getMediaItem().castableOrNull();
        File file = null;
        
        if(mediaItem == null)
        {
            // Segment for media on remote device.
            
            if(exported)
            {
                // The exported file of a remote item is its plain cache file, the download target.
                file = buildSegmentFile(segment, false);
            }
            else
            {
                // The non-exported lookup may reuse a shorter video_for_audio file of the same
                // item.
                file = findVideoForAudioFile(segment);
            }
        }
        else
        {
            // Segment for local media.
            
            file = buildSegmentFile(segment, true);
            // A local item without a transcoded or cropped copy falls back to its original asset
            // file.
            if(!file.exists())
            {
                URL url = mediaItem.getAssetUrl();
                file = url.getFile();
            }
        }
        
        // Callers get null rather than a File that points at nothing.
        if(file != null && !file.exists())
        {
            // Ensure that File object references an actually existing file
            
            file = null;
        }
        
        return file;
    }
    
    private File buildSegmentFile(Segment segment, boolean useCloudItem)
    {        
        MediaItem mediaItem = segment.getMediaItem();
        
        // When useCloudItem is true, the key and revision come from castableOrNull; when it is
        // false, they come from the segment's item itself.
        if(useCloudItem)
        {
            mediaItem = mediaItem.castableOrNull();
        }
        
        String key = itemKey(mediaItem);
        String revision = itemRevision(mediaItem);
        String segmentFileName = null;
        
        // Names are video_for_audio_ plus source duration, photo_, or scene plus start and
        // duration, each followed by key and revision; start 5000, duration 10000, key 123456 and
        // revision clip.mp4 give scene5000_10000_123456_clip.mp4.
        if(segment.getMediaType() == 2)    // video used only for its audio
        {
            segmentFileName = "video_for_audio_" + segment.getSourceDuration() + "_" + key + "_" + revision;
        }
        else
        {
            if(mediaItem.isPhoto())
            {
                segmentFileName = "photo_" + key + "_" + revision;
            }
            else
            {
                segmentFileName = "scene" + segment.getSourceStartTime() + "_" + segment.getSourceDuration() + "_" + key + "_" + revision; 
            }
        }
        return new File(cacheDir, segmentFileName);
    }
    
    private File findVideoForAudioFile(Segment segment)
    {
        // Only audio-only segments search for reuse: any cached video_for_audio file of the same
        // item whose stored duration is no longer than the segment's duration.
        if(segment.getMediaType() == 2)
        {
            final MediaItem mediaItem = segment.getMediaItem();
            final String assetEndString = "_" + itemKey(mediaItem) + "_" + itemRevision(mediaItem);
            
            for(File f : cacheDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    if(filename.startsWith("video_for_audio_") && filename.endsWith(assetEndString))
                    {
                        return true;
                    }
                    return false;

                }

            }))
            {
                String str = f.getName();
                // 16 is the length of video_for_audio_, so the text between it and the key suffix
                // is the stored duration; video_for_audio_45000_123456_clip.mp4 yields 45000.
                int startIndex = 16;
                int endIndex = str.indexOf(assetEndString);
                if(endIndex > startIndex)
                {
                    String duration  = str.substring(startIndex, endIndex);
                    if(Long.parseLong(duration) <= segment.getDuration())
                    {
                        return f;
                    }
                    continue;
                }
            }
        }
        // When nothing is reusable, or the segment is not audio-only, the name for this segment is
        // returned even if that file does not exist yet.
        return buildSegmentFile(segment, false);
    }
    
    // Keys are the file size, or a Base64 tag of the persistent ID when the size is unknown.

    private String itemKey(MediaItem mediaItem)
    {
        // A known file size is the key; 123456 bytes gives the key 123456.
        long fileSize = mediaItem.getFileSize();
        String key = "";

        if(fileSize != 0)
        {
            key = key + fileSize;
        }
        else
        {
            String itemID = mediaItem.getPersistentID();
            int itemIDLength = itemID.length();
            // A persistent ID longer than 16 characters is cut to its last 16 before Base64
            // encoding, which keeps file names short.
            if(itemIDLength > 16)
            {
                itemID = itemID.substring(itemIDLength - 16);

            }
            key = Base64.encodeToString(itemID.getBytes(), 10);
        }
        return key;
    }

    /**
     * The revision is the file name when there is one, otherwise the release or insertion date in
     * milliseconds.
     */
    private String itemRevision(MediaItem mediaItem)
    {
        String key = "";
        String fileName = mediaItem.getFileName();
        if(fileName != null)
        {
            return fileName;

        }
        if(fileName == null)
        {
            Date releaseDate = mediaItem.getReleaseOrInsertionDate();
            if(releaseDate != null)
            {
                key = key + releaseDate.getTime();
            }
            else
            {
                key = fileName;
                return key;
            }
        }

        return key;
    }
    
    // Asset crop/resize & downscale
    
    private boolean needsCrop(MediaItem item)
    {
        // Uses the item's own width and height.
        return isWideAspect(item.getVideoWidth(), item.getVideoHeight());
    }
    
    private boolean needsDownscale(Segment segment)
    {
        // Uses the segment's width and height rather than the item's.
        return isWideAspect(segment.getWidth(), segment.getHeight());
    }
    
    /**
     * Runs the crop on the single-thread executor. Every path, including failures to queue the
     * task, ends in completeJob, so the run's pending count still drops.
     */
    private void cropPanorama(final CacheJob job, final Profile profile)
    {
        try
        {
            if(executor == null)
            {
                executor = Executors.newSingleThreadExecutor();
            }
            
            Runnable task = new Runnable()
            {
                @Override public void run()
                {
                    try
                    {
                        final Segment segment = job.segment;
                        
                        Logger.logDebug("RP-RealTimes", "Cropping panorama starting: " + segment.getUrl());
                        
                        PhotoExtractor extractor = new PhotoExtractor(profile.getWidth(), profile.getHeight(), null);
                        
                        extractor.setSource(null, segment.getUrl().getPath());
                        // The cropped result is written to the segment's plain cache name.
                        extractor.setOutput(buildSegmentFile(job.segment, false).getAbsolutePath(), 2.4F);
                        extractor.extract();
                        
                        Logger.logDebug("RP-RealTimes", "Cropping panorama complete: " + segment.getUrl());
                        completeJob(job, true);
                    }
                    catch(Throwable ex)
                    {
                        Logger.logError("RP-RealTimes", "Error preparing cropped panorama: " + ex.getMessage());
                        ex.printStackTrace();
                        completeJob(job, true);
                    }
                }
            };
            
            executor.execute(task);
        }
        catch(Throwable ex)
        {
            Logger.logError("RP-RealTimes", "Error preparing cropped panorama: " + ex.getMessage());
            ex.printStackTrace();
            completeJob(job, true);
        }
    }
    
    /**
     * After a download or transcode, photo segments that need downscaling are cropped with the
     * ENHANCED profile; all other segments complete at once.
     */
    private void routeJob(CacheJob job)
    {
        if(job.segment.getMediaType() == 1 && needsDownscale(job.segment))
        {
            // The segment URL points at the exported cache file so that the crop reads the
            // downloaded image.
            URL outputUrl = getSegmentUrl(job.segment, true); 
            job.segment.setUrl(outputUrl);
            
            Logger.logDebug("RP-RealTimes", "New item URL: " + outputUrl);
            
            cropPanorama(job, Profile.ENHANCED);
        }
        else
        {
            completeJob(job, true);
        }
    }
    
    // Job handling
    
    private void completeJob(CacheJob job, boolean success)
    {
        boolean finishNow = false;
        
        try
        {
            // Set first so that reportProgress counts this job's full weight from now on.
            job.started = true;
            
            // A failed job gets the placeholder URL for its type and its partial cache file
            // deleted; a successful one points at its exported file, or null if none exists.
            URL placeholderUrl = (job.segment.getMediaType() == 1) ? Segment.imagePlaceholderUrl : Segment.videoPlaceholderUrl;
            URL resultUrl = success ? getSegmentUrl(job.segment, true) : placeholderUrl;
            
            if(!success)
            {
                deleteSegmentFile(job.segment);
            }
            job.segment.setUrl(resultUrl);
            
            Logger.logDebug("RP-RealTimes", "New item URL: " + resultUrl);
            
            // The count and ready list are updated under lock because jobs complete on download,
            // executor and caller threads; the call that brings the count to zero finishes the
            // run.
            synchronized(lock)
            {
                pendingCount--;
                
                // readySegments is null once the run has finished or been cancelled, so late
                // completions add nothing.
                if(success && readySegments != null)
                {
                    readySegments.add(job.segment);
                }
                
                finishNow = pendingCount > 0 ? false : true;
            }
            
            if(finishNow)
            {
                finishPrepare(null);
            }
        }
        catch(Exception e)
        {
            return;
        }
    }
    
    private void reportProgress(CacheJob updateCacheJob, float updateProgress)
    {
        boolean update = true;  // flag only avoids dispatching too frequent updates to the UI layer
        float increment;
        try
        {
            if(updateCacheJob != null)
            {
                // Compute total aggregated progress
                
                synchronized(lock)
                {
                    // For example, a completed job of weight 0.75 plus a job of weight 0.25 at 0.4
                    // progress gives 0.85.
                    increment = 0;
                    
                    for(CacheJob job : pendingJobs)
                    {
                        if(job.started)
                        {
                            increment = increment + job.normalizedWeight;
                        }
                    }
                    
                    float total = increment + updateCacheJob.normalizedWeight * updateProgress;
                    // Taking the maximum keeps reported progress from going backwards.
                    updateProgress = Math.max(this.progress, total);
                    
                    // Determine if should report progress and update reference accordingly (min 0.1% step)
                    
                    update = ((updateProgress - this.progress) > 0.001) ? true : false;
                    if(update)
                    {
                        this.progress = updateProgress;
                    }
                }
            }
            // Calls without a job pass the given value straight through, such as 0 at the start
            // and 1 at the finish.
            if(progressListener != null && update)
            {
                progressListener.onProgress(this, updateProgress);
            }
        }
        catch(Exception e)
        {
            return;
        }
    }
    
    private void finishPrepare(Throwable error2Report)
    {
        ArrayList<Segment> segments = null;
        CompletionListener handler = null;
        boolean hasDownloads = false;

        // Sent before the state is cleared, while progressListener is still set.
        reportProgress(null, 1.0f);

        synchronized(lock)
        {
            segments = readySegments;
            handler = completionListener;
            hasDownloads = this.hasDownloads;
            // Only the error path cancels running transcoders and downloads; the cancelled flag
            // also stops the job loop in startPrepare.
            if(error2Report != null)
            {
                cancelled = true;
                RealTimesTranscoder.cancelAll();
                cancelDownloads();
            }
            // All run state is reset here so that a new startPrepare can begin, even from inside
            // the listener.
            readySegments = null;
            pendingJobs = null;
            completionListener = null;
            progressListener = null;
            transcodingJob = null;
            this.hasDownloads = false;
            pendingCount = 0;
            progress = 0;
        }
        
        synchronized(lock)
        {
            // A recorded device or transfer failure surfaces as ACMCloudException only when no
            // explicit error is being reported.
            if(failed && error2Report == null)
            {
                error2Report = new ACMCloudException(error);
            }
        }
        try
        {
            if(handler != null)
            {
                // Called outside the lock so the listener may start a new prepare run.
                handler.onComplete(this, segments, hasDownloads, error2Report);
                
                // Clear again after the handler call, unless the handler started a new run
                
                synchronized(lock)
                {
                    // The identity check leaves in place a listener installed by a new run that
                    // the handler started.
                    if(completionListener == handler)
                    {
                        completionListener = null;
                    }
                }
            }
            else
            {
                Logger.logWarning("RP-RealTimes", "FinishCurrentPrepareAssets() finishing without invoking completion handler!");
            }
        }
        catch(Exception e)
        {
            return;
        }
    }

    // Size estimation
    
    private long estimateSegmentBytes(Segment segment, Profile profile)
    {
        MediaItem mediaItem = segment.getMediaItem();
        long segmentBytes;

        if(segment.getMediaType() == 2)    // video used only for its audio
        {
            // Seconds times the summed video and audio bitrates, capped at the value for 800 kb/s;
            // zero bitrates use that cap. For example, 30000 ms gives 30 × 800 × 1024 =
            // 24,576,000.
            long bytesFromBitrates = segment.getDuration() / 1000L * (mediaItem.getVideoBitrate() + mediaItem.getAudioBitrate());
            long bytesAtMinBitrate = segment.getDuration() / 1000L * MIN_REALTIMES_BITRATE * 1024L;
            segmentBytes = Math.min(bytesFromBitrates == 0 ? bytesAtMinBitrate : bytesFromBitrates, bytesAtMinBitrate);
        }
        else if(mediaItem.isPhoto())
        {
            // Four bytes per pixel at the profile size; 1280×720 gives 3,686,400.
            segmentBytes = profile.getWidth() * profile.getHeight() * 4;
        }
        else
        {
            int deviceBitrate = mediaItem.getDevice().getMaxBitrate() * 1024;
            // The lower of the profile bitrate and the device maximum times 1024, multiplied by
            // 6/8 and capped at 10 MB.
            segmentBytes = Math.min(Math.min(profile.getBitrate(), deviceBitrate) * 6 / 8, 10L * MEGABYTE);
        }
        return segmentBytes;
    }
    
    private long estimateCloudBytes(Segment segment2Estimate, Profile targetProfile)
    {
        // Two kilobytes per millisecond of duration; 30000 ms gives 61,440,000 bytes.
        return segment2Estimate.getDuration() * 2048L;
    }
    
    // Device access/download
    
    private void requestFromDevice(final CacheJob cacheJob2Cloud, final Profile targetProfile)
    {
        final MediaItem mediaItem = cacheJob2Cloud.segment.getMediaItem();
        Device refDevice = mediaItem.getDevice();
        
        if(mediaItem.isPhoto())
        {
            HashMap<MediaProperty, Object> properties = new HashMap<MediaProperty, Object>();
            
            int itemWidth = mediaItem.getVideoWidth();
            int itemHeight = mediaItem.getVideoHeight();
                        
            float imageBoxScale = (float)1.55;
            
            // The box is 1.55 times the profile size; 1280×720 gives 1984×1116.
            int imgBoxWidth = (int)(imageBoxScale * targetProfile.getWidth());
            int imgBoxHeight = (int)(imageBoxScale * targetProfile.getHeight());
            
            double deviceImgRequestScaleFactor = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, itemWidth, itemHeight, imgBoxWidth, imgBoxHeight);
            
            int reqBoxWidth = (int)(deviceImgRequestScaleFactor*itemWidth);
            int reqBoxHeight = (int)(deviceImgRequestScaleFactor*itemHeight);
            // The smaller side of the aspect-fit size is requested for both width and height.
            int reqBoxDimension = reqBoxWidth < reqBoxHeight ? reqBoxWidth : reqBoxHeight; 
            
            Logger.logDebug("RP-RealTimes", "Requesting image box of size: " + reqBoxDimension);
            
            properties.put(MediaItem.videoWidth, reqBoxDimension);
            properties.put(MediaItem.videoHeight, reqBoxDimension);
                        
            refDevice.fetchItemWithProperties(mediaItem, 
                    33795, 
                    properties, 
                    false, 
                    new Device.ResultCallback() {

                @Override
                public void onResult(final Device device, final HashMap<MediaProperty, Object> info, boolean willProceed, final Exception exception)
                {
                    onDeviceResponse(device, cacheJob2Cloud, targetProfile, info, willProceed, exception);
                }
                });
        }
        else    // video content
        {            
            int sourceVideoBitrate = mediaItem.getVideoBitrate();
            
            HashMap<MediaProperty, Object> properties = new HashMap<MediaProperty, Object>();
            
            int bitrateRequest;
            
            if(cacheJob2Cloud.segment.getMediaType() == 2)     // such a video is only vehicle for the audio - no actual frames will be used
            {
                // Audio-only videos request a 1×1 frame at the lower of 800 and the source
                // bitrate; source 600 gives 600, and 1200 gives 800.
                bitrateRequest = MIN_REALTIMES_BITRATE > sourceVideoBitrate ? sourceVideoBitrate : MIN_REALTIMES_BITRATE;
                properties.put(MediaItem.videoBitrate, bitrateRequest);
                properties.put(MediaItem.videoWidth, 1);
                properties.put(MediaItem.videoHeight, 1);
            }
            else
            {
                // Other videos request 97% of the source bitrate, or 1900 when it is unknown,
                // capped at 1900; 1500 gives 1455, and 2500 gives 2425, capped to 1900.
                bitrateRequest = (sourceVideoBitrate > 0) ? (int)(sourceVideoBitrate * 0.97F) : MAX_REALTIMES_BITRATE;
                bitrateRequest = MAX_REALTIMES_BITRATE > bitrateRequest ? bitrateRequest : MAX_REALTIMES_BITRATE;
                properties.put(MediaItem.videoBitrate, bitrateRequest);
                properties.put(MediaItem.videoWidth, targetProfile.getWidth());
                properties.put(MediaItem.videoHeight, targetProfile.getHeight());
            }          
            
            Logger.logDebug("RP-RealTimes", "Requesting cloud video of profile size, with bitrate=" + bitrateRequest);
            
            refDevice.fetchItemProperties(mediaItem, 
                    33795, 
                    properties, 
                    false, 
                    new Device.ResultCallback() {

                @Override
                public void onResult(final Device device, final HashMap<MediaProperty, Object> info, boolean success, final Exception exception)
                {
                    onDeviceResponse(device, cacheJob2Cloud, targetProfile, info, success, exception);
                }
                });
        }
    }
    
    private void onDeviceResponse(final Device device, final CacheJob job, final Profile profile, final HashMap<MediaProperty, Object> info, boolean needsDownscale, final Exception error)
    {
        MediaItem mediaItem = job.segment.getMediaItem();
        
        // Without an error, the download uses the asset URL from the reply, or the item's own URL.
        // With an error, the failure is recorded and the job completes as failed.
        if(error == null)
        {
            URL assetUrl = null; 
            if(info != null && info.containsKey(MediaItem.assetUrl))
            {
                assetUrl = (URL)info.get(MediaItem.assetUrl);
            }
            else
            {
                assetUrl = mediaItem.getAssetUrl();
            }
            startDownload(job, assetUrl, profile);
        }
        else
        {
            synchronized(lock)
            {
                failed = true;
                this.error = error;
            }
            
            completeJob(job, false);
        }
    }
    
    private void startDownload(CacheJob job, URL inputUrl, Profile profile)
    {
        // The download target is the plain cache file, with estimateSegmentBytes as the size hint.
        RangedDownloadTask task = RealTimesDownloadFactory.createDownload(job.segment.getMediaItem(), inputUrl, URL.forFile(buildSegmentFile(job.segment, false)), estimateSegmentBytes(job.segment, profile)); 

        // Registered under lock before enqueue, so that transfer callbacks can find the job.
        synchronized(lock)
        {
            if(downloadJobs == null)
            {
                downloadJobs = new HashMap<RangedDownloadTask, CacheJob>();
            }
            downloadJobs.put(task, job);
            hasDownloads = true;
        }

        task.setListener(this);
        task.setPriority(2);
        task.enqueue();
        
        return;
    }
    
    // TransferListener methods
    
    @Override public void onTransferComplete(BaseTransfer completedLoad)
    {
        if(completedLoad == null)
        {
            Logger.logWarning("RP-RealTimes", "ACM Download Complete - cannot determine load (probably cancelled!)");
            return;
        }
        Logger.logDebug("RP-RealTimes", "ACM Download Complete Load: " + completedLoad + ", size: " + completedLoad.getTotalSize());
        
        CacheJob job = null;
        
        synchronized(lock)
        {
            // The entry is removed so that cancelDownloads no longer touches the finished
            // transfer.
            job = downloadJobs.get(completedLoad);
            if(job != null)
            {
                downloadJobs.remove(completedLoad);
            }
        }
        
        if(job != null)
        {
            // Reads the dimensions of a downloaded photo from the destination file.
            readImageSize(job.segment.getMediaItem(), completedLoad.getDestinationUrl().getPath());  // image size from the downloaded file
        }        
        routeJob(job);
    }
    
    @Override public void onTransferFailed(BaseTransfer b, Exception e)
    {
        String errorResponse = "No response -- load is null!";
        
        if(b != null)
        {
            errorResponse = "code: " + b.getStatusCode();
        }
        // A stand-alone error is created so that a non-null error is always recorded for the run.
        if(e == null)
        {
            e = new RuntimeException("Download failed but error not set. Response: " + errorResponse);
        }
        
        Logger.logWarning("RP-RealTimes", "ACM Download Error for load: " + b + ", e: " + e);
        
        CacheJob job = null;
        
        synchronized(lock)
        {
            job = downloadJobs.get(b);
            if(job != null)
            {
                downloadJobs.remove(b);
            }
            failed = true;
            error = e;
        }
        
        completeJob(job, false);
    }
    
    @Override public void onTransferProgress(BaseTransfer b)
    {
        // The transfer's own progress is applied to its job's weight by reportProgress.
        float progress = b.getProgress();
        CacheJob job = null;
        
        synchronized(lock)
        {
            job = downloadJobs.get(b);
        }
        
        reportProgress(job, progress);
    }
    
    private void cancelDownloads()
    {
        synchronized(lock)
        {
            if(downloadJobs != null)
            {
                // Cancels every registered download; entries are not removed here.
                for(FileDownload t : downloadJobs.keySet())
                {
                    t.cancel();
                }
                return;
            }
        }
        return;
    }
    
    private boolean isHighResolution(MediaItem item)
    {
        int shortSide = 0;
        // Only videos count as high resolution: those whose short side exceeds 720, so 1920×1080
        // gives true and 1280×720 gives false. Missing dimensions are probed, and a probe result
        // of 0 also counts as high resolution.
        if(item.getVideoWidth() < item.getVideoHeight())
        {
            shortSide = item.getVideoWidth();
        }
        else
        {
            shortSide = item.getVideoHeight();
        }
        
        if(item.isVideo())
        {
            if(shortSide <= 0)
            {
                int probedShortSide = probeShortSide(item);
                if(probedShortSide > 720 || probedShortSide == 0)
                {
                    return true;
                }
                return false;
            }
            else
            {
                return shortSide > 720;
            }
        }
        return false;
    }

    private int probeShortSide(MediaItem item)
    {
        MediaExtractor extractor = null;

        try
        {
            Logger.logWarning("RP-RealTimes", "Trying to use fallback method to determine videoWidth/Height in ACM as mediaItem does not report it");

            extractor = new MediaExtractor();

            // Only items on the cast device are probed; any other item returns 0.
            if(item.isOnCastDevice())
            {
                String path = item.getAssetUrl().getPath();
                //Set the video data path
                extractor.setDataSource(path);
                int availableTrackIndex = VisualExtractor.findVideoTrack(extractor, "ACM");
                if (availableTrackIndex >= 0) {
                    extractor.selectTrack(availableTrackIndex);

                    MediaFormat format = extractor.getTrackFormat(availableTrackIndex);

                    int h = format.getInteger(MediaFormat.KEY_HEIGHT);
                    int w = format.getInteger(MediaFormat.KEY_WIDTH);

                    Logger.logWarning("RP-RealTimes", "Fallback method to determine videoWidth/Height in ACM got item width=" + w + " height=" + h);

                    return (h < w) ? h : w;
                }
            }
        }
        catch(Throwable th)
        {
            Logger.logError("RP-RealTimes", "Failed to use fallback method to determine videoHeight in ACM.");
        }
        finally
        {
            if(null != extractor)
            {
                try
                {
                    extractor.release();
                }
                catch(Throwable th)
                {
                    // ignore
                }
            }
        }

        // 0 when probing failed, found no video track, or was not attempted.
        return 0;
    }

    // Video conversion (HD => RT)
    
    private void transcode(final CacheJob transcodeJob, final Profile targetProfile)
    {
        final MediaItem mediaItem  = transcodeJob.segment.getMediaItem();
        long startTime  = transcodeJob.segment.getSourceStartTime();
        long sourceDuration = transcodeJob.segment.getSourceDuration();
        
        // The range runs from the start to start plus duration; start 5000 and duration 10000 give
        // 5000 to 15000.
        HelixVideoTranscoder.TimeRange timeRange = new HelixVideoTranscoder.TimeRange(startTime, sourceDuration + startTime);
        
        URL sourceUrl = mediaItem.getAssetUrl();
        File sourceFile = sourceUrl.getFile();
        File targetFile = buildSegmentFile(transcodeJob.segment, true);
        
        Logger.logDebug("RP-RealTimes", "Starting to transcode: " + sourceFile.getAbsolutePath() + " " + timeRange.toString());
        
        // Set so that onProgress can attribute transcoder progress to this job.
        transcodingJob = transcodeJob;
        
        RealTimesTranscoder transcoder = new RealTimesTranscoder(sourceFile, targetFile, targetProfile, timeRange, null, this);
        Exception error = null;
        
        try
        {
            // Wait for the transcoder to finish
            
            transcoder.awaitCompletion();
            
            Logger.logDebug("RP-RealTimes", "Transcode complete: " + sourceFile.getAbsolutePath() + " " + timeRange.toString());
            
            error = transcoder.getError();
        }
        catch(InterruptedException e)
        {
            error = e;
        }
        finally
        {
            transcodingJob = null;
        }
        
        Logger.logDebug("RP-RealTimes", "Transcoding done: " + sourceFile.getAbsolutePath() + ", to: " + targetFile.getAbsolutePath() + " error: " + error);
        
        // On error the partial output is deleted and the whole run fails through finishPrepare,
        // without calling completeJob for this job.
        if(error != null)
        {
            targetFile.delete();
            Logger.logError("RP-RealTimes", "Transcoding failed with error=" + error);
            finishPrepare(new TranscodingException(HelixVideoTranscoder.State.STATE_FAILED));
            return;
        }
        else if(transcoder.getState() != HelixVideoTranscoder.State.STATE_FINISHED_NO_TRANSCODING_NEEDED)
        {
            // The output holds only the slice, so playback must start at time 0 of the cached
            // file.
            transcodeJob.segment.setCachedSourceStartTime(0);     // Note update cached time range for source
            
            Logger.logDebug("RP-RealTimes", "Setting source start time to: " + transcodeJob.segment.getSourceStartTime());
        }
        else
        {
            // When no transcoding was needed, the output is removed so that completeJob resolves
            // the segment URL to the original asset.
            targetFile.delete();
            Logger.logWarning("RP-RealTimes", "Warning! ACM sent item to transcode but it was not transcoded.");
        }
        
        // Photo cropping or job completion follows through routeJob.
        routeJob(transcodeJob);
    }
    
    @Override
    public void onProgress(RealTimesTranscoder realTimesTranscoder, float transcoderProgress)
    {
        CacheJob job = null;
        
        synchronized(lock)
        {
            // Null outside a transcode, in which case reportProgress passes the value through
            // unchanged.
            job = transcodingJob;
        }
        
        reportProgress(job, transcoderProgress);
    }

    
    public static int getSaveQuality()
    {
        // Falls back to the ENHANCED profile's ordinal when no preference is stored.
        return (int)AppConfig.getLong("pref_save_quality_for_rt_profile", Profile.ENHANCED.ordinal());
    }
    
    // Helpers
    
    private boolean isWideAspect(int w, int h)
    {
        // Wide when one side exceeds 2.5 times the other; 3000×1000 gives 1200 > 1000, which is
        // true, and 2400×1000 gives 960, which is false.
        return (w / 2.5f) > h || (h / 2.5f) > w;
    }
}
