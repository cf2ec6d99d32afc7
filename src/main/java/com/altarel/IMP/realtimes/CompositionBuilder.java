/*
 * Turns an ordered list of segment instructions and a song segment into a Composition.
 * clampDurations first caps each instruction's transition length in place. buildComposition then
 * walks the instructions on a running clock, placing each visual section on one of two tracks in
 * turn and asking createTransitions for the spans that cover it. linkTransitions then joins those
 * spans end to start. An audio track is built from the song, repeated to the visual length unless
 * it is narration, and the result is trimmed to maxDuration.
 */
package com.altarel.IMP.realtimes;

import android.app.Activity;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.CompositionPhoto;
import com.altarel.IMP.realtimes.compositor.CompositionTrack;
import com.altarel.IMP.realtimes.compositor.Transition;
import com.altarel.IMP.realtimes.compositor.VideoSection;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the output profile, whose width and height size the photo animations, and the filter
 * passed unchanged to every Composition built here.
 */
public class CompositionBuilder {
    private HelixVideoTranscoder.Profile profile;
    private RealTimesFilter filter;

    public CompositionBuilder(HelixVideoTranscoder.Profile profile, RealTimesFilter filter) {
        this.profile = profile;
        this.filter = filter;
    }

    public Composition buildComposition(
            List<SegmentInstruction> segmentInstructions,
            List<SegmentInstruction> allInstructions,
            long maxDuration,
            Segment songSegment,
            Theme.AudioAssetType audioType,
            Activity activity)
    {
        // Must run before the loop, because the clamped transition durations decide how far each
        // blend pulls the clock back.
        clampDurations(segmentInstructions);

        // clock is the timeline position where the next section starts, in the same units as
        // segment durations; trackIndex alternates between 0 and 1.
        long clock = 0;
        int trackIndex = 0;

        List<VisualTrack> tracks = new ArrayList<>();
        tracks.add(new VisualTrack(0));
        tracks.add(new VisualTrack(1));

        List<Transition> transitions = new ArrayList<>();

        PhotoAnimation photoAnimation = new PhotoAnimation(profile.getWidth(), profile.getHeight());
        SegmentInstruction segmentInstruction;

        for (int i = 0; i < segmentInstructions.size(); i++) {
            // Once the clock is within 3000 of maxDuration (for example at 27000 when maxDuration
            // is 30000), the loop jumps to the last instruction so the closing section is still
            // placed; a maxDuration of zero or less turns this off.
            if (maxDuration > 0 && clock >= (maxDuration - 4000) + 1000) {
                i = segmentInstructions.size() - 1;
            }

            segmentInstruction = segmentInstructions.get(i);

            // A blend overlaps the previous section, so this section starts one transition
            // earlier: with clock 10000 and a 1000 transition it starts at 9000.
            if (segmentInstruction.getType() == SegmentInstruction.TYPE_BLEND ||
                segmentInstruction.getType() == SegmentInstruction.TYPE_BLEND_FADE_OUT)
            {
                clock -= segmentInstruction.getTransitionDuration();
            }

            VisualTrackSection section = createVisualSection(segmentInstruction, clock);

            if (i == 0) {
                section.setFirst(true);
            }
            if (i == segmentInstructions.size() - 1) {
                section.setLast(true);
            }

            // First and last photos stay still, and every other photo gets an animation type
            // chosen by PhotoAnimation.
            if (section instanceof CompositionPhoto) {
                CompositionPhoto photo = (CompositionPhoto) section;
                if (i == 0 || i == segmentInstructions.size() - 1) {
                    photo.setAnimation(PhotoAnimation.PhotoAnimationType.None);
                }
                else {
                    PhotoAnimation.PhotoAnimationType animationType = photoAnimation.determineAnimationType(photo);
                    photo.setAnimation(animationType);
                }
            }

            // Neighbouring sections land on different tracks, so a blend can draw from both at
            // once; createTransitions gets the same trackIndex for that reason.
            tracks.get(trackIndex).add(section);
            transitions.addAll(createTransitions(segmentInstruction, clock, trackIndex));
            trackIndex = 1 - trackIndex;

            clock += segmentInstruction.getSegment().getDuration();
        }

        linkTransitions(transitions);

        CompositionTrack compositionTrack = new CompositionTrack();
        compositionTrack.setTransitions(transitions);

        boolean narration = (audioType == Theme.AudioAssetType.ASSET_TYPE_NARRATION);
        URL audioUrl = songSegment.getUrl();
        AudioTrack audioTrack = new AudioTrack(narration ? AudioTrack.AudioTrackType.Narration : AudioTrack.AudioTrackType.RegularAudio);
        // This section is built only to measure the song through AudioExtractor.getSegmentLength;
        // it is replaced or dropped and never added as is.
        AudioTrackSection entireTrack = new AudioTrackSection(audioUrl, (int) songSegment.getSourceStartTime(), -1, 0, -1,
                narration ? AudioTrackSection.AudioEffect.None : AudioTrackSection.AudioEffect.Xdown,
                narration ? 0 : 5000);

        int audioSegmentLength = AudioExtractor.getSegmentLength(entireTrack, activity);

        // A negative length sends the code to the fallback branch, which adds one section spanning
        // the whole clock.
        if (audioSegmentLength >= 0) {
            if (narration) {
                AudioTrackSection actualNarration = new AudioTrackSection(audioUrl, (int) songSegment.getSourceStartTime(), audioSegmentLength, 0, audioSegmentLength,
                        AudioTrackSection.AudioEffect.None, 0);
                audioTrack.addSection(actualNarration);
            } else {
                // repeat the audio segment until it covers the whole composition
                for (int pos = 0; pos < (int) clock; pos += audioSegmentLength) {
                    // Later copies start one past the previous end, and the final copy is cut at
                    // the clock: with length 10000 and clock 25000 the sections are 0–10000,
                    // 10001–20000 and 20001–25000.
                    int startTime = (pos > 0) ? pos + 1 : pos;
                    int endTime = (pos + audioSegmentLength > clock) ? (int) clock : pos + audioSegmentLength;
                    AudioTrackSection actualSong = new AudioTrackSection(audioUrl, (int) songSegment.getSourceStartTime(), audioSegmentLength, startTime, endTime,
                            AudioTrackSection.AudioEffect.Xdown, 5000);
                    audioTrack.addSection(actualSong);
                }
            }
        } else {

            // An exception here is printed, and the audio track is left without sections.
            try {
                entireTrack = new AudioTrackSection(audioUrl, (int) songSegment.getSourceStartTime(), (int) clock,
                        narration ? AudioTrackSection.AudioEffect.None : AudioTrackSection.AudioEffect.Xdown,
                        narration ? 0 : 5000);
                audioTrack.addSection(entireTrack);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        List<VisualTrack> visualTracks = new ArrayList<>();
        visualTracks.add(tracks.get(0));
        visualTracks.add(tracks.get(1));

        Composition composition = new Composition(
                profile,
                filter,
                compositionTrack,
                visualTracks,
                audioTrack);

        composition.trimTo((int) maxDuration);
        return composition;
    }

    /**
     * Media type 0 gives a video section whose source range runs from the cached start for
     * sourceDuration, with a timeline range from clock for the segment duration. Media type 1
     * gives a photo section over the same timeline range. Any other type returns null.
     */
    private VisualTrackSection createVisualSection(SegmentInstruction segmentInstruction, long clock) {
        Segment segment = segmentInstruction.getSegment();

        VisualTrackSection section = null;

        int mediaType = segment.getMediaType();
        if (mediaType == 0) {
            URL videoUrl = segment.getUrl();
            section = new VideoSection(videoUrl,
                    segment.getMediaItemGPID(),
                    (int) segment.getCachedSourceStartTime(),
                    (int) (segment.getCachedSourceStartTime() + segment.getSourceDuration()),
                    (int) clock,
                    (int) (clock + segment.getDuration()),
                    segment.getWidth(), segment.getHeight());
        } else {
            if (mediaType == 1) {
                section = new CompositionPhoto(
                        segment.getUrl(),
                        segment.getMediaItemGPID(),
                        (int) clock,
                        (int) (clock + segment.getDuration()),
                        segment.getWidth(), segment.getHeight());
            }
        }
        return section;
    }

    /**
     * Returns the spans for one instruction in timeline order, advancing a local copy of clock
     * after each span. FIRST fades in on its own track. BLEND and BLEND_FADE_OUT blend from the
     * other track into this one. Every type then passes through, and BLEND_FADE_OUT also ends with
     * a fade-out.
     */
    private List<Transition> createTransitions(SegmentInstruction segmentInstruction,
                                               long clock,
                                               int trackIndex) {

        List<Transition> transitions = new ArrayList<>();

        int type = segmentInstruction.getType();

        if (type == SegmentInstruction.TYPE_FIRST) {
            transitions.add(new Transition(
                    RealTimesTransition.ALPHA_FADE_IN,
                    (int) clock, (int) (clock + segmentInstruction.getTransitionDuration()),
                    trackIndex));
            clock += segmentInstruction.getTransitionDuration();
        }
        else if (type == SegmentInstruction.TYPE_BLEND ||
                 type == SegmentInstruction.TYPE_BLEND_FADE_OUT) {
            transitions.add(new Transition(
                    RealTimesTransition.BLEND,
                    (int) clock, (int) (clock + segmentInstruction.getTransitionDuration()),
                    1 - trackIndex, trackIndex));
            clock += segmentInstruction.getTransitionDuration();
        }

        // n counts the transition spans that take time from the pass-through. Example: for
        // BLEND_FADE_OUT with duration 5000 and transition 1000 at clock 10000, the blend runs
        // 10000–11000, the clock moves on to 14000, and the fade-out runs 14000–15000.
        int n = (type == SegmentInstruction.TYPE_BLEND_FADE_OUT) ? 2 : 1;
        transitions.add(new Transition(RealTimesTransition.PASS_THROUGH,
                (int) clock, (int) (clock + segmentInstruction.getSegment().getDuration() - segmentInstruction.getTransitionDuration()) * n,
                trackIndex));
        clock += (segmentInstruction.getSegment().getDuration() - segmentInstruction.getTransitionDuration() * n);

        if (type == SegmentInstruction.TYPE_BLEND_FADE_OUT) {
            transitions.add(new Transition(
                    RealTimesTransition.ALPHA_FADE_OUT,
                    (int) clock, (int) (clock + segmentInstruction.getTransitionDuration()),
                    trackIndex));
        }
        return transitions;
    }

    /**
     * Only shortens transitions: each is capped at 40% of its own segment, and a BLEND is also
     * capped at 40% of the segment before it. For example, a 5000 segment followed by a BLEND on a
     * 4000 segment caps the blend at 1600. Starting at Integer.MAX_VALUE means a BLEND with
     * nothing before it is capped only by its own segment. After BLEND_FADE_OUT the previous cap
     * is 0, so a BLEND right after it is cut to 0.
     */
    private void clampDurations(List<SegmentInstruction> segmentInstructions) {
        long prevDuration = Integer.MAX_VALUE;

        for (SegmentInstruction si : segmentInstructions) {
            int type = si.getType();
            if (type == SegmentInstruction.TYPE_FIRST) {
                prevDuration = (long) (si.getSegment().getDuration() * .4);
                if (si.getTransitionDuration() > prevDuration) {
                    si.setTransitionDuration(prevDuration);
                }
            }
            else if (type == SegmentInstruction.TYPE_BLEND) {
                long d = (long) (si.getSegment().getDuration() * .4);
                long l = Math.min(d, prevDuration);
                if (si.getTransitionDuration() > l) {
                    si.setTransitionDuration(l);
                }
                prevDuration = d;
            }
            else if (type == SegmentInstruction.TYPE_BLEND_FADE_OUT) {
                long l = (long)(si.getSegment().getDuration() * .4);
                if (si.getTransitionDuration() > l) {
                    si.setTransitionDuration(l);
                }
                prevDuration = 0;
            }
            else if (type == SegmentInstruction.TYPE_CUT) {
                prevDuration = (long) (si.getSegment().getDuration() * .4);
            }
        }
    }

    /**
     * Walks backwards so that startTime holds the start of the following transition, and each
     * earlier one is made to end there. The last transition keeps its own end, and a following
     * start of 0 or less changes nothing.
     */
    private void linkTransitions(List<Transition> transitions) {
        // link each transition to the start of the one that follows it
        int startTime = -1;

        for (int i = transitions.size() - 1; i >= 0; --i) {
            Transition tx = transitions.get(i);

            if (startTime > 0) {
                tx.setEnd(startTime);
                tx.setNextStart(startTime);
            }
            startTime = tx.getStart();
        }
    }
}
