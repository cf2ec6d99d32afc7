// Host stand-in: a plugin whose items come from a folder of the device.
package com.gallavio.client.source;

import com.gallavio.storage.Table;

import java.io.File;

public interface SourcePlugin {

    Table getMediaMetadata();

    /** The device folder the plugin scans. */
    File getLocalFolder();

    /** "picture" or "video" for a file the plugin takes, else null. */
    String getMediaType(File file);
}
