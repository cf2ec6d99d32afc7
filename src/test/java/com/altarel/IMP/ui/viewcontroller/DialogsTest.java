/*
 * Robolectric tests that open each dialog, run the paused main looper so posted work happens,
 * click a view found by id, run the looper again, and check what a completion handler or listener
 * recorded. setUp acquires the NotificationCenter and registers the application and a fresh
 * FragmentActivity with ApplicationHolder before any test shows a dialog. tearDown dismisses
 * whatever is still active before releasing the NotificationCenter. Handler results collect in one
 * list per test instance, so each assertion compares the full sequence of calls.
 */
package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.IMP.ui.viewcontroller.prompts.ExitNarrationPrompt;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The dialogs the editors open: alert, prompt, coach mark, toast and progress. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private FragmentActivity activity;
    /**
     * Completion results in call order; JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Paired with the release in tearDown.
        NotificationCenter.acquire();
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Registered after setup(), so the activity is already created, started and resumed when a
        // test shows a dialog.
        ApplicationHolder.getInstance().setActivity(activity);
    }

    @After
    public void tearDown() {
        // Dismissing comes first, so a dialog left open by a failed assertion does not carry into
        // the next test; the notification center is released only after that.
        ViewController.dismissActiveDialogs();
        NotificationCenter.release();
    }

    private ViewController.PresentationCompletionHandler recorder() {
        // Each call appends its result code, so a handler that fired twice would show up as a
        // longer list and fail the equality checks.
        return (vc, result) -> results.add(result);
    }

    /**
     * A popover lives in its own window, outside the activity's view tree, so the views of every
     * attached window are read from the hidden WindowManagerGlobal through reflection.
     */
    private static List<View> windowViews() {
        try {
            Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
            return ReflectionHelpers.callInstanceMethod(global, "getWindowViews");
        } catch (ClassNotFoundException e) {
            // A missing class turns into a test failure rather than an empty list.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs every task queued on the paused main looper; without it, posted show, click and
        // dismiss work would not have run when the assertions read state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertWithTwoButtonsReportsTheTappedButton() {
        AlertViewController.show("Save failed", "\"Trip\" was not saved.", "Retry", "Cancel", null, recorder());
        idle();
        View content = ViewController.getActiveDialog().getContentView();
        assertEquals("Save failed", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertEquals("Cancel", ((TextView) content.findViewById(R.id.negative)).getText().toString());

        // Tapping the positive button ("Retry") records 1, and afterwards no dialog is active.
        content.findViewById(R.id.positive).performClick();
        idle();
        assertEquals(List.of(1), results);
        assertEquals(null, ViewController.getActiveDialog());
    }

    @Test
    public void exitNarrationPromptReportsTheChoiceValueOrCancel() {
        final List<Integer> selections = new ArrayList<>();
        // With true the prompt lists two choices, and tapping the first records 1.
        new ExitNarrationPrompt(true).setListener(selections::add);
        idle();
        LinearLayout items = (LinearLayout) ViewController.getActiveDialog().getContentView().findViewById(R.id.itemList);
        assertEquals(2, items.getChildCount());
        items.getChildAt(0).performClick();
        idle();
        assertEquals(List.of(1), selections);

        // With false only one choice is listed; dismissing without choosing records 2, so the list
        // becomes [1, 2].
        new ExitNarrationPrompt(false).setListener(selections::add);
        idle();
        items = (LinearLayout) ViewController.getActiveDialog().getContentView().findViewById(R.id.itemList);
        assertEquals(1, items.getChildCount());
        ViewController.getActiveDialog().dismiss();
        idle();
        assertEquals(List.of(1, 2), selections);
    }

    @Test
    public void coachMarkShowsAtTheAnchorAndReportsAUserDismissal() {
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(100, 50));
        // The anchor is a 100 x 50 child set as the content view and laid out by the idle below
        // before the popover uses it.
        activity.setContentView(root);
        idle();
        final List<String> events = new ArrayList<>();
        CoachMarkPopover popover = new CoachMarkPopover();
        popover.setTitleResId(R.string.select_scenes);
        popover.setBodyResId(R.string.realtimes_coach_mark_popup_body_text);
        popover.show(anchor, new CoachMarkPopover.CompletionHandler() {
            @Override
            public void coachmarkPopupDidShow() {
                events.add("shown");
            }

            @Override
            public void coachmarkPopupDidDismiss(boolean dismissedByUser) {
                events.add("dismissed " + dismissedByUser);
            }
        });
        idle();
        assertTrue(popover.isShowing());
        View button = null;
        // Only the first view with the dismiss button's id is kept while the windows are searched.
        for (View window : windowViews()) {
            if (button == null) button = window.findViewById(R.id.coach_mark_popup_btn_dismiss);
        }
        assertNotNull(button);
        // the whole tip shows: every line of the body and the button fit in the popover
        TextView body = ((View) button.getParent()).findViewById(R.id.coach_mark_popup_body_text);
        // The text's layout height being no taller than the view means no line of the body is cut
        // off.
        assertTrue(body.getLayout().getHeight() <= body.getHeight());
        assertTrue(button.getHeight() > 0 && button.getBottom() <= ((View) button.getParent()).getHeight());
        button.performClick();
        idle();
        assertFalse(popover.isShowing());
        assertEquals(List.of("shown", "dismissed true"), events);
    }

    @Test
    public void toastHelperShowsAMessageOnceWithinFourSeconds() {
        ToastHelper.showOnce(activity, R.string.select_scenes);
        ToastHelper.showOnce(activity, R.string.select_scenes);
        // Both calls run back to back with no looper idling in between, so only the first produces
        // a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void progressDialogShowsThePercentageAndCancelsWithZero() {
        ProgressDialogViewController progress = new ProgressDialogViewController();
        progress.setTitle("Saving");
        progress.setMaxProgress(50);
        progress.showModal(recorder());
        idle();
        // With a maximum of 50, progress 37 gives 37 / 50 = 74%, the text checked below; tapping
        // cancel then records 0.
        progress.setProgress(37);
        idle();
        View content = progress.getContentView();
        assertEquals("74%", ((TextView) content.findViewById(R.id.percentage_text)).getText().toString());
        ((Button) content.findViewById(R.id.cancel_button)).performClick();
        idle();
        assertEquals(List.of(0), results);
    }
}
