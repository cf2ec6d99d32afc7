/*
 * Holds the tracks of one composition: the visual tracks, composition track and narration track
 * passed in, plus two audio tracks built lazily from the video sections of visual tracks 0 and 1.
 * Narration can be swapped for a recording and later restored, and trimTo scales all track timings
 * down proportionally. The sections of visual tracks 0 and 1 are examined to find transition and
 * overlap midpoints and to choose an auto-scaling mode. Those methods dereference the visual
 * tracks with index 0 and 1 directly, so both must exist.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.CompositionTrack;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of visual, composition and audio tracks together with the output profile and filter.
 */
public class Composition
{
    private HelixVideoTranscoder.Profile profile;
    
    private List<AudioTrack> audioTracks;
    private List<VisualTrack> visualTracks;
    private CompositionTrack compositionTrack;
    private AudioTrack narrationTrack;
    private RealTimesFilter filter;
    /**
     * Holds the last narration that was not a recording narration, saved by addNarration so
     * restoreNarration can bring it back; it stays null until such a narration is replaced.
     */
    private AudioTrack previousNarration;
    private boolean enabled = true;

    public Composition(HelixVideoTranscoder.Profile profile, RealTimesFilter filter,
                       CompositionTrack compositionTrack, List<VisualTrack> visualTracks, AudioTrack narrationTrack)
    {
        this.narrationTrack = narrationTrack;
        this.compositionTrack = compositionTrack;
        audioTracks = new ArrayList<AudioTrack>();
        this.visualTracks = visualTracks;
        this.profile = profile;
        this.filter = filter;
    }

    public AudioTrack getNarrationTrack() {
        return narrationTrack;
    }

    /**
     * Only 0 and 1 are valid; any other index returns null. The first valid call builds both
     * tracks at once and they are never rebuilt, because the list size stays 2 afterwards. An
     * entry can be null when its visual track has no video sections.
     */
    public AudioTrack getAudioTrack(int i)
    {
        if (i >= 0 && i <=1)
        {
            if (audioTracks.size() == 0)
            {
                audioTracks.add(buildAudioTrack(0));
                audioTracks.add(buildAudioTrack(1));
            }

            return audioTracks.get(i);
        }

        return null;
    }

    /**
     * Builds an audio track from the included sections of a given visual track.
     *
     * @param i index for the visual track (from which the audio track gets built)
     * @return the audio track, or null if no section was included
     */
    private AudioTrack buildAudioTrack(int i)
    {
        AudioTrack newTrack = new AudioTrack(AudioTrack.AudioTrackType.RegularAudio);
        AudioTrackSection.AudioEffect newTrackEffect = AudioTrackSection.AudioEffect.Xfaded;
        // Every section gets the crossfade effect with a fade-in value of 500, passed to the
        // section as an int.
        long fadeInDuration = 500;
        
        // Picks the visual track by list position, unlike getVisualTrack, which matches on
        // getIndex().
        VisualTrack copyFromTrack = visualTracks.get(i);
        for(TrackSection aSegment : copyFromTrack.getSections()) // for each segment in i-th visual track
        {
            // Only sections whose isVideo() is true get audio; all other sections are skipped.
            if (!isSectionIncluded((VisualTrackSection) aSegment)) {
                continue;
            }
            
            // The audio section copies the visual section's URL, source range and timeline range,
            // so the audio stays in step with the video it came from.
            AudioTrackSection newTrackSection = new AudioTrackSection(aSegment.getUrl(), aSegment.getSourceStart(), aSegment.getSourceEnd(),
                                                        aSegment.getStart(), aSegment.getEnd(), newTrackEffect, (int) fadeInDuration);
            
            newTrack.addSection(newTrackSection);
        }
        
        if (newTrack.getSections().size() == 0) {
            return null;
        }
        
        return newTrack;
    }
    
    private boolean isSectionIncluded(VisualTrackSection section) {
        return section.isVideo();
    }

    /**
     * Replaces the narration with a recording narration for the given audio, keeping the previous
     * regular narration around so that it can be restored.
     *
     * @param url URL to the given audio track
     */
    public void addNarration(URL url)
    {
        // A recording narration is never saved as the previous one, so recording twice in a row
        // still leaves the last regular narration for restoreNarration.
        if (narrationTrack != null && narrationTrack.getType() != AudioTrack.AudioTrackType.RecordingNarration) {
            previousNarration = narrationTrack;
        }
        
        narrationTrack = new AudioTrack(AudioTrack.AudioTrackType.RecordingNarration);
        // The new track holds a single section starting at 0 in both source and timeline, with -1
        // for both end values and no audio effect.
        AudioTrackSection newTrackSection = new AudioTrackSection(url, 0, -1,
                                                                      0, -1, AudioTrackSection.AudioEffect.None, 0);
        narrationTrack.addSection(newTrackSection);
    }
    
    // reset narration to previous "regular" narration
    public void restoreNarration() {
        // If no regular narration was ever replaced, this sets the narration to null.
        narrationTrack = previousNarration;
    }

    public CompositionTrack getCompositionTrack() {
        return compositionTrack;
    }

    public VisualTrack getVisualTrack(int i) {
        // Matches each track's own index, not its position in the list, and returns null when no
        // track has that index.
        for (VisualTrack visualTrack : visualTracks) {
            if (visualTrack.getIndex() == i) {
                return visualTrack;
            }
        }
        return null;
    }

    public HelixVideoTranscoder.Profile getProfile() {
        return profile;
    }

    public RealTimesFilter getFilter() {
        return filter;
    }


    public void setFilter(RealTimesFilter filter){
        this.filter = filter;
    }

    public void addTransition(RealTimesTransition transition, int index) {
        compositionTrack.addTransition(transition, index);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for(int i=0; i<visualTracks.size(); i++)
        {
            sb.append("VisualTrack #" + i + "\n");
            sb.append(visualTracks.get(i).toString());
        }

        sb.append("CompositionTrack\n");
        sb.append(compositionTrack.toString());

        sb.append("AudioTrack\n");
        sb.append(narrationTrack.toString());

        return sb.toString();
    }

    public void trimTo(int length)
    {
        if(length < 0)
        {
            return;
        }

        List<TrackSection> compTrackSections = compositionTrack.getSections();
        // The end of the composition track's last section is taken as the current length, so that
        // track needs at least one section and its sections must be in time order.
        int originalLength = compTrackSections.get(compTrackSections.size()-1).getEnd();

        // Returning here also guarantees that originalLength is greater than a non-negative length
        // below, so scaleTime never divides by zero.
        if (originalLength <= length) {
            // no trimming is necessary
            return;
        }

        // Composition sections scale both their source times and their timeline times by the same
        // ratio.
        for (TrackSection compTrackSection: compTrackSections)
        {
            compTrackSection.setSourceStart(scaleTime(compTrackSection.getSourceStart(), originalLength, length));
            compTrackSection.setSourceEnd(scaleTime(compTrackSection.getSourceEnd(), originalLength, length));
            compTrackSection.setStart(scaleTime(compTrackSection.getStart(), originalLength, length));
            compTrackSection.setEnd(scaleTime(compTrackSection.getEnd(), originalLength, length));
        }
        compositionTrack.setLength(length);

        for(VisualTrack visTrack : visualTracks)
        {
            for(TrackSection vts : visTrack.getSections())
            {
                // Visual sections scale only their timeline position, keep their source start, and
                // have their source end recomputed so the source span matches the new timeline
                // span. Example: start 8000 and end 12000, trimmed from 20000 to 15000, become
                // 6000 and 9000, so a source starting at 500 now ends at 3500.
                vts.setStart(scaleTime(vts.getStart(), originalLength, length));
                vts.setEnd(scaleTime(vts.getEnd(), originalLength, length));
                vts.setSourceEnd(vts.getSourceStart() + vts.getEnd() - vts.getStart());
            }
            visTrack.setLength(length);
        }

        // Narration sections are shortened the same way as visual sections.
        for(TrackSection vts: narrationTrack.getSections())
        {
            vts.setStart(scaleTime(vts.getStart(), originalLength, length));
            vts.setEnd(scaleTime(vts.getEnd(), originalLength, length));
            vts.setSourceEnd(vts.getSourceStart() + vts.getEnd() - vts.getStart());
        }
        narrationTrack.setLength(length);
    }


    /**
     * Only visual tracks count toward the result, which is 0 when there are none.
     */
    public int getMaxTrackLength()
    {
        int maxLength = 0;
        
        for(VisualTrack visualTrack : visualTracks )
        {
            if (visualTrack.getLength() > maxLength) {
                maxLength = visualTrack.getLength();
            }
        }
        return maxLength;
    }

    private int scaleTime(int orig, int origdur, int newdur)
    {
        // Widening to long before multiplying avoids int overflow; for example, 100000 * 90000
        // exceeds the int range. The result is truncated toward zero.
        return (int) ((long)orig * newdur / origdur);
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public void setEnabled(boolean aEnabled)
    {
        enabled = aEnabled;
    }
    
    /**
     * Returns the midpoint between the end of the first section of visual track 0 and the start of the
     * section of visual track 1 that follows it, or -1 if there is none.
     * 
     * @return the midpoint, or -1
     */
    public long getTransitionMidpoint()
    {
        VisualTrack visualTrack0 = getVisualTrack(0);
        VisualTrack visualTrack1 = getVisualTrack(1);
        
        VisualTrackSection firstSection = visualTrack0.getSectionAt(0L);
        // The midpoint only applies when the section at time 0 on track 0 is an intro; any other
        // first section yields -1.
        if (!firstSection.isIntro()) {
            return -1;
        }
        
        int endTime = visualTrack0.getSectionEndTime(0L);
        
        // look for a segment in track2 that would start from that point (synced start/end transitions)
        VisualTrackSection secondSection = visualTrack1.getSectionAt(endTime);
        // A missing or derived section on track 1 at the intro's end time also yields -1.
        if (secondSection != null && !secondSection.isDerived()) {
            // This is an integer average: an intro ending at 3000 and a second section starting at
            // 2000 give 2500.
            return (firstSection.getEnd() + secondSection.getStart()) / 2;
        }
        
        return -1;
    }
    
    public long getOverlapMidpoint()
    {
        VisualTrack visualTrack0 = getVisualTrack(0);
        VisualTrack visualTrack1 = getVisualTrack(1);
        
        int totalDuration = Integer.MAX_VALUE;
        // On each track, the section used is the one at the start time that track reports for
        // Integer.MAX_VALUE.
        VisualTrackSection firstSection = visualTrack0.getSectionAt(visualTrack0.getSectionStartTime(totalDuration));
        VisualTrackSection secondSection = visualTrack1.getSectionAt(visualTrack1.getSectionStartTime(totalDuration));
        
        // Both sections must exist, neither may be an intro, and at least one must be an outro.
        if (firstSection == null || secondSection == null || firstSection.isIntro() || secondSection.isIntro() || 
                (!firstSection.isOutro() && !secondSection.isOutro())) {
            return -1;
        }
        
        // When track 0's section is the outro, its start is paired with the end of track 1's
        // section; otherwise the start of track 1's outro is paired with track 0's end. Example: a
        // start of 10000 and an end of 12000 give 11000.
        if (firstSection.isOutro()) {
            return (firstSection.getStart() + secondSection.getEnd()) / 2;
        }
        
        return (secondSection.getStart() + firstSection.getEnd()) / 2;
    }
    
    public List<TrackSection> getAllVisualSections()
    {
        VisualTrack visualTrack0 = getVisualTrack(0);
        VisualTrack visualTrack1 = getVisualTrack(1);
        
        List<TrackSection> visualSections = new ArrayList<TrackSection>();
        // Sections of track 0 come first, then those of track 1, in a new list.
        visualSections.addAll(visualTrack0.getSections());
        visualSections.addAll(visualTrack1.getSections());
        
        return visualSections;
    }
    
    public EglVisualSurface.AutoScaling getAutoScaling()
    {
        List<TrackSection> sections = getAllVisualSections();
        int portraitItemsCount = 0;
        int lsItemsCount = 0;
        int lsItemsCount43 = 0;
        int panoramicItemsCount = 0;
        
        for (TrackSection trackSection: sections) {
            VisualTrackSection section = ((VisualTrackSection) trackSection);
            // Only non-derived sections are counted.
            if (section.isDerived()) {  // skips all the "derived" transitions segments, keep only the source segments
                continue;
            }
            
            // Panoramic sections are counted before the size check, so they count even without
            // valid dimensions, yet all percentages divide only by the portrait plus landscape
            // total.
            if (section.isPanoramic()) {
                panoramicItemsCount++;
            }
            
            int width = section.getWidth();
            int height = section.getHeight();
            
            // Sections without a positive width and height count toward neither orientation.
            if (width < 1 || height < 1) {
                continue;
            }
            
            // A width equal to the height counts as portrait. A landscape ratio below 1.75 counts
            // as 4:3 style, so 1600x1200 (1.33) counts and 1920x1080 (1.78) does not.
            if (width > height) {
                lsItemsCount++;
                
                float aspectRatio = width / (float) height;
                if (aspectRatio < 1.75f) {
                    lsItemsCount43++;
                }
            }
            else {
                portraitItemsCount++;
            }
        }
        
        Logger.logDebug("RP-RT-Engine", "Landscape items=" + lsItemsCount + " Landscape4:3 items=" + lsItemsCount43
                                                                                + " Portrait items=" + portraitItemsCount);
        
        if ((portraitItemsCount + lsItemsCount) > 0) {
            // Percentages are truncated to int; for example, 1 portrait and 3 landscape items give
            // exactly 25 percent portrait, which meets the thresholds below.
            int portraitPercent = (int) ((portraitItemsCount / (float) (portraitItemsCount + lsItemsCount)) * 100);
            int lsPercent43 = (int) ((lsItemsCount43 / (float) (portraitItemsCount + lsItemsCount)) * 100);
            int panoPercent = (int) ((panoramicItemsCount / (float) (portraitItemsCount + lsItemsCount)) * 100);
            
            Logger.logDebug("RP-RT-Engine", "Percentage of portrait items=" + portraitPercent);
            Logger.logDebug("RP-RT-Engine", "Percentage of landscape 4:3 items=" + lsPercent43);
            Logger.logDebug("RP-RT-Engine", "Percentage of panoramic items=" + panoPercent);
            
            // For example, 3 portrait and 5 landscape items with no panoramas give 37 percent
            // portrait, which fills the screen.
            if (portraitPercent >= 25 && panoPercent < 25) {
                return EglVisualSurface.AutoScaling.aspectFillScreen;
            }
            
            // For example, 1 portrait and 9 landscape items, 4 of them 4:3, give 10 percent
            // portrait and 40 percent 4:3, which fails this test and falls through to the 4:3 box.
            if (portraitPercent < 25 && lsPercent43 < 25) {
                return EglVisualSurface.AutoScaling.none;
            }
            
            return EglVisualSurface.AutoScaling.aspectFill43Box;
        }
        
        // When no section has valid dimensions, no scaling is applied.
        return EglVisualSurface.AutoScaling.none;
    }
}
