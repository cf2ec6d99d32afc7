/*
 * Chooses video clips for a show from scored candidate ranges. selectSegments gathers candidates
 * for each media item, from the cache or from an analyzer. mergeCandidates keeps the best
 * candidate of each item and adds the rest by score while they fit the budget. It then orders them
 * by start and drops close neighbours from the same item before building VideoSegments. Progress
 * reaches the optional listener in two phases: gathering covers 0 to 0.6 and merging covers 0.6 to
 * 1.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.curation.Candidate;
import com.altarel.IMP.realtimes.curation.CandidateCache;
import com.altarel.IMP.realtimes.curation.CandidateFinder;
import com.altarel.IMP.realtimes.curation.Mp4SceneAnalyzer;
import com.altarel.IMP.realtimes.curation.PrefixSceneAnalyzer;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoSelector {

    /**
     * Share of overall progress for each phase, indexed by the iteration argument of
     * reportProgress.
     */
    private static final double[] weights = { .6, .4 };

    private long sourceDuration;

    private long minSegment;
    private long maxSegment;

    private long budget;

    private CandidateFinder mp4Finder;
    private CandidateFinder prefixFinder;

    private CandidateCache cache;

    private VideoProgressListener listener;
    private float lastProgress = -10;

    public VideoSelector(long sourceDuration, long minSegment,
                         long videoLength,
                         CandidateCache cache,
                         VideoProgressListener listener)
    {
        this.sourceDuration = sourceDuration;

        this.minSegment = minSegment;
        this.budget = videoLength;
        this.maxSegment = Math.max(2 * this.minSegment + 30 * 60, this.sourceDuration);
        this.listener = listener;

        mp4Finder = new Mp4SceneAnalyzer(this.minSegment, this.sourceDuration);
        prefixFinder = new PrefixSceneAnalyzer(this.sourceDuration);
        this.cache = cache;
    }

    /**
     * Items without an asset URL are logged and skipped, and items with no candidates are left
     * out, so every list passed on holds at least one candidate. Progress is reported before the
     * first item and after each one.
     */
    public List<VideoSegment> selectSegments(List<MediaItem> mediaItems)
    {
        // build a list of candidates from each video, noting its source
        List<List<Candidate>> candidates = new ArrayList<List<Candidate>>();

        int numMediaItems = mediaItems.size();
        int pos = 0;
        reportProgress(pos, numMediaItems, 0);

        for (MediaItem item : mediaItems) {
            if (item.getAssetUrl() != null) {
                List<Candidate> mine = findCandidates(item);
                if (mine.size() > 0) {
                    candidates.add(mine);
                }
            }
            else {
                Logger.logDebug("RP-RealTimes", "?? no asset URL for: " + item);
            }

            ++pos;
            reportProgress(pos, numMediaItems, 0);
        }

        return mergeCandidates(candidates);
    }

    /**
     * Candidates are cached by global persistent ID, so each item is analysed at most once per
     * cache. Items on a cast device use mp4Finder and the rest use prefixFinder. The list is
     * sorted in place, highest score first.
     */
    private List<Candidate> findCandidates(MediaItem item) {
        String gpid = item.getGlobalPersistentID();

        List<Candidate> mine = this.cache.get(gpid);
        if (mine == null) {
            CandidateFinder finder = item.isOnCastDevice() ? mp4Finder : prefixFinder;
            mine = finder.analyze(item);
            cache.put(gpid, mine);
        }

        Collections.sort(mine, byScore);
        return mine;
    }

    private List<VideoSegment> mergeCandidates(List<List<Candidate>> candidateLists) {
        List<Candidate> winners = new ArrayList<>();

        List<Candidate> leftOver = new ArrayList<>();
        long totalRunningTime = 0;

        // The top candidate of every item is kept even if it overruns the budget; remove(0) takes
        // it out of the list so it is not picked again as a leftover.
        for (List<Candidate> mine : candidateLists) {

            // grab top candidate from each lis
            Candidate candidate = mine.remove(0);
            winners.add(candidate);
            totalRunningTime += candidate.getDuration();

            // collect remainder for second level selection
            leftOver.addAll(mine);
        }


        // at this point we have a list of winners (candidate from each video)
        // and a bunch of leftovers; pick them from the leftover pile in
        // score order until we fill our time budget

        Collections.sort(leftOver, byScore);
        // The first leftover that would overrun the budget ends the fill even if a shorter one
        // after it would fit: with a budget of 20000, 15000 used and a 6000 pick next, nothing
        // more is added.
        for (Candidate pick : leftOver) {
            if (pick.getDuration() + totalRunningTime > budget) {
                break;
            }
            winners.add(pick);
            totalRunningTime += pick.getDuration();
        }

        Collections.sort(winners, byStart);

        int i = 0;
        // After a removal i stays put, so the kept candidate meets its new neighbour. Example: a
        // candidate starting at 1000 that lasts 2000 ends at 3000, and 3000 + 1800 exceeds a next
        // start of 4000, so one of the two goes; on equal scores the earlier one stays.
        while (i < winners.size() - 1) {
            Candidate me = winners.get(i);
            Candidate next = winners.get(i + 1);

            if (!me.getGpid().equals(next.getGpid())) {
                ++i;
                continue;
            }

            // neighbours from the same item closer than 1800 apart: keep the better one
            if (me.getStart() + me.getDuration() + 1800 > next.getStart()) {
                if (me.getScore() >= next.getScore()) {
                    winners.remove(i + 1);
                }
                else {
                    winners.remove(i);
                }
            }
            else {
                ++i;
            }

            reportProgress(i, winners.size(), 1);
        }

        // convert to segments
        List<VideoSegment> segments = new ArrayList<>();
        for (Candidate candidate : winners) {
            VideoSegment segment = toVideoSegment(candidate);
            segments.add(segment);
        }

        return segments;
    }

    /**
     * The minimum duration is the candidate's duration raised to at least minSegment.
     */
    private VideoSegment toVideoSegment(Candidate candidate) {
        long duration = candidate.getDuration();
        long minDuration = Math.max(minSegment, duration);

        return new VideoSegment(candidate.getMediaItem(),
                candidate.getSourceStart(),
                candidate.getDuration(), minDuration);
    }

    /**
     * Sorts by score in descending order so index 0 is the best, and Collections.sort keeps ties
     * in their order.
     */
    private static final Comparator<Candidate> byScore = new Comparator<Candidate>() {
        @Override
        public int compare(Candidate c1, Candidate c2) {
            return Double.compare(c2.getScore(), c1.getScore());
        }
    };

    private static final Comparator<Candidate> byStart = new Comparator<Candidate>() {
        @Override
        public int compare(Candidate c1, Candidate c2) {
            long s1 = c1.getStart();
            long s2 = c2.getStart();

            if (s1 < s2) {
                return -1;
            }
            else if (s1 > s2) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Adds the full weights of finished phases, then this phase's weight scaled by step / steps:
     * step 3 of 6 in phase 1 gives 0.6 + 0.5 × 0.4 = 0.8.
     */
    private void reportProgress(int step, int steps, int iteration) {
        if (listener == null)
            return;

        float baseProgress = 0;

        for (int i = 0; i < iteration; ++i) {
            baseProgress = (float) (baseProgress + weights[i]);
        }

        float delta = ((float) step) / steps;
        baseProgress = (float)(baseProgress + delta * (weights[iteration]));

        // A report is sent only when it is above the last one sent; the initial -10
        // lets the first report through.
        if ((baseProgress - lastProgress) <= 0) {
            return;
        }
        lastProgress = baseProgress;

        listener.onProgress(this, baseProgress);
    }

    public interface VideoProgressListener {
        void onProgress(VideoSelector selector, float progress);
    }
}
