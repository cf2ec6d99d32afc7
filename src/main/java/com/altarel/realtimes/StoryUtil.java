/*
 * Reads a shared story video from an ACTION_SEND intent: the "SharedStory" bundle extra holds a
 * list of media item proxies under the same key, and the first one becomes a MediaItem.
 */
package com.altarel.realtimes;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.util.ArrayList;

public class StoryUtil {
    private static String tag = "StoryUtil";

    /**
     * Returns the first shared story video of a send intent, if any.
     */
    @Nullable
    public static MediaItem getSharedStoryVideo(@NonNull Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Bundle bundle = intent.getBundleExtra("SharedStory");
            ArrayList<MediaItemProxy> sharedStoryVideos = bundle == null ? null : (ArrayList<MediaItemProxy>) bundle.getSerializable("SharedStory");

            // A missing bundle, a missing list or an empty list all lead to null.
            if (sharedStoryVideos != null && sharedStoryVideos.size() > 0) {
                return MediaItem.fromProxy(sharedStoryVideos.get(0));
            }
        }
        return null;
    }
}
