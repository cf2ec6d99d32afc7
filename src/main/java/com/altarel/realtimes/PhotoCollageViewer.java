package com.altarel.realtimes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.PhotoCollageProxy;
import com.altarel.realtimes.sdksupport.SdkConstants;
import com.altarel.realtimes.sdksupport.SdkUtils;
import com.altarel.util.IMPUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link PhotoCollageViewer} starts the photo collage activity for a list of photos and reports
 * the photos saved there to a {@link CollageViewingCompletionHandler}.
 */
public class PhotoCollageViewer {

    /**
     * Indicates which context is being used on the photo collage in the option bundle to createPhotoCollage
     */
    public static final String OPTION_COLLAGE_DISPLAY_CONTEXT = "option_collage_display_context";

    /**
     *  Defines the display context mode of the photo collage
     */
    public enum CollageDisplayContext {
        /**
         * A regular photo collage display context
         */
        COLLAGE,

        /**
         * A sticker display context
         */
        STICKER
    }


    public static final String OPTION_SAVED_PHOTOS_DIRECTORY = "option_saved_photos_directory";

    private CollageViewingCompletionHandler completionHandler;
    private int requestCode;

    private Fragment fragment;
    private Context context;

    /**
     * @param activity The activity starting the collage viewer.
     */
    public PhotoCollageViewer(Activity activity) {

        // fragment stays null, so startViewer casts this context to Activity.
        this.context = activity;
    }

    /**
     * @param fragment The fragment starting the collage viewer.
     */
    public PhotoCollageViewer(Fragment fragment) {

        // Fragment.getContext() returns null while the fragment is not attached to a host, so pass
        // an attached fragment.
        this.context = fragment.getContext();
        this.fragment = fragment;
    }

    public interface CollageViewingCompletionHandler {
        /**
         * This method is called by the PhotoCollageViewer upon the completion of the collage viewer experience.
         *
         * @param savedPhotos A list containing the saved photos from creating a photo collage,
         *                     or an empty list if there are none.
         * @param error       An error with which the session completed. If this parameter is null,
         *                     the session ended successfully.
         */
        void onViewingCompleted(List<MediaItem> savedPhotos, Exception error);
    }

    /**
     * Starts the {@link PhotoCollageViewer} activity for viewing a photo collage.
     *
     * @param listOfPhotos     A {@link List} of the photo collage's {@link MediaItem} objects.
     * @param options          Selected options to be passed to the photo collage viewer. Check {@link PhotoCollageViewer}
     *                         for predefined options.
     * @param requestCode      The request code used to start the activity; results are only handled by
     *                         {@link #onActivityResult(int, int, Intent)} for this code.
     * @param completionHandler The handler that is to be called once the collage viewing process is complete.
     *
     * @throws RealTimesException for runtime exceptions that take place during collage creation
     */
    public void createPhotoCollage(List<MediaItem> listOfPhotos, Map<String, Object> options,
                                   int requestCode, CollageViewingCompletionHandler completionHandler)
            throws RealTimesException {

        // Checked before any state is stored or the intent is built.
        RealTimesSDK.verifyApiKey();
        // Only one pending request is kept per viewer. A second call replaces the code and handler
        // of the first.
        this.requestCode = requestCode;
        this.completionHandler = completionHandler;

        SdkUtils.checkMandatoryOptions(options);

        Intent intent = buildIntent(listOfPhotos, options);
        Log.d("PhotoCollageViewer", "SDK Version: " + VersionInfo.SDK_VERSION);
        startViewer(intent);
    }

    private void startViewer(Intent intent) throws RealTimesException {

        try {

            // Started from the fragment when there is one, so the result comes back through the
            // fragment's onActivityResult.
            if (fragment != null) {

                fragment.startActivityForResult(intent, requestCode);
            }
            else {

                ((Activity)context).startActivityForResult(intent, requestCode);
            }
        }
        catch (Throwable error) {

            // Any Throwable, errors included, is wrapped here. The original stays available as the
            // cause.
            RealTimesException ex = new RealTimesException("Failed to start collage viewer");
            ex.initCause(error);
            throw ex;
        }
    }

    private Intent buildIntent(List<MediaItem> listOfPhotos, Map<String, Object> options) throws RealTimesException {

        Intent intent = new Intent(context, PhotoCollageActivity.class);

        intent.setAction(Intent.ACTION_PICK);
        intent.setData(Uri.parse("realtimes://play/from_sdk"));

        List<MediaItemProxy> proxyList = new ArrayList<>();

        // Items that are not PHOTO are dropped without notice. listOfPhotos must not be null.
        for (MediaItem item : listOfPhotos) {

            if (item.getMediaType() == MediaType.PHOTO) {

                proxyList.add(item.toProxy());
            }
        }

        // Also reached when the list held only non-photo items.
        if (proxyList.isEmpty()) {

            String errorMsg = "Create collage failed - collage must include at least a single photo.";
            throw new RealTimesException(errorMsg);
        }

        intent.putExtra("Story", new PhotoCollageProxy(proxyList));
        intent.putExtra("SDK_VERSION", VersionInfo.SDK_VERSION);
        intent.putExtra("SDK_STANDALONE", true);

        // options must be non-null. This is checked before the loop because the default directory
        // is only added when the caller gave none.
        boolean savedPhotosDirectorySet = options.containsKey(OPTION_SAVED_PHOTOS_DIRECTORY);

        Bundle bundle = new Bundle();

        for (String key : options.keySet()) {

            // Value types must match the key. option_return_intent needs a Parcelable and
            // option_collage_sticker_groups an ArrayList of Parcelables. Every other value must be
            // Serializable, or the cast throws ClassCastException. Null values pass the casts.
            if (key.equals("option_return_intent")) {

                bundle.putParcelable(key, (Parcelable)options.get(key));
            }
            else if (key.equals("option_collage_sticker_groups")) {

                bundle.putParcelableArrayList(key, (ArrayList)options.get(key));
            }
            else {

                bundle.putSerializable(key, (Serializable) options.get(key));
            }
        }

        if (!savedPhotosDirectorySet) {

            Map<String, Object> modifiedOptionsMap = new HashMap<>();
            // The value is read back from the map after prepareSharedDirectory, so whatever that
            // call leaves under the key goes into the bundle.
            modifiedOptionsMap.put(OPTION_SAVED_PHOTOS_DIRECTORY, IMPUtil.getDownloadsSubdir("rtsdk/saved_collages"));
            SdkUtils.prepareSharedDirectory(modifiedOptionsMap, OPTION_SAVED_PHOTOS_DIRECTORY, false);

            bundle.putSerializable(OPTION_SAVED_PHOTOS_DIRECTORY,
                    (Serializable) modifiedOptionsMap.get(OPTION_SAVED_PHOTOS_DIRECTORY));
        }

        intent.putExtra("optionsBundle", bundle);
        return intent;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returns false for other codes so the caller can pass the result on.
        if (this.requestCode != requestCode) {

            return false;
        }

        Exception error = null;
        if (resultCode != Activity.RESULT_OK) {

            // Result codes without a known message still produce an error.
            String errorMsg = SdkConstants.errorMessages.get(resultCode);
            if (errorMsg == null) {

                errorMsg = "RealTimes player returned unknown error";
            }
            error = new RealTimesException(errorMsg);
        }

        PhotoCollageViewerResponse response = null;
        if (error == null) {

            try {
                // Parsing failures, including a null data Intent, become the error passed to the
                // handler.
                response = new PhotoCollageViewerResponse(data);
            }
            catch (Exception e) {

                error = e;
            }
        }

        // Never null: the handler gets an empty list when nothing was saved or an error occurred.
        List<MediaItem> savedItems = new ArrayList<>();
        if (response != null) {

            savedItems = response.getSavedCollagePhotoItems();
        }

        try {

            if (completionHandler != null) {

                completionHandler.onViewingCompleted(savedItems, error);
            }
        }
        finally {

            // Runs in finally, so the viewer is cleared even when the handler throws. The handler
            // is called at most once per start.
            this.requestCode = 0;
            completionHandler = null;
        }

        return true;
    }
}
