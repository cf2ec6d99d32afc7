package com.altarel.IMP.ui.menu;

import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;

/**
 * Class representing a menu item collection
 */
public final class Menu {

    // collection of menu items
    private ArrayList<MenuItem> items;

    // menu visual style (dark or light)
    private boolean dark;

    // set when responding to multiple item changes
    private boolean batching;

    // item change notifications received during batching period
    private int pendingFlags;

    // controller managing the I/O processing for this menu
    private MenuController controller;

    /**
     * Creates a new light menu.
     */
    public static Menu newLightMenu() {
        return new Menu(false);
    }

    /**
     * Creates a new dark menu. 
     */
    public static Menu newDarkMenu() {
        return new Menu(true);
    }

    // ---- Initializers

    private Menu(boolean dark) {
        this.dark = dark;
        this.items = new ArrayList<MenuItem>();
    }

    // ---- Current public interface

    /**
     * Adds a titled item to the menu.
     *
     * @return The newly added menu item.
     */
    public MenuItem addItem(CharSequence title, int itemId, Object tag) {
        MenuItem item = MenuItem.createTitled(title);
        item.setItemId(itemId);
        item.setTag(tag);

        this.addItem(item);
        return item;
    }

    /**
     * Adds a titled item to the menu.
     *
     * @return The newly added menu item.
     */
    public MenuItem addItemRes(int titleRes, int itemId) {
        MenuItem item = MenuItem.createTitledRes(titleRes);
        item.setItemId(itemId);
        this.addItem(item);
        return item;
    }

    /**
     * Adds a custom item to the menu.
     */
    public void addItem(MenuItem item) {
        this.insertItem(item, this.items.size());
    }

    /**
     * Inserts a custom item at the specified position.
     */
    public void insertItem(MenuItem item, int position) {
        // An item can belong to only one menu, so one that is already attached is rejected.
        // position must lie in 0..size(), as ArrayList.add enforces.
        if (item == null)
            throw new NullPointerException();

        if (item.getMenu() != null)
            throw new IllegalArgumentException();

        this.items.add(position, item);

        // The back reference decides whether the item picks its dark or light layout, and where
        // its change notifications go.
        item.setMenu(this);
        // 1: the item list has changed
        this.dispatchChange(1, null);
    }

    /**
     * Returns the menu item located at the specified index.
     */
    public MenuItem getItem(int index) {
        return this.items.get(index);
    }

    /**
     * Returns the number of items contained in this menu.
     */
    public int size() {
        return this.items.size();
    }

    /**
     * Sets the controller managing the current menu I/O event processing.
     */
    public void setController(MenuController controller) {
        this.controller = controller;
    }

    // ---- Internal interface

    /**
     * Returns the resource id of the menu view layout.
     */
    int getLayoutRes() {
        return this.dark ? R.layout.menu_view_on_dark : R.layout.menu_view_on_light;
    }

    /**
     * Returns the resource id of the menu background image.
     */
    int getBackgroundRes() {
        return this.dark ? R.drawable.popover_black : R.drawable.popover_white;
    }

    /**
     * Returns true if the menu has a dark visual style.
     */
    final boolean isDark() {
        return this.dark;
    }

    /**
     * Notifies the menu of a change to one of its items.
     */
    void notifyItemChanged(MenuItem item) {
        // 2: a single item has changed
        this.dispatchChange(2, item);
    }

    /**
     * Forwards a change to the controller, or collects it while batching.
     */
    void dispatchChange(int flags, MenuItem item) {
        // While batching, flags are OR-ed together instead of being forwarded; for example, 1 then
        // 2 leaves 3 pending. With no controller the change is dropped.
        if (this.batching) {
            this.pendingFlags |= flags;
        } else if (this.controller != null) {
            // The controller rebuilds its panel for every flag value other than 2.
            this.controller.onMenuChanged(this, flags, item);
        }
    }
}
