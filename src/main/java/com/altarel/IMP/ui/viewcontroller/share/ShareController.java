/*
 * Builds and launches Android share-chooser intents for media files. Each file is exposed through
 * a FileProvider content URI whose authority is the app's package name plus ".RTFileProvider", so
 * the provider must be declared under that authority. share sends one item as video, optionally
 * with a serialized proxy of the item attached. shareItems collects URIs for every photo or video
 * in a set, then picks single or multiple send and a MIME type from what it collected.
 */
package com.altarel.IMP.ui.viewcontroller.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.util.ArrayList;
import java.util.Set;

public final class ShareController {

    /**
     * Share a media item as video.
     *
     * @param albumEntity The item to be shared.
     * @param activity The activity to be associated with the Picker
     */
    public static void share(final MediaEntity albumEntity, final RealTimesGroup group, final String realTimesID, final Activity activity) {
        // The entity must be a MediaItem whose asset file lies in a path the provider exposes;
        // otherwise the cast or getUriForFile throws.
        String authority = activity.getPackageName()+".RTFileProvider";
        Uri fileUri = FileProvider.getUriForFile(
                activity,
                authority,
                ((MediaItem) albumEntity).getAssetUrl().getFile());


        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);

        // Story data is attached only when the config flag is on; the stream extra is the same
        // either way.
        if (ConfigManager.getConfig().isStorySharingEnabled()) {
            addSharedStory((MediaItem) albumEntity, group, realTimesID, intent);
        }

        intent.setTypeAndNormalize("video/*");
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
    }

    private static void addSharedStory(final MediaItem mediaItem, RealTimesGroup group, String realTimesID, Intent intent) {
        MediaItemProxy mediaItemProxy = mediaItem.toProxy();
        ArrayList<MediaItemProxy> mediaEntities = new ArrayList<>(1);
        mediaEntities.add(mediaItemProxy);
        Bundle extras = new Bundle();
        // The extra is a Bundle holding a one-element list of proxies under "SharedStory", and
        // that Bundle is itself stored under the same key on the intent.
        extras.putSerializable("SharedStory", mediaEntities);
        intent.putExtra("SharedStory", extras);
    }

    /**
     * Share a collection of media items.
     *
     * @param itemsToShare The collection of items to be shared
     * @param activity     The activity to be  used to start the Intent
     */
    public static void shareItems(final Set<MediaEntity> itemsToShare, Activity activity) {
        Intent intent = buildShareIntent(itemsToShare, activity);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
    }

    @NonNull
    private static Intent buildShareIntent(final Set<MediaEntity> itemsToShare, final Activity activity) {

        // Null or empty input is rejected up front with an IllegalArgumentException.
        if (itemsToShare == null || itemsToShare.size() == 0) {
            throw new IllegalArgumentException("ShareController: itemsToShare - null or empty");
        }

        ArrayList<Uri> uris = new ArrayList<>();
        boolean isVideo = false;
        boolean isPhoto = false;

        for(MediaEntity entity: itemsToShare) {
            // Entities that are neither photo nor video are skipped without error, so the
            // collected list can be shorter than the set, or even empty.
            if (entity.isPhoto() || entity.isVideo()) {
                String authority = activity.getPackageName() + ".RTFileProvider";
                Uri fileUri = FileProvider.getUriForFile(
                        activity,
                        authority,
                        ((MediaItem) entity).getAssetUrl().getFile());
                uris.add(fileUri);
                isVideo |= entity.isVideo();
                isPhoto |= entity.isPhoto();
            }
        }

        Intent intent = new Intent();
        // A single collected URI uses ACTION_SEND with one stream, and otherwise
        // ACTION_SEND_MULTIPLE with a list. The choice counts collected URIs.
        if (uris.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        String mediaType = isPhoto && isVideo ? "*/*" : isPhoto ? "image/*" : "video/*";
        intent.setTypeAndNormalize(mediaType);
        return intent;
    }

}
