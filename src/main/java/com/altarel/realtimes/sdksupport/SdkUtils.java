package com.altarel.realtimes.sdksupport;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.realtimes.RealTimesException;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SdkUtils {

    public static void prepareSharedDirectory(Map<String, Object> options,
            String sharedDirKey, boolean addNoMedia) throws RealTimesException {
        Set<String> optionsSet = options.keySet();
        if (!optionsSet.contains(sharedDirKey)) {
            throw new RealTimesException(
                    "Expecting a shared to be passed to the player");
        }

        File file = (File) options.get(sharedDirKey);
        boolean exists = file.exists();
        if (exists && file.isFile()) {
            throw new RealTimesException(
                    "Shared directory location exists and it is a file");
        }

        if (!exists && !file.mkdirs()) {
            throw new RealTimesException("Unable to create shared directory");
        }

        file.setWritable(true, false);
        file.setReadable(true, false);
        file.setExecutable(true);
        if (!file.canRead() || !file.canWrite() || !file.canExecute()) {
            throw new RealTimesException(
                    "Insufficient privileges on shared directory");
        }

        if (!addNoMedia) {
            return;
        }

        File noMedia = new File(file, ".nomedia");
        if (noMedia.exists()) {
            return;
        }

        try {
            if (!noMedia.createNewFile()) {
                throw new RealTimesException("Shared directory not writable");
            }
        } catch (IOException e) {
            RealTimesException rte = new RealTimesException(
                    "Shared directory not writable");
            rte.initCause(e);
            throw rte;
        }
    }

    public static void checkMandatoryOptions(Map<String, Object> options)
            throws RealTimesException {
        Set<String> optionsSet = options.keySet();

        // Default subscriber id when none is given
        if ((String) options.get("option_subscriber_id") == null) {
            options.put("option_subscriber_id", "32768");
        }

        for (String mk : StoryPlayer.MANDATORY_OPTIONS) {
            if (!optionsSet.contains(mk)) {
                throw new RealTimesException(
                        "Mandatory option not passed to StoryPlayer. Please refer to documentation");
            }
        }
        AppConfig.setValue("SDK_Caller.subscriber.id",
                (String) options.get("option_subscriber_id"));
    }

    /**
     * Creates a map containing the parameters used to build an audio asset,
     * with the genre "Other".
     * @param audioAsset A unique identifier for the track
     * @param artworkId Id of the artwork to display for the track
     * @param title Title of the asset to use in the displays
     * @param artist Artist of the asset to use in the displays
     * @return audioAsset object for use with the player
     */
    @NonNull
    public static Object buildAudioAsset(String audioAsset, int artworkId, @NonNull String title, @NonNull String artist) {
        return buildAudioAssetWithGenre(audioAsset, artworkId, title, artist, "Other");
    }

    /**
     * Creates a map containing the parameters used to build an audio asset.
     * @param audioAsset A unique identifier for the track
     * @param artworkId Id of the artwork to display for the track
     * @param title Title of the asset to use in the displays
     * @param artist Artist of the asset to use in the displays
     * @param genre Genre of the asset to use in the displays
     * @return audioAsset object for use with the player
     */
    @NonNull
    public static Object buildAudioAssetWithGenre(@NonNull String audioAsset, int artworkId, @NonNull String title, @NonNull String artist,
                                                  @NonNull String genre) {
        if (IMPUtil.isBlank(audioAsset)) {
            throw new IllegalArgumentException("audioAsset must not be null or empty");
        }
        if (IMPUtil.isBlank(title)) {
            throw new IllegalArgumentException("title must not be null or empty");
        }
        if (artist == null) {
            throw new IllegalArgumentException("artist must not be null");
        }
        if (IMPUtil.isBlank(genre)) {
            throw new IllegalArgumentException("genre must not be null or empty");
        }

        Map<String, Object> keyVal = new HashMap<>();
        keyVal.put("audioAsset", audioAsset);
        keyVal.put("artworkId", artworkId);
        keyVal.put("title", title);
        keyVal.put("artist", artist);
        keyVal.put("genre", genre);
        return keyVal;
    }
}
