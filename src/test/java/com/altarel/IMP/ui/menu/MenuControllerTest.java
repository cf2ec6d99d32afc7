/*
 * Tests MenuController showing a Menu in a PopoverWindow anchored to a Button. The shared listener
 * records the picked item and the exit type. Tapping an enabled row completes with that item and
 * type 0 and removes the popover container; tapping a disabled row leaves the menu open; dismiss
 * completes with no item and type 1.
 */
package com.altarel.IMP.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.ui.view.PopoverWindow;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An action menu shown in a popover next to its owner: a tap picks the item and closes the menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuControllerTest {
    private Button owner;
    private MenuItem picked;
    /**
     * Starts at -1 so a missing completion cannot be mistaken for exit type 0 or 1.
     */
    private int exitType = -1;

    private final MenuController.MenuCompletionListener listener = new MenuController.MenuCompletionListener() {
        public void menuControllerDidComplete(MenuController controller, MenuItem selectedItem, int type) {
            picked = selectedItem;
            exitType = type;
        }
    };

    @Before
    public void setUp() {
        // the application holds the notification center while it runs
        NotificationCenter.acquire();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        owner = new Button(activity);
        activity.setContentView(owner);
        // Lets the content view settle before a menu is anchored to the button.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        NotificationCenter.release();
    }

    /**
     * Takes the first attached popover container, so it expects a menu to be open; with none,
     * next() throws NoSuchElementException.
     */
    private LinearLayout shownItems() {
        ViewGroup container = PopoverWindow.getAttachedContainers().iterator().next();
        return (LinearLayout) container.findViewById(R.id.menu_items_container);
    }

    @Test
    public void tappingAnItemCompletesWithIt() {
        Menu menu = Menu.newDarkMenu();
        menu.addItem("Share", 1, null);
        menu.addItem("Save as", 38, null);
        MenuController controller = new MenuController(menu);
        // Anchored to the owner with zero offsets and centre gravity.
        controller.show(owner, 0, 0, Gravity.CENTER, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isShowing());

        LinearLayout items = shownItems();
        assertEquals(2, items.getChildCount());
        TextView title = (TextView) items.getChildAt(1).findViewById(R.id.title);
        assertEquals("Save as", title.getText().toString());
        // Clicking the second row must report the item added with id 38.
        items.getChildAt(1).performClick();

        assertEquals(38, picked.getItemId());
        assertEquals(0, exitType);
        assertFalse(controller.isShowing());
        // Completion also detaches the popover's container.
        assertTrue(PopoverWindow.getAttachedContainers().isEmpty());
    }

    @Test
    public void disabledItemsKeepTheMenuOpenAndDismissReportsNoItem() {
        Menu menu = Menu.newLightMenu();
        // addItem returns the new item, so it can be disabled in the same statement.
        menu.addItem("Unshare", 2, null).setEnabled(false);
        MenuController controller = new MenuController(menu);
        // The two-argument show needs no offsets or gravity.
        controller.show(owner, listener);
        shadowOf(Looper.getMainLooper()).idle();

        shownItems().getChildAt(0).performClick();
        // A disabled row does not complete, so the listener has not been called yet.
        assertTrue(controller.isShowing());

        controller.dismiss();
        assertNull(picked);
        assertEquals(1, exitType);
        assertFalse(controller.isShowing());
    }
}
