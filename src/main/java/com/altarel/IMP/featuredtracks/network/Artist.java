/*
 * Gson model of one artist, holding only its JSON name.
 */
package com.altarel.IMP.featuredtracks.network;

import com.google.gson.annotations.SerializedName;

public class Artist {
    @SerializedName("name")
    public String name;
}
