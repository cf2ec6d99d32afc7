/*
 * Wraps a Retrofit service for the featured tracks endpoint. The constructor builds an OkHttp
 * client that carries the auth interceptor, a Gson converter and the caller's callback executor,
 * all against the configured base URL. fetchTracks then sends one request, maps the returned
 * tracks to media items and appends them to the list the caller passes in.
 */
package com.altarel.IMP.featuredtracks.request.retrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.featuredtracks.converter.FeaturedTrackMapper;
import com.altarel.IMP.featuredtracks.network.AudioTrackNetworkService;
import com.altarel.IMP.featuredtracks.network.AuthInterceptor;
import com.altarel.IMP.featuredtracks.network.TracksResponse;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class TrackApiClient {

    /**
     * The service instance created from the Retrofit setup. fetchTracks calls it for each request.
     */
    public AudioTrackNetworkService audioTrackService;

    public TrackApiClient(Executor callbackExecutor) {
        Retrofit retrofit = buildRetrofit(callbackExecutor, new AuthInterceptor());
        audioTrackService = retrofit.create(AudioTrackNetworkService.class);
    }

    private Retrofit buildRetrofit(Executor callbackExecutor, Interceptor authInterceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Every request sent through this client passes through the auth interceptor.
        builder.addInterceptor(authInterceptor);


        Gson gson = new GsonBuilder().create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ConfigManager.getConfig().getFeaturedTracksBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(callbackExecutor)
                .client(builder.build())
                .build();

        return retrofit;
    }

    public long fetchTracks(List<MediaItem> tracks) {

        TracksResponse response = null;
        Call<TracksResponse> item = audioTrackService.getTracks();

        try {
            // execute blocks the calling thread. body is null for an unsuccessful HTTP response,
            // which leaves the list unchanged and makes the result 0.
            response = item.execute().body();
            if (response != null && response.tracks != null) {
                // A response with a null track array still returns its expiry value but adds no
                // items.
                List<MediaItem> items = FeaturedTrackMapper.toMediaItems(response.tracks);
                tracks.addAll(items);
            }

        } catch (IOException e) {
            // If the request fails with an I/O error, response stays null. The error is only
            // printed, so the caller gets no new items and 0 instead of an exception.
            e.printStackTrace();
        }

        // Without a response there are no tracks and no expiry date.
        return response != null ? response.expiryDate : 0;

    }

}
