// Example host: the launcher of this build, standing for the cloud gallery app that loads the glue.
// At start it does the host's part: the host's Controller (AppInitializer), the JobManager with a
// JobCreator for RefreshJob, a first scan of the gallery and the periodic refresh, and
// MontagePlayer.initialize with the host's Hj128I, whose result it shows. Its buttons make the
// host's calls into the glue; results of the player and shared stories go to the glue as well.
package com.gallavio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadViewController;
import com.gallavio.android.jobs.media.refresh.RefreshJob;
import com.gallavio.android.jobs.media.refresh.RefreshScheduler;
import com.gallavio.android.mediatype.NativeFolderThumbnailView;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Hj128I;
import com.gallavio.client.controller.IMontagePlayer;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.local.GalleryPlugin;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.montage.MontagePlayer;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExampleHostActivity extends Activity {

    private static final JobCreator JOB_CREATOR = tag ->
            RefreshJob.JOB_TAG_SINGLE.equals(tag) || RefreshJob.JOB_TAG_PERIODIC.equals(tag) ? new RefreshJob() : null;

    private Controller controller;
    private IMontagePlayer montagePlayer;
    private TextView status;
    private LinearLayout thumbnails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = AppInitializer.i(this).getController();
        JobManager jobManager = JobManager.create(this);
        jobManager.removeJobCreator(JOB_CREATOR);
        jobManager.addJobCreator(JOB_CREATOR);
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(gallery()));
        RefreshScheduler.from(this).schedulePeriodic(new ArrayList<>(Collections.singletonList(GalleryPlugin.ID)));

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Cloud gallery (example host)");
        title.setTextSize(20);
        screen.addView(title);
        status = new TextView(this);
        screen.addView(status);
        addButton(screen, "Play a label", this::playLabel);
        addButton(screen, "Play a selection", this::playSelection);
        addButton(screen, "Schedule a refresh", this::scheduleRefresh);
        addButton(screen, "Show a folder thumbnail", this::showFolderThumbnail);
        thumbnails = new LinearLayout(this);
        screen.addView(thumbnails);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);

        try {
            MontagePlayer.initialize(getApplication(), new Hj128I());
            show("MontagePlayer.initialize: RealTimes SDK ready");
        } catch (IllegalArgumentException e) {
            show("MontagePlayer.initialize: " + e + (e.getCause() != null ? "\n  caused by " + e.getCause() : ""));
        }
        montagePlayer = MontagePlayer.from(this);
        if (MontagePlayer.handleShareIntent(getIntent())) {
            show("Importing the shared story");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        montagePlayer.onActivityResult(requestCode, resultCode, data);
    }

    private void addButton(ViewGroup screen, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        screen.addView(button);
    }

    private void show(String line) {
        status.append((status.length() > 0 ? "\n" : "") + line);
    }

    private RefreshablePlugin gallery() {
        return controller.getRefreshablePluginManager().getRefreshablePlugin(GalleryPlugin.ID);
    }

    private List<Tuple> galleryItems() {
        List<Tuple> items = new ArrayList<>();
        try {
            QueryResult result = gallery().createDetailedMediaOrderedView(gallery().getMetadataTable())
                    .getItems(null, null, null, null, null, null, null, null);
            while (result.hasMoreElements()) {
                items.add(result.nextElement());
            }
            result.close();
        } catch (IOException e) {
            show("Gallery: " + e);
        }
        return items;
    }

    /** Plays the first of the account's labels. */
    private void playLabel() {
        List<Label> labels = controller.getLabels().getLabels();
        if (labels.isEmpty()) {
            show("Play a label: the account has no labels");
            return;
        }
        show("Play a label: " + labels.get(0).getName());
        montagePlayer.play(labels.get(0));
    }

    /** Plays a selection of the gallery's items (at most the first 100). */
    private void playSelection() {
        List<Long> ids = new ArrayList<>();
        for (Tuple item : galleryItems()) {
            if (ids.size() < 100) {
                ids.add((Long) item.getKey());
            }
        }
        show("Play a selection of " + ids.size() + " items: " + montagePlayer.playAdHoc(ids, gallery()));
    }

    private void scheduleRefresh() {
        RefreshScheduler.from(this).schedule(true, true, GalleryPlugin.ID);
        show("Schedule a refresh: " + JobManager.instance().getAllJobRequestsForTag(RefreshJob.JOB_TAG_SINGLE).size()
                + " single refresh pending");
    }

    /** Shows the thumbnail of the first item's native folder. */
    private void showFolderThumbnail() {
        List<Tuple> items = galleryItems();
        if (items.isEmpty()) {
            show("Show a folder thumbnail: the gallery is empty");
            return;
        }
        NativeFolderThumbnailView view = new NativeFolderThumbnailView(this,
                new AndroidChronologicalSelectiveUploadViewController(gallery().getMetadataTable()));
        view.setItemMetadata(new MetadataItem(items.get(0)), new ThumbnailView.BindToken());
        thumbnails.addView(view.getView());
    }
}
