/*
 * Exposes SdkUtils.buildAudioAsset publicly, passing the audio asset, artwork id, title and artist
 * through unchanged and returning the result as an Object.
 */
package com.altarel.realtimes;

import androidx.annotation.NonNull;

import com.altarel.realtimes.sdksupport.SdkUtils;

public class SdkOptionsUtil {
    public static Object defaultAudioConfiguration(String audioAsset, int artworkId, @NonNull String title, @NonNull String artist) {
        return SdkUtils.buildAudioAsset(audioAsset, artworkId, title, artist);
    }
}
