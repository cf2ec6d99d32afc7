/*
 * Builds every media item from the server, never from local rows. Both public overloads turn their
 * input into a list of guids, either the label's members or guids looked up from luids in the
 * plugin's metadata table. They then share the private create, which fetches those guids and keeps
 * only the items that MediaItemFactory.createRemote accepts.
 */
package com.gallavio.montage.factory;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.functional.Optional;
import com.gallavio.montage.provider.RemoteItemsProvider;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class OnlineMediaItemListFactory implements IMediaItemListFactory {

    private final RemoteItemsProvider remoteItemsProvider;

    public OnlineMediaItemListFactory(RemoteItemsProvider remoteItemsProvider) {
        this.remoteItemsProvider = remoteItemsProvider;
    }

    @Override
    public List<MediaItem> create(Label label) {
        List<String> guids = Controller.getInstance().getLabels().getLabelsMemberShip().
                getItemsGuidsAssociatedToLabelId(Long.valueOf(label.getId()));
        // Every label passes its guid as the collaboration guid, whether or not it is
        // collaborative.
        return create(guids, label.getGuid());
    }

    @Override
    public List<MediaItem> create(List<Long> itemsLuids, RefreshablePlugin refreshablePlugin) {
        List<String> guids = MediaMetadataUtils.getGuidsFromLuids(itemsLuids, refreshablePlugin.getMetadataTable());
        return create(guids, null);
    }

    private List<MediaItem> create(List<String> guids, String collaborationGuid) {
        JSONArray remoteItems = remoteItemsProvider.getRemoteItems(guids, collaborationGuid);
        // A null reply gives a null result. Otherwise the list can be shorter than the guid list,
        // since rejected items are skipped.
        if (remoteItems != null) {
            final List<MediaItem> mediaItems = new ArrayList<>();
            for (int i = 0; i < remoteItems.length(); i++) {
                JSONObject remoteItem = remoteItems.optJSONObject(i);
                Optional<MediaItem> mediaItem = MediaItemFactory.createRemote(remoteItem);
                if (mediaItem.isPresent()) {
                    mediaItems.add(mediaItem.get());
                }
            }
            return mediaItems;
        }
        return null;
    }
}
