/*
 * Converts tracks decoded from the server's JSON into media library items. toMediaItems walks the
 * list and calls toMediaItem for each track, keeping input order. Any track whose conversion
 * throws is dropped, so the result can be shorter than the input.
 */
package com.altarel.IMP.featuredtracks.converter;

import com.altarel.IMP.featuredtracks.network.Artist;
import com.altarel.IMP.featuredtracks.network.Track;
import com.altarel.IMP.featuredtracks.network.TrackProfile;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

public final class FeaturedTrackMapper {

    public static List<MediaItem> toMediaItems(List<Track> tracks) {
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        for (Track track : tracks) {
            try {
                MediaItem mediaItem = toMediaItem(track);
                mediaItems.add(mediaItem);
            }
            catch (Exception e) {
                // skip tracks that cannot be converted
            }
        }
        return mediaItems;
    }

    /**
     * Builds the item field by field. Where a track has several artists, profiles or genres, only
     * the first of each is used, and an empty or null list leaves the matching fields unset.
     */
    private static MediaItem toMediaItem(Track track) {
        MediaItem mi = new MediaItem();
        String persistentId = String.valueOf(track.trackId);
        mi.setPersistentID(persistentId);
        // The global id is the numeric track id behind a fixed scheme prefix, so two tracks with
        // the same id map to the same global id.
        mi.setGlobalPersistentID("rta://RTACloud/" + persistentId);
        mi.setMediaType(1);
        mi.setTitle(track.title);
        List<Artist> artists = track.artists;
        if (artists != null && !artists.isEmpty()) {
            Artist artist = artists.get(0);
            mi.setArtist(artist.name);
        }
        List<TrackProfile> profiles = track.profiles;
        if (profiles != null && !profiles.isEmpty()) {
            TrackProfile profile = profiles.get(0);
            // The long bitrate is narrowed to int and the duration widened to double to fit the
            // item's setters.
            mi.setAudioBitrate((int) profile.bitrate);
            mi.setPlaybackDuration((double) profile.duration);
            mi.setFileSize(profile.fileSize);
            mi.setAudioProfile(profile.profile);
            mi.setFileName(profile.filename);
        }
        List<String> genres = track.genres;
        if (genres != null && !genres.isEmpty()) {
            // The first genre string is what gets stored through setArtistId.
            mi.setArtistId(genres.get(0));
        }
        mi.setDeviceID("RTACloud");
        // getImageUrl already returns the full server address, and the fixed prefix is put in
        // front of it.
        mi.setArtworkUrl(new URL("rta://RTACloud/" + track.getImageUrl()));
        mi.setAssetUrl(new URL(track.getStreamUrl()));
        return mi;
    }
}
