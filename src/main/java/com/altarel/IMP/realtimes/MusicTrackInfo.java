/*
 * Describes a music track with its URIs, display text and provider, built through one of two
 * factories. createCloudTrack returns one fixed track from the cloud provider, and fromAsset
 * describes a track bundled as an app resource.
 */
package com.altarel.IMP.realtimes;

import com.altarel.util.URL;

public class MusicTrackInfo {
    private String uri, imageUri;
    private int assetId;
    private String webUrl, title;
    private String fileName;
    private String artist, genre;
    private String id;
    private String provider;

    public String getUri() { return uri; }
    public String getImageUri() { return imageUri; }
    public int getAssetId() { return assetId; }
    public String getWebUrl() { return webUrl; }
    public String getTitle() { return title; }
    public String getFileName() { return fileName; }
    public String getArtist() { return artist; }
    public String getGenre() { return genre; }
    public String getId() { return id; }
    public String getProvider() { return provider; }

    /**
     * True only when the provider equals RP_PROVIDER, which createCloudTrack sets and fromAsset
     * leaves null.
     */
    public boolean isCloud() {
        return RP_PROVIDER.equals(provider);
    }

    private static final String RP_PROVIDER = "RTACloud";

    /**
     * Every call returns a new object with the same fixed values; the uri joins the provider and
     * the id.
     */
    public static MusicTrackInfo createCloudTrack() {

        MusicTrackInfo info = new MusicTrackInfo();
        info.id = "4";
        info.provider = RP_PROVIDER;
        info.uri = "rta://" + RP_PROVIDER + "/" + info.id;
        info.imageUri = "rta://" + RP_PROVIDER +
                                 "/https://music.example/tracks/4/image";
        info.webUrl = "https://music.example/tracks/4";
        info.title = "Breakfast Ukulele asset";
        info.artist = "Cuttlefish Music";
        info.genre = "World";
        info.fileName = "breakfast_ukulele.mp3";
        return info;
    }

    /**
     * The asset URI serves as both uri and webUrl, the id also serves as the file name, and the
     * image URI comes from the resource id.
     */
    public static MusicTrackInfo fromAsset(String id, int assetId, String title, String artist, String genre) {
        MusicTrackInfo info = new MusicTrackInfo();
        info.id = id;
        info.provider = null;

        info.assetId = assetId;
        info.imageUri = URL.forResourceId(info.assetId).toString();

        info.webUrl = "asset://audio?p=" + id;
        info.uri = info.webUrl;

        info.title = title;
        info.artist = artist;
        info.genre = genre;

        info.fileName = id;

        return info;
    }
}
