/*
 * Maps one JSON category entry, whose keys differ from the field names, and turns it into the
 * model StickerCategory.
 */
package com.altarel.IMP.stickers.network;

import com.google.gson.annotations.SerializedName;
import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;

final class StickerCategoryJson {
    @SerializedName("name")
    public String categoryName;

    @SerializedName("id")
    public int categoryId;

    @SerializedName("modDate")
    public long modDate;

    /**
     * Filled from the validStickerIds key. If that key is absent the list stays null, and the
     * conversion below then throws.
     */
    @SerializedName("validStickerIds")
    public ArrayList<Integer> stickerIds;

    public static StickerCategory toStickerCategory(StickerCategoryJson config) {
        return new StickerCategory(config.categoryId, config.categoryName, config.modDate, config.stickerIds);
    }
}
