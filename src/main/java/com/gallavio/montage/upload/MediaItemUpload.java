/*
 * Registers a saved montage file with the gallery plugin's local storage and queues it for manual
 * upload. addToDigitalLife turns the media item's asset and thumbnail URIs into file paths and
 * runs the file through a LocalOperationsHandler. It then looks up the new row by path, marks it
 * as a movie, and points its thumbnail and preview paths at the montage thumbnail. triggerUpload
 * is called later with the possibly renamed tuple. Every lookup goes through the plugin that
 * getRefreshablePlugin(2048) returns.
 */
package com.gallavio.montage.upload;

import com.gallavio.client.controller.ClientProperty;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.DefaultLocalTwinDetectionPolicy;
import com.gallavio.client.source.local.DefaultLocalUpdateDetectionPolicy;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.ItemIsOversizeException;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.functional.Optional;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.altarel.realtimes.MediaItem;

import java.io.File;

public class MediaItemUpload {

    public static ItemInfo addToDigitalLife(MediaItem mediaItem) {
        String itemPath = getItemPath(mediaItem);
        String thumb = getThumbnailPath(mediaItem);
        // Registration must happen before the lookup; without it findItemForLocalFile finds no
        // row, and the method returns NO_ITEM_INFO.
        addToDigitalLife(itemPath);
        Tuple item = retrieveItemTuple(itemPath);
        if (item != null) {
            MediaMetadataUtils.updateClientProperty((Long) item.getKey(), getGalleryPlugin().getMetadataTable(), ClientProperty.IS_MOVIE, String.valueOf(true));
            // Only the two thumbnail fields are set on this fresh row, which is keyed like the
            // found item, before it goes to updateItem.
            Tuple thumbnailItem = getGalleryPlugin().getMetadataTable().createNewRow(item.getKey());
            updateThumbnailPath(thumbnailItem, thumb);
            MediaMetadataUtils.updateItem(thumbnailItem, getGalleryPlugin().getMetadataTable());
            return ItemInfo.from((Long) item.getKey(), getGalleryPlugin());
        }
        return ItemInfo.NO_ITEM_INFO;
    }

    public static void triggerUpload(Optional<Tuple> item) {
        item.ifPresent(tuple -> {
            try {
                // ItemIsOversizeException is swallowed, so an oversize movie stays local with no
                // pending upload.
                PendingUpload pendingUpload = PendingUploadFactory.createManualUpload(tuple, 2048, false);
                Controller.getInstance().getPendingUploadRepository().insert(pendingUpload);
            } catch (ItemIsOversizeException ignore) {
            }
        });
    }

    private static String getItemPath(MediaItem mediaItem) {
        // Removes the segment /localhost from the URI path; for example, /localhost/data/movie.mp4
        // becomes /data/movie.mp4.
        return StringUtil.replaceAll(
                mediaItem.getAssetUri().getPath(),
                "/localhost",
                ""
        );
    }

    private static String getThumbnailPath(MediaItem mediaItem) {
        return StringUtil.replaceAll(
                mediaItem.getThumbnailUri().getPath(),
                "/localhost",
                ""
        );
    }

    private static void addToDigitalLife(String itemPath) {
        SourcePlugin refreshablePlugin = (SourcePlugin) getGalleryPlugin();
        // A new handler is built on each call, with constraints that mark the add as intentional
        // and bind the digital-life and excluded-items checks to the gallery plugin. The plugin
        // must also be a SourcePlugin and a LocalItemMetadataFiller, or these casts throw
        // ClassCastException.
        LocalOperationsHandler operationsHandler = new LocalOperationsHandler(
                refreshablePlugin.getMediaMetadata(),
                (LocalItemMetadataFiller) refreshablePlugin,
                new DefaultLocalTwinDetectionPolicy(),
                new DefaultLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(refreshablePlugin, false).setIntentionalOperation(true),
                new SourceExcludedItemsConstraint(refreshablePlugin)
        );
        File file = new File(itemPath);
        operationsHandler.handleAddOrUpdateOperation(file);
    }

    /**
     * Matches the file by its local path in the gallery metadata table. A null result is what
     * addToDigitalLife turns into NO_ITEM_INFO.
     */
    private static Tuple retrieveItemTuple(String itemPath) {
        return MediaMetadataUtils.findItemForLocalFile(
                new File(itemPath),
                getGalleryPlugin().getMetadataTable());
    }

    private static void updateThumbnailPath(Tuple tuple, String thumb) {
        tuple.setField(
                tuple.getColIndexOrThrow("thumbnail_path"),
                thumb
        );
        tuple.setField(
                tuple.getColIndexOrThrow("preview_path"),
                thumb
        );
    }

    private static RefreshablePlugin getGalleryPlugin() {
        return Controller.getInstance()
                .getRefreshablePluginManager()
                .getRefreshablePlugin(2048);
    }
}
