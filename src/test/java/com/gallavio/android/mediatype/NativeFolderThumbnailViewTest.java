package com.gallavio.android.mediatype;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadViewController;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.local.GalleryPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeFolderThumbnailViewTest {

    private MetadataItem item;

    private NativeFolderThumbnailView bind(ThumbnailView.BindToken token) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Controller controller = AppInitializer.i(activity).getController();
        File local = new File(activity.getFilesDir(), "gallavio/local");
        for (String path : new String[]{"Camera/a.jpg", "Camera/b.mp4", "Camera/notes.txt", "Camera/c.png", "Screenshots/d.png"}) {
            new File(local, path).getParentFile().mkdirs();
            Files.write(new File(local, path).toPath(), new byte[]{1});
        }
        GalleryPlugin gallery = (GalleryPlugin) controller.getRefreshablePluginManager().getRefreshablePlugin(GalleryPlugin.ID);
        controller.getRefreshTrigger().refresh(false, Collections.singletonList(gallery));
        Table table = gallery.getMetadataTable();
        NativeFolderThumbnailView view = new NativeFolderThumbnailView(activity, new AndroidChronologicalSelectiveUploadViewController(table));
        item = new MetadataItem(MediaMetadataUtils.findItemForLocalFile(new File(local, "Camera/c.png"), table));
        view.setItemMetadata(item, token);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static TextView find(View view, String id) {
        return view.findViewById(view.getResources().getIdentifier(id, "id", view.getContext().getPackageName()));
    }

    private static String text(View view, String id) {
        return find(view, id).getText().toString();
    }

    @Test
    public void showsFolderNameAndItsItemCount() throws Exception {
        View view = bind(new ThumbnailView.BindToken()).getView();
        assertEquals("Camera", text(view, "native_folder_name"));
        assertEquals("3", text(view, "native_folder_files_counter"));
    }

    @Test
    public void staleBindingHidesTheTextsUntilTheNextBinding() throws Exception {
        ThumbnailView.BindToken token = new ThumbnailView.BindToken();
        token.invalidate();
        NativeFolderThumbnailView thumbnail = bind(token);
        View view = thumbnail.getView();
        assertEquals(View.GONE, find(view, "native_folder_name").getVisibility());
        assertEquals(View.GONE, find(view, "native_folder_files_counter").getVisibility());
        // the recycled view shows its next item's texts again
        thumbnail.setItemMetadata(item, new ThumbnailView.BindToken());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, find(view, "native_folder_name").getVisibility());
        assertEquals(View.VISIBLE, find(view, "native_folder_files_counter").getVisibility());
    }
}
