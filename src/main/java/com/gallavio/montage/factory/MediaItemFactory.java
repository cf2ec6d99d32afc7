/*
 * Turns one local storage row (Tuple) or one remote JSON item into a MediaItem, or into an empty
 * Optional when the item cannot be shown. Both paths choose photo or video from a media type
 * string, pick an asset URL, then set the creation date and any positive duration. They then
 * attach curation info parsed by CurationInfoFactory with that same type string. Local paths
 * become file URIs through buildUriFrom, while remote URLs are used as given. Both paths drop
 * items marked as movies, and the local path also drops files whose extension is listed as
 * unsupported.
 */
package com.gallavio.montage.factory;

import android.net.Uri;

import com.gallavio.client.controller.ClientProperty;
import com.gallavio.client.controller.IMontageCurator;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.functional.Optional;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MediaItemFactory {

    private static final String LOG_TAG = MediaItemFactory.class.getSimpleName();

    /**
     * Lower-case extensions that local items may not have. The check lower-cases the name's
     * extension, so "MOV" is rejected as well as "mov".
     */
    private static final Set<String> UNSUPPORTED_LOCAL_EXTENSIONS;

    static {
        UNSUPPORTED_LOCAL_EXTENSIONS = new HashSet();
        UNSUPPORTED_LOCAL_EXTENSIONS.add("mov");
    }

    /**
     * When the extension is null or empty the item counts as supported. For example, "clip.MOV"
     * gives "mov" and is rejected, while a name without an extension passes.
     */
    private static boolean isLocalItemSuppported (Tuple item) {
        String extension = StringUtil.getFileExtension(MediaMetadataUtils.getItemStringValue("name", item));
        if (StringUtil.isNotNullNorEmpty(extension)) {
            return !UNSUPPORTED_LOCAL_EXTENSIONS.contains(extension.toLowerCase());
        }
        return true;
    }

    public static Optional<MediaItem> createLocal(Tuple item) {
        // Filter out not supported MOV formats
        if (!isLocalItemSuppported(item)) {
            return Optional.empty();
        }

        // Filter out movies
        if (MediaMetadataUtils.isMovie(item)) {
            return Optional.empty();
        }

        MediaType type;
        String mediaType = MediaMetadataUtils.getMediaMetadataType(item);
        // A missing creation date falls back to 0, which becomes the epoch when it is wrapped in a
        // Date below.
        Long creationDate = item.getLongFieldOrDefault(item.getColIndexOrThrow("creation_date"), 0L);
        String itemUrl;
        String itemPreviewUrl;
        long duration = 0;
        // Only the exact string "video" gives a video. Every other value, null included, is
        // treated as a photo.
        if ("video".equals(mediaType)) {
            type = MediaType.VIDEO;
            duration = item.getLongFieldOrDefault(item.getColIndexOrThrow("duration"), 0L);
            itemUrl = MediaMetadataUtils.getItemPath(item);
            // A video without a path is dropped. Its preview URL is the file URI of the video
            // itself.
            if (!StringUtil.isNotNullNorEmpty(itemUrl)) {
                return Optional.empty();
            }
            itemPreviewUrl = buildUriFrom(itemUrl);
        } else {
            type = MediaType.PHOTO;
            itemPreviewUrl = MediaMetadataUtils.getItemPreviewPath(item);
            itemUrl = MediaMetadataUtils.getItemPath(item);
            // Photos prefer the preview path, then the full path, and are dropped when neither
            // exists.
            if (StringUtil.isNotNullNorEmpty(itemPreviewUrl)) {
                // Consider the preview url
                itemPreviewUrl = buildUriFrom(itemPreviewUrl);
            } else if (StringUtil.isNotNullNorEmpty(itemUrl)) {
                // Consider using the full res url
                itemPreviewUrl = buildUriFrom(itemUrl);
            } else {
                return Optional.empty();
            }
        }
        // For both types the item is keyed by the preview URI and uses it as its asset URI, not
        // the full-resolution path.
        MediaItem mediaItem = new MediaItem(type, itemPreviewUrl);
        mediaItem.setAssetUri(Uri.parse(itemPreviewUrl));
        mediaItem.setCreationDate(new Date(creationDate));
        if (type.equals(MediaType.VIDEO) && duration > 0) {
                mediaItem.setDuration(duration);
        }

        IMontageCurator.Utils.getItemCurationInfo(item).ifPresent(curationInfoStr -> {
        	Log.info(LOG_TAG, () -> "Found local curation info: " + curationInfoStr);
            // The raw metadata type string, not the resolved MediaType, picks the parse form, and
            // only "picture" reads the photo form. A parse failure leaves the item without
            // curation info instead of dropping it.
            CurationInfoFactory.toCurationInfo(curationInfoStr, mediaType).ifPresent(curationInfo -> mediaItem.setCurationInfo(curationInfo));
        });
        return Optional.of(mediaItem);
    }

    public static Optional<MediaItem> createRemote(JSONObject item) {
        if (item == null) {
            return Optional.empty();
        }

        MediaType type;
        // An item whose "mediatype" is missing or empty is dropped.
        String mediaType = item.optString("mediatype");
        if (StringUtil.isNullOrEmpty(mediaType)) {
            return Optional.empty();
        }
        long creationDate = item.optLong("creationdate", 0L);
        Optional<String> thumbnail = Optional.empty();
        JSONArray thumbnails = item.optJSONArray("thumbnails");
        // The first thumbnail becomes the thumbnail URI.
        if (thumbnails != null && thumbnails.length() > 0) {
            JSONObject thumbJson = thumbnails.optJSONObject(0);
            thumbnail = Optional.of(thumbJson.optString("url"));
        }
        String itemUrl;
        long duration = 0L;
        // Videos prefer "playbackurl" and fall back to "url". Their duration is read from the
        // nested "metadata" object.
        if ("video".equals(mediaType)) {
            type = MediaType.VIDEO;
            if (item.has("metadata")) {
                duration = item.optJSONObject("metadata").optLong("duration", 0L);
            }
            itemUrl = item.optString("playbackurl");
            if (!StringUtil.isNotNullNorEmpty(itemUrl)) {
                itemUrl = item.optString("url");
            }
        } else {
            type = MediaType.PHOTO;
            // For photos, a second thumbnail, when present, is used as the asset URL instead of
            // "url".
            if (thumbnails != null && thumbnails.length() > 1) {
                itemUrl = thumbnails.optJSONObject(1).optString("url");
            } else {
                itemUrl = item.optString("url");
            }
        }
        // Covers both branches, so an item with no usable URL is dropped whatever its type.
        if (StringUtil.isNullOrEmpty(itemUrl)) {
            return Optional.empty();
        }
        // Client properties
        String curationInfoStr = null;
        JSONArray clientProperties = item.optJSONArray("clientproperties");
        // When several curation-info properties appear, the last one wins. A movie property with a
        // true value drops the item at once, whichever position it holds.
        if (clientProperties != null) {
            for(int i = 0; i < clientProperties.length(); i++) {
                JSONObject clientProperty = clientProperties.optJSONObject(i);
                String clientPropertyName = clientProperty.optString("name");
                if (ClientProperty.CURATION_INFO.getName().equals(clientPropertyName)) {
                    curationInfoStr = clientProperty.optString("value");
                } else if (ClientProperty.IS_MOVIE.getName().equals(clientPropertyName) && clientProperty.optBoolean("value")) {
                    // Filter out movies
                    return Optional.empty();
                }
            }
        }

        MediaItem mediaItem = new MediaItem(type, itemUrl);
        mediaItem.setAssetUri(Uri.parse(itemUrl));
        thumbnail.ifPresent(thumbUrl -> mediaItem.setThumbnailUri(Uri.parse(thumbUrl)));
        mediaItem.setCreationDate(new Date(creationDate));
        if (duration > 0) {
            mediaItem.setDuration(duration);
        }

        // As in the local path, curation parsing failures only leave the item without curation
        // info.
        IMontageCurator.Utils.getItemCurationInfo(curationInfoStr).ifPresent(itemCurationInfo -> {
            Log.info(LOG_TAG, () -> "Found remote curation info: " + itemCurationInfo);
            CurationInfoFactory.toCurationInfo(itemCurationInfo, mediaType).ifPresent(curationInfo -> mediaItem.setCurationInfo(curationInfo));
        });

        return Optional.of(mediaItem);
    }

    private static String buildUriFrom(String path) {
        return "file://localhost" + path;
    }

}
