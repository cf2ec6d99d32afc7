/*
 * Gson model of the tracks list response, with its expiry value.
 */
package com.altarel.IMP.featuredtracks.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TracksResponse {
    @SerializedName("expiryDate")
    public long expiryDate;

    @SerializedName("tracks")
    public List<Track> tracks;
}
