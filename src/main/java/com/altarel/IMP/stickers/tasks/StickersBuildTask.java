/*
 * Runs in the background to turn the stickers stored in MediaLibrary under the "sandbox_rts"
 * device into StickerGroups, one per known category. An item belongs to the category whose name
 * equals its artist id. Groups follow the categories' id order, each group's stickers are sorted
 * by id, and the first sticker's path becomes the group's cover. The listener hears the result on
 * the main thread only when the task was not cancelled and the weakly held listener is still
 * alive.
 */
package com.altarel.IMP.stickers.tasks;

import android.os.AsyncTask;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Builds sticker groups from the stickers stored in MediaLibrary
 * in background
 * <p>
 * Result callback not guaranteed to be delivered:
 * listener may be null, task might be cancelled
 */
public class StickersBuildTask extends AsyncTask<ArrayList<StickerCategory>, Void, ArrayList<StickerGroup>> {

    /**
     * Held weakly so a running task does not keep its listener reachable after the caller drops
     * it.
     */
    private final WeakReference<BuildListener> listener;

    public interface BuildListener {
        void onGroupsBuilt(ArrayList<StickerGroup> groups);
    }

    public StickersBuildTask(BuildListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @SafeVarargs
    @Override
    protected final ArrayList<StickerGroup> doInBackground(ArrayList<StickerCategory>... params) {
        HashMap<String, StickerCategory> catMap = new HashMap<>();
        // Only the first argument is read; further lists are ignored.
        ArrayList<StickerCategory> categories = params[0];

        if (categories == null) {
            return null;
        }
        // Sorts the caller's list in place by ascending id, which fixes the order of the groups
        // returned below.
        Collections.sort(categories, new Comparator<StickerCategory>() {
            @Override
            public int compare(final StickerCategory s1, final StickerCategory s2) {
                return s1.id - s2.id;
            }
        });
        // Used only to check membership by name; if two categories share a name, the later one
        // replaces the earlier entry.
        for (StickerCategory item : categories) {
            catMap.put(item.name, item);
        }

        MediaLibrary ml = MediaLibrary.getInstance();
        // Matches every item whose device id is "sandbox_rts", the device the download task writes
        // sticker items under.
        MediaPropertyPredicate devPredicate = new MediaPropertyPredicate("sandbox_rts", MediaItem.PROPERTY_DEVICE_ID, 0);
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);
        predicate.addPredicate(devPredicate);

        HashMap<String, ArrayList<Sticker>> groupsMap = new HashMap<>();
        for (MediaItem stickerItem : ml.<MediaItem>queryEntities(predicate)) {
            // Items whose artist id names no current category are skipped, so stale rows from a
            // removed category never form a group.
            if (catMap.get(stickerItem.getArtistId()) == null) {
                continue;
            }
            String artistId = stickerItem.getArtistId();

            ArrayList<Sticker> stickers = groupsMap.get(artistId);
            if (stickers == null) {
                stickers = new ArrayList<>();
                groupsMap.put(artistId, stickers);
            }
            // The download task stores each sticker's numeric id in the item's flags, so that
            // value becomes the Sticker's first argument; the path comes from the item's asset
            // URL.
            stickers.add(new Sticker(stickerItem.getFlags(), stickerItem.getTitle(), artistId, stickerItem.getAssetUrl().getPath()));
        }

        // Cancellation is checked only once, after the whole query has been read.
        if (isCancelled()) {
            return null;
        }

        ArrayList<StickerGroup> groups = new ArrayList<>();
        // Walking the sorted categories gives the group order; e.g. categories {3 "b", 1 "a"} with
        // stored stickers only for "b" produce a single group "b", and "a" is dropped.
        for (StickerCategory category : categories) {
            ArrayList<Sticker> stickers = groupsMap.get(category.name);
            if (stickers == null || stickers.isEmpty()) {
                continue;
            }
            Collections.sort(stickers, new Comparator<Sticker>() {
                @Override
                public int compare(final Sticker s1, final Sticker s2) {
                    return s1.getId() - s2.getId();
                }
            });
            // The sticker with the lowest id supplies the group's cover resource path.
            groups.add(new StickerGroup(category.name, stickers.get(0).getResourcePath(), stickers));
        }
        return groups;
    }

    @Override
    protected void onPostExecute(ArrayList<StickerGroup> result) {
        super.onPostExecute(result);
        // A cancelled task delivers no result, so a destroyed manager gets no callback.
        if (isCancelled()) {
            return;
        }
        BuildListener listener = this.listener.get();
        if (listener != null) {
            listener.onGroupsBuilt(result);
        }
    }
}
