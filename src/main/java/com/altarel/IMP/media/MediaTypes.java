package com.altarel.IMP.media;

import java.util.Locale;

/**
 * File extensions and MIME types of the media the SDK handles, with their media type (1 video,
 * 2 photo, 4 audio) and container file type (1 MP4, 14 JPEG, ...; 0 unknown).
 */
public final class MediaTypes {
    // extension, MIME type, media type, container file type
    private static final Object[][] TYPES = {
            {"mp4", "video/mp4", 1, 1},
            {"m4v", "video/x-m4v", 1, 1},
            {"3gp", "video/3gpp", 1, 2},
            {"mov", "video/quicktime", 1, 3},
            {"mkv", "video/x-matroska", 1, 4},
            {"webm", "video/webm", 1, 5},
            {"mp3", "audio/mpeg", 4, 7},
            {"m4a", "audio/mp4", 4, 8},
            {"aac", "audio/aac", 4, 9},
            {"wav", "audio/x-wav", 4, 10},
            {"ogg", "audio/ogg", 4, 11},
            {"jpg", "image/jpeg", 2, 14},
            {"jpeg", "image/jpeg", 2, 14},
            {"png", "image/png", 2, 15},
            {"gif", "image/gif", 2, 16},
            {"webp", "image/webp", 2, 17},
            {"heic", "image/heic", 2, 18},
    };

    private MediaTypes() {
    }

    private static Object[] forExtension(String path) {
        if (path == null)
            return null;
        int dot = path.lastIndexOf('.');
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        for (Object[] type : TYPES) {
            if (dot >= 0 && type[0].equals(extension))
                return type;
        }
        return null;
    }

    private static Object[] forMime(String mimeType) {
        if (mimeType == null)
            return null;
        String mime = mimeType.toLowerCase(Locale.US);
        // parameters such as "; charset=..." are not part of the type
        int semicolon = mime.indexOf(';');
        if (semicolon >= 0)
            mime = mime.substring(0, semicolon).trim();
        for (Object[] type : TYPES) {
            if (type[1].equals(mime))
                return type;
        }
        return null;
    }

    /**
     * The media type of a file by its extension: 1 video, 2 photo, 4 audio, 0 otherwise.
     */
    public static int mediaTypeForPath(String path) {
        Object[] type = forExtension(path);
        return type != null ? (Integer) type[2] : 0;
    }

    /**
     * The container file type of a MIME type, 0 when unknown.
     */
    public static int mediaTypeForMime(String mimeType) {
        Object[] type = forMime(mimeType);
        return type != null ? (Integer) type[3] : 0;
    }

    /**
     * The container file type of a file by its extension, 0 when unknown.
     */
    public static int getMediaTypeFromFileName(String fileName) {
        Object[] type = forExtension(fileName);
        return type != null ? (Integer) type[3] : 0;
    }

    /**
     * The usual file extension of a MIME type, or null.
     */
    public static String extensionForMimeType(String mimeType) {
        Object[] type = forMime(mimeType);
        return type != null ? (String) type[0] : null;
    }
}
