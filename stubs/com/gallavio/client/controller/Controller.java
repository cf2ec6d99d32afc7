// Host stand-in: the host's central object, made by AppInitializer. It holds the gallery plugin
// (id 2048) over an in-memory SQLite table, whose device media is the folder <home>/local and whose
// server is the folder <home>/remote (item JSON and labels.json, see SapiRemoteItemsRetriever and
// Labels); <home> is the system property gallavio.home, else files/gallavio of the app.
package com.gallavio.client.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.local.GalleryPlugin;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Controller {

    private static Controller instance;

    private final Context context;
    private final GalleryPlugin galleryPlugin;
    private final Labels labels;
    private final DisplayManager displayManager;
    private final Localization localization = new Localization();
    private final RefreshablePluginManager refreshablePluginManager = new RefreshablePluginManager();
    private final PendingUploadRepository pendingUploadRepository = new PendingUploadRepository();
    private final Store store;
    private final RefreshTrigger refreshTrigger = new RefreshTrigger();
    private final Customization customization = new Customization();

    public Controller(Context context) {
        this.context = context;
        File home = new File(System.getProperty("gallavio.home", new File(context.getFilesDir(), "gallavio").getPath()));
        galleryPlugin = new GalleryPlugin(SQLiteDatabase.create(null), new File(home, "local"), new File(home, "remote"));
        labels = new Labels(new File(home, "remote"));
        displayManager = new DisplayManager(context);
        store = new Store(context.getSharedPreferences("gallavio_store", Context.MODE_PRIVATE));
        instance = this;
    }

    public static Controller getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public DisplayManager getDisplayManager() {
        return displayManager;
    }

    public Localization getLocalization() {
        return localization;
    }

    public RefreshablePluginManager getRefreshablePluginManager() {
        return refreshablePluginManager;
    }

    public Labels getLabels() {
        return labels;
    }

    public MediaUtils getMediaUtils() {
        return new MediaUtils(context);
    }

    public PendingUploadRepository getPendingUploadRepository() {
        return pendingUploadRepository;
    }

    public Store getStore() {
        return store;
    }

    public RefreshTrigger getRefreshTrigger() {
        return refreshTrigger;
    }

    public Customization getCustomization() {
        return customization;
    }

    public class RefreshablePluginManager {
        /** The plugin with this id, or null for an id the host does not have. */
        public RefreshablePlugin getRefreshablePlugin(int id) {
            return id == galleryPlugin.getId() ? galleryPlugin : null;
        }
    }

    /** The uploads waiting to be sent, in the order they were queued. */
    public static class PendingUploadRepository {
        private final List<PendingUpload> uploads = new ArrayList<>();

        public synchronized void insert(PendingUpload upload) {
            uploads.add(upload);
        }

        public synchronized List<PendingUpload> getAll() {
            return new ArrayList<>(uploads);
        }
    }

    /** The host's key-value settings, kept in SharedPreferences. */
    public static class Store {
        private final SharedPreferences preferences;

        Store(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void put(String key, Object value) {
            SharedPreferences.Editor editor = preferences.edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                editor.putLong(key, ((Number) value).longValue());
            } else {
                editor.putString(key, value == null ? null : value.toString());
            }
            editor.commit();
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type, T defaultValue) {
            if (!preferences.contains(key)) {
                return defaultValue;
            }
            if (type == boolean.class || type == Boolean.class) {
                return (T) Boolean.valueOf(preferences.getBoolean(key, false));
            }
            if (type == long.class || type == Long.class) {
                return (T) Long.valueOf(preferences.getLong(key, 0L));
            }
            return (T) preferences.getString(key, null);
        }
    }

    /** Refreshes the given plugins from their sources. */
    public static class RefreshTrigger {
        /**
         * Returns true when a plugin could not be refreshed, so the refresh should run again.
         * Null plugins (unknown ids) are skipped.
         */
        public boolean refresh(boolean forced, List<RefreshablePlugin> plugins) {
            boolean retry = false;
            for (RefreshablePlugin plugin : plugins) {
                if (plugin != null && !plugin.refresh(forced)) {
                    retry = true;
                }
            }
            return retry;
        }
    }
}
