/*
 * Builds a Retrofit client for the configured sticker service URL, with an auth interceptor on its
 * requests and Gson conversion of replies. fetchCategories runs the request on the caller's
 * thread, converts each JSON entry into a StickerCategory and appends them to the caller's list.
 * It returns the reported expiry time. Any failure is printed and returned as an expiry of 0.
 */
package com.altarel.IMP.stickers.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.featuredtracks.network.AuthInterceptor;
import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

final class StickerService {

    public StickerNetworkService service;

    public StickerService(Executor callbackExecutor) {
        AuthInterceptor authInterceptor = new AuthInterceptor();
        final Retrofit retrofit = buildRetrofit(callbackExecutor, authInterceptor);

        service = retrofit.create(StickerNetworkService.class);
    }

    /**
     * Converts the entries in order into a new list. A null input makes the loop throw
     * NullPointerException, which fetchCategories catches.
     */
    public static Collection<? extends StickerCategory> toCategories(final List<StickerCategoryJson> categories) {
        ArrayList<StickerCategory> outCats = new ArrayList<>();

        for (StickerCategoryJson jcat : categories) {
            outCats.add(StickerCategoryJson.toStickerCategory(jcat));
        }

        return outCats;
    }

    /**
     * The executor only decides where asynchronous callbacks are delivered. The base URL is read
     * from the app configuration each time a service is built.
     */
    private Retrofit buildRetrofit(final Executor callbackExecutor, final Interceptor interceptor) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(interceptor);

        Gson gson = new GsonBuilder()
                .create();

        AppConfig cm = ConfigManager.getConfig();
        return new Retrofit.Builder()
                .baseUrl(cm.getStickerServiceUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(callbackExecutor)
                .client(httpClientBuilder.build())
                .build();
    }

    public long fetchCategories(final List<StickerCategory> outCategories) {
        final Call<CategoriesResponse> call = service.getCategories();
        try {
            // execute blocks until the reply arrives. body() is null for an error status, and the
            // dereference below then throws into the catch.
            final CategoriesResponse response = call.execute().body();
            // Conversion finishes in a separate list before addAll, so a conversion failure leaves
            // the caller's list untouched.
            outCategories.addAll(toCategories(response.categories));
            return response.expiryDate;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 0 tells the caller the fetch failed; the list is unchanged in that case.
        return 0;
    }
}
