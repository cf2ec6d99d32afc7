/*
 * Edits a group's title slide. The user can change the title and description text and pick a
 * background, either a scene from the theme's visible scene selections or a colour, with a live
 * preview. setGroup must run before the content view is built, because init reads mGroup and
 * mTheme. onCreateContentView finds the views, sets up a two-page pager whose page is changed only
 * by the tab bar, and then calls init to record the starting values. The picker callbacks change
 * only working fields. Done calls commitChanges, which writes to the theme and group only the
 * values that differ from the starting ones. While visible, the controller follows keyboard
 * notifications to hide the tabs and pager, and on some devices it locks the screen to portrait.
 */
package com.altarel.IMP.activity.gallery;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.TabLayout;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.List;

public class TitleSlideEditController extends ViewController implements View.OnClickListener,
        ColorPickerView.OnColorPickListener, SceneSelectionPickerView.OnScenePickListener,
        TabLayout.Delegate, NotificationObserver {

    private RealTimesGroup mGroup;

    private TextView mTitleView;
    private TextView mDescriptionView;
    private View mColorOverlayView;
    private int mBackgroundColor;
    private ImageView mScenePreviewImage;
    private EditorPagerAdapter mAdapter;
    private List<SceneSelection> mScenes;
    private int mSelectedScenePosition;
    private int mInitialBackgroundColor;
    private String mInitialBackgroundItemGPID;
    private long mInitialBackgroundItemStartTime;
    private String mBackgroundItemGPID;
    private long mBackgroundItemStartTime;
    private String mInitialTitle;
    private String mInitialDescription;

    private LayoutInflater mInflater;
    private Theme mTheme;
    private int mOrientation;
    private TabLayout mTabBar;
    private CustomPager mPager;
    private ImageButton mCancelButton;
    private Button mDoneButton;
    /**
     * Null until the first keyboard notification. It is only unboxed in updateUIOnKeyboardChange,
     * which runs right after it is assigned.
     */
    private Boolean mIsKeyboardVisible;
    /**
     * Set only by commitChanges, so it stays false after a cancel.
     */
    private boolean mIsTitleEdited;
    private boolean mIsDescriptionEdited;
    /**
     * The pager page indexes. tabLayoutSelectedTabDidChange uses the selected tab's Integer tag as
     * the page index, so the tags must match these values.
     */
    private static final int EDITOR_OPTIONS_COUNT = 2;
    private static final int IMAGE_PICKER_OPTION = 0;
    private static final int COLOR_PICKER_OPTION = 1;

    /**
     * Returns if the title slide text was edited
     * @return boolean
     */
    public boolean isTitleEdited() {
        return mIsTitleEdited;
    }

    /**
     * returns if the title slide description was edited
     * @return true if the description was edited
     */
    public boolean isDescriptionEdited() {
        return mIsDescriptionEdited;
    }

    /**
     * Sets the group associated with the title slide
     * @param group the group whose theme is edited
     */
    public void setGroup(RealTimesGroup group) {
        mGroup = group;
        // The theme is captured here, and init reads it later, so this must come before
        // onCreateContentView.
        mTheme = mGroup.getTheme();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = mInflater.inflate(R.layout.title_slide_editor_layout, container, false);

        TextView textView = (TextView) view.findViewById(R.id.title);
        if (textView != null) {
            textView.setText(R.string.edit_title_slide_title);
        }

        mTitleView = (TextView)view.findViewById(R.id.title_view);
        mDescriptionView = (TextView)view.findViewById(R.id.description);

        // restrict text input to the configured set of characters
        String digits = ConfigManager.getConfig().getAllowedInputCharacters();
        // Without a configured character set, no filter is installed and any text is allowed.
        if (digits != null) {
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(
                        CharSequence source,
                        int start,
                        int end,
                        Spanned dest,
                        int dstart,
                        int dend) {
                    // If any inserted character, once lower-cased, is missing from the allowed
                    // set, the whole insertion is replaced with "". For example, with "abc"
                    // allowed, pasting "aZ" fails at "z" and nothing is inserted. Returning null
                    // keeps the input as typed. Because of the lower-casing, an allowed lowercase
                    // letter also lets its uppercase form through.
                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);
                        if (!digits.contains(String.valueOf(currentChar).toLowerCase())) {
                            return "";
                        }
                    }
                    return null;
                }
            };

            mTitleView.setFilters(new InputFilter[]{filter});
            mDescriptionView.setFilters(new InputFilter[]{filter});
        }

        // Set actions
        mCancelButton = (ImageButton)view.findViewById(R.id.back_button);
        mCancelButton.setOnClickListener(this);

        mDoneButton = (Button) view.findViewById(R.id.right_button);
        mDoneButton.setText(R.string.done);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(this);

        mAdapter = new EditorPagerAdapter();

        mScenePreviewImage = (ImageView) view.findViewById(R.id.preview_image);
        mScenePreviewImage.setContentMode(2);

        mColorOverlayView = view.findViewById(R.id.overlay);

        mPager = (CustomPager) view.findViewById(R.id.pager);
        // Swiping is off, so only tab selection changes the page.
        mPager.setPagingEnabled(false);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(IMAGE_PICKER_OPTION);

        mTabBar = (TabLayout) view.findViewById(R.id.tabs_bar);
        mTabBar.setDelegate(this);

        // Runs last because init uses the views found above and adds the tabs.
        init();

        return view;
    }

    private void init() {
        mInitialBackgroundItemStartTime = mTheme.getBackgroundItemStartTime();
        mInitialBackgroundItemGPID = mTheme.getBackgroundItemGPID();
        mInitialTitle = mGroup.getTitle();
        mInitialDescription = mTheme.getPresentationDescription();
        mInitialBackgroundColor = mTheme.getBackgroundColor();
        // A stored colour of 0 counts as unset. The working colour starts at the default while the
        // initial value stays 0, so unless the default is itself 0, Done writes the default colour
        // even if the user picked none.
        mBackgroundColor = (mInitialBackgroundColor == 0)
                ? Theme.defaultBackgroundColor : mInitialBackgroundColor;
        mBackgroundItemGPID = mInitialBackgroundItemGPID;
        mBackgroundItemStartTime = mInitialBackgroundItemStartTime;
        mScenes = mTheme.getVisibleSceneSelections();
        // make sure theme has scenes
        if (mScenes.isEmpty()) {
            dismiss(RESULT_CANCEL);
            return;
        }

        // A result of -1, meaning no match or no stored item, becomes 0, the first scene.
        mSelectedScenePosition = Math.max(0, getSelectedScenePosition(
                mScenes, mInitialBackgroundItemGPID, mInitialBackgroundItemStartTime));
        Segment segment = mScenes.get(mSelectedScenePosition).getSegment();
        mScenePreviewImage.setImageURL(segment.getResolvedUrl());

        // When the theme has no background item, the working one is taken from the shown scene.
        // commitChanges then compares it with the null initial value.
        if (mBackgroundItemGPID == null) {
            mBackgroundItemGPID = segment.getMediaItemGPID();
        }

        mColorOverlayView.setBackgroundColor(mBackgroundColor);
        mTitleView.setText(mInitialTitle);
        mTitleView.setTextColor(Theme.defaultTitleColor);
        mDescriptionView.setText(mInitialDescription);
        mDescriptionView.setTextColor(Theme.defaultTitleColor);
        // The second argument matches IMAGE_PICKER_OPTION and COLOR_PICKER_OPTION, in the same
        // order as the pager pages.
        mTabBar.addTab(R.string.tab_image, 0);
        mTabBar.addTab(R.string.tab_color, 1);
        mTabBar.selectTab(IMAGE_PICKER_OPTION);
    }

    private int getSelectedScenePosition(
                List<SceneSelection> scenes, String mediaItemGPID, long startTime) {
        // Despite its name, this flag is true when no background item ID is stored, and that case
        // returns -1 at once.
        boolean isSegmentValid = mediaItemGPID == null || mediaItemGPID.isEmpty();
        if (isSegmentValid) {
            return -1;
        }

        int count = scenes.size();
        for (int index = 0; index < count; index++) {
            Segment segment = scenes.get(index).getSegment();
            // A scene matches only when both its start time and its media item ID are equal. The
            // first match wins.
            if (segment.getSourceStartTime() == startTime &&
                    mediaItemGPID.compareTo(segment.getMediaItemGPID()) == 0) {
                return index;
            }
        }

        return -1;
    }

    @Override
    public void handleNotification(String name, Object object, Object sender) {
        // keyboard notifications
        if (name == "app.keyboard_visibility_changed") {
            // The notification carries the keyboard visibility as a Boolean in object.
            mIsKeyboardVisible = (Boolean) object;
            updateUIOnKeyboardChange();
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Added here and removed in onHidden, so notifications arrive only while the editor is
        // visible.
        NotificationCenter.getInstance().addObserver(this, "app.keyboard_visibility_changed");

        // On phone or Nexus 7, lock orientation to portrait
        if (isOrientationLockEnabled()) {
            // The orientation the activity requested is saved so onHidden can put it back after
            // the portrait lock.
            mOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        NotificationCenter.getInstance().removeObserver(this, "app.keyboard_visibility_changed");

        // restore orientation on phone or Nexus 7
        if (isOrientationLockEnabled()) {
            getActivity().setRequestedOrientation(mOrientation);
        }
    }

    @Override
    public void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View tabPaneView) {
        if (mPager != null) {
            // The tab's tag holds the page index, and it must be an Integer or the cast fails.
            mPager.setCurrentItem(((Integer)tabPaneView.getTag()).intValue());
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel writes nothing, so edits made in the pickers and text fields are dropped.
        if (mCancelButton == v) {
            dismiss(RESULT_CANCEL);
        } else if (mDoneButton == v) {
            // Changes are written before dismissing with RESULT_OK. Cancel dismisses with
            // RESULT_CANCEL and writes nothing.
            commitChanges();
            dismiss(RESULT_OK);
        }
    }

    /**
     * Builds each page through newOptionsView when the pager asks for it. instantiateItem returns
     * the view itself, so isViewFromObject can compare by identity.
     */
    private class EditorPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = newOptionsView(position, container);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return EDITOR_OPTIONS_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }

    private void commitChanges() {
        // Each value is written only when it differs from the value captured in init, which keeps
        // unchanged theme fields untouched.
        if (mInitialBackgroundColor != mBackgroundColor) {
            mTheme.setBackgroundColor(mBackgroundColor);
        }

        if (mInitialBackgroundItemGPID != mBackgroundItemGPID) {
            mTheme.setBackgroundItemGPID(mBackgroundItemGPID);
        }

        if (mInitialBackgroundItemStartTime != mBackgroundItemStartTime) {
            mTheme.setBackgroundItemStartTime(mBackgroundItemStartTime);
        }

        String title = mTitleView.getText().toString();
        String description = mDescriptionView.getText().toString();

        // The new title goes to both the group and the theme's presentation title, while the
        // description goes only to the theme.
        if (title.compareTo(mInitialTitle) != 0) {
            mIsTitleEdited = true;
            mGroup.setTitle(title);
            mTheme.setPresentationTitle(title);
        }

        if (description.compareTo(mInitialDescription) != 0) {
            mIsDescriptionEdited = true;
            mTheme.setPresentationDescription(description);
        }
    }

    /**
     * While the keyboard is up, the tab bar and pager are hidden, which leaves room for the text
     * fields.
     */
    private void updateUIOnKeyboardChange() {
        // Null only before onCreateContentView has run.
        if(mTabBar != null) {
            mTabBar.setVisibility(mIsKeyboardVisible ? View.GONE : View.VISIBLE);
            mPager.setVisibility(mIsKeyboardVisible ? View.GONE : View.VISIBLE);

            // Clearing focus when the keyboard closes stops the fields from staying in edit state.
            if (!mIsKeyboardVisible) {
                // clear focus on the text views when the keyboard is hidden
                mDescriptionView.clearFocus();
                mTitleView.clearFocus();
            }
        }
    }

    private View newOptionsView(int position, ViewGroup parent) {
        View view = null;
        if (position == IMAGE_PICKER_OPTION) {
            view = mInflater.inflate(
                    R.layout.title_scene_picker_layout,
                    parent,
                    false);
            SceneSelectionPickerView picker = (SceneSelectionPickerView)
                    view.findViewById(R.id.scene_picker);
            // The picker is given the position found in init, and the listener is set after the
            // scenes.
            picker.setScenes(mScenes, mSelectedScenePosition);
            picker.setOnScenePickListener(this);
        } else {
            view = mInflater.inflate(
                    R.layout.color_picker_layout,
                    parent,
                    false);
            ColorPickerView picker =
                    (ColorPickerView) view.findViewById(R.id.color_picker);
            // The colour picker starts at the working colour, which may be the default chosen in
            // init.
            picker.setSelectedColor(mBackgroundColor);
            picker.setOnColorPickListener(this);
        }

        return view;
    }

    @Override
    public  void onColorPick(int color) {
        // Picks that arrive before the views exist are ignored, so the working colour changes only
        // once the overlay can show it.
        if (mColorOverlayView != null) {
            mBackgroundColor = color;
            mColorOverlayView.setBackgroundColor(mBackgroundColor);
        }
    }

    @Override
    public void onScenePick(Segment segment) {
        if (mScenePreviewImage != null) {
            // The scene's media item ID and start time become the working background.
            // commitChanges writes them if they differ from the starting values.
            mBackgroundItemGPID = segment.getMediaItemGPID();
            mBackgroundItemStartTime = segment.getSourceStartTime();
            mScenePreviewImage.setImageURL(segment.getResolvedUrl());
        }
    }

    /**
     * return true/false if the orientation lock is enabled
     * @return true if the orientation is locked while editing
     */
    public boolean isOrientationLockEnabled() {
        // Locks on any device classed as a phone, or when the model name contains "nexus 7" in any
        // letter case.
        return (DeviceClassifier.getInstance().isPhone())
                || (Build.MODEL.toLowerCase().contains("nexus 7"));
    }
}
