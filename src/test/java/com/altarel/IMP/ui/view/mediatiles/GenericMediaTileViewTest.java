package com.altarel.IMP.ui.view.mediatiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/** A grid tile shows its media item, and the transfer observer shows and hides its progress bar. */
@RunWith(RobolectricTestRunner.class)
public class GenericMediaTileViewTest {
    private GenericMediaTileView tile;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlaceholderImages.loadResources(activity);
        // items look up their device, which the application sets up at start
        ApplicationHolder.getInstance().setApplication(activity.getApplication());
        DeviceManager.initialize(activity);
        tile = new GenericMediaTileView(activity);
        MediaItem item = new MediaItem();
        item.setMediaType(0x10000); // a photo
        item.setTitle("Beach");
        tile.setMediaEntity(item);
        tile.refresh();
        tile.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        tile.layout(0, 0, 200, 200);
    }

    @After
    public void tearDown() {
        DeviceManager.release();
    }

    @Test
    public void showsTheBoundItem() {
        assertEquals(R.id.photo_tile, tile.getId());
        MediaTileView info = null;
        for (int i = 0; i < tile.getChildCount(); i++) {
            if (tile.getChildAt(i) instanceof MediaTileView) {
                info = (MediaTileView) tile.getChildAt(i);
            }
        }
        assertEquals("Beach", info.getTitle());
        assertEquals(200, info.getRight());
        assertEquals(200, info.getBottom());
        tile.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    /** A grid's expand tile (the item under it bound with its collapsed section) draws. */
    @Test
    public void drawsAnExpandTile() {
        Section section = ReflectionHelpers.callConstructor(Section.class, ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "June"), ClassParameter.from(String.class, "June"));
        tile.setSection(section);
        tile.setExpandToMoreCount(13);
        tile.refresh();
        tile.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        tile.layout(0, 0, 200, 200);
        tile.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    /** The observer passes "hidden": false shows the bar along the tile's bottom, true hides it. */
    @Test
    public void progressBarFollowsTheHiddenFlag() {
        tile.setProgressBarVisible(false, false);
        tile.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        tile.layout(0, 0, 200, 200);
        assertEquals(View.VISIBLE, tile.getProgressView().getVisibility());
        assertEquals(200, tile.getProgressView().getBottom());
        assertEquals(200, tile.getProgressView().getWidth());

        tile.setProgressBarVisible(true, false);
        assertEquals(View.GONE, tile.getProgressView().getVisibility());
    }

    /** A transfer bar given its item while on screen shows the item's transfers: with none it hides. */
    @Test
    public void transferBarGivenAnItemOnScreenFollowsItsTransfers() {
        MediaTransferProgressView bar = new MediaTransferProgressView(tile.getContext());
        ((Activity) tile.getContext()).setContentView(bar);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        NotificationCenter.acquire();
        try {
            bar.setMediaEntity(tile.getMediaEntity());
            assertEquals(View.GONE, bar.getVisibility());
        } finally {
            NotificationCenter.release();
        }
    }

    /** Draws the tile's progress bar at the given size and returns where each text went. */
    private Map<String, Float> drawProgress(int width, int height) {
        Map<String, Float> drawn = new HashMap<>();
        tile.getProgressView().layout(0, 0, width, height);
        tile.getProgressView().draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.put(text, x);
            }
        });
        return drawn;
    }

    /** A percent with no status, too wide with the cancel X for a narrow bar, still draws. */
    @Test
    public void percentWithoutStatusDrawsInANarrowBar() {
        tile.setShouldShowCancelIcon(true);
        tile.setTransferPercentText("45%");
        assertTrue(drawProgress(20, 20).containsKey("45%"));
    }

    /** A waiting transfer's status and percent, a pixel too wide beside the cancel X, keep a smaller gap. */
    @Test
    public void statusAndPercentSlightlyTooWideShrinkTheirGap() {
        tile.setShouldShowCancelIcon(true);
        tile.setTransferStatusText("Waiting");
        tile.setTransferPercentText("45%");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(11); // mv_p_text_spec at mdpi; the padding is 6, the gap 3 and the X 8 (20 - 2 * 6)
        float status = paint.measureText("Waiting");
        float percent = paint.measureText("45%");
        int width = (int) Math.ceil(6 + status + 3 + percent + 8 + 6) - 1;
        float x = drawProgress(width, 20).get("45%");
        assertTrue(x > 6 + status && x + percent <= width - 6 - 8);
    }

    /** The percent follows the status text when a later status is shorter. */
    @Test
    public void percentFollowsAShorterStatus() {
        tile.setTransferStatusText("Waiting");
        tile.setTransferPercentText("45%");
        drawProgress(200, 20);
        tile.setTransferStatusText("Wait");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(11); // mv_p_text_spec at mdpi, after the padding 6; the gap is 3
        assertEquals(6 + paint.measureText("Wait") + 3, drawProgress(200, 20).get("45%"), 0.01f);
    }
}
