/*
 * Gson model of a track; nested lists stay null when the JSON omits them.
 */
package com.altarel.IMP.featuredtracks.network;

import com.google.gson.annotations.SerializedName;
import com.altarel.IMP.configuration.ConfigManager;

import java.util.List;

public class Track {

    @SerializedName("trackId")
    public long trackId;

    @SerializedName("title")
    public String title;

    @SerializedName("artists")
    public List<Artist> artists;

    @SerializedName("genres")
    public List<String> genres;

    @SerializedName("profiles")
    public List<TrackProfile> profiles;


    /**
     * Built on each call from the configured server address, e.g. id 7 gives <server>/tracks/7.
     */
    public String getStreamUrl() {
        return ConfigManager.getConfig().getServerUrl() + "/tracks/" + trackId;
    }

    public String getImageUrl() {
        return ConfigManager.getConfig().getServerUrl() + "/tracks/" + trackId + "/image";
    }

}
