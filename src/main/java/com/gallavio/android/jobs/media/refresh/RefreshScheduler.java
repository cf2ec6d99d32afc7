package com.gallavio.android.jobs.media.refresh;

import android.content.Context;
import android.os.Build;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.gallavio.analytics.Analytics;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.BatteryLevelController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshSchedulerI;
import com.gallavio.client.customization.Customization;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Schedules RefreshJob with at most one pending request per tag. The plugin ids and the forced
 * flag travel in the job extras.
 */
public class RefreshScheduler implements RefreshSchedulerI {

    private static final String LOG_TAG = RefreshScheduler.class.getSimpleName();

    public static RefreshScheduler from(Context context) {
        return new RefreshScheduler(context);
    }

    private final Context context;

    private RefreshScheduler(Context context) {
        // Keeps the application context so the scheduler does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(boolean startNow, boolean forced, Integer refreshablePluginId) {
        schedule(startNow, forced, toArrayList(refreshablePluginId));
    }

    @Override
    public void schedule(boolean startNow, boolean forced, List<Integer> refreshablePluginIds) {
        Log.info(LOG_TAG, () -> "Scheduling single refresh");

        sendAnalytics();

        Set<JobRequest> activeJobs = JobManager.instance().getAllJobRequestsForTag(RefreshJob.JOB_TAG_SINGLE);

        // An existing single request drops this call entirely, including its startNow, forced and
        // plugin values. A forced call is ignored while a non-forced one is waiting.
        if (activeJobs.size() > 0) {
            Log.info(LOG_TAG, () -> "There is already a single refresh request enqueued");
            return;
        }

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putIntArray(RefreshJob.JOB_EXTRA_REFRESHABLE_PLUGINS, toArray(refreshablePluginIds));
        extras.putBoolean(RefreshJob.JOB_EXTRA_FORCED, forced);

        JobRequest.Builder builder = new JobRequest.Builder(RefreshJob.JOB_TAG_SINGLE).
                setExtras(extras).
                setUpdateCurrent(false);

        if (startNow) {
            builder.startNow();
        } else {
            // Runs within 1 ms to 20 s, but only with a connection because requirements are
            // enforced. The startNow path has no network requirement.
            builder.setExecutionWindow(1L, 20000L);
            builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
            builder.setRequirementsEnforced(true);
        }

        builder.build().schedule();
    }

    @Override
    public void schedulePeriodic(ArrayList<Integer> refreshablePluginIds) {
        Log.info(LOG_TAG, () -> "Scheduling periodic refresh");

        sendAnalytics();

        Set<JobRequest> activeJobs = JobManager.instance().getAllJobRequestsForTag(RefreshJob.JOB_TAG_PERIODIC);
        if (activeJobs.size() > 0) {
            Log.info(LOG_TAG, () -> "There is already a periodic refresh request enqueued");
            return;
        }

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putIntArray(RefreshJob.JOB_EXTRA_REFRESHABLE_PLUGINS, toArray(refreshablePluginIds));
        // Periodic refreshes are never forced.
        extras.putBoolean(RefreshJob.JOB_EXTRA_FORCED, false);

        Customization customization = controller().getCustomization();

        // The auto sync period is configured in minutes
        int period = (int) TimeUnit.MINUTES.toMillis(customization.getAutoSyncPeriod());

        // Flex is 10% of the period
        int flex = (int) Math.round(period * 0.1);

        JobRequest.Builder builder = new JobRequest.Builder(RefreshJob.JOB_TAG_PERIODIC).
                setExtras(extras).
                setUpdateCurrent(true);

        builder.setPeriodic(period, flex);
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        builder.setRequirementsEnforced(true);
        builder.build().schedule();
    }

    private void sendAnalytics() {
        // The flag defaults to false. Until RefreshJob has run, every schedule call reports
        // background refresh as off, telling battery saver apart from other causes.
        boolean backgroundRefreshWorking = controller().getStore().get(RefreshJob.STORE_KEY_BACKGROUND_REFRESH_WORKING, boolean.class, false);

        if (!backgroundRefreshWorking) {
            BatteryLevelController.BatterySaverStatus batterySaverStatus = PlatformFactory.getBatteryLevelController().getBatterySaverStatus();

            if (BatteryLevelController.BatterySaverStatus.ON.equals(batterySaverStatus)) {
                Analytics.monitor.sendAppInfo(AppInfoKey.BACKGROUND_REFRESH, "false-batterysaveron");
                Analytics.monitor.sendAppInfo(AppInfoKey.USER_DEVICE, Build.MANUFACTURER + " " + Build.MODEL);
            } else {
                Analytics.monitor.sendAppInfo(AppInfoKey.BACKGROUND_REFRESH, String.valueOf(false));
                Analytics.monitor.sendAppInfo(AppInfoKey.USER_DEVICE, Build.MANUFACTURER + " " + Build.MODEL);
            }
        }
    }

    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // A null element throws NullPointerException on unboxing, so a null plugin id passed
            // to the single-id schedule fails here.
            result[i] = list.get(i);
        }
        return result;
    }

    private static ArrayList<Integer> toArrayList(Integer refreshablePluginId) {
        ArrayList<Integer> result = new ArrayList<>(1);
        result.add(refreshablePluginId);
        return result;
    }


    private Controller controller() {
        return AppInitializer.i(context).getController();
    }
}
