/*
 * Gson model of one encoding of a track: profile code, bitrate, duration, file size and file name.
 */
package com.altarel.IMP.featuredtracks.network;

import com.google.gson.annotations.SerializedName;

public class TrackProfile {

    @SerializedName("profile")
    public int profile;

    @SerializedName("bitrate")
    public long bitrate;

    @SerializedName("duration")
    public long duration;

    @SerializedName("fileSize")
    public long fileSize;

    @SerializedName("filename")
    public String filename;

}
