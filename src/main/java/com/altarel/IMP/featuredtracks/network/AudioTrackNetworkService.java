package com.altarel.IMP.featuredtracks.network;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The featured tracks service, relative to the featured tracks base URL.
 */
public interface AudioTrackNetworkService {

    @GET("tracks")
    Call<TracksResponse> getTracks();
}
