/*
 * Curates one local item at a time with an SDK Curator built from an Android Context. A Tuple is
 * turned into a MediaItem, that item is curated, and its curation info and media type are turned
 * into a JSON string.
 */
package com.gallavio.montage;

import android.content.Context;

import com.gallavio.client.controller.IMontageCurator;
import com.gallavio.functional.Optional;
import com.gallavio.montage.factory.CurationInfoFactory;
import com.gallavio.montage.factory.MediaItemFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaItem;

import java.util.Arrays;

public class MontageCurator implements IMontageCurator {

    private static final String LOG_TAG = MontageCurator.class.getSimpleName();
    
    /**
     * Created once per instance and reused by every curate call.
     */
    private final Curator curator;
    
    public MontageCurator(Context context) {
        curator = new Curator(context);
    }

    @Override
    public Optional<String> curate(Tuple tuple) {
        Optional<MediaItem> mediaItem = MediaItemFactory.createLocal(tuple);
        // When the factory cannot build an item, this returns empty without calling the curator.
        if (mediaItem.isPresent()) {
            return curate(mediaItem.get());
        }
        return Optional.empty();
    }

    private Optional<String> curate(MediaItem mediaItem) {
        Log.info(LOG_TAG, () -> "Curating item");
        // The result is read back from the same item after this call, not from a return value.
        curator.curateItems(Arrays.asList(mediaItem), null, null);
        return CurationInfoFactory
                .toJSONString(mediaItem.getCurationInfo(), mediaItem.getMediaType());
    }

}
