/*
 * Static UI helpers: formatting byte counts with a localized unit, choosing ellipsis placement by
 * language, measuring the display and navigation bar, hit-testing views and offsetting rectangles
 * between views, and clearing a flag bit on matching media library entries. formatSize depends on
 * getUnitDivisor and getUnitString applying the same thresholds, so that the number and its unit
 * agree. Several helpers read resources or the current activity through ApplicationHolder, so it
 * must be populated before they run. isMultiWindow keeps its answer in a static cache after the
 * first call.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class ViewUtils
{
  /**
   * Shared by every call of isPointInView, so concurrent calls would overwrite each other's
   * coordinates.
   */
  private static int[] locationOnScreen = new int[2];
  
  public static boolean flagEnabled = false;
  
  /**
   * @param iSize The size in bytes.
   * @param iForceUnit The unit divisor to use; other values pick the unit from the size.
   * @return The formatted string for the provided size in bytes.
   */
  public static String formatSize(long iSize, double iForceUnit) {
    // Example: 1536 bytes with no forced unit gives divisor 1024 and the KB string. 1536 / 1024 is
    // 1.5, and its fraction 0.5 selects "%.1f", giving 1.5 followed by the unit.
    double iDivisor = getUnitDivisor(iSize, iForceUnit);
    String iUnit = getUnitString(iSize, iForceUnit);

    double iSizeDouble = (double)iSize;
    iSizeDouble  /= iDivisor;

    String iFormat = "%.0f";
    // Whole values drop the decimals, so 2048 bytes prints as 2. A fraction of 0.1 or more keeps
    // one decimal, so 1.96 prints as 2.0. String.format uses the default locale, so the separator
    // may be a comma.
    double iDiff = iSizeDouble - (long)iSizeDouble;
    if(iDiff >= 0.1) {
      iFormat = "%.1f";
    }
    return  String.format(iFormat, iSizeDouble) + iUnit;
  }

  private static double getUnitDivisor(long iSize, double iForceUnit) {
    // 1048576 * 1024 is 2^30 and still fits in an int. Only 2^30 and 1048576 act as forced units;
    // any other forced value leaves the choice to the size.
    if (iForceUnit == 1048576 * 1024 ||
        (double)iSize - (double)(1048576 * 1024) > 0) {
      return 1048576 * 1024;
    }

    // Zero and sizes above 1048576 divide by 1048576. Non-zero sizes up to 1048576 divide by 1024
    // unless 1048576 is forced.
    if (iSize != 0L && iForceUnit != 1048576 &&
        (double)iSize - (double)(1048576) <= 0) {
      return 1024;
    } else {
      return 1048576;
    }
  }
  
  private static String getUnitString(long iSize, double iForceUnit) {
    String iFormatStr;
    Resources iResources = ApplicationHolder.getInstance().getResources();
    
    if (iForceUnit == (1048576 * 1024) ||
        (double)iSize - (double)(1048576 * 1024) > 0) {
      iFormatStr = iResources.getString(R.string.unit_gb);
    }
    else if (iSize == 0 || (iForceUnit == (1048576)) || 
        (double)iSize - (double)(1048576) > 0) {
      iFormatStr = iResources.getString(R.string.unit_mb);
    }
    else {
      iFormatStr = iResources.getString(R.string.unit_kb);
    }
    return iFormatStr;
  }
  
  public static TextUtils.TruncateAt getEllipsizeAt(){
    TextUtils.TruncateAt iEllipsizeAt = TextUtils.TruncateAt.END;
    String iCurrentLanguage = Locale.getDefault().getLanguage();
    
    if (iCurrentLanguage != null && iCurrentLanguage.equals("de")) {
      iEllipsizeAt = TextUtils.TruncateAt.MIDDLE;
    }
    
    return iEllipsizeAt;
  }
  
  public static boolean isNotEmpty(final String theString) {
    return theString != null && ! theString.isEmpty();
  }
  
  private static Boolean multiWindowCache = null;
  
  @SuppressLint("NewApi")
  public static boolean isMultiWindow(Context context) {
    
    // Measured once from the activity held by ApplicationHolder, then returned on later calls
    // without measuring again.
    if(multiWindowCache == null) {
      int realHeight;
      int realWidth;
      Display display = ApplicationHolder.getInstance().getActivity().getWindowManager().getDefaultDisplay();

      DisplayMetrics realMetrics = new DisplayMetrics();
      display.getRealMetrics(realMetrics);
      realHeight = realMetrics.heightPixels;
      realWidth = realMetrics.widthPixels;

      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);

      // True when the real display exceeds the app's metrics in either dimension, for example a
      // real height of 2400 against 2274.
      multiWindowCache =  (realWidth - metrics.widthPixels > 0) || (realHeight - metrics.heightPixels > 0);
    }

    return multiWindowCache;
  }

  @NotNull
  public static Point getNavigationBarSize(@NotNull Context context) {
    Point fullSize = getDisplaySize(context);
    Point realSize = getRealDisplaySize(context);

    // Width is checked first, so a side bar gives (width difference, full height). Otherwise a
    // bottom bar gives (full width, height difference): real 1080x2400 and usable 1080x2274 give
    // (1080, 126). With no difference the result is (0, 0).
    if (fullSize.x < realSize.x) {
      return new Point(realSize.x - fullSize.x, fullSize.y);
    }
    if (fullSize.y < realSize.y) {
      return new Point(fullSize.x, realSize.y  - fullSize.y);
    }
    return new Point();
  }

  @NotNull
  public static Point getDisplaySize(@NotNull Context context) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point point = new Point();
    display.getSize(point);
    return point;
  }

  @NotNull
  public static Point getRealDisplaySize(@NotNull Context context) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point point = new Point();
    display.getRealSize(point);
    return point;
  }
  
  public static boolean isPointInView(View view, float x, float y)
  {
    
    if(view == null) {
      return false;
    }
    else {
      view.getLocationOnScreen(locationOnScreen);
    }
    
    // Strict comparisons exclude the view's edges. x and y must be screen coordinates, because the
    // view's position comes from getLocationOnScreen.
    return x > locationOnScreen[0] && x < locationOnScreen[0] + view.getWidth() && y > locationOnScreen[1] && y < locationOnScreen[1] + view.getHeight();
  }
  
  // Clears flag bit 4096 on the media items matching both predicates
  public static void purgeFlags() {
    // A failure while building the query or updating the library is logged and swallowed, so the
    // caller gets no sign that nothing changed.
    try {
      MediaLibraryQuery iQuery = new MediaLibraryQuery(0);
      MediaPropertyPredicate iTypePredicate = new MediaPropertyPredicate(65536, MediaItem.mediaType, 0);
      MediaPropertyPredicate iFlagPredicate = new MediaPropertyPredicate(247, MediaItem.localFileLocation, 8);
      iQuery.addPredicate(iTypePredicate);
      iQuery.addPredicate(iFlagPredicate);

      List<UpdateOperation> iUpdateOperations = new ArrayList<UpdateOperation>(1);
      iUpdateOperations.add(new UpdateOperation(Integer.valueOf(4096), MediaItem.PROPERTY_FLAGS, UpdateOperation.OperationType.BIT_CLEAR));
      MediaLibrary.getInstance().updateEntities(iQuery, iUpdateOperations);
    } catch (Exception e) { Logger.logErrorQuietly("RP-Application", "Purging of the flags failed", e); }
  }
  
    /**
    * Computes the rectangle of {@code child} relative to {@code reference}.
    *
    * @param child Child frame in pixels.
    * @param transformer Transformation view on which the desired transformation is applied.
    * @param reference Reference view that defines the coordinate space.
    * @return Rectangle of {@code child} relative to {@code reference}, in pixels.
    */
   @MainThread
   @NonNull public static Rect getRelativeRect(@NonNull Rect child, @NonNull View transformer, @NonNull View reference) {
     // The child is shifted by the on-screen offset between transformer and reference. With
     // transformer at (100, 200) and reference at (40, 50), the offset is (60, 150), so child (0,
     // 0, 10, 10) becomes (60, 150, 70, 160).
     int[] childLoc = new int[2];
     int[] referenceLoc = new int[2];
     transformer.getLocationOnScreen(childLoc);
     reference.getLocationOnScreen(referenceLoc);
     final int xOffset = childLoc[0] - referenceLoc[0];
     final int yOffset = childLoc[1] - referenceLoc[1];
     return new Rect(child.left + xOffset, child.top + yOffset, 
                     child.right + xOffset, child.bottom + yOffset);
   }
}
