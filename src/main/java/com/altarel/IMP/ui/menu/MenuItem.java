package com.altarel.IMP.ui.menu;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;

/**
 * Class representing a menu item.
 */
public class MenuItem {

    // text content used by titled items
    private CharSequence title;
    /**
     * 0 means no resource. When set it takes precedence over the title text in bindView. Each
     * title setter clears the other field.
     */
    private int titleRes;

    // text ellipsization setting used by titled items
    private TextUtils.TruncateAt ellipsize;

    // image sources
    private Bitmap[] images;
    /**
     * The image arrays are indexed by state position. hasImages reads positions 0 to 2, so any
     * non-null array needs at least 3 entries.
     */
    private int[] imageResIds;
    private URL[] imageUrls;

    // image placeholder
    private Bitmap placeholder;

    // image mask shape
    private boolean maskCircle;

    // indicate whether the menu item can be checked
    private boolean checkable;

    // current state of an item that is checkable -- has no effect 
    // if checkable is false
    private boolean checked;

    // the user-defined menu item id
    private int itemId;

    // the object the menu item item represents
    private Object tag;

    // reference to the associated menu
    private Menu menu;

    // layout ids for light and dark menus
    private int layoutLight;
    private int layoutDark;

    // the menu item view after binding
    private View view;

    // the menu item image view after binding
    private ImageView imageView;

    // indicates whether the menu item is enabled (tapable)
    private boolean enabled;

    /**
     * Creates a titled menu item.
     *
     * @return The newly created and initialized menu item.
     */
     public static MenuItem createTitled(CharSequence title) {
        MenuItem item = new MenuItem(R.layout.menu_item_titled_on_light,
                R.layout.menu_item_titled_on_dark);
        item.setTitle(title);

        return item;
    }

    /**
     * Creates a titled menu item.
     * @return The newly created and initialized menu item.
     */
    public static MenuItem createTitledRes(int resId) {
        MenuItem item = new MenuItem(R.layout.menu_item_titled_on_light,
                R.layout.menu_item_titled_on_dark);
        item.setTitleRes(resId);

        return item;
    }

    /**
     * Reports whether the menu item is enabled.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Sets the menu item enabled state.
     */
    public void setEnabled(boolean enabled) {
        // The menu is notified only when the value actually changes.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            this.notifyChanged();
        }
    }

    /**
     * Reports whether the menu item can be checked.
     */
    public boolean isCheckable() {
        return this.checkable;
    }

    /**
     * Reports whether the menu item is currently checked.
     */
    public boolean isChecked() {
        return this.checked;
    }

    /**
     * Sets the menu item checked state.
     */
    public void setChecked(boolean checked) {
        // Ignored for items that are not checkable.
        if (this.checkable && this.checked != checked) {
            this.checked = checked;
            this.notifyChanged();
        }
    }

    /**
     * Sets the menu item title and notifies the containing menu, if any.
     */
    public void setTitle(CharSequence title) {
        // The title is never null, because null becomes "". bindView relies on this when it reads
        // the title's length.
        this.title = (title != null) ? title : "";
        this.titleRes = 0;
        this.notifyChanged();
    }

    /**
     * Sets the menu item title resource id and notifies the containing menu, if any.
     */
    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        this.title = "";
        this.notifyChanged();
    }

    /**
     * Set a truncate flag on menu item title text view.
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        // The menu is not notified; the setting takes effect at the next bindView.
        this.ellipsize = ellipsize;
    }

    /**
     * Returns the image assigned to this menu item at the specified state position.
     */
    public Bitmap getImage(int statePosition) {
        // statePosition must lie within the array, and position 0 holds the default image.
        return (this.images != null) ? this.images[statePosition] : null;
    }

    /**
     * Returns the image resource id assigned to this item at the specified state position.
     */
    public int getImageRes(int statePosition) {
        return (this.imageResIds != null) ? this.imageResIds[statePosition] : 0;
    }

    /**
     * Returns the URL of the image assigned to this item at the specified state position.
     */
    public URL getImageUrl(int statePosition) {
        return (this.imageUrls != null) ? this.imageUrls[statePosition] : null;
    }

    /**
     * Returns the menu item image placeholder.
     */
    public Bitmap getPlaceholder() {
        return this.placeholder;
    }

    /**
     * Returns the (custom) item id.
     */
    public int getItemId() {
        return this.itemId;
    }

    /**
     * Sets the (custom) item id.
     */
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * Returns the object associated with this menu item.
     */
    public Object getTag() {
        return this.tag;
    }

    /**
     * Sets the object associated with this menu item.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Returns the menu that contains this item.
     */
    public Menu getMenu() {
        return this.menu;
    }

    /**
     * Sets the menu that contains this item.
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    // ---- Initializers ----

    MenuItem(int layoutLight, int layoutDark) {
        // New items start enabled and truncate their titles at the end.
        this.layoutLight = layoutLight;
        this.layoutDark = layoutDark;

        this.ellipsize = TextUtils.TruncateAt.END;

        this.enabled = true;
    }

    /**
     * Returns the resource id of the menu item layout.
     */
    final int getLayoutRes() {
        // Depends on the menu the item is attached to. A detached item uses the light layout.
        return this.isInDarkMenu() ? this.layoutDark : this.layoutLight;
    }

    /**
     * Reports whether the menu item is part of a dark theme menu.
     */
    private boolean isInDarkMenu() {
        return this.menu != null && this.menu.isDark();
    }

    /**
     * Returns true if the menu item has images assigned to it.
     */
    final boolean hasImages() {
        for (int i = 0; i < 3; i++) {
            if ((this.images != null && this.images[i] != null)
                    || (this.imageUrls != null && this.imageUrls[i] != null)
                    || (this.imageResIds != null && this.imageResIds[i] != 0)) {
                return true;
            }
        }

        // A placeholder alone counts as having images, so the image view is shown with only the
        // placeholder.
        return this.placeholder != null;
    }

    /**
     * Notifies the menu item's owner of a change to the item's content.
     */
    final void notifyChanged() {
        if (this.menu != null) {
            this.menu.notifyItemChanged(this);
        }
    }

    /**
     * Called when the menu item is being bound to the given view.
     */
    void bindView(View view) {
        // Called each time a panel is built, and replaces any previously bound view.
        this.view = view;
        this.imageView = (ImageView) view.findViewById(R.id.image);

        // update the title when possible
        TextView titleText = (TextView) view.findViewById(R.id.title);
        if (titleText != null) {
            if (this.titleRes != 0)
                titleText.setText(this.titleRes);
            else
                titleText.setText(this.title);

            // Hidden only when both the title text and the title resource are absent.
            boolean hideEmptyText = this.title.length() <= 0 && this.titleRes == 0;
            titleText.setVisibility(hideEmptyText ? View.GONE : View.VISIBLE);

            titleText.setEllipsize(this.ellipsize);
        }

        if (this.imageView != null) {
            // reset the image view to defined initial settings
            this.imageView.setContentMode(1);
            this.imageView.setPlaceholderContentMode(1);
            // maskCircle selects mask type 1; otherwise mask type 0 is used.
            this.imageView.setMaskType(this.maskCircle ? 1 : 0);
        }

        // update the image by default with the first image source in the array
        this.updateImage(0);

        // apply the enabled state
        this.view.setEnabled(this.enabled);

        // mark the menu item as selected when the checked state is set
        this.view.setSelected(this.checkable && this.checked);
    }

    /**
     * Called when the menu item is being detached from its bound view. 
     */
    void unbindView() {
        this.imageView = null;
        this.view = null;
    }

    /**
     * Sets layout's image to the specified index in the menu images array.
     */
    void updateImage(int index) {
        // No-op while unbound, so calls before showing or after unbindView do nothing.
        if (this.view == null) {
            return;
        }

        // set the menu item image
        if (this.imageView != null) {
            if (this.hasImages()) {
                Bitmap image = this.getImage(index);
                int imageRes = this.getImageRes(index);
                URL imageUrl = this.getImageUrl(index);

                // Fallback works per source. For example, at index 1 with only imageResIds[0] set,
                // that resource is used. Below, a bitmap wins over a resource, and a resource wins
                // over a URL.
                if (index != 0) {
                    // always fallback on the default menu item image when unavailable
                    if (image == null)
                        image = this.getImage(0);

                    if (imageRes == 0)
                        imageRes = this.getImageRes(0);

                    if (imageUrl == null)
                        imageUrl = this.getImageUrl(0);
                }

                // bind the image to the image view found in the menu item layout
                if (image != null)
                    this.imageView.setImage(image);
                else if (imageRes != 0)
                    this.imageView.setImageResource(imageRes);
                else if (imageUrl != null)
                    this.imageView.setImageURL(imageUrl);
                else 
                    this.imageView.setImage(null);

                // The placeholder is applied whether or not a source was found.
                this.imageView.setPlaceholderImage(this.getPlaceholder());

                // mark the layout image as visible
                this.imageView.setVisibility(View.VISIBLE);

            } else {
                // mark the layout image as hidden
                this.imageView.setVisibility(View.GONE);
            }
        }
    }
}
