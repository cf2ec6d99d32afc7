package com.gallavio.android.jobs.media.refresh;

import android.os.Build;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.gallavio.analytics.Analytics;
import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.Log;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the refresh for both the single and the periodic tag. The result says whether the job
 * library should run the job again.
 */
public class RefreshJob extends Job {

    public static final String LOG_TAG = RefreshJob.class.getSimpleName();
    public static final String STORE_KEY_BACKGROUND_REFRESH_WORKING = "STORE_KEY_BACKGROUND_REFRESH_WORKING";

    public static final String JOB_EXTRA_FORCED = "JOB_EXTRA_FORCED";
    public static final String JOB_EXTRA_REFRESHABLE_PLUGINS = "JOB_EXTRA_REFRESHABLE_PLUGINS";
    public static final String JOB_TAG_SINGLE = "SingleRefreshJob";
    public static final String JOB_TAG_PERIODIC = "PeriodicRefreshJob";

    /**
     * This one thread is shared by every RefreshJob instance. Refreshes from overlapping single
     * and periodic jobs therefore run one at a time.
     */
    private static final ExecutorService singleThread = Executors.newFixedThreadPool(1);

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        Analytics.monitor.sendAppInfo(AppInfoKey.BACKGROUND_REFRESH, String.valueOf(true));
        Analytics.monitor.sendAppInfo(AppInfoKey.USER_DEVICE, Build.MANUFACTURER + " " + Build.MODEL);

        // RefreshScheduler.sendAnalytics reads this flag and reports background refresh as not
        // working until a job has run. It is set to true here and never reset.
        controller().getStore().put(STORE_KEY_BACKGROUND_REFRESH_WORKING, true);

        try {
            // This blocks the job thread until the refresh finishes. A true result maps to
            // RESCHEDULE and false to SUCCESS. An exception thrown by the refresh propagates out
            // of onRunJob.
            return Single.fromCallable(() -> refresh(params))
                    .subscribeOn(Schedulers.from(singleThread))
                    .blockingGet() ?
                    Result.RESCHEDULE :
                    Result.SUCCESS;
        } finally {
            // Logged even when the refresh throws.
            Log.info(LOG_TAG, () -> String.format("Job with tag '%s' completed", params.getTag()));
        }
    }

    private boolean refresh(@NonNull Params params) {
        Log.info(LOG_TAG, () -> String.format("Refresh request for tag '%s' started", params.getTag()));
        try {
            return controller().getRefreshTrigger().refresh(getForced(params), refreshablePlugins(params));
        } finally {
            Log.info(LOG_TAG, () -> String.format("Refresh request for tag '%s' completed", params.getTag()));
        }
    }

    /**
     * A missing extra means a non-forced refresh.
     */
    private boolean getForced(@NonNull Params params) {
        return params.getExtras().getBoolean(JOB_EXTRA_FORCED, false);
    }

    private List<RefreshablePlugin> refreshablePlugins(@NonNull Params params) {
        ArrayList<RefreshablePlugin> result = new ArrayList<>();

        // Both scheduling paths in RefreshScheduler always store this extra. The loop relies on it
        // being present.
        int[] refreshablePluginIds = params.getExtras().getIntArray(JOB_EXTRA_REFRESHABLE_PLUGINS);
        for (int id : refreshablePluginIds) {
            result.add(controller().getRefreshablePluginManager().getRefreshablePlugin(id));
        }

        return result;
    }

    private Controller controller() {
        return AppInitializer.i(getContext()).getController();
    }
}
