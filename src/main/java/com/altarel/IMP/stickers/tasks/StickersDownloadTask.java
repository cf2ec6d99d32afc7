/*
 * Runs in the background to fetch the current sticker categories from the API and bring the
 * on-device stickers in line with them. StickerCategoryLoader reports through onLoaded, which
 * releases a latch the worker waits on. When the list differs from the cached one, the task clears
 * the stored items and files, downloads and unpacks one archive, and registers every sticker in
 * MediaLibrary under the "sandbox_rts" device. onDownloadCleared is called from this background
 * thread before anything is deleted. The fresh list (also returned when nothing changed) or null
 * on failure goes with the expiry time to the weakly held listener on the main thread.
 */
package com.altarel.IMP.stickers.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.featuredtracks.FeaturedTracksTokens;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.IMP.stickers.network.StickerCategoryLoader;
import com.altarel.IMP.stickers.network.StickerUrls;
import com.altarel.IMP.transfermanager.BaseTransfer;
import com.altarel.IMP.transfermanager.FileDownload;
import com.altarel.IMP.transfermanager.TransferListener;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads Stickers from API
 * And process them in background
 * <p>
 * Result callback not guaranteed to be delivered:
 * listener may be null, task might be cancelled, network error occurred
 */
public class StickersDownloadTask extends AsyncTask<ArrayList<StickerCategory>, Void, ArrayList<StickerCategory>> implements StickerCategoryLoader.LoadCallback {

    /**
     * Single count released by onLoaded; doInBackground blocks on it until the category load
     * answers or times out.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Written by onLoaded and read after the latch wait; countDown happens-before await returns,
     * so the worker sees both values set before the countdown.
     */
    private ArrayList<StickerCategory> categories;
    private long expiryTime;
    private File stickerDir;

    /**
     * Set only by the transfer listener's failure callback and checked once the download call
     * returns.
     */
    private Exception downloadError;

    private WeakReference<DownloadListener> listener;

    public interface DownloadListener {
        void onDownloadCompleted(ArrayList<StickerCategory> categories, long expiryTime);
        void onDownloadCleared();
    }

    public StickersDownloadTask(DownloadListener listener) {
        this.listener = new WeakReference<>(listener);
        // Resolved in the constructor, so on the thread that creates the task, before any
        // background work.
        stickerDir = DeviceManager.getInstance().findFirstWithFlags(1024).getStorageDir(true);
    }

    @SafeVarargs
    @Override
    protected final ArrayList<StickerCategory> doInBackground(ArrayList<StickerCategory>... params) {
        log("Preparing stickers ...");
        new StickerCategoryLoader().load(this);
        try {
            // The boolean result is ignored: after the 300 second wait ends without a callback,
            // categories is still null and the task takes the failure branch below.
            latch.await(300 * 1000, TimeUnit.MILLISECONDS);
            if (isCancelled()) {
                return null;
            }
        } catch (InterruptedException e) {
            Log.e("StickersDownloadTask", "Timeout");
            e.printStackTrace();
        }
        // Proceeds only when a list arrived and is not the empty list with expiry 0; an empty list
        // with a non-zero expiry still continues.
        if (categories != null && !(categories.isEmpty() && expiryTime == 0)) {
            log("Checking for changes");
            ArrayList<StickerCategory> oldCats = params[0];
            // Relies on ArrayList.hashCode combining the element hashes in order, so reordered or
            // edited categories count as changed; equal hashes are treated as no change.
            boolean isChanged = oldCats == null || oldCats.isEmpty() || categories.hashCode() != oldCats.hashCode();
            if (isChanged) {
                DownloadListener listener = this.listener.get();
                if (listener != null) {
                    // Runs on this background thread, ahead of the deletions, so the cache is
                    // invalidated before its files are gone.
                    listener.onDownloadCleared();
                }

                // Old rows and files are removed before the new archive is fetched; if a later
                // step fails, the device is left with no stickers and null is returned.
                clearDatabaseEntries();
                clearFiles();

                File archive = new File(stickerDir, "stickers.zip");
                // Blocks until the transfer ends, because downloadArchive runs the downloader on
                // this thread.
                downloadArchive(new URL(StickerUrls.getAllUrl()), new URL(archive));
                if (downloadError != null) {
                    Log.e("StickersDownloadTask", "Can't download stickers");
                    downloadError.printStackTrace();
                    return null;
                }
                // Passing true deletes the archive once extraction succeeds.
                boolean success = extractArchive(archive, stickerDir, true);
                if (!success) {
                    Log.e("StickersDownloadTask", "Can't extract stickers");
                    return null;
                }
            } else {
                log("No changes - skipping");
                // Nothing on disk or in the library changes; the new list is still returned so the
                // manager stores its new expiry.
                return categories;
            }

            if (isCancelled()) {
                return null;
            }
            log("Building categories");
            // Items are built from the category and sticker ids, not from the archive's contents,
            // so each sticker must exist at the path stickerUrl computes.
            ArrayList<MediaItem> mediaItems = new ArrayList<>();
            for (StickerCategory cat : categories) {
                if (isCancelled()) {
                    return null;
                }
                addCategoryItems(cat, mediaItems);
            }
            try {
                if (isCancelled()) {
                    return null;
                }
                log("Reconciling data");
                // Hands the full item list for the "sandbox_rts" device to MediaLibrary in one
                // call; an AbortedException means no usable result.
                MediaLibrary.getInstance().reconcileDevice("sandbox_rts", mediaItems, null, null, 4, null);
                log("Stickers - Done");
            } catch (AbortedException e) {
                Log.e("StickersDownloadTask", "reconcile stickers failed");
                e.printStackTrace();
                return null;
            }

            return categories;
        } else {
            Log.e("StickersDownloadTask", "Stickers processing failed");
            return null;
        }
    }

    private void clearFiles() {
        log("deleteFileEntries");
        // The directory is recreated after deletion so extraction and the archive download have a
        // target.
        IMPUtil.deleteRecursively(stickerDir);
        stickerDir.mkdirs();
    }

    private void clearDatabaseEntries() {
        log("deleteDbEntries");
        try {
            MediaLibrary library = MediaLibrary.getInstance();
            MediaPropertyPredicate devPredicate = new MediaPropertyPredicate("sandbox_rts", MediaItem.PROPERTY_DEVICE_ID, 0);
            MediaLibraryQuery predicate = new MediaLibraryQuery(0);
            predicate.addPredicate(devPredicate);
            library.deleteEntities(predicate);
        } catch (Exception e) {
            Log.e("StickersDownloadTask", "deleteDbEntries failed");
            e.printStackTrace();
        }
    }

    // Archive
    public boolean extractArchive(File zipFile, File destDir, boolean deleteOnFinish) {
        log("extractStickersArchive");

        ZipInputStream zis;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // The separator is appended to both paths so a sibling such as /s2 does not pass as
            // inside /s.
            String destPath = destDir.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(destDir, ze.getName());
                // An entry such as "../x" resolves outside destDir, and extraction stops there
                // with false, leaving the files already written and the archive in place.
                if (!(file.getCanonicalPath() + File.separator).startsWith(destPath)) {
                    return false;
                }
                // File entries need their parent folder, directory entries need themselves; either
                // is created when missing.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                if (ze.isDirectory()) {
                    continue;
                }
                // Reading the ZipInputStream until -1 consumes only the current entry's data.
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1) fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("StickersDownloadTask", "extractStickersArchive");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e("StickersDownloadTask", "extractStickersArchive");
            e.printStackTrace();
            return false;
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns false for an entry outside destDir, a failed mkdirs, a missing archive or a
        // read or write error.
        if (deleteOnFinish) {
            // Reached only on success, so a failed extraction keeps the archive; the delete result
            // is ignored.
            zipFile.delete();
        }
        return true;
    }

    private void downloadArchive(URL source, URL target) {
        log("downloadStickersArchive");
        FileDownload downloader = new FileDownload(source, target);
        addAuthHeader(downloader);

        // Only failure is recorded; doInBackground checks downloadError after run returns to
        // decide whether to stop.
        downloader.setListener(new TransferListener() {
            @Override
            public void onTransferProgress(BaseTransfer b) {
            }

            @Override
            public void onTransferComplete(BaseTransfer b) {
            }

            @Override
            public void onTransferFailed(BaseTransfer b, Exception err) {
                Log.e("StickersDownloadTask", "downloadStickersArchive ");
                if (err != null) {
                    err.printStackTrace();
                }
                downloadError = err;
            }
        });
        downloader.run();
    }

    private void addAuthHeader(FileDownload downloader) {
        String authToken = FeaturedTracksTokens.buildToken();
        // Each download carries a token built by FeaturedTracksTokens.buildToken in this header.
        downloader.addHeader("X-RSL-AUTHORIZATION", authToken);
    }

    @Override
    protected void onPostExecute(ArrayList<StickerCategory> categories) {
        super.onPostExecute(categories);
        if (isCancelled()) {
            return;
        }
        // A null result sends expiry 0, which makes the manager's next refresh download again.
        long expiry = categories != null ? expiryTime : 0;
        DownloadListener listener = this.listener.get();
        if (listener != null) {
            listener.onDownloadCompleted(categories, expiry);
        }
    }

    @Override
    public void onLoaded(List<StickerCategory> categories, long expiryDate) {
        this.expiryTime = expiryDate;
        // The fields are set before countDown so the waiting worker thread reads both once the
        // latch opens.
        this.categories = new ArrayList<>(categories);
        latch.countDown();
    }

    /**
     * Builds one MediaItem per sticker id in the category and appends it to the shared list that
     * is reconciled later.
     */
    private void addCategoryItems(StickerCategory category, ArrayList<MediaItem> mediaItems) {
        int catId = category.id;
        for (Integer stId : category.stickerIds) {
            String globalId = StickerUrls.buildResourceUrl(catId, stId);
            MediaItem item = new MediaItem();
            URL url = stickerUrl(catId, stId);
            item.setGlobalPersistentID(globalId);
            item.setMediaType(131072);
            item.setTitle(category.name + "_" + url.getFileName());
            // The category name goes into the artist id, the key the build task uses to group
            // items.
            item.setArtistId(category.name);
            // Flags carry the sticker id, which the build task passes on when it creates each
            // Sticker.
            item.setFlags(stId);
            item.setDeviceID("sandbox_rts");
            item.setAssetUrl(url);
            item.setFileName(url.getFileName());
            mediaItems.add(item);
        }
    }

    private URL stickerUrl(int catId, Integer stId) {
        // Expected archive layout: <stickerDir>/<category id>/<sticker id>.webp, e.g. category 2,
        // sticker 7 gives <stickerDir>/2/7.webp.
        return URL.forPath(stickerDir.getPath() + "/" + catId + "/" + stId + ".webp");
    }

    private void log(String mess) {
    }

}
