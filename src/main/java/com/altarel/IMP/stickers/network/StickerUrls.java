package com.altarel.IMP.stickers.network;

import com.altarel.IMP.configuration.ConfigManager;

public final class StickerUrls {
    private static String baseUrl;

    static {
        // Read once when the class loads; later config changes are not picked up.
        baseUrl = ConfigManager.getConfig().getStickerContentUrl();
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String buildResourceUrl(int categoryId, int stickerId) {
        return "rts://" + categoryId + "/" + stickerId;
    }

    public static String getAllUrl() {
        return getBaseUrl() + "/all";
    }
}
