/*
 * Loads sticker categories synchronously. It builds a StickerService whose Retrofit callbacks run
 * inline, fetches into a fresh list, and hands the list and expiry time to the callback on the
 * calling thread.
 */
package com.altarel.IMP.stickers.network;

import androidx.annotation.NonNull;

import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class StickerCategoryLoader {

    public interface LoadCallback {
        void onLoaded(final List<StickerCategory> stickerCategories, final long expiryDate);
    }

    public void load(final LoadCallback callback) {
        final List<StickerCategory> result = new ArrayList<>();

        // The inline executor and the blocking fetch keep everything on the thread calling load.
        // On failure the callback still runs, with an empty list and an expiry of 0.
        final StickerService service = new StickerService(new Executor() {
            @Override
            public void execute(@NonNull Runnable command) {
                command.run();
            }
        });

        final long expiryDate = service.fetchCategories(result);
        callback.onLoaded(result, expiryDate);
    }
}
