/*
 * Builds Story objects from MediaItems carrying hand-made CurationInfo. It checks them through
 * hero selection, scene selection, a byte round trip via StoryProxyConverter and StoryProxy, and a
 * conversion from proxy back to Story. A second test reads a shared video back out of a send
 * Intent. item() gives photos a Signature and videos one scored scene, so both forms of
 * CurationInfo go through serialisation.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Jobs 4 and 5: the Story object API with its proxies, and the shared story video of a send intent. */
@RunWith(RobolectricTestRunner.class)
public class StoryApiTest {

    /**
     * Items are a minute apart in creation time and have distinct file URIs; a video lasts 8000 ms
     * and has one scored scene of 5000 ms starting at 1000 ms, which the round trip checks by its
     * duration.
     */
    private static MediaItem item(MediaType type, int n, float score) {
        MediaItem item = new MediaItem(type, "item" + n);
        item.setCreationDate(new Date(1_600_000_000_000L + n * 60000L));
        item.setAssetUri(Uri.parse("file:///sdcard/DCIM/item" + n));
        item.setDuration(type == MediaType.VIDEO ? 8000 : 0);
        item.setCurationInfo(type == MediaType.VIDEO
                ? new CurationInfo(score, new VideoSegmentScore[] {new VideoSegmentScore(1000, 5000, score)}, "1c", false)
                : new CurationInfo(new Signature(signature(n)), score, score, 0f, "1c", false));
        return item;
    }

    /** Far apart signatures, so no photo counts as a duplicate of another. */
    private static byte[] signature(int n) {
        byte[] bytes = new byte[8];
        java.util.Arrays.fill(bytes, (byte) (n == 1 ? 0x00 : n == 2 ? 0xFF : 0x0F));
        return bytes;
    }

    @Test
    public void storyKeepsHeroesScenesAndThemeThroughBytesAndProxies() throws Exception {
        // The photos score 1.5, 0.8 and 1.2 and the video 0.9; three heroes are asked for, and the
        // video must be among them.
        List<MediaItem> items = Arrays.asList(item(MediaType.PHOTO, 1, 1.5f), item(MediaType.PHOTO, 2, 0.8f),
                item(MediaType.VIDEO, 3, 0.9f), item(MediaType.PHOTO, 4, 1.2f));
        Story story = new Story(StoryType.HOME_EVENT, items, "Summer");
        story.autoSelectHeroItems(3);
        List<MediaItem> heroes = story.getHeroItems();
        assertEquals(3, heroes.size());
        assertTrue(heroes.contains(items.get(2)));

        // One 4000 ms scene of the video, starting at 1000 ms, is selected.
        story.setSelectedScenes(Arrays.asList(new Scene(items.get(2), 1000, 4000)));
        assertEquals(3, story.getScenes().size());
        assertEquals(1, story.getSelectedScenes().size());

        // The story goes to a proxy, to bytes and back, and must keep its title, its identifier,
        // the selected scene and the video's nested scene score.
        Story copy = Story.fromBytes(StoryProxyConverter.fromStory(story).toBytes());
        assertEquals("Summer", copy.getTitle());
        assertEquals(story.getIdentifier(), copy.getIdentifier());
        assertEquals(3, copy.getMediaItems().size());
        Scene scene = copy.getSelectedScenes().get(0);
        assertEquals("item3", scene.getMediaItem().getIdentifier());
        assertEquals(1000, scene.getStartTime());
        assertEquals(4000, scene.getDuration());
        assertEquals(MediaType.VIDEO, scene.getMediaItem().getMediaType());
        assertEquals(5000, scene.getMediaItem().getCurationInfo().getSceneScores()[0].getDuration());

        StoryProxy proxy = StoryProxyConverter.fromStory(copy);
        assertEquals(copy.getIdentifier(), StoryProxyConverter.toStory(proxy).getIdentifier());
    }

    @Test
    public void sharedStoryVideoComesFromASendIntent() {
        ArrayList<MediaItemProxy> videos = new ArrayList<>();
        videos.add(item(MediaType.VIDEO, 7, 1f).toProxy());
        Bundle bundle = new Bundle();
        // The proxy list sits in a Bundle under "SharedStory", and that Bundle goes into the
        // intent under the same key.
        bundle.putSerializable("SharedStory", videos);
        Intent send = new Intent(Intent.ACTION_SEND).putExtra("SharedStory", bundle);

        MediaItem shared = StoryUtil.getSharedStoryVideo(send);
        assertEquals("item7", shared.getIdentifier());
        assertEquals(MediaType.VIDEO, shared.getMediaType());
        // The same extras on ACTION_VIEW give null, so only a send intent yields the video.
        assertNull(StoryUtil.getSharedStoryVideo(new Intent(Intent.ACTION_VIEW).putExtra("SharedStory", bundle)));
    }
}
