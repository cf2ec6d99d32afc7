// Host stand-in: the host's reference to an item: its local id and the plugin whose table holds it.
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;

public class ItemInfo {

    public static final ItemInfo NO_ITEM_INFO = new ItemInfo(null, null);

    public final Long itemId;
    public final RefreshablePlugin refreshablePlugin;

    private ItemInfo(Long itemId, RefreshablePlugin refreshablePlugin) {
        this.itemId = itemId;
        this.refreshablePlugin = refreshablePlugin;
    }

    public static ItemInfo from(Long itemId, RefreshablePlugin refreshablePlugin) {
        return new ItemInfo(itemId, refreshablePlugin);
    }
}
