package com.altarel.IMP.transfermanager.transfer;

import android.os.Build;

import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.GpidHelper;
import com.altarel.IMP.device.cloud.SourceFlags;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.imagemanager.ImageDescriptor;
import com.altarel.IMP.media.MediaTypes;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.transfermanager.BaseTransfer;
import com.altarel.IMP.transfermanager.Download;
import com.altarel.IMP.transfermanager.FileDownload;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.Logger;
import com.altarel.util.PathUtils;
import com.altarel.util.StorageVolumes;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 *     Downloads a media item from a remote device into a local file and adds it to the
 *     local device as a new media item.
 * </p>
 * <p>
 *     The transfer runs through these substates:
 * </p>
 * <ul>
 *     <li>1: The item's properties are fetched from the remote device.</li>
 *     <li>3: The content is downloaded (resumable) into a temporary file.</li>
 *     <li>2: The item's artwork is downloaded.</li>
 * </ul>
 * <p>
 *     The actual data transfers are done by sub-downloads whose progress and completion
 *     are propagated back through this transfer.
 * </p>
 */
public abstract class MediaDownloadTransfer extends Transfer implements Device.ResultCallback
{
    // share of the content that must be downloaded before a failed download still goes on to the artwork
    protected static final float DOWNLOAD_THRESHOLD = 0.8f;

    private static final String LOG_TAG = "RP-Transfer";

    protected URL tempFileUrl; // file the content is downloaded to (tempfilename)
    protected URL targetFileUrl; // file name of the download target file
    protected Download downloadOperation;
    protected int retriesLeft; // restarts available
    protected boolean resumeAllowed;
    private boolean deletePartial = false; // true if the partial download is deleted before starting

    public MediaDownloadTransfer() {
        initialize();
    }

    public MediaDownloadTransfer(Device sourceDevice, MediaItem mediaItem) {
        super(sourceDevice, mediaItem);
        initialize();
    }

    private void initialize() {

        retryCount = 1;
        setFlags(2);
        stateListener = this;
        phase = 1;
        retriesLeft = 1;
    }

    @Override
    public void start() {
        // A fresh start deletes any partial file left by an earlier run. reconnect in substate 1
        // calls beginTransfer(false) instead, so the partial file is kept for resuming.
        beginTransfer(true);
    }

    private void beginTransfer(boolean deletePartial) {
        super.start();
        requestDownload(deletePartial);
    }

    @Override
    public void stop() {
        if (downloadOperation != null)
            downloadOperation.stop();
        super.stopWithPolicy(false);
    }

    /** Begins the request for the media item's artwork image. */

    protected void fetchImage() {
        // An item without artwork, or one whose device returns no image request, is finished
        // without artwork. A missing artwork never fails the transfer.
        if (sourceItem.getMediaType() != 65536) {
            ImageDescriptor descriptor =
                    remoteDevice.createImageRequest(sourceItem.getArtworkUrl(), -1, -1, true);
            if (descriptor != null) {
                onUrlResolved(descriptor.getUrl());
            } else {
                onDownloadComplete();
            }
        } else {
            // media type 65536 has no artwork to fetch
            onDownloadComplete();
        }
    }

    /** Begins the asynchronous request for the media item's properties. */

    protected void requestDownload(boolean deletePartial) {
        // Kept here because onResult runs later and needs this flag to decide whether to delete
        // the partial file.
        this.deletePartial = deletePartial;
        remoteDevice.fetchItemWithProperties(
                sourceItem, 33795, null, resumeAllowed, this);
    }

    // Device.ResultCallback

    @Override
    public void onResult(Device requestDevice, HashMap<MediaProperty, Object> metadata,
                         boolean fromCache, Exception error) {
        if (error == null)
        {
            // extract request properties from the metadata returned
            if (metadata != null && metadata.containsKey(MediaItem.assetUrl)) {
                // The asset URL from the fetched properties takes precedence over the item's own
                // asset URL.
                streamUrl = (URL)metadata.get(MediaItem.assetUrl);
            } else {
                streamUrl = sourceItem.getAssetUrl();
            }

            requestType = Device.getRequestType(requestDevice.getId(), sourceItem.getMediaType());
            // While preparing, no file names are chosen and nothing is deleted.
            // startResumableDownload still runs and reads tempFileUrl, so that field must already
            // be set by an earlier call.
            if (!isPreparing())
            {
                thumbnailUrl = buildFileUrl(streamUrl);
                File tempFolder = getTempDirectory();
                // The temp name is derived from the final file name. A later attempt for the same
                // item therefore finds the same partial file and can resume it.
                String tempFileName = thumbnailUrl.getFileName() + ".tmp";
                tempFileUrl = URL.forFile(new File(tempFolder, tempFileName));

                if (deletePartial)
                    deletePartialDownload();
            }

            if (!isPreparing())
                Logger.logWarning(LOG_TAG, "Downloading from " + streamUrl.getHost() + " (" +
                        requestDevice.getDisplayName() + ")");
            startResumableDownload();
        }
        else
        {
            fail();
        }
    }

    /** Called with the resolved URL of the media item's artwork; starts downloading it.
     *
     * @param resolvedUrl The item's artwork URL, null if the call failed.
     */

    public void onUrlResolved(URL resolvedUrl) {
        if (resolvedUrl != null) {
            previewUrl = resolvedUrl;
            // buildTargetUrl reads previewUrl, so previewUrl must be assigned first.
            artworkUrl = buildTargetUrl();
            startDownloadTask();
        } else {

            Logger.logError(LOG_TAG, "image not downloaded");

            onDownloadComplete();
        }
    }

    @Override
    public void pause() {
        // Only the sub-download is stopped, and the partial file stays. reactivate then requests
        // again without deleting it.
        super.pause();
        if (downloadOperation != null)
            downloadOperation.stop();
    }

    @Override
    public void reactivate() {
        super.reactivate();

        // Only substate 3 resumes. The properties are fetched again before the download restarts
        // from the existing partial file.
        if (phase == 3) {
            requestDownload(false);
        } else
            Logger.logVerbose(LOG_TAG, "unhandled download resume substate " + phase);
    }

    @Override
    public void reconnect() {
        super.reconnect();

        switch (phase) {
            case 1:
                beginTransfer(false);
                break;
            case 2:
                fetchImage();
                break;
            case 3:
                // The properties are not fetched again here. streamUrl and tempFileUrl from the
                // last onResult are reused, and the request type comes from remoteDeviceFlags
                // instead of a device id.
                requestType = Device.getRequestType(remoteDeviceFlags, sourceItem.getMediaType());
                startResumableDownload();
                break;
            default:
                Logger.logVerbose(LOG_TAG, "unhandled download restart substate " + phase);
                break;
        }
    }

    @Override
    public void abort() {

        // Files are removed before the base class handles the state, so every terminal path
        // deletes the temp and artwork files.
        cleanupFiles();
        super.abort();
    }

    @Override
    public void cancel(int userCode) {
        cleanupFiles();
        super.cancel(userCode);
    }

    @Override
    public void failWithCode(int userCode) {
        cleanupFiles();
        super.failWithCode(userCode);
    }

    @Override
    public void fail() {
        cleanupFiles();
        super.fail();
    }

    private void cleanupFiles() {
        // The sub-download is stopped before the files it writes to are deleted.
        if (downloadOperation != null)
            downloadOperation.stop();
        if (tempFileUrl != null) {
            Logger.logDebug(LOG_TAG, "cancel cleanup; deleting " + tempFileUrl.getFileName());
            File file = tempFileUrl.getFile();
            if (file != null) {
                if (file.exists()) {
                    file.delete();
                } else {
                    Logger.logDebug(LOG_TAG, "Content file " + file.getName() + " does not exist");
                }
            }
        }
        // The artwork file is removed as well, so these terminal paths leave neither downloaded
        // file behind.
        if (artworkUrl != null) {
            File file = artworkUrl.getFile();
            if (file != null)
                file.delete();
        }
    }

    @Override
    public void cancelTransfer() {
        if (downloadOperation != null) {
            downloadOperation.stop();
        }

        super.cancelTransfer();
    }

    @Override
    public void restartFromScratch() {
        super.restartFromScratch();
    }


    /** Informs the transfer that the actual download (sub)-request has made some more progress. */

    @Override
    public void onTransferComplete(BaseTransfer source) {

        // When finishListener is set, it gets the event, and this transfer's own substate handling
        // is skipped.
        if (finishListener != null) {
            finishListener.onProgress(this, phase);
            return;
        }

        // even if we got completed/failed call, we might get vestigial progress
        // ones as well.
        if (isFailed() || isPaused()) {
            return;
        }

        // A report for substate 2 means the artwork is done. In substate 3 the content counts as
        // usable only at DOWNLOAD_THRESHOLD or above, which moves on to the artwork; below that
        // the transfer fails.
        switch (phase) {
            case 2:

                // artwork download finished
                onDownloadComplete();
                break;

           case 3:

                // a remote item's size is known only from its download
                initStartOffset(source.getTotalSize());
                if (isPastThreshold()) {
                    fetchImage();
                } else {
                    fail();
                }
                break;
        }
    }

    /** This occurs for the completion of any subtransfer
     *
     * @param source  BaseTransfer triggering the completed event
     * @param error    General error/failure indicator, will be null if successful
     */

    @Override
    public void onTransferFailed(BaseTransfer source, Exception error) {
        // Same rule as for progress: a finishListener takes the event instead of this transfer.
        if (finishListener != null) {
            finishListener.onError(this, error, source);
            return;
        }

        // even if we got completed/failed call, we might get vestigial progress
        // ones as well.
        if (isFailed() || isPaused()) {
            return;
        }

        // A successful artwork download in substate 2 finishes the item.
        if (phase == 2 && error == null) {
            onDownloadComplete();
        } else {
            if (error != null) {
                // A missing file fails the transfer, which deletes the files. A socket error only
                // stops it, and the partial file stays for a later resume.
                if (error instanceof FileNotFoundException) {
                    fail();
                    return;
                } else if (error instanceof SocketException){
                    stop();
                    return;
                }
            }

            int statusCode = source.getStatusCode();
            // A 403 on a photo allows one session refresh and restart, bounded by retriesLeft,
            // which starts at 1. This happens only if the device says it can handle that status.
            if (statusCode == 403 &&
                    requestType == RequestType.DOWNLOAD_PHOTO) {

                if (!remoteDevice.canHandleType(statusCode) || retriesLeft <= 0)
                {
                    fail();
                    return;
                }
                retriesLeft--;
                try
                {
                    // refresh the device session, then restart
                    remoteDevice.refresh();
                    // Stopping after the refresh lets the next run use the refreshed session.
                    stop();
                }
                catch (IOException error2)
                {
                    fail();
                    return;
                }
            }

            if (statusCode == 412) {
                // The transfer is aborted only when the dialog is dismissed, and abort deletes the
                // files.
                showDownloadError();
                return;
            } else if (statusCode == 416) {
                // requested range not satisfiable: drop the partial file
                deletePartialDownload();
            }
            // Every other outcome stops the transfer. Except after a 416, the partial file is kept
            // for resuming.
            stop();
        }
    }

    /** Updates the transfer progress, mapping the bytes downloaded into the 0.0 - 1.0
     * range used by the transfer manager.
     *
     * @param source  BaseTransfer triggering the progress event
     */

    @Override
    public void onTransferProgress(BaseTransfer source) {
        // Progress is the download's own (bytes on disk over the whole file, also when resumed),
        // capped at 0.99 so only substate 2 fills the bar. For example, 512 of 1024 bytes gives 0.5, and 1024 of 1024 gives 0.99.
        // The default case sets progress without notifying.
        switch (phase) {
            case 6:
            case 10:
                // no progress tracked in these substates
                break;
            case 2:
                // The content file is done. Fill the progress bar now.
                progress = 1.0f;
                notifyProgress();
                break;
            default:
                long totalBytes = source.getTotalSize();
                progress = totalBytes > 0 ? source.getProgress() : 0;
                progress = Math.min(progress, 0.99f);
                break;
        }
    }

    /** Estimates the remaining time from the download operation, if there is one.
     *
     * @return estimated time in seconds.
     */

    @Override
    public int getTypeCode() {
        long bytesRemaining = 0;
        int averageRate = 0;
        if (downloadOperation != null) {
            bytesRemaining = Math.max(0L, getStartOffset() - downloadOperation.getBytesDownloaded());
            averageRate = Math.round(tracker.getLongAverage());
        }
        // Ceiling division: 1000 bytes at 300 bytes/s gives (1000 + 299) / 300 = 4 seconds.
        // Without a measured rate the estimate is one day (86400 seconds).
        int remainingSeconds = averageRate > 0 ?
                (int)((bytesRemaining + averageRate - 1) / averageRate) : 24 * 60 * 60;
        return remainingSeconds;
    }

    @Override
    public String getSourceName() {
        return null;
    }

    @Override
    public String toString() {
        if (streamUrl != null)
            return "Download from " + streamUrl.getSpec();
        return super.toString();
    }

    protected void startDownloadTask() {
        if (previewUrl == null || artworkUrl == null) {
            return;
        }
        // The artwork is fetched from previewUrl into artworkUrl. Later callbacks for it are
        // handled as substate 2.
        downloadOperation = new FileDownload(previewUrl, artworkUrl);
        applyRequestHeaders(downloadOperation);
        downloadOperation.setCallback(this);
        downloadOperation.setListener(stateListener);
        // Set before the enqueue: the download may end on its thread before enqueue returns.
        phase = 2;
        downloadOperation.enqueue();
    }

    /** Returns an appropriate description of the transfer, mostly for logging.
     *
     * @return local file name
     */

    @Override
    public String getDescription() {
        return tempFileUrl != null ? tempFileUrl.toString() : "";
    }

    /** Returns an appropriate detail description of the transfer, mostly for logging.
     *
     * @return  target file URL
     */

    @Override
    public String getDetail() {
        return targetFileUrl != null ? targetFileUrl.toString() : "";
    }

    protected void startResumableDownload() {
        // The content goes to the temp file, not targetFileUrl. The file is moved into the library
        // only through importItemFile on completion.
        downloadOperation = new FileDownload(streamUrl, tempFileUrl);
        initStartOffset(sourceItem.getFileSize());
        File tempFile = tempFileUrl.getFile();
        if (tempFile.exists()) {
            // resume from the end of the partial file
            long existingBytes = tempFile.length();
            downloadOperation.setOffset(existingBytes);
            setResumeOffset(existingBytes);
            downloadOperation.setResumePosition(existingBytes);

            String range = "bytes=" + existingBytes + "-";
            downloadOperation.addHeader("Range", range);

            // Starting the tracker at the existing length keeps the bytes already on disk out of
            // the first rate sample.
            tracker.setLastPosition(existingBytes);
        }
        applyRequestHeaders(downloadOperation);
        downloadOperation.setCallback(this);
        downloadOperation.setListener(stateListener);
        phase = 3;
        downloadOperation.enqueue();
    }


    protected void applyRequestHeaders(Download downloadOperation) {
        // Headers are looked up for previewUrl for both the content and the artwork downloads.
        Map<String, String> headers = remoteDevice.getRequestHeaders(previewUrl);
        for (String field : headers.keySet()) {
            downloadOperation.addHeader(field, headers.get(field));
        }
    }

    protected File getTempDirectory() {
        return localDevice.getStorageDir(true);
    }

    /**
     * Builds a library item for the finished temp file and imports the file into the local device.
     */
    protected void onDownloadComplete() {

        Logger.logDebug(LOG_TAG, "Transfer completed");
        File tempFile = tempFileUrl.getFile();

        MediaItem newItem = createLibraryItem(null);
        applyReleaseDate(newItem);

        if (requestType == RequestType.DOWNLOAD_PHOTO) {
            applyPhotoMetadata(newItem);
        } else {
            newItem.setFileName(targetFileUrl.getFileName());
            newItem.setArtworkUrl(artworkUrl);
        }

        if (requestType == RequestType.DOWNLOAD_CLOUD_MP4) {

            newItem.setVideoCodecs(1);
            newItem.setAudioCodecs(1);
            newItem.setContainerFileType(1);
        }

        // The edit lists are rewritten only for container type 1 on devices whose manufacturer
        // name contains "amazon". The temp file is changed in place before its size is read.
        if (newItem.getContainerFileType() == 1 && Build.MANUFACTURER.toLowerCase().contains("amazon")) {
            new Mp4EditListFixer().fixEditLists(tempFile);
        }

        newItem.setLocalFileOrigin(8);
        newItem.setShareState(0);
        newItem.setFileSize(tempFile.length());

        // The source's asset source overrides the origin 8 set above.
        if(sourceItem.getAssetSource() != null) {
            //Copy asset source from source item instead of use default
            newItem.setAssetSource(sourceItem.getAssetSource());
            int localOrigin = SourceFlags.getSourceFlags(sourceItem.getAssetSource());
            newItem.setLocalFileOrigin(localOrigin);
        }

        // The GPID comes from the new item, then the source item, then one generated from the
        // source file name and size.
        String gpid = newItem.getGlobalPersistentID();
        if (gpid == null) {
            gpid = sourceItem.getGlobalPersistentID();

            if (gpid == null) {
                gpid = GpidHelper.createGpid(sourceItem.getFileName(), sourceItem.getFileSize());
            }
            if (gpid != null) {
                newItem.setGlobalPersistentID(gpid);
            } else {
                Logger.logError(LOG_TAG, "Creating of GPID failed on transfer completed.");
                fail();
                return;
            }
        }

        newItem.setFileSize(tempFile.length());
        try {

            // The import path is chosen by the runtime type. Any other local device is cast to
            // LocalDevice.
            if (localDevice instanceof AppSandboxDevice) {
                ((AppSandboxDevice) localDevice).importItemFile(newItem, tempFile);
            } else {
                ((LocalDevice)localDevice).importItemFile(newItem, tempFile);
            }
        }
        catch (IOException ex) {
            Logger.logErrorQuietly(LOG_TAG, "Adding of media item failed on transfer conpleted", ex);
            fail();
            return;
        }

        logItem("Downloaded", newItem);
        addToLibrary((MediaItem) null, (MediaItemGroup) null);
    }

    // Sets the container file type of a downloaded photo; when the source item does not
    // have device type bit 0x200, the item is renamed to the .jpg extension.

    protected void applyPhotoMetadata(MediaItem newItem) {

        if ((sourceItem.getDeviceTypeMask() & 0x200) != 0) {

            // Without a source file name the container type is 0.
            int mediaTypeCode = (sourceItem.getFileName() != null) ?
                    MediaTypes.getMediaTypeFromFileName(sourceItem.getFileName()) :
                    0;
            newItem.setContainerFileType(mediaTypeCode);
        } else {

            newItem.setContainerFileType(14);
            newItem.setFileName(PathUtils.withExtension(targetFileUrl.getFileName(), "jpg"));

            String newSpec = PathUtils.withExtension(newItem.getAssetUrl().getSpec(), "jpg");

            newItem.setAssetUrl(new URL(newSpec));
            newItem.setArtworkUrl(new URL(newSpec));
        }
    }

    protected void applyReleaseDate(MediaItem targetItem) {
        // Falls back to the library insertion date when the source has no release date.
        if (sourceItem.getReleaseDate() != null)
            targetItem.setReleaseDate(sourceItem.getReleaseDate());
        else
            targetItem.setReleaseDate(sourceItem.getLibraryInsertionDate());
    }

    /**
     * The artwork file lives in the no-media folder. Its name is the content name with its
     * extension joined by "_", followed by the artwork's own extension, or "jpg" if it has none.
     * Returns null while preparing, and startDownloadTask then does nothing.
     */
    protected URL buildTargetUrl() {
        URL targetUrl = null;

        if (!isPreparing()) {
            String extension = previewUrl.getExtension();
            if (extension == null || extension.isEmpty()) {
                extension = "jpg";
            }

            String path = thumbnailUrl.getFileName();
            String ext = thumbnailUrl.getExtension();
            String fileName = trimName(path, ext.length()) + "_" + ext + "." + extension;

            File nomediaFolder = StorageVolumes.getInstance().getNoMediaFolder();
            targetUrl = URL.forFile(new File(nomediaFolder, fileName));
        }

        return targetUrl;
    }

    protected URL buildFileUrl(URL assetUrl) {
        return resolveFileUrl(assetUrl, sourceItem.getFileSize());
    }

    protected URL resolveFileUrl(URL assetUrl, long fileSize) {

        // Only the last path component of the source name is used, so the file stays inside
        // destFolder.
        String fileName = fileNameOnly(sourceItem.getFileName());

        File destFolder = getTempDirectory();

        String fileExtension;
        int mediaType = sourceItem.getMediaType();
        if (mediaType != 1) {
            fileExtension = assetUrl.getExtension();
        }
        else {
            // media type 1 always gets the .rta extension.
            fileExtension = "rta";
        }

        // name of the downloaded content file: the source file name with its
        // extension replaced by the one chosen above
        fileName = PathUtils.withExtension(fileName, fileExtension);
        fileName = trimName(fileName, 5);

        File destFile = new File(destFolder, fileName);

        // targetFileUrl keeps the unsuffixed name, even when the URL returned below has the size
        // suffix.
        targetFileUrl = URL.forFile(destFile);
        if (destFile.exists()) {

            // make the name unique by appending the file size
            String extension = PathUtils.getExtension(fileName);
            fileName = PathUtils.withExtension(fileName, null);
            fileName = trimName(fileName, extension.length() + 10) +
                    "_" + fileSize + "." + extension;
            destFile = new File(destFolder, fileName);
        }
        return URL.forFile(destFile);
    }

    // last path component of the given name, so the file stays inside its folder
    private static String fileNameOnly(String name) {
        if (name == null)
            return null;
        // "a/b/c.mp4" gives "c.mp4". "." and ".." give an empty name.
        String base = new File(name).getName();
        return (base.equals(".") || base.equals("..")) ? "" : base;
    }

    private void deletePartialDownload() {
        Logger.logDebug(LOG_TAG, "deleting partial download: " + tempFileUrl.getFileName());
        if (tempFileUrl != null) {
            File tempFile = tempFileUrl.getFile();
            if (tempFile.exists())
                tempFile.delete();
        }
    }

    /** Shows the download format error and aborts the transfer once it is dismissed. */

    private void showDownloadError() {

        AlertViewController.show(R.string.transfermanager_errortitle_download,
                R.string.transfermanager_error_format, R.string.dialog_button_ok,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
                        abort();
                    }
                });
    }

    // true while a finish listener takes this transfer's events
    protected boolean isPreparing() {
        return finishListener != null;
    }

    // return true if at least DOWNLOAD_THRESHOLD of the content has been downloaded.
    protected boolean isPastThreshold() {
        // Resume offset over start offset: 80 of 100 gives 0.8, which passes. A start offset of 0
        // or less always gives false.
        float offset = getResumeOffset();
        float total = getStartOffset();
        boolean pastThreshold = false;
        if (total > 0) {
            float percentComplete = offset / total;
            if (percentComplete >= DOWNLOAD_THRESHOLD)
                pastThreshold = true;
        }
        return pastThreshold;
    }


    /**
     * Reads the file in 10 kB chunks and keeps the current and previous chunk, so readBytes only
     * reaches the previous, current or next chunk.
     */
    public static class Mp4EditListFixer {

        // Scans an mp4 file for an "edts" box followed by an "elst" box and overwrites
        // the "edts" box type with "free". Scanning stops at the "mdat" box or after 20 MB.

        private static final byte[] edtsBytes = { 0x65,0x64,0x74,0x73 }; // "edts"
        private static final byte[] mdatBytes = { 0x6D,0x64,0x61,0x74 }; // "mdat"
        private static final byte[] freeBytes = { 0x66,0x72,0x65,0x65 }; // "free"
        private static final byte[] elstBytes = { 0x65,0x6C,0x73,0x74 }; // "elst" (edit list)

        private RandomAccessFile randomFile = null;
        private byte[] buffer   = new byte[10*1024]; // 10 kB read window for reading chunks
        private byte[] previousBuffer = new byte[10*1024]; // the chunk read before the current one
        private int bufferIdx = -1; // index of the chunk in buffer, -1 before the first read
        private int nBytesInBuffer = 0;

        // state of the scan for box types
        private static class BoxScanState{
            int     edtsMatched = 0;
            int     mdatMatched = 0;
            long    pos         = 0;
        }


        // main use of this class: fixes the edit lists if needed
        public void fixEditLists(File mp4File)
        {
            try{

                randomFile = new RandomAccessFile(mp4File, "rw");

                BoxScanState scanState = new BoxScanState();


                this.readNextChunk(); // initialize the buffers
                while( this.nBytesInBuffer != -1 ) {

                    // Scanning resumes at scanState.pos inside the current chunk, so a match does
                    // not force a new read.
                    this.scanForBoxes(scanState);

                    if( scanState.edtsMatched == 4 ) {
                        //edts found (pos is its last byte)
                        scanState.edtsMatched = 0; // reset for next iterations to find edts

                        // pos is the last byte of "edts". The 4-byte box size starts 7 bytes
                        // earlier, and a box too close to the file start is skipped.
                        if( scanState.pos-4L - 3L < 0 )
                            continue;
                        int edtsSize = bytesToInt(readBytes(scanState.pos-4-3, 4)); // get the edts size

                        Logger.logDebug(LOG_TAG, "edts = " + edtsSize); // show edts size

                        // a size of 1 means an 8 byte large size follows the box type
                        int headSize = (edtsSize==1?8:0) + 1 + 4;
                        // With "edts" at bytes 100–103, pos is 103, the size is at 96–99, and the
                        // child's type is read at 108–111.
                        byte next4bytes[] = readBytes(scanState.pos + headSize, 4);

                        // just verify *next* four bytes are "elst"
                        if( next4bytes[0] != elstBytes[0] || next4bytes[1] != elstBytes[1] ||
                                next4bytes[2] != elstBytes[2] || next4bytes[3] != elstBytes[3] ){
                            Logger.logWarning(LOG_TAG, "skipped next " + headSize + "bytes, next box is not elst, but {"+next4bytes[0]+","+next4bytes[1]+","+next4bytes[2]+","+next4bytes[3]+"}" );
                            continue; // with edtsMatched reset, let's find another one
                        }

                        long curPos = randomFile.getFilePointer();
                        // pos - 3 is the first byte of "edts". The file pointer is restored
                        // afterwards, so chunk reads continue from where they were.
                        randomFile.seek(scanState.pos-3);
                        randomFile.write(freeBytes);
                        Logger.logWarning(LOG_TAG,"FIX: overwritting \"edts\" box with \"free\" at position: "+(scanState.pos-3L));
                        randomFile.seek(curPos);
                    } else if( scanState.mdatMatched == 4 ){
                        Logger.logDebug(LOG_TAG, "mdat found - fix is completed.");
                        // Also reached when the 20 MB limit is hit, since scanForBoxes then sets
                        // mdatMatched as if mdat were found.
                        break;
                    } else {
                        this.readNextChunk();
                    }
                }
            }
            catch (FileNotFoundException e) {
                Logger.logErrorWithTrace(LOG_TAG, "File doesn't exist.", e);
            }
            catch (IOException e) {
                Logger.logErrorWithTrace(LOG_TAG, "Exception encountered:", e);
            }
            finally {
                try {
                    if (randomFile != null) {
                        randomFile.close();
                    }
                }
                catch (IOException ignored) {
                    Logger.logErrorWithTrace(LOG_TAG, "Exception encountered:", ignored);
                }
            }
        }

        ///////////////////////////////////////////////////////////////
        // Helpers

        private void readNextChunk() throws IOException{
            // make previous := current buffer, then read in new buffer.
            if( bufferIdx != -1 )
                System.arraycopy(buffer, 0, previousBuffer, 0, nBytesInBuffer);
            // Chunk n covers file offsets n*10240 up to (n+1)*10240 - 1.
            ++bufferIdx; // next read idx
            nBytesInBuffer = randomFile.read(buffer); // -1 at end of file, number of bytes read otherwise
        }

        private byte[] readBytes(long startPos, int lengthOfData) throws IOException{
            if( lengthOfData == 0 ) {
                throw new IOException("Must at least return 1 byte.");
            } else if ( (int)(startPos/(10*1024)) < this.bufferIdx-1 ) {
                throw new IOException("Expecting to get data from previous segment (and not earlier).");
            } else if ( (int)((startPos+lengthOfData)/(10*1024)) > this.bufferIdx+1 ) {
                throw new IOException("Expecting to get data from next segment (and not later).");
            }

            // read bytes request in range of the buffers: correct segment
            byte[] dataBuffer;
            int bufferIdxStartPos = (int)(startPos/(10*1024));
            int bufferIdxStartPosMod = (int)(startPos - bufferIdxStartPos*10*1024);

            int bufferIdxEndPosMod = bufferIdxStartPosMod + lengthOfData;

            // A short chunk is the last one, so this EOF check applies only there.
            if( this.nBytesInBuffer != 10*1024 && (startPos + lengthOfData) > this.bufferIdx*10*1024+this.nBytesInBuffer ){
                // don't read past the end of the file
                throw new IOException("Too much bytes are requested (more than the EOF).");
            }

            dataBuffer = new byte[lengthOfData];

            // read bytes from buffer
            if( bufferIdxEndPosMod < 10*1024 ) { // the data lies within a single chunk
                if ( bufferIdxStartPos == this.bufferIdx ){
                    // in the current chunk
                    System.arraycopy(this.buffer, bufferIdxStartPosMod, dataBuffer, 0, lengthOfData);
                } else {
                    if ( bufferIdxStartPos == this.bufferIdx-1 ){
                        // in the previous chunk
                        System.arraycopy(this.previousBuffer, bufferIdxStartPosMod, dataBuffer, 0, lengthOfData);
                    } else {
                        // in the next chunk
                        this.readNextChunk();
                        if ( lengthOfData < this.nBytesInBuffer ) {
                            System.arraycopy(this.buffer, bufferIdxStartPosMod, dataBuffer, 0, lengthOfData);
                        }else{
                            throw new IOException("Requested more bytes than read.");
                        }
                    }
                }
            } else { // grab last ones from previousBuffer and first ones from buffer (ie. next chunk)
                // The data straddles two chunks. It is read from previousBuffer for the tail of
                // one chunk and from buffer for the head of the next.
                if( bufferIdxStartPos == this.bufferIdx )
                    this.readNextChunk();
                int endSize = (10*1024-bufferIdxStartPosMod);
                if( endSize < this.nBytesInBuffer ){
                        System.arraycopy(previousBuffer, bufferIdxStartPosMod, dataBuffer, 0, endSize);
                        System.arraycopy(this.buffer, 0, dataBuffer, endSize, lengthOfData-endSize);
                }else{
                    throw new IOException("Requested more bytes than read.");
                }
            }

            return dataBuffer;
        }

        private int bytesToInt(byte[] buffer) throws IOException{
            if( buffer.length != 4 ) throw new IOException("Expected (working only with) byte[4] array.");

            // The bytes are combined big-endian, in the order the box size is stored.
            int finalsize = (buffer[0] << 24) + (buffer[1] << 16) + (buffer[2] << 8) + buffer[3];

            Logger.logVerbose(LOG_TAG,"{"+buffer[0]+","+buffer[1]+","+buffer[2]+","+buffer[3]+"} = "+finalsize);

            return finalsize;
        }

        // scan the current buffer (this.buffer) from scanState.pos until reaching the end of
        // the buffer or finding a match for mdat or edts
        private void scanForBoxes( BoxScanState scanState ){
            int cursor = (int)(scanState.pos-this.bufferIdx*10*1024);
            // pos may lie in an earlier chunk, so the scan then starts at this chunk's first byte.
            if( cursor < 0 )cursor = 0;
            long absPos = this.bufferIdx*10*1024L+cursor;

            while( cursor < this.nBytesInBuffer ) {
                if( absPos > 20*1024*1024 ){
                    // 20 MB limit to find mdat: stop as if mdat was found
                    scanState.mdatMatched = 4;
                    break;
                }

                // The edts and mdat counters advance independently. A byte that breaks a partial
                // match resets only that counter.
                if( buffer[cursor] == edtsBytes[scanState.edtsMatched] ) {
                    scanState.edtsMatched++;
                    if( scanState.edtsMatched == 4 ) {
                        scanState.pos = absPos;
                        Logger.logDebug(LOG_TAG, "found edts at "+absPos+"("+cursor+")");
                        return;
                    }
                } else {
                    scanState.edtsMatched = 0; // back to 0 (waiting for next 'edts')
                }

                if( buffer[cursor] == mdatBytes[scanState.mdatMatched] ){
                    scanState.mdatMatched++;
                    if( scanState.mdatMatched == 4) {
                        Logger.logDebug(LOG_TAG, "found mdat at "+absPos);
                        return;
                    }
                } else {
                    scanState.mdatMatched = 0; // back to 0 (waiting for next 'mdat')
                }
                cursor++;
                absPos++;
            }
        }
    }
}
