// Host stand-in: which files belong to the user's gallery ("digital life"): those under the
// plugin's folder, or any file when the user asked for it (an intentional operation); hidden
// files only when allowed.
package com.gallavio.client.source.local;

import com.gallavio.client.source.SourcePlugin;

import java.io.File;

public class SourceDigitalLifeConstraint {

    private final SourcePlugin plugin;
    private final boolean allowHiddenFiles;
    private boolean intentionalOperation;

    public SourceDigitalLifeConstraint(SourcePlugin plugin, boolean allowHiddenFiles) {
        this.plugin = plugin;
        this.allowHiddenFiles = allowHiddenFiles;
    }

    public SourceDigitalLifeConstraint setIntentionalOperation(boolean intentionalOperation) {
        this.intentionalOperation = intentionalOperation;
        return this;
    }

    public boolean accept(File file) {
        if (!allowHiddenFiles && file.getName().startsWith(".")) {
            return false;
        }
        return intentionalOperation
                || file.getAbsolutePath().startsWith(plugin.getLocalFolder().getAbsolutePath() + File.separator);
    }
}
