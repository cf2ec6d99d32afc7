/*
 * Builds lists of media items, either for a label or for luids resolved through a refreshable
 * plugin.
 */
package com.gallavio.montage.factory;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.altarel.realtimes.MediaItem;

import java.util.List;

public interface IMediaItemListFactory {

    List<MediaItem> create(Label label);

    List<MediaItem> create(List<Long> luids, RefreshablePlugin refreshablePlugin);

}
