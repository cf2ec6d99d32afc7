// Host stand-in: the host's full-screen previewer. Here it opens the item's file in an ACTION_VIEW
// activity of the system.
package com.gallavio.client.controller;

import android.content.Intent;
import android.net.Uri;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

public class Previewer {

    private final RefreshablePlugin refreshablePlugin;
    private final Controller controller;

    public Previewer(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.controller = controller;
    }

    /** Opens the provider's item; position -1 and a null origin mean the item itself. */
    public void open(SingleItemQueryResultProvider provider, int position, String origin) {
        Tuple item = provider.getItem();
        if (item == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("file://" + MediaMetadataUtils.getItemPath(item)),
                        "video".equals(MediaMetadataUtils.getMediaMetadataType(item)) ? "video/*" : "image/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        controller.getContext().startActivity(intent);
    }
}
