/*
 * Converts curation info between the realtimes CurationInfo object and JSON, in both directions.
 * On the writing side, toJSONString wraps toJSONObject, which writes either a photo form or a
 * scene-scores form and hands each scene to the per-segment toJSONObject. On the reading side, the
 * String overload parses the text and passes it to the JSONObject overload, which picks its form
 * from a media type string rather than the MediaType enum. Each method catches any exception, logs
 * it and returns an empty Optional instead of throwing.
 */
package com.gallavio.montage.factory;

import com.gallavio.functional.Optional;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.VideoSegmentScore;

public class CurationInfoFactory {
    private static final String LOG_TAG = CurationInfoFactory.class.getSimpleName();

    /**
     * Empty exactly when toJSONObject is empty, which happens for null info or any failure while
     * building the object.
     */
    public static Optional<String> toJSONString(CurationInfo curationInfo, MediaType mediaType) {
        Optional<JSONObject> infoObject = toJSONObject(curationInfo, mediaType);
        return infoObject.isPresent() ? Optional.of(infoObject.get().toString()) : Optional.empty();
    }

    public static Optional<JSONObject> toJSONObject(CurationInfo curationInfo, MediaType mediaType) {
        try {
            if (curationInfo == null) {
                return Optional.empty();
            }

            JSONObject infoObject = new JSONObject();
            // "isnonpersonal" is written as the literal false whatever the info holds. The reader
            // fetches it with getBoolean, so the key has to be present.
            infoObject.put("version", curationInfo.getVersion());
            infoObject.put("isnonpersonal", false);
            infoObject.put("score", Float.valueOf(curationInfo.getScore()));
            // Any media type other than PHOTO, including null, takes the scene-scores branch.
            if (MediaType.PHOTO.equals(mediaType)) {
                infoObject.put("facesscore", Float.valueOf(curationInfo.getFacesScore()));
                infoObject.put("sharpness", Float.valueOf(curationInfo.getSharpness()));
                // The signature is optional. Its key is left out when it is null, which matches
                // the reader's has("signature") check.
                if (curationInfo.getSignature() != null) {
                    infoObject.put("signature", curationInfo.getSignature().getCompactString());
                }
            } else {
                JSONArray scoresArray = new JSONArray();
                VideoSegmentScore[] sceneScores = curationInfo.getSceneScores();
                // A null scene array throws here, and the catch below turns the whole result
                // empty.
                int length = sceneScores.length;
                for (int i = 0; i < length; i++) {
                    // A scene that fails to serialize is skipped rather than failing the whole
                    // object, so the array can be shorter than the input.
                    toJSONObject(sceneScores[i]).ifPresent(sceneScore -> scoresArray.put(sceneScore));
                }
                infoObject.put("scenesscores", scoresArray);
            }
            return Optional.of(infoObject);
        } catch (Exception e) {
            Log.error(LOG_TAG, () -> "Failed to format curation json", e);
            return Optional.empty();
        }
    }

    /**
     * A null segment throws inside the try and yields empty, and the caller then leaves that scene
     * out of the array.
     */
    public static Optional<JSONObject> toJSONObject(VideoSegmentScore sceneScore) {
        try {
            JSONObject sceneObject = new JSONObject();
            sceneObject.put("starttime", sceneScore.getStartTime());
            sceneObject.put("duration", sceneScore.getDuration());
            sceneObject.put("score", Float.valueOf(sceneScore.getScore()));
            sceneObject.put("version", sceneScore.getVersion());
            return Optional.of(sceneObject);
        } catch (Exception e) {
            Log.error(LOG_TAG, () -> "Failed to format curation json object", e);
            return Optional.empty();
        }
    }

    /**
     * Text that does not parse as JSON is logged and yields empty. Otherwise the result is
     * whatever the JSONObject overload returns.
     */
    public static Optional<CurationInfo> toCurationInfo(String curationInfoJSONString, String mediaType) {
        try {
            return toCurationInfo(new JSONObject(curationInfoJSONString), mediaType);
        } catch (Exception e) {
            Log.error(LOG_TAG, () -> "Failed to parse curation json", e);
            return Optional.empty();
        }
    }

    /**
     * Only the media type "picture" is read in the photo form. Any other value, including null, is
     * read in the scene-scores form. Values are read with getString and then parsed, so a missing
     * key (other than a photo's signature) or an unparsable value makes the whole result empty.
     */
    public static Optional<CurationInfo> toCurationInfo(JSONObject curationInfoJSONObject, String mediaType) {
        try {
            if ("picture".equals(mediaType)) {
                return Optional.of(new CurationInfo(
                        curationInfoJSONObject.has("signature")
                                ? new Signature(curationInfoJSONObject.getString("signature")) : null,
                        Float.parseFloat(curationInfoJSONObject.getString("score")),
                        Float.parseFloat(curationInfoJSONObject.getString("sharpness")),
                        Float.parseFloat(curationInfoJSONObject.getString("facesscore")),
                        curationInfoJSONObject.getString("version"),
                        curationInfoJSONObject.getBoolean("isnonpersonal")));
            } else {
                // A missing "scenesscores" key is allowed and leaves the scene scores null rather
                // than an empty array.
                VideoSegmentScore[] scenesScores = null;
                JSONArray scoresArray = curationInfoJSONObject.optJSONArray("scenesscores");
                if (scoresArray != null) {
                    scenesScores = new VideoSegmentScore[scoresArray.length()];
                    for (int i = 0; i < scoresArray.length(); i++) {
                        // An entry that is not an object, or that lacks any of the three keys,
                        // throws and empties the whole result.
                        JSONObject sceneObject = scoresArray.getJSONObject(i);
                        // Only start time, duration and score are read for each scene. The
                        // per-scene "version" that the writer emits is not passed on.
                        scenesScores[i] = new VideoSegmentScore(
                                Long.parseLong(sceneObject.getString("starttime")),
                                Long.parseLong(sceneObject.getString("duration")),
                                Float.parseFloat(sceneObject.getString("score")));
                    }
                }
                // Top-level "score", "version" and "isnonpersonal" are required in this form too.
                return Optional.of(new CurationInfo(
                        Float.parseFloat(curationInfoJSONObject.getString("score")),
                        scenesScores,
                        curationInfoJSONObject.getString("version"),
                        curationInfoJSONObject.getBoolean("isnonpersonal")));
            }
        } catch (Exception e) {
            Log.error(LOG_TAG, () -> "Failed to format curation info", e);
            return Optional.empty();
        }
    }
}
