/*
 * Retrofit interface declaring the single GET request for the category list.
 */
package com.altarel.IMP.stickers.network;

import retrofit2.Call;
import retrofit2.http.GET;

public interface StickerNetworkService {
    @GET("/stickers")
    Call<CategoriesResponse> getCategories();
}
