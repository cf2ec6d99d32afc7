package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.core.os.OperationCanceledException;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.GpidHelper;
import com.altarel.IMP.device.RealTimesSession;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.util.PathUtils;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Exports a collage into a JPEG image file or MediaItem in the local device's media library.
 */
final public class PhotoCollageExporter implements PhotoCollageRenderer.RenderCallback, PhotoCollageRenderer.ProgressListener {
    private PhotoCollage collage;
    private PhotoCollageRenderer renderer;
    private OnExportProgressListener progressListener;
    private OnExportCompleteListener completionListener;
    private float progressScale;
    private String title;
    /**
     * Guards cancelled, which is written by the caller's thread and read by the render thread.
     */
    private Object lock;

    private boolean cancelled;
    private HandlerThread renderThread;
    private boolean skipLibrary;

    /**
     * Callback for reporting operation progress.
     */
    public interface OnExportProgressListener {
        /**
         * Called when the collage is being exported.
         * @param exporter The exporter instance reporting the progress.
         * @param progress The current progress; >=0 and <=1.
         */
        void onProgress(PhotoCollageExporter exporter, float progress);
    }


    /**
     * Callback for reporting the status of the operation.
     */
    public interface OnExportCompleteListener {
        /**
         * Called from the export thread to report the export results.
         * @param exporter The exporter invoking the callback.
         * @param collage The collage configuration.
         * @param item The media item for the collage.
         * @param error This parameter is non-null if export failed for any reason.
         */
        void onComplete(PhotoCollageExporter exporter, PhotoCollage collage, MediaItem item, Throwable error);
    }


    public PhotoCollageExporter(@NonNull Context context, @NonNull PhotoCollage collage, int size) {
        this.collage = collage;
        this.renderer = new PhotoCollageRenderer(context, this.collage, size, false);
        this.lock = new Object();
        this.renderThread = new HandlerThread("collage_exporter");
    }

    /**
     * Sets the title for the media item that represents this collage in the library.
     */
    public void setTitle(String value) {
        title = value;
    }

    /**
     * Starts a background operation to export the {@link PhotoCollage}.
     * @param skipLibrary If true, the exported collage file will be kept in an internal file cache, but the
     *                    media item will not be saved to local device's media library.
     * @param progressListener The listener to receive the progress notifications.
     * @param completionListener The listener to receive the export results.
     */
    public void start(boolean skipLibrary, OnExportProgressListener progressListener, OnExportCompleteListener completionListener) {
        // True writes an asset cache file; false writes to the collage directory and adds the item
        // to the local library.
        this.skipLibrary = skipLibrary;
        this.progressListener = progressListener;
        this.completionListener = completionListener;
        // Rendering fills at most half of the progress, so a renderer value of 0.6 is reported as
        // 0.3. Progress jumps to 1 once the file is written.
        this.progressScale = 0.5f;

        // The thread has to be started before getLooper can return a looper. A Java thread can be
        // started only once, so each exporter runs a single export.
        renderThread.start();

        Handler handler = new Handler(renderThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                renderer.start(PhotoCollageExporter.this, PhotoCollageExporter.this);
            }
        });
    }

    /**
     * Cancels the operation.
     */
    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            renderer.cancel();
        }
    }

    private void reportProgress(float progress) {
        if (progressListener != null) {
            progressListener.onProgress(this, progress);
        }
    }

    @Override
    public void onProgress(PhotoCollageRenderer renderer, float progress) {
        reportProgress(progress * progressScale);
    }

    @Override
    public void onRenderComplete(PhotoCollageRenderer renderer, Bitmap result, Throwable error) {
        // A cancel that arrived during rendering is reported here, and processing stops.
        if (handleCancellation()) {
            renderThread.quit();
            return;
        }

        if (result == null) {
            reportProgress(1);
            notifyListener(null, error);
            renderThread.quit();
            return;
        }

        File collageFile = null;

        if (skipLibrary) {
            collageFile = createTempCollageFile();
        } else {
            collageFile = createOutputFile();
        }

        FileOutputStream out = null;

        MediaItem item = null;

        try {
            out = new FileOutputStream(collageFile);
            // JPEG at quality 90. The file length is read after this, for the item's size and
            // global ID.
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            String filePath = collageFile.getAbsolutePath();
            long size = collageFile.length();

            if (skipLibrary) {
                // In cache mode the item is built against the secondary device and is not added to
                // any library.
                Device defaultDevice = DeviceManager.getInstance().findSecondaryDevice();
                item = createMediaItem(defaultDevice, result, size, filePath);

            } else {
                // The item goes to the device that owns the file's path.
                LocalDevice device = DeviceManager.getInstance().findDeviceForPath(filePath);
                item = createMediaItem(device, result, size, filePath);

                // Add the item to the local media library.
                device.addItem(item, (File) null);
            }

        } catch (Exception e) {
            // The renderer's error parameter is replaced, so the listener receives this failure
            // instead.
            error = e;

            e.printStackTrace();

            if (out != null) {
                try {
                    out.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
            if (skipLibrary) {
                try {
                    // Failures here are ignored so that the original error is the one reported.
                    AssetCacheManager.getInstance().verifyAsset(collageFile.getName(), false);
                } catch (Exception ex) {
                    // Ignored.
                }
            }
        }

        // Progress reaches 1 before completion is reported, even after a failure.
        reportProgress(1);

        // Cancellation is only checked again in cache mode. In that case the file is deleted and
        // no result is reported.
        boolean cancelled = skipLibrary && handleCancellation();

        if (cancelled) {
            collageFile.delete();
        } else {
            notifyListener(item, error);
        }

        // Quitting ends the looper so the thread can exit. It comes last because the callbacks
        // above run on this thread.
        renderThread.quit();
    }

    private boolean handleCancellation() {
        boolean cancelled;
        synchronized (lock) {
            cancelled = this.cancelled;
        }

        if (cancelled) {
            notifyCancelled();
        }

        return cancelled;
    }

    private void notifyListener(MediaItem item, Throwable error) {
        if (completionListener != null) {
            // Listener exceptions are caught so that the render thread still reaches quit.
            try {
                completionListener.onComplete(this, collage, item, error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyCancelled() {
        if (completionListener != null) {
            try {
                completionListener.onComplete(this, collage, null, new OperationCanceledException());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private File createOutputFile() {
        // The SDK caller's folder for saved photos comes first; the config's collage directory is
        // the fallback.
        Object savedPhotosDirectory = RealTimesSession.getInstance().getOption(PhotoCollageViewer.OPTION_SAVED_PHOTOS_DIRECTORY);
        File path = savedPhotosDirectory instanceof File ? (File) savedPhotosDirectory : ConfigManager.getConfig().getCollageDirectory();
        if (!path.exists()) {
            path.mkdirs();
        }

        File file;
        // Retries until a name built from the current millisecond is unused, so two exports in the
        // same millisecond get distinct files.
        do {
            String filename = "IMG_COL_" + System.currentTimeMillis() + ".jpg";
            file = new File(path, filename);
        } while (file.exists());

        return file;
    }

    private File createTempCollageFile() {
        // The cache file name comes from the layout hash, so collages with equal hashes share one
        // asset name.
        String filename = collage.computeLayoutHash() + ".jpg";
        return AssetCacheManager.getInstance().reserveAssetFile(filename, -1L);
    }

    public MediaItem createMediaItem(Device device, Bitmap bitmap, long fileSize, String path) {
        MediaItem item = new MediaItem();

        String filename = PathUtils.getFileName(path);
        Date now = new Date();

        item.setFileSize(fileSize);
        item.setFileName(filename);
        // Derived from the file name and size, so the file has to be written first.
        item.setGlobalPersistentID(GpidHelper.createGpid(filename, fileSize));
        item.setPersistentID(MediaScanner.getInstance().toSandboxUrl(path));
        item.setDeviceID(device.getKey());
        item.setMediaType(65536);
        item.setAssetUrl(URL.forPath(path));
        item.setArtworkUrl(URL.forPath(path));
        item.setAssetSource("collage_android");

        if (title != null) {
            item.setTitle(title);
        }

        item.setDateTaken(now);
        item.setLibraryInsertionDate(now);
        item.setLastPlayedDate(now);
        item.setLastModificationDate(now);

        item.setReleaseDate(now);
        item.setLocalFileLocation(17);
        item.setLocalFileOrigin(1024);
        item.setContainerFileType(14);
        item.setVideoHeight(bitmap.getHeight());
        item.setVideoWidth(bitmap.getWidth());

        // EXIF tags are written into the saved file. An IOException is only printed, and the item
        // is still returned.
        try {
            ExifInterface ef = new ExifInterface(path);
            ef.setAttribute(ExifInterface.TAG_USER_COMMENT, "RT_COLLAGE");
            // EXIF expects its date and time in this colon-separated form.
            String dateTime = DateFormat.format("yyyy:MM:dd HH:mm:ss", now).toString();
            ef.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
            ef.saveAttributes();
            fileSize = new File(path).length();
            item.setFileSize(fileSize);
            item.setGlobalPersistentID(GpidHelper.createGpid(filename, fileSize));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return item;
    }
}
