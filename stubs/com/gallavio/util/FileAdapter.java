// Host stand-in: the host's file wrapper; move renames the file, creating the target's folder.
package com.gallavio.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileAdapter {

    private final File file;

    public FileAdapter(String path) {
        this.file = new File(path);
    }

    public void move(String targetPath) throws IOException {
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
