package com.gallavio.montage.upload;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.functional.Optional;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.FileAdapter;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class MediaItemRename {

    /**
     * The item is returned as is when it is empty, when newName is null, or when it has no path.
     * IOException is not reported, and the tuple is still returned with its old path.
     */
    public static Optional<Tuple> rename(Optional<Tuple> item, Table table, String newName, File targetDir, MediaUtils mediaUtils) {
        if (!item.isPresent() || newName == null) {
            return item;
        }
        Tuple tuple = item.get();
        String currentFilePath = MediaMetadataUtils.getItemPath(tuple);
        if (currentFilePath != null) {
            try {
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                FileAdapter file = new FileAdapter(currentFilePath);

                // For example, title " My Movie! " gives "My_Movie.mp4", then "My_Movie(1).mp4" if
                // that name is taken.
                String targetFilePath = ensureUniqueFileName(newName, targetDir);

                // Moved first, so a failed move leaves the row at the file's old path.
                file.move(targetFilePath);

                tuple.setField(tuple.getColIndexOrThrow("item_path"),
                        String.format("%s%s", "file://", targetFilePath));
                tuple.setField(
                        tuple.getColIndexOrThrow("name"),
                        new File(targetFilePath).getName());
                MediaMetadataUtils.updateItem(tuple, table, false);

                mediaUtils.refreshMediaProvider(targetFilePath);

            } catch (IOException ignore) {
            }
        }
        return Optional.ofNullable(tuple);
    }

    private static String ensureUniqueFileName(String movieTitle, File targetDir) throws IOException {

        // Indices 0 to 9 are tried. If all ten names exist, the movie is not moved.
        final int MAX_RETRY = 10;

        for (int itemIndex = 0; itemIndex < MAX_RETRY; itemIndex++) {
            String currentName = computeItemFileName(movieTitle, itemIndex);
            File targetFile = new File(targetDir, currentName);
            if (!targetFile.exists()) {
                return targetFile.getPath();
            }
        }
        //Fail gracefully rather than overwrite an earlier movie
        throw new IOException("No free file name for " + movieTitle + " in " + targetDir);
    }

    private static String computeItemFileName(String movieTitle, int retry) {
        return String.format(
                "%s%s.%s",
                computeFileNameFromTitle(movieTitle),
                retry > 0 ? String.format("(%d)", retry) : "",
                getFileExtension());
    }

    private static String computeFileNameFromTitle(String movieTitle) {
        String fileName = movieTitle.trim();
        // Removes \ / : * ? , . ! % & " < > |. A title made only of these characters and spaces
        // becomes ".mp4".
        fileName = fileName.replaceAll("[\\\\/:*?,.!%&\"<>|]", "");
        fileName = StringUtil.replaceAll(fileName, " ", "_");
        return fileName;
    }

    private static String getFileExtension() {
        return "mp4";
    }
}
