/*
 * Keeps one shared manager that decides whether cached sticker categories can be reused, downloads
 * fresh ones when needed, and then builds sticker groups from them. The cached categories, their
 * expiry time and a validity flag live in AppConfig. refresh either hands the cache to buildGroups
 * or starts a StickersDownloadTask. Its onDownloadCompleted callback stores the result and calls
 * buildGroups, whose StickersBuildTask ends in onGroupsBuilt; that publishes groups to
 * StickerRepository and moves the state to READY or ERROR. Listeners added through the static
 * methods hear each state change, but those methods do nothing until init has created the
 * instance.
 */
package com.altarel.IMP.stickers;

import android.content.Context;

import androidx.annotation.UiThread;

import com.altarel.IMP.activity.photocollageeditor.StickerRepository;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.IMP.stickers.tasks.StickersBuildTask;
import com.altarel.IMP.stickers.tasks.StickersDownloadTask;
import com.altarel.realtimes.StickerGroup;
import com.altarel.util.ConnectivityChangeReceiver;

import java.util.ArrayList;

/**
 * Updating cloud stickers.<br/>
 * Try to get categories from API.<br/>
 * All of them being stored in MediaLibrary in separate thread<br/>
 * Managing life cycle
 */
public class CloudStickersManager implements StickersDownloadTask.DownloadListener, StickersBuildTask.BuildListener {

    /**
     * Created only by init and cleared by destroy; the static methods synchronize on the class, so
     * two init calls can't create two managers.
     */
    private static CloudStickersManager instance;

    /**
     * Guards writes to state; onGroupsBuilt holds it across both the repository update and
     * setState (the lock is re-entrant), so READY is set in the same locked block that adds the
     * groups.
     */
    private final Object stateLock = new Object();
    /**
     * Not synchronized itself; attach and detach run under the class lock, and setState walks a
     * copy so a listener that removes itself during a callback does not disturb the loop.
     */
    private final ArrayList<StateListener> listeners = new ArrayList<>();
    /**
     * Volatile so that attach, running on another thread, reads the latest state without taking
     * stateLock.
     */
    private volatile State state;

    private StickersDownloadTask downloadTask;
    private StickersBuildTask buildTask;

    public enum State {
        PREPARING, READY, ERROR
    }

    public interface StateListener {
        @UiThread
        void onStateChanged(State newState);
    }

    /**
     * Starts refresh at once, so state stays PREPARING only until a task callback or a synchronous
     * ERROR moves it.
     */
    public CloudStickersManager(Context context) {
        state = State.PREPARING;
        refresh(context);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new CloudStickersManager(context);
        }
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.cancelTasks();
            instance = null;
        }
    }

    public static synchronized void addListener(StateListener listener) {
        if (instance != null) {
            instance.attach(listener);
        }
    }

    public static synchronized void removeListener(StateListener listener) {
        if (instance != null) {
            instance.detach(listener);
        }
    }

    private void detach(StateListener listener) {
        listeners.remove(listener);
    }

    private void attach(StateListener listener) {
        listeners.add(listener);
        // A late listener is told the current state straight away, e.g. READY if the groups were
        // built before it registered.
        listener.onStateChanged(state);
    }

    private void refresh(Context context) {
        log("refreshCloudStickers");
        ArrayList<StickerCategory> categories = (ArrayList<StickerCategory>) AppConfig.getObject("CloudStickersManager.prefs.cashedCategories", new ArrayList<StickerCategory>());
        // A stored expiry of 0, the default or the value written after a failed download, always
        // counts as expired.
        boolean isExpired = AppConfig.getLong("CloudStickersManager.prefs.expDate", 0) < System.currentTimeMillis();
        boolean isValid = !categories.isEmpty() && AppConfig.getBoolean("CloudStickersManager.prefs.isStructValid", false);
        // Fresh valid cache goes straight to building; otherwise offline with a valid cache builds
        // the stale one, offline without one gives ERROR, and online starts a download.
        if (!isValid || isExpired) {
            if (!ConnectivityChangeReceiver.isNetworkConnected(context)) {
                if (isValid) {
                    buildGroups(categories);
                } else {
                    setState(State.ERROR);
                }
                return;
            } else {
                // Cleared before downloading so a later refresh treats the cache as unusable until
                // onDownloadCompleted sets the flag back to true.
                AppConfig.putBoolean("CloudStickersManager.prefs.isStructValid", false);
                downloadTask = new StickersDownloadTask(this);
                // The cached list goes to the task so it can compare it with the newly loaded one
                // and skip the archive download when they match.
                downloadTask.execute(categories);
            }
        } else {
            buildGroups(categories);
        }
    }

    private void buildGroups(ArrayList<StickerCategory> categories) {
        log("buildStickerGroups");
        // Null or empty input calls onGroupsBuilt(null) on this thread, which sets ERROR without
        // starting a task.
        if (categories != null && !categories.isEmpty()) {
            buildTask = new StickersBuildTask(this);
            buildTask.execute(categories);
        } else {
            onGroupsBuilt(null);
        }
    }

    private void cancelTasks() {
        // Clearing listeners first means no callback reaches them after destroy; cancelled tasks
        // also skip their own listener calls in onPostExecute.
        listeners.clear();
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        if (buildTask != null) {
            buildTask.cancel(true);
            buildTask = null;
        }
    }

    @Override
    public void onDownloadCleared() {
        try {
            AppConfig.putObject("CloudStickersManager.prefs.cashedCategories", null);
            AppConfig.putBoolean("CloudStickersManager.prefs.isStructValid", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadCompleted(ArrayList<StickerCategory> categories, long expTime) {
        log("Completed download - " + (categories != null));
        // On success the expiry, list and validity flag are stored together; on failure expiry 0
        // forces a new download on the next refresh, and whatever cache is left is built instead,
        // ending in ERROR if it is empty.
        if (categories != null) {
            AppConfig.putLong("CloudStickersManager.prefs.expDate", expTime);
            AppConfig.putObject("CloudStickersManager.prefs.cashedCategories", categories);
            AppConfig.putBoolean("CloudStickersManager.prefs.isStructValid", true);
            buildGroups(categories);
        } else {
            AppConfig.putLong("CloudStickersManager.prefs.expDate", 0);
            buildGroups((ArrayList<StickerCategory>) AppConfig.getObject("CloudStickersManager.prefs.cashedCategories", new ArrayList<StickerCategory>()));
        }
        downloadTask = null;
    }

    @Override
    public void onGroupsBuilt(ArrayList<StickerGroup> groups) {
        log("Completed building - " + (groups != null ? groups.size() : "0"));

        // Any non-null list, even an empty one, yields READY; only null yields ERROR.
        if (groups != null) {
            synchronized (stateLock) {
                StickerRepository.addStickerGroups(groups);
                setState(State.READY);
            }
        } else {
            setState(State.ERROR);
        }

        buildTask = null;
    }

    private void setState(State newState) {
        synchronized (stateLock) {
            log("Update state - " + newState.name());
            state = newState;
        }
        // Iterates a snapshot so listeners added or removed during notification don't cause a
        // ConcurrentModificationException.
        for (StateListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(newState);
        }
    }

    private void log(String mess) {
    }

}
