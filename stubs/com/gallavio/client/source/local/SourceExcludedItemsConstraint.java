// Host stand-in: leaves out the files that are not media of the plugin.
package com.gallavio.client.source.local;

import com.gallavio.client.source.SourcePlugin;

import java.io.File;

public class SourceExcludedItemsConstraint {

    private final SourcePlugin plugin;

    public SourceExcludedItemsConstraint(SourcePlugin plugin) {
        this.plugin = plugin;
    }

    public boolean accept(File file) {
        return file.isFile() && plugin.getMediaType(file) != null;
    }
}
