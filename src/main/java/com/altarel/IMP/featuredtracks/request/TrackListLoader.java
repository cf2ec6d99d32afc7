/*
 * Loads the featured track list in one blocking call and passes the result to a callback on the
 * calling thread. It fills a new list through the API client and then hands over that list with
 * the expiry value.
 */
package com.altarel.IMP.featuredtracks.request;

import androidx.annotation.NonNull;

import com.altarel.IMP.featuredtracks.request.retrofit.TrackApiClient;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class TrackListLoader {

    public TrackListLoader() {
    }

    public void loadTracks(final Callback callback) {

        List<MediaItem> tracks = new ArrayList<>();
        // Callbacks run directly on the calling thread.
        TrackApiClient client = new TrackApiClient(new Executor() {
            @Override
            public void execute(@NonNull Runnable command) {
                command.run();
            }
        });

        // The client fills the list in place and returns 0 when no response body arrived.
        long expiryDate =  client.fetchTracks(tracks);
        callback.onTracksLoaded(tracks, expiryDate);
    }


    public interface Callback {
        void onTracksLoaded(List<MediaItem> tracks, long expiryDate);
    }

}
