package com.altarel.IMP.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.altarel.IMP.ui.view.PanelLayout;
import com.altarel.IMP.ui.view.PopoverWindow;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;

/**
 * Class handling a menu's I/O processing.
 */
public final class MenuController implements View.OnClickListener, View.OnKeyListener, PopoverWindow.OnDismissListener {


    // The menu completion listener interface. Notified when the menu closes, with the
    // selected item (if any) and the exit type: 0 for a selection, 1 for a dismissal.
    public interface MenuCompletionListener {
        void menuControllerDidComplete(MenuController controller, MenuItem selectedItem, int exitType);
    }

    // the menu to manage
    private Menu menu;

    // the popover window being displayed
    private PopoverWindow popup;

    // the listener to be notified on menu completion
    private MenuCompletionListener listener;

    // value indicating whether the middle menu item should be highlighted by the panel
    private boolean centerSelection;

    // flag indicating menu completion
    private boolean completed;

    /**
     * Initializes a new menu controller to manage user interaction for the specified menu.
     */
    public MenuController(Menu menu) {
        if (menu == null)
            throw new IllegalArgumentException();

        this.menu = menu;
    }

    /**
     * Shows the menu at the given offsets and gravity, centered on its middle item.
     * The menu controller keeps a reference to the listener until the menu is dismissed.
     *
     * @param owner The owner view.
     */
    public void show(View owner, int x, int y, int gravity, MenuCompletionListener listener) {
        // Only this overload sets centerSelection, so the popover aligns on the middle item. The
        // other overloads align on no item.
        this.showInternal(owner, x, y, gravity, true, listener);
    }

    /**
     * Shows the menu at the owner with offset (0, 0).
     * The menu controller keeps a reference to the listener until the menu is dismissed.
     *
     * @param owner the owner view
     */
    public void show(View owner, MenuCompletionListener listener) {
        this.show(owner, 0, 0, listener);
    }

    /**
     * Shows the menu at the owner, aligned to the top left. The menu controller keeps
     * a reference to the listener until the menu is dismissed.
     */
    public void show(View owner, int xOff, int yOff, MenuCompletionListener listener) {
        this.showInternal(owner, xOff, yOff, Gravity.TOP | Gravity.LEFT, false, listener);
    }

    /**
     * Hides the menu and notifies the associated listener.
     */
    public final void dismiss() {
        this.finish(null, 1);
    }

    /**
     * Reports whether the menu is being shown.
     */
    public final boolean isShowing() {
        return this.popup != null && this.popup.isShowing();
    }

    // ---- Internal methods

    /**
     * Called when the menu owner has changed its content (either in terms of
     * items added/removed or highlight state).
     */
    void onMenuChanged(Menu menu, int flags, MenuItem item) {
        // changes to a single item (2) do not rebuild the panel
        if (this.isShowing() && (flags != 2)) {
            // rebuild the panel from the current items
            PanelLayout panelLayout = this.buildPanel(this.menu, this.popup.getContext());
            // The rebuilt panel binds every item to new views, and setting it as the anchor
            // replaces the panel on screen.
            this.popup.setAnchor(panelLayout);
        }
    }

    // ---- Listeners

    /**
     * Implemented by the listeners for menu key events.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        // Only key-up of DPAD center or Enter activates an item. Other keys, and key-down, return
        // false so the view's default handling still runs.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (v.getTag() instanceof MenuItem) {
                        this.activate((MenuItem) v.getTag());
                        handled = true;
                    }
                    break;
            }
        }

        return handled;
    }

    /**
     * Implemented by menu item click listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof MenuItem) {
            this.activate((MenuItem)v.getTag());
        }
    }

    /**
     * Called by the popover window when it is dismissed.
     */
    @Override
    public void onDismiss() {
        this.dismiss();
    }

    /**
     * Requests a menu item selection.
     */
    private void activate(MenuItem item) {
        // Disabled items are ignored and the menu stays open. A checkable item is toggled before
        // finish() so the listener sees its new state. The toggle sends flag 2, which does not
        // rebuild the panel.
        if (item.isEnabled()) {
            if (item.isCheckable()) {
                item.setChecked(!item.isChecked());
            }

            this.finish(item, 0);
        }
    }

    /**
     * Requires a non-null owner. A call made while the menu is showing is ignored, so its listener
     * is never notified.
     */
    private void showInternal(View owner, int xOff,
                              int yOff, int gravity,
                              boolean centerSelection,
                              MenuCompletionListener listener) {
        if (owner == null)
            throw new IllegalArgumentException();

        // nothing to do while the menu is already showing
        if (this.isShowing())
            return;

        // Posted before any state changes, with the owner view as the observed object.
        NotificationCenter.getInstance().postNotification("menucontroller.will.show", owner, this);

        this.completed = false;
        this.centerSelection = centerSelection;
        this.listener = listener;

        // set ourselves as the menu listener
        this.menu.setController(this);

        // allocate the menu view
        Context context = owner.getContext();
        PanelLayout panelLayout = this.buildPanel(this.menu, context);

        Resources resources = owner.getResources();
        int horizontalMargins = resources.getDimensionPixelSize(R.dimen.rpc_menu_screen_h_margin);
        int verticalMargins =  resources.getDimensionPixelOffset(R.dimen.rpc_menu_screen_v_margin);

        // Create a new menu popup
        this.popup = new PopoverWindow(context);
        this.popup.setAnimationStyle(R.style.animation_menu_open_close);
        this.popup.setBackground(this.menu.getBackgroundRes());
        this.popup.setMargins(horizontalMargins, verticalMargins, horizontalMargins, verticalMargins);
        // Dismissal by the popover itself reaches finish() through onDismiss(), with exit type 1.
        this.popup.setDismissListener(this);
        this.popup.setAnchor(panelLayout);
        this.popup.showAligned(owner, xOff, yOff, gravity, this.getMiddleItem());
    }

    private MenuItem getMiddleItem() {
        MenuItem selected = null;

        if (this.centerSelection) {
            //  select the middle item
            int count = this.menu.size();
            if (count > 0)
                selected = this.menu.getItem(count / 2);
        }

        return selected;
    }

    /**
     * Dismisses the menu and notifies the registered  listener.
     */
    private void finish(MenuItem selectedItem, int exitType) {
        // Runs at most once per show, so a second call from dismiss() or from the popover callback
        // cannot notify twice.
        if (this.popup == null || this.completed)
            return;

        // mark as completed
        this.completed = true;

        // notify the listener if set
        if (this.listener != null) {
            try {
                // The listener runs while the popup is still up and the item views are still
                // bound. Afterwards the dismiss listener is cleared before popup.dismiss(), so
                // onDismiss() does not re-enter. The anchor is read before the popup reference is
                // dropped.
                this.listener.menuControllerDidComplete(this, selectedItem, exitType);
            } catch (Exception e) {
                // guard against client errors
                Logger.logErrorQuietly("RP-Application", e.getMessage(), e);
            }
        }

        // reset the menu listener
        this.listener = null;

        // clear the current items
        this.releaseItems();

        // remove the menu back reference
        this.menu.setController(null);

        // store the origin (anchor)
        View anchor = this.popup.getAnchor();

        // clear the dismiss listener
        this.popup.setDismissListener(null);

        // dismiss the menu
        this.popup.dismiss();

        // drop the popover reference
        this.popup = null;

        // announce the hidden menu
        NotificationCenter.getInstance().postNotification("menucontroller.did.hide", anchor, this);
    }

    /**
     * Builds a new panel layout to represent the specified menu.
     *
     * @param context The context to be used to inflate the layout.
     */
    private PanelLayout buildPanel(Menu menu, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        PanelLayout panelLayout = (PanelLayout) inflater.inflate(menu.getLayoutRes(), null);
        LinearLayout container = (LinearLayout) panelLayout.findViewById(R.id.menu_items_container);

        int count = menu.size();

        for (int i = 0; i < count; i++) {
            MenuItem item = menu.getItem(i);
            int layoutRes = item.getLayoutRes();
            // Inflated against the container to get its layout params, but not attached; addView
            // below attaches it.
            View view = inflater.inflate(layoutRes, container, false);

            // initialize item displays with default (first) image
            item.bindView(view);
            view.setOnClickListener(this);
            view.setOnKeyListener(this);
            // onClick and onKey use the tag to find the item behind a view.
            view.setTag(item);

            container.addView(view);
        }

        return panelLayout;
    }

    /**
     * Clears the specified menu's items.
     */
    private void releaseItems() {
        // Only the view bindings are released. The items stay in the menu, so it can be shown
        // again.
        int count = this.menu.size();

        for (int i = 0; i < count; i++) {
            MenuItem item = this.menu.getItem(i);
            item.unbindView();
        }
    }

}
