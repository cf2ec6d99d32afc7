/*
 * Saves a finished montage MediaItem into the local library and queues it for upload. handleImport
 * runs one reactive chain. Analytics and registration run on a computation thread, and an optional
 * snack bar is shown on the main thread. The tuple lookup, the rename into the public Movies
 * directory and the upload trigger then run back on a computation thread. An item that fails to
 * register stops the chain after the analytics event, and errors from any step go to
 * RXUtils.LOG_ERROR.
 */
package com.gallavio.montage.upload;

import android.os.Environment;

import com.gallavio.analytics.Analytics;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.controller.SingleItemQueryResultProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.functional.Optional;
import com.gallavio.montage.ui.UIWrapper;
import com.gallavio.storage.Tuple;
import com.gallavio.util.RXUtils;
import com.altarel.realtimes.MediaItem;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class MediaItemImport {

    /**
     * The returned Disposable lets the caller cancel the chain. With an empty uiWrapper, the chain
     * runs without any snack bar.
     */
    public Disposable handleImport(MediaItem mediaItem, Optional<UIWrapper> uiWrapper) {
        return Observable.just(mediaItem)
                .observeOn(Schedulers.computation())
                .doOnNext(this::sendAnalytics)
                .map(MediaItemUpload::addToDigitalLife)
                .filter(this::isValid)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(itemInfo -> uiWrapper.ifPresent((UIWrapper u) -> showSnackBar(itemInfo, u)))
                .observeOn(Schedulers.computation())
                .map(this::retrieveTuple)
                .map(item -> rename(item, mediaItem))
                .subscribe(MediaItemUpload::triggerUpload, RXUtils.LOG_ERROR);
    }

    /**
     * addToDigitalLife returns NO_ITEM_INFO when no row is found for the saved file. Filtering it
     * out here skips the snack bar, the rename and the upload.
     */
    private boolean isValid(ItemInfo itemInfo) {
        return !ItemInfo.NO_ITEM_INFO.equals(itemInfo);
    }

    /**
     * Checks again for NO_ITEM_INFO and also for a null plugin. In either case it returns an empty
     * Optional, which rename and triggerUpload pass through without acting.
     */
    private Optional<Tuple> retrieveTuple(ItemInfo itemInfo) {
        if (!ItemInfo.NO_ITEM_INFO.equals(itemInfo) && itemInfo.refreshablePlugin != null) {
            return Optional.ofNullable(MediaMetadataUtils
                    .retrieveItemTuple(itemInfo.itemId, itemInfo.refreshablePlugin.getMetadataTable()));
        } else {
            return Optional.empty();
        }
    }

    /**
     * The movie's title becomes the new file name. The metadata table updated is the gallery
     * plugin's, not that of the plugin named in the ItemInfo.
     */
    private Optional<Tuple> rename(Optional<Tuple> item, MediaItem mediaItem) {
        return MediaItemRename.rename(
                item,
                getGalleryPlugin().getMetadataTable(),
                mediaItem.getTitle(),
                getTargetDirectory(),
                Controller.getInstance().getMediaUtils());
    }

    /**
     * The message and action texts come from localization keys. The view action captures itemInfo,
     * so tapping it previews the saved movie through openItem.
     */
    private void showSnackBar(ItemInfo itemInfo, UIWrapper uiWrapper) {
        Localization localization = Controller.getInstance().getLocalization();
        Controller.getInstance().getDisplayManager().showSnackBar(
                uiWrapper.getActivity(),
                localization.getLanguage("movie_saved_snackbar_message"),
                localization.getLanguage("movie_saved_snackbar_view_action"),
                () -> openItem(itemInfo),
                null
        );
    }

    private void openItem(ItemInfo itemInfo) {
        SingleItemQueryResultProvider queryResultProvider = new SingleItemQueryResultProvider(itemInfo);
        Previewer previewer = new Previewer(itemInfo.refreshablePlugin, Controller.getInstance());
        previewer.open(queryResultProvider, -1, null);
    }

    private File getTargetDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    private RefreshablePlugin getGalleryPlugin() {
        return Controller.getInstance()
                .getRefreshablePluginManager()
                .getRefreshablePlugin(2048);
    }

    private void sendAnalytics(MediaItem item) {
        Analytics.monitor.sendEvent(Event.MONTAGE_SAVE);
    }
}
