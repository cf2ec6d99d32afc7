/*
 * Builds a three-segment story through CompositionBuilder and checks the timeline it produces: the
 * sections on the two visual tracks, the transition found at given times, the repeated music, the
 * video's sound and a trim. The segments last 4000, 4000 and 5000 ms, with a 500 ms fade in and
 * two 1000 ms blends. Each blend overlaps the segments on either side, so the story runs 4000 +
 * 4000 + 5000 − 1000 − 1000 = 11000 ms. The test writes the song file before it calls build.
 */
package com.altarel.IMP.realtimes.compositor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.AudioSegment;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.CompositionBuilder;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.SegmentInstruction;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.realtimes.engine.CompositionEncoder;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * The timeline a story's composition is built on: two alternating visual tracks, the transitions
 * between them, the music repeated to cover the story, the sound of its videos, and trimming.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionTimelineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
    }

    /**
     * With these lengths the title sits at 0–4000 on track 0, the photo at 3000–7000 on track 1
     * and the video at 6000–11000 back on track 0, as the asserts below check.
     */
    private Composition build(File song) {
        PhotoSegment title = new PhotoSegment(new URL(new File(folder.getRoot(), "title.jpg")), 1600, 1200, 4000);
        PhotoSegment photo = new PhotoSegment(new URL(new File(folder.getRoot(), "photo.jpg")), 1200, 1600, 4000);
        VideoSegment video = new VideoSegment(new URL(new File(folder.getRoot(), "video.mp4")), 1920, 1080, 1000, 5000, 5000);
        MediaItem songItem = new MediaItem();
        songItem.setAssetUrl(new URL(song));
        AudioSegment music = new AudioSegment(songItem, 0, 8000, 8000);

        return new CompositionBuilder(HelixVideoTranscoder.Profile.ENHANCED, RealTimesFilter.ORIGINAL).buildComposition(
                Arrays.asList(SegmentInstruction.createFirst(title, 500),
                        SegmentInstruction.createBlend(title, photo, 1000),
                        SegmentInstruction.createBlend(photo, video, 1000)),
                null, -1, music, Theme.AudioAssetType.ASSET_TYPE_MUSIC, null);
    }

    @Test
    public void buildsAlternatingTracksWithLinkedTransitionsAndRepeatedMusic() throws Exception {
        File song = folder.newFile("song.mp4");
        CompositionEncoder.writeMp4(song, 4000, "song");
        Composition composition = build(song);

        assertEquals(11000, composition.getMaxTrackLength());
        assertEquals(2, composition.getVisualTrack(0).getSections().size());
        assertEquals(1, composition.getVisualTrack(1).getSections().size());
        // The photo starts 1000 ms before the title ends at 4000, because the blend overlaps the
        // two.
        assertEquals(3000, composition.getVisualTrack(1).getSectionAt(3000).getStart());

        CompositionTrack track = composition.getCompositionTrack();
        assertEquals(RealTimesTransition.ALPHA_FADE_IN, track.getTransition(100).getType());
        assertEquals(RealTimesTransition.BLEND, track.getTransition(3500).getType());
        assertEquals(1, track.getTransition(3500).getActiveTrack());
        // 3500 is halfway through the 3000–4000 blend, so its progress is 0.5; active track 1 is
        // the track that holds the incoming photo.
        assertEquals(0.5f, track.getTransition(3500).getProgress(3500), 0.001f);
        assertEquals(RealTimesTransition.PASS_THROUGH, track.getTransition(5000).getType());
        // The pass-through runs from 4000 until the second blend begins at 6000. So both the next
        // transition after 4500 and the end of the transition at 5000 are 6000.
        assertEquals(6000, track.getNextTransitionTime(4500));
        assertEquals(6000, track.getTransition(5000).getEnd());

        // After this call the transition at 6500 reports SQUARES with image index 2, while the
        // pass-through at 5000 keeps its type.
        composition.addTransition(RealTimesTransition.SQUARES, 2);
        assertEquals(RealTimesTransition.SQUARES, track.getTransition(6500).getType());
        assertEquals(2, track.getTransition(6500).getImageIndex());
        assertEquals(RealTimesTransition.PASS_THROUGH, track.getTransition(5000).getType());

        // the 4 s song repeats to cover the 11 s story, the last copy cut at its end
        AudioTrack music = composition.getNarrationTrack();
        assertEquals(3, music.getSections().size());
        // Copies of the 4000 ms song are laid end to end; the third starts at 8001 and is cut to
        // end with the story at 11000.
        assertEquals(8001, music.getSections().get(2).getStart());
        assertEquals(11000, music.getSections().get(2).getEnd());

        // the sound of the video comes from track 0; track 1 holds photos only
        AudioTrack videoSound = composition.getAudioTrack(0);
        assertEquals(1, videoSound.getSections().size());
        // The video's sound starts with the video section at 6000, not at 7000, where the blend
        // into the video ends.
        assertEquals(6000, videoSound.getSections().get(0).getStart());
        assertNull(composition.getAudioTrack(1));

        // These are the middle of the first blend (3000–4000) and the middle of the photo–video
        // overlap (6000–7000).
        assertEquals(3500, composition.getTransitionMidpoint());
        assertEquals(6500, composition.getOverlapMidpoint());

        composition.trimTo(5500);
        VisualTrackSection video = composition.getVisualTrack(0).getSectionAt(4000);
        assertEquals(3000, video.getStart());
        assertEquals(5500, video.getEnd());
        // After trimming to 5500, the section covering 4000 on track 0 runs 3000–5500, and its
        // source range shrinks to the same 2500 ms.
        assertEquals(video.getSourceStart() + 2500, video.getSourceEnd());
    }
}
