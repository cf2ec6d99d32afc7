/*
 * Picks which photos go into a show and wraps each one as a PhotoSegment lasting interval. The
 * constructor derives a target total from the unit duration and the seed. createSegments lets a
 * PhotoCurator rank the photos, takes primary picks until the target is covered, and tops up from
 * chained picks. Curator progress is passed through this object's onProgress to the given
 * listener.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.photo.curation.PhotoCurator;
import com.altarel.IMP.photo.selection.DefaultItemSelector;
import com.altarel.IMP.photo.selection.ItemSelector;
import com.altarel.IMP.photo.selection.LimitedItemSelector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoSequencer implements PhotoCurator.ProgressListener {

    private long    interval, targetDuration, randomSeed;
    private int     options, videoCount;
    private PhotoProgressListener listener;


    public PhotoSequencer(long duration, long unitsDuration, int videoCount, long randomSeed, int options, PhotoProgressListener listener) {
        this.interval = duration;
        // Four thirds of a unit, plus half a unit for each seed step beyond 2. Example:
        // unitsDuration 9000 and randomSeed 4 give 9000 + 3000 + 9000 = 21000.
        this.targetDuration = unitsDuration + unitsDuration/3;
        if (randomSeed >= 2) {
            this.targetDuration += ((randomSeed - 2) * unitsDuration) / 2;
        }
        this.videoCount = videoCount;
        this.randomSeed = randomSeed;
        this.options = options;
        this.listener = listener;
    }

    public List<PhotoSegment> createSegments(List<MediaItem> photos) {
        // With randomSeed below 2, every photo becomes a segment unchanged.
        if (randomSeed >= 2) {
            // When option bit 0x800 is set and a target exists, the selector is limited to
            // ceil(target / interval) items, for example 7 for a 21000 target at 3000 each.
            boolean selectRandom = (options & 0x800) != 0;
            List<MediaItem> selection = new ArrayList<>();
            long filler = 0;
            DefaultItemSelector selector = (targetDuration > 0) && selectRandom
                    ? new LimitedItemSelector((int) (Math.ceil((double) targetDuration / interval)))
                    : new DefaultItemSelector();

            ItemSelector.SelectionResult selectionResult;
            PhotoCurator curator = new PhotoCurator(selector, this);
            selectionResult = curator.curate(photos, true);
            if (targetDuration > 0) {
                // Each primary item adds one interval, and the loop stops once the total reaches
                // the target, so 3000 intervals against 21000 stop after 7 items.
                for (Iterator<MediaItem> iter = selectionResult.primaryIterator(); iter.hasNext();) {
                    MediaItem mediaItem = iter.next();
                    selection.add(mediaItem);
                    filler += interval;
                    if (filler >= targetDuration) {
                        break;
                    }
                }
                // Some primary items but still short: top up from the chained items, stopping once
                // the selection holds max(0, 3 - videoCount) items.
                if (selection.size() > 0 && filler < targetDuration) {
                    int i = selection.size();
                    int n = Math.max(0, 3 - videoCount) - i;
                    for (Iterator<MediaItem> iter = selectionResult.chainedIterator(); iter.hasNext()
                            && --n >= 0 && filler < targetDuration; filler += interval) {
                        MediaItem item = iter.next();
                        selection.add(item);
                    }
                }
                else {
                    // Reached when no primary item was taken or the target is already met; in the
                    // second case the filler check ends the loop at once. Filler grows in the
                    // update step, after each added item.
                    for (Iterator<MediaItem> iter = selectionResult.chainedIterator(); iter.hasNext() && filler < targetDuration; filler += interval) {
                        MediaItem item = iter.next();
                        selection.add(item);
                    }
                }
            }
            else {
                for (Iterator<MediaItem> iter = selectionResult.primaryIterator(); iter.hasNext();) {
                    MediaItem item = iter.next();
                    selection.add(item);
                }
                // Without a target: all primary items, then chained items up to max(0, 3 -
                // videoCount) in total.
                int n = Math.max(0, 3 - videoCount) - selection.size();
                for (Iterator<MediaItem> iter = selectionResult.chainedIterator(); iter.hasNext() && --n >= 0;) {
                    MediaItem item = iter.next();
                    selection.add(item);
                }
            }
            // The curated selection replaces the caller's list for the segment loop below, and
            // every segment gets the same interval.
            photos = selection;
        }

        List<PhotoSegment> segments = new ArrayList<>();
        for (MediaItem item : photos) {
            PhotoSegment segment = new PhotoSegment(item, interval);
            segments.add(segment);
        }

        return segments;
    }

    /**
     * Called by PhotoCurator; the listener is used without a null check, so it must be set.
     */
    @Override
    public void onProgress(float progress) {
        listener.onProgress(this, progress);
    }

    public interface PhotoProgressListener {
        void onProgress(PhotoSequencer selector, float progress);
    }
}
