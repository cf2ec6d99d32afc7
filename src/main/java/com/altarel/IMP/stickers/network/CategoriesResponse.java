/*
 * Gson target for the sticker service reply: an expiry time and the raw category entries.
 */
package com.altarel.IMP.stickers.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class CategoriesResponse {
    @SerializedName("expiryDate")
    public long expiryDate;

    @SerializedName("categories")
    public List<StickerCategoryJson> categories;
}
