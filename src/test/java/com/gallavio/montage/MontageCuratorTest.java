package com.gallavio.montage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.VideoSegmentScore;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ClientProperty;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.local.GalleryPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.functional.Optional;
import com.gallavio.montage.factory.CurationInfoFactory;
import com.gallavio.montage.factory.MediaItemFactory;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MontageCuratorTest {

    private static Object allocate(Class<?> type) throws Exception {
        Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        return ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(type);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The Curator constructor is behind the key check: the try starts behind it. */
    @Test
    public void curateGivesTheLocalPhotosCurationInfoAsJsonThatReadsBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Controller controller = AppInitializer.i(activity).getController();
        File photo = new File(activity.getFilesDir(), "gallavio/local/Camera/photo.jpg");
        photo.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawRect(10, 10, 40, 50, paint);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        RefreshablePlugin gallery = controller.getRefreshablePluginManager().getRefreshablePlugin(GalleryPlugin.ID);
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(gallery));
        Tuple item = MediaMetadataUtils.findItemForLocalFile(photo, gallery.getMetadataTable());

        Curator curator = (Curator) allocate(Curator.class);
        set(curator, "mContext", activity);
        set(curator, "mDirectories", new ArrayList<File>());
        MontageCurator montageCurator = (MontageCurator) allocate(MontageCurator.class);
        set(montageCurator, "curator", curator);
        Optional<String> json = montageCurator.curate(item);

        assertTrue(json.isPresent());
        JSONObject info = new JSONObject(json.get());
        assertTrue(info.has("signature"));
        assertTrue(info.has("sharpness"));
        assertFalse(info.getBoolean("isnonpersonal"));
        // stored as the item's client property, the host reads it back into its next montage
        MediaMetadataUtils.updateClientProperty((Long) item.getKey(), gallery.getMetadataTable(), ClientProperty.CURATION_INFO, json.get());
        Tuple stored = MediaMetadataUtils.retrieveItemTuple((Long) item.getKey(), gallery.getMetadataTable());
        CurationInfo read = MediaItemFactory.createLocal(stored).get().getCurationInfo();
        assertEquals(Float.parseFloat(info.getString("score")), read.getScore(), 1e-6f);
        assertEquals(info.getString("signature"), read.getSignature().getCompactString());
    }

    @Test
    public void videoAndUnsignedPhotoCurationInfoRoundTripAndBadJsonGivesEmpty() {
        CurationInfo video = new CurationInfo(0.5f, new VideoSegmentScore[]{new VideoSegmentScore(1000L, 2500L, 0.75f)}, "2", false);
        String json = CurationInfoFactory.toJSONString(video, MediaType.VIDEO).get();

        CurationInfo read = CurationInfoFactory.toCurationInfo(json, "video").get();
        assertEquals(1, read.getSceneScores().length);
        assertEquals(1000L, read.getSceneScores()[0].getStartTime());
        assertEquals(2500L, read.getSceneScores()[0].getDuration());
        assertEquals(0.75f, read.getSceneScores()[0].getScore(), 1e-6f);
        assertFalse(CurationInfoFactory.toCurationInfo(json, "picture").isPresent());
        CurationInfo unsigned = new CurationInfo(null, 0.5f, 0.25f, 0f, "2", false);
        assertEquals(0.25f, CurationInfoFactory.toCurationInfo(CurationInfoFactory.toJSONString(unsigned, MediaType.PHOTO).get(), "picture").get().getSharpness(), 1e-6f);
        assertFalse(CurationInfoFactory.toCurationInfo("not json", "video").isPresent());
        assertFalse(CurationInfoFactory.toJSONString(null, MediaType.PHOTO).isPresent());
    }
}
