/*
 * Builds media items from local copies first and falls back to the server for items that cannot be
 * built locally. Each create call converts local rows with MediaItemFactory.createLocal and
 * collects the guids of the rejected ones. It fetches those guids in one request and appends the
 * remote items that build. Local items come first in the result, followed by remote ones in the
 * order the server returns them.
 */
package com.gallavio.montage.factory;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.functional.Optional;
import com.gallavio.montage.provider.LocalItemsProvider;
import com.gallavio.montage.provider.RemoteItemsProvider;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class OfflineMediaItemListFactory implements IMediaItemListFactory {

    private final LocalItemsProvider localItemsProvider;
    private final RemoteItemsProvider remoteItemsProvider;

    public OfflineMediaItemListFactory(LocalItemsProvider localItemsProvider, RemoteItemsProvider remoteItemsProvider) {
        this.localItemsProvider = localItemsProvider;
        this.remoteItemsProvider = remoteItemsProvider;
    }

    @Override
    public List<MediaItem> create(Label label) {
        // Get local items
        QueryResult queryResult = localItemsProvider.query(label);
        // A null query result makes this overload return null rather than an empty list, so
        // callers must check for it.
        if (queryResult != null) {
            final List<MediaItem> mediaItems = new ArrayList<>();
            final List<String> guids = new ArrayList<>();
            try {
                while (queryResult.hasMoreElements()) {
                    Tuple item = queryResult.nextElement();
                    Optional<MediaItem> mediaItem = MediaItemFactory.createLocal(item);
                    if (mediaItem.isPresent()) {
                        mediaItems.add(mediaItem.get());
                    } else {
                        // Local rejections (unsupported extension, movie, missing path) are
                        // retried remotely by guid, and createRemote still filters movies there.
                        guids.add(MediaMetadataUtils.getItemGuid(item));
                    }
                }
                if (!guids.isEmpty()) {
                    // Get remote items
                    JSONArray remoteItems = remoteItemsProvider.getRemoteItems(guids, label.isCollaborative() ?
                            label.getGuid() : null);
                    if (remoteItems != null) {
                        for (int i = 0; i < remoteItems.length(); i++) {
                            JSONObject remoteItem = remoteItems.optJSONObject(i);
                            Optional<MediaItem> mediaItem = MediaItemFactory.createRemote(remoteItem);
                            if (mediaItem.isPresent()) {
                                mediaItems.add(mediaItem.get());
                            }
                        }
                    }
                }
            } finally {
                // Runs even when item building or the remote request throws, so the query result
                // is always closed.
                queryResult.close();
            }

            return mediaItems;
        }
        return null;
    }

    @Override
    public List<MediaItem> create(List<Long> luids, RefreshablePlugin refreshablePlugin) {
        final List<MediaItem> mediaItems = new ArrayList<>();
        final List<String> guids = new ArrayList<>();
        // Unlike the label overload, this one queries each luid separately and never returns null,
        // though the list may be empty.
        for (Long luid : luids) {
            // Get the item from the local source
            Tuple item = localItemsProvider.query(luid, refreshablePlugin);
            Optional<MediaItem> mediaItem = MediaItemFactory.createLocal(item);
            if (mediaItem.isPresent()) {
                mediaItems.add(mediaItem.get());
            } else {
                guids.add(MediaMetadataUtils.getItemGuid(item));
            }
        }

        if (!guids.isEmpty()) {
            // No collaboration guid is passed on this path.
            JSONArray remoteItems = remoteItemsProvider.getRemoteItems(guids, null);
            if (remoteItems != null) {
                for (int i = 0; i < remoteItems.length(); i++) {
                    JSONObject remoteItem = remoteItems.optJSONObject(i);
                    Optional<MediaItem> mediaItem = MediaItemFactory.createRemote(remoteItem);
                    if (mediaItem.isPresent()) {
                        mediaItems.add(mediaItem.get());
                    }
                }
            }
        }
        return mediaItems;
    }
}
