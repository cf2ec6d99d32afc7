/*
 * Curates a list of media items. It first analyzes the uncurated items, then asks the ItemSelector
 * to choose among the full list, and finally saves any updated items asynchronously. For each
 * analyzed item, a bitmap is loaded from the local file, or from a thumbnail if that fails, and
 * the PhotoAnalysis result is applied to the item. Progress goes to an optional listener before
 * each item. If selection throws, curate can clear the analysed flag on every item and retry once.
 * Otherwise it returns a result that puts all items in the first list and leaves the other two
 * lists empty.
 */
package com.altarel.IMP.photo.curation;

import android.graphics.Bitmap;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.SaveListener;
import com.altarel.IMP.photo.analysis.PhotoAnalysis;
import com.altarel.IMP.photo.selection.ItemSelector;
import com.altarel.realtimes.curation.selection.BitmapLoader;
import com.altarel.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Photo curator
 */
public class PhotoCurator {

  private ItemSelector engine;
  /**
   * The field is a ProgressListener despite its name, and it may be null, in which case progress
   * reporting is skipped.
   */
  private ProgressListener signatureCache;
  
  public interface ProgressListener {
    void onProgress(float progress);
  }
  
  public PhotoCurator(ItemSelector selector, ProgressListener signatureCache) {
    this.engine = selector;
    this.signatureCache = signatureCache;
  }

  public ItemSelector.SelectionResult curate(List<MediaItem> items, boolean retryIfCurationExceptionOccurred) {
    ArrayList<MediaItem> updatedItems = new ArrayList<MediaItem>();
    
    // Progress is reported before the cap check, and the loop breaks when count exceeds 100; items
    // at indexes 0 to 100, which is 101 items, are considered, and the 102nd item gets a progress
    // report of 1.0 before the break.
    int count = 0;
    for (MediaItem item : items) {
      reportProgress(count, items.size());
      if (count++ > 100) {
        break;
      }
      
      if (!item.isCurated()) {
        try {
          if (analyzeItem(item)) {
            updatedItems.add(item);
          }
        }
        catch (Exception ex) {
          // A failing item is logged and skipped, so one bad item does not stop the loop.
          Logger.logErrorQuietly("RP-PhotoCuration", ex.getMessage(), ex);
        }
      }
    }

    try {
      // select receives every item, including those past the cap and those whose analysis failed.
      ItemSelector.SelectionResult result = engine.select(items);
      
      if (updatedItems.size() > 0) {
        // Updates are saved only after select succeeds, so a failed selection discards these
        // analysis results unless the retry saves them.
        MediaLibrary.getInstance().saveEntitiesAsync(updatedItems, (SaveListener) null);
      }
      
      return result;
    }
    catch (Exception ex) {
      if (retryIfCurationExceptionOccurred) {
        Logger.logErrorQuietly("RP-PhotoCuration", "Retrying curation because of the following exception: ", ex);
        
        for (MediaItem item : items) {
          // Clears FLAGS_ANALYSED on every item before a single retry; the retry passes false, so
          // recursion stops after one level.
          item.setFlags(item.getFlags() & ~MediaItem.FLAGS_ANALYSED);
        }
        
        return curate(items, false);
      }
      
      return new ItemSelector.SelectionResult(items, new ArrayList<MediaItem>(), new ArrayList<MediaItem>());
    }
  }

  private boolean analyzeItem(MediaItem item) throws IOException {
    // Items that are not castable are skipped and are not added to updatedItems.
    MediaItem castItem = item.castableOrNull();
    if (castItem == null) {
      return false;
    }
    
    long startTime = System.currentTimeMillis();
    Bitmap bitmap = decodeLocalBitmap(castItem);
    if (bitmap == null) {
      bitmap = loadThumbnail(castItem);
    }

    if (bitmap == null) {
      return false;
    }
    
    PhotoAnalysis analysis = new PhotoAnalysis(bitmap);
    castItem.applyCurationInfo(analysis.toResult());

    long endTime = System.currentTimeMillis();
    // Timing details are logged only when the logger accepts level 3 for this tag.
    if (Logger.isLoggable("RP-PhotoCuration", 3)) {
      logAnalysis(castItem.getFileName(), startTime, endTime, analysis);
    }

    return true;
  }
  
  private Bitmap decodeLocalBitmap(MediaItem castItem) {
    try {
      // Any exception, including a missing URL or scheme, yields null, and non-"file" schemes also
      // yield null, which sends the caller to the thumbnail path.
      String scheme = castItem.getAssetUrl().getScheme();
      String path = castItem.getAssetUrl().getPath();
      
      if (scheme.equals("file")) {
        return new BitmapLoader().load(path);
      }
    }
    catch (Exception ex) {
      // Do nothing
    }
    
    return null;
  }
  
  private Bitmap loadThumbnail(MediaItem castItem) throws IOException {
    ImageOptions options = new ImageOptions();
    options.setQuality(5);
    options.setRetryCount(0);
    options.setSampleSize(1);
    options.setUseMemory(false);
    
    // items on local device types are loaded with the options above
    DecodedImage image = ((castItem.getDeviceTypeMask() & 0x8403) != 0)
        ? ImageManager.getInstance().loadSync(castItem.getArtworkUrl(), 512, 512, 1, options)
        : ImageManager.getInstance().getCached(castItem.getArtworkUrl(), 512, 512, 1);
    
    return (image != null) ? image.getBitmap() : null;
  }

  private void logAnalysis(String fileName, long startTime, long endTime, PhotoAnalysis analysis) {
    Logger.logDebug("RP-PhotoCuration", fileName + "--------------");
    Logger.logDebug("RP-PhotoCuration", "Duration: " + (endTime - startTime));
    Logger.logDebug("RP-PhotoCuration", analysis.toString());
    Logger.logDebug("RP-PhotoCuration", "---------------------------------");
  }
  
  private void reportProgress(int count, int limit) {
    if (signatureCache == null) {
      return;
    }
    
    float progress = computeProgress(count, limit);
    signatureCache.onProgress(progress);
  }

  private float computeProgress(int progress, int limit) {
    // Progress is measured against at most 100 items; for example, count 50 of 250 gives 50/100 =
    // 0.5, and count 20 of 40 gives 0.5, with results capped at 1.0.
    float total = Math.min(limit, 100);
    return Math.min(progress / total, 1.0f);
  }
}
