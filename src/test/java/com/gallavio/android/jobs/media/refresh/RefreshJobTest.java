package com.gallavio.android.jobs.media.refresh;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.gallavio.analytics.Analytics;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.local.GalleryPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshJobTest {

    private Application app;
    private Controller controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = AppInitializer.i(app).getController();
        JobManager.create(app).addJobCreator(tag -> tag.equals(RefreshJob.JOB_TAG_SINGLE) || tag.equals(RefreshJob.JOB_TAG_PERIODIC) ? new RefreshJob() : null);
        JobManager.instance().cancelAll();
    }

    @Test
    public void scheduledRefreshJobScansTheGalleryAndMarksBackgroundRefreshWorking() throws Exception {
        File photo = new File(app.getFilesDir(), "gallavio/local/Camera/a.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2});

        RefreshScheduler.from(app).schedule(false, true, GalleryPlugin.ID);
        assertEquals("false", Analytics.monitor.appInfo.get(AppInfoKey.BACKGROUND_REFRESH));
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(RefreshJob.JOB_TAG_SINGLE).iterator().next();

        Job.Result result = new JobProxy.Common(app, new JobCat("test"), request.getJobId()).executeJobRequest(request, null);

        assertEquals(Job.Result.SUCCESS, result);
        assertNotNull(MediaMetadataUtils.findItemForLocalFile(photo, controller.getRefreshablePluginManager()
                .getRefreshablePlugin(GalleryPlugin.ID).getMetadataTable()));
        assertTrue(controller.getStore().get(RefreshJob.STORE_KEY_BACKGROUND_REFRESH_WORKING, boolean.class, false));
    }

    @Test
    public void aPendingSingleRequestDropsLaterOnes() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        RefreshScheduler.from(app).schedule(false, false, GalleryPlugin.ID);
        assertEquals("false-batterysaveron", Analytics.monitor.appInfo.get(AppInfoKey.BACKGROUND_REFRESH));
        RefreshScheduler.from(app).schedule(true, true, new ArrayList<>(Collections.singletonList(GalleryPlugin.ID)));

        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(RefreshJob.JOB_TAG_SINGLE).size());
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(RefreshJob.JOB_TAG_SINGLE).iterator().next();
        assertFalse(request.getExtras().getBoolean(RefreshJob.JOB_EXTRA_FORCED, true));
        assertEquals(JobRequest.NetworkType.CONNECTED, request.requiredNetworkType());
    }

    @Test
    public void periodicRefreshRunsEveryAutoSyncPeriodWithTenPercentFlex() {
        RefreshScheduler.from(app).schedulePeriodic(new ArrayList<>(Collections.singletonList(GalleryPlugin.ID)));

        JobRequest request = JobManager.instance().getAllJobRequestsForTag(RefreshJob.JOB_TAG_PERIODIC).iterator().next();
        assertEquals(TimeUnit.MINUTES.toMillis(60), request.getIntervalMs());
        assertEquals(TimeUnit.MINUTES.toMillis(6), request.getFlexMs());
        assertFalse(request.getExtras().getBoolean(RefreshJob.JOB_EXTRA_FORCED, true));
    }
}
