/*
 * Tests that a pending download event survives an EventTracker restart through its event log, and
 * checks the quality label picked for a video. initialize starts the tracker and opts the
 * analytics client out before any event is tracked. The download test tracks two steps, releases
 * the tracker, starts it again and finishes the event. The quality test sets sizes and bitrates on
 * items and reads the chosen VideoQuality.
 */
package com.altarel.IMP.eventtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altarel.IMP.activity.video.VideoQuality;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Event tracking with its event log, and the quality label of a video. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApplicationHolder.getInstance().setApplication(app);
        // The device manager is started for every test and released after it.
        DeviceManager.initialize(app);
    }

    @After
    public void tearDown() {
        DeviceManager.release();
    }

    private void initialize() {
        EventTracker.initialize(app);
        // nothing leaves this machine
        MixpanelAPI.getInstance(app, EventTracker.getInstance().getMixpanelToken()).optOutTracking();
    }

    @Test
    public void pendingDownloadEventSurvivesARestartUntilItEnds() {
        MediaItem item = new MediaItem();
        item.setGlobalPersistentID("gpid:song");
        item.setDeviceID("local");
        item.setMediaType(1);

        initialize();
        // The event key joins the item's global id, the word Download and the device id:
        // gpid:song, Download and local.
        assertNotNull(EventTracker.getInstance().startEvent("gpid:songDownloadlocal"));
        EventTracker.getInstance().trackDownload(item, 2);
        EventTracker.getInstance().trackDownload(item, 3);
        // Releasing the tracker while the event is still pending writes the event_log file checked
        // next.
        EventTracker.release();

        assertTrue(app.getFileStreamPath("event_log").exists());
        initialize();
        Event event = EventTracker.getInstance().findEvent("gpid:songDownloadlocal");
        assertNotNull(event);
        // After the restart the event holds the last status it was given before release, 3.
        assertEquals(3, event.getStatus());
        EventTracker.getInstance().trackDownload(item, 4);
        // Status 4 ends the download event, and it is no longer found afterwards.
        assertNull(EventTracker.getInstance().findEvent("gpid:songDownloadlocal"));
        EventTracker.release();
    }

    @Test
    public void videoQualityFollowsTheShorterSideAndTheCameraBitrate() {
        MediaItem camera = new MediaItem();
        camera.setDeviceID("android_camera");
        camera.setVideoWidth(854);
        camera.setVideoHeight(480);
        // The camera device id and a 3,000,000 bitrate at 854x480 give ENHANCED; at 1,000,000 the
        // same size gives STANDARD.
        camera.setValueForProperty(3_000_000, MediaItem.videoBitrate);
        assertEquals(VideoQuality.ENHANCED, VideoQuality.fromMediaItem(camera));
        camera.setValueForProperty(1_000_000, MediaItem.videoBitrate);
        assertEquals(VideoQuality.STANDARD, VideoQuality.fromMediaItem(camera));

        MediaItem other = new MediaItem();
        other.setVideoWidth(1080);
        other.setVideoHeight(1920);
        // This item has no camera device id; its shorter side is 1080 whether portrait or
        // landscape, which gives HD1080.
        assertEquals(VideoQuality.HD1080, VideoQuality.fromMediaItem(other));
        assertEquals("HD 1080p", VideoQuality.HD1080.toString());
    }
}
