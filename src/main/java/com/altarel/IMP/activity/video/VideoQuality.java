/*
 * Maps a video's dimensions, and for camera items also its bitrate, onto an ordered set of quality
 * levels, and turns each level into a localized display name. fromMediaItem chooses between two
 * classifiers by the item's device ID. Both classifiers rank by the shorter side of the frame and
 * use the same size thresholds. They differ only in the 480 to 720 band and in the wide 360 to 480
 * band, where the camera path requires the bitrate threshold before it returns ENHANCED.
 */
package com.altarel.IMP.activity.video;

import android.content.res.Resources;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;

/**
 *
 * Discrete video quality levels
 */
public enum VideoQuality {
  
  /**
   * Declaration order is the ranking: chooseLowerQuality uses compareTo, so reordering these
   * constants changes which level wins, and UNKNOWN, being last, ranks above HD8K.
   */
  LOW,
  STANDARD,
  ENHANCED,
  HD720,
  HD1080,
  HD4K,
  HD8K,
  UNKNOWN;

  /**
   * @return A display name for this quality level
   */
  @Override
  public String toString() {
    // Resources are fetched on every call, so the name follows the application's current
    // resources.
    Resources res = ApplicationHolder.getInstance().getResources();
    
    switch (this) {
      case LOW: {
        return res.getString(R.string.video_quality_low);
      }
      case STANDARD: {
        return res.getString(R.string.video_quality_standard);
      }
      case ENHANCED: {
        return res.getString(R.string.video_quality_enhanced);
      }
      case HD720: {
        return res.getString(R.string.video_quality_hd720);
      }
      case HD1080: {
        return res.getString(R.string.video_quality_hd1080);
      }
      case HD4K: {
        return res.getString(R.string.video_quality_hd4k);
      }
      case HD8K: {
        return res.getString(R.string.video_quality_hd8K);
      }
      // Only UNKNOWN reaches this branch, and it displays as an empty string.
      default: {
        return "";
      }
    }
  }

  private static final int DIMENSION_1080 = 1080;
  private static final int DIMENSION_720 = 720;
  private static final int DIMENSION_480 = 480;
  private static final int DIMENSION_360 = 360;
  private static final int DIMENSION_200 = 200;
  private static final int DIMENSION_2160 = 2160;
  private static final int DIMENSION_4320 = 4320;
  /**
   * This equals 2,621,440 and is compared directly against the value returned by getBitrate.
   */
  private static final int BITRATE_ENHANCED_TRESHOLD = 10 * 256 * 1024;

  /**
   * @return The lower of a and b
   */
  public static VideoQuality chooseLowerQuality(VideoQuality a, VideoQuality b) {
    // When both are equal, b is returned, which is the same constant.
    return (a.compareTo(b) < 0 ? a : b);
  }

  /**
   * @return The video quality level for the given video item
   */
  public static VideoQuality fromMediaItem(MediaItem mi) {
    // Only items whose device ID is exactly "android_camera" take the bitrate-aware path.
    if ("android_camera".equals(mi.getDeviceID())) {
      return fromCameraItem(mi.getVideoWidth(), mi.getVideoHeight(), getBitrate(mi));
    }
    
    return fromNonCameraItem(mi.getVideoWidth(), mi.getVideoHeight());
  }

  /**
   * @return The container bitrate if set, otherwise the stream bitrate
   */
  private static long getBitrate(MediaItem mi) {
    long bitrate = mi.getContainerBitrate();
    long streamBitrate = mi.getVideoBitrate();
    
    // A container bitrate of zero is treated as unset, and the stream bitrate is used instead.
    return bitrate == 0 ? streamBitrate : bitrate;
  }

  /**
   * @return The video quality level for a video item residing on an Android camera device
   */
  private static VideoQuality fromCameraItem(int width, int height, long bitrate) {
    // Using the shorter side means portrait and landscape frames of the same size get the same
    // level; for example, 1080x1920 gives dim 1080, which is HD1080.
    int dim = Math.min(width, height);
    int longerDim = Math.max(width, height);
    
    // A zero on either side yields UNKNOWN before any threshold is checked.
    if (dim == 0) {
      return UNKNOWN;
    }
    else if (dim < DIMENSION_200) {
      return LOW;
    }
    else if (dim >= DIMENSION_200 && dim < DIMENSION_360) {
      return STANDARD;
    }
    else if (dim >= DIMENSION_360 && dim < DIMENSION_480) {
      // For example, 640x360 gives dim 360 and longer side 640, so it is ENHANCED only if the
      // bitrate reaches the threshold, while 360x360 stays STANDARD.
      if (longerDim >= DIMENSION_480) {
        return bitrate >= BITRATE_ENHANCED_TRESHOLD ? ENHANCED : STANDARD;
      }
      else {
        return STANDARD;
      }
    }
    else if (dim >= DIMENSION_480 && dim < DIMENSION_720) {
      // For example, 720x480 needs a bitrate of at least 2,621,440 to reach ENHANCED; otherwise it
      // is reported as STANDARD.
      return bitrate >= BITRATE_ENHANCED_TRESHOLD ? ENHANCED : STANDARD;
    }
    else if (dim >= DIMENSION_720 && dim < DIMENSION_1080) {
      return HD720;
    }
    else if (dim >= DIMENSION_1080 && dim < DIMENSION_2160) {
      return HD1080;
    }
    else if (dim >= DIMENSION_2160 && dim < DIMENSION_4320) {
      return HD4K;
    }
    else if(dim >= DIMENSION_4320) {
      return HD8K;
    }
    
    return UNKNOWN;
  }

  /**
   * @return The video quality level for a video item residing on non-camera device
   */
  private static VideoQuality fromNonCameraItem(int width, int height) {
    // The thresholds match fromCameraItem but ignore bitrate, so 640x360 here is ENHANCED without
    // any bitrate check.
    int dim = Math.min(width, height);
    int longerDim = Math.max(width, height);
    
    if (dim == 0) {
      return UNKNOWN;
    }
    else if (dim < DIMENSION_200) {
      return LOW;
    }
    else if (dim >= DIMENSION_200 && dim < DIMENSION_360) {
      return STANDARD;
    }
    else if (dim >= DIMENSION_360 && dim < DIMENSION_480) {
      if (longerDim >= DIMENSION_480) {
        return ENHANCED;
      }
      else {
        return STANDARD;
      }
    }
    else if (dim >= DIMENSION_480 && dim < DIMENSION_720) {
      return ENHANCED;
    }
    else if (dim >= DIMENSION_720 && dim < DIMENSION_1080) {
      return HD720;
    }
    else if (dim >= DIMENSION_1080 && dim < DIMENSION_2160) {
      return HD1080;
    }
    else if (dim >= DIMENSION_2160 && dim < DIMENSION_4320) {
      return HD4K;
    }
    else if(dim >= DIMENSION_4320) {
      return HD8K;
    }
    
    return UNKNOWN;
  }
}
