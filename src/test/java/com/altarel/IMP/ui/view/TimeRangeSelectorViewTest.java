package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The trimmer's range selector: dragging a handle moves that end of the range and tells the delegate. */
@RunWith(RobolectricTestRunner.class)
public class TimeRangeSelectorViewTest {
    private static final long SECOND = 1000000000L;

    private TimeRangeSelectorView view;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        view = new TimeRangeSelectorView(RuntimeEnvironment.getApplication());
        view.setMaximumDuration(10 * SECOND);
        view.setTimeRangeStart(2 * SECOND);
        view.setTimeRangeStop(8 * SECOND);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 300);
        view.setDelegate(new TimeRangeSelectorView.TimeRangeSelectorDelegate() {
            public void onTimeRangeChangeStarted(TimeRangeSelectorView sender) { calls.add("started"); }
            public void onTimeRangeChanged(TimeRangeSelectorView sender, long start, long stop) { calls.add("changed"); }
            public void onTimeRangeChangeEnded(TimeRangeSelectorView sender) { calls.add("ended"); }
            public void onRangeBodyTapped(TimeRangeSelectorView sender) { }
            public void onThumbnailLoadRequested(TimeRangeSelectorView sender, Object cookie, long time, int w, int h) { }
            public void onThumbnailLoadCancelled(TimeRangeSelectorView sender, Object cookie) { }
        });
    }

    private void drag(int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        int y = 250;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // the drag starts once the finger leaves the 8 px slop, and measures from there
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, fromX + 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The left handle sits near x = 200 (2 s of 10 s); dragged 200 px right of the slop it lands near 4 s. */
    @Test
    public void draggingTheLeftHandleMovesTheStartOnly() {
        drag(195, 405);
        long start = view.getTimeRangeStart();
        assertTrue("start " + start, start > 3800000000L && start < 4300000000L);
        assertEquals(8 * SECOND, view.getTimeRangeStop());
        assertEquals("started", calls.get(0));
        assertEquals("changed", calls.get(1));
        assertEquals("ended", calls.get(calls.size() - 1));
    }

    /** A minimum duration stops the left handle short of the stop instead of swapping handles. */
    @Test
    public void minimumDurationKeepsTheHandlesApart() {
        view.setMinimumTimeRangeDuration(SECOND);
        drag(205, 950);
        assertEquals(7 * SECOND, view.getTimeRangeStart());
        assertEquals(8 * SECOND, view.getTimeRangeStop());
    }

    /** Without a minimum, dragging the left handle past the stop hands the drag to the right handle. */
    @Test
    public void draggingPastTheStopSwapsHandles() {
        view.setMinimumTimeRangeDuration(0);
        drag(205, 990);
        // the start stays where the left handle was; the finger now moves the stop
        assertTrue(view.getTimeRangeStart() < 2100000000L);
        assertTrue(view.getTimeRangeStop() > 9500000000L);
    }

}
