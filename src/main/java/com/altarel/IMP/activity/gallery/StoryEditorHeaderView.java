/*
 * Drives the story editor's top bar and shows either the player header (back, title, share, save,
 * menu) or the recorder header (close, keep), passing their clicks to the StoryEditor given by
 * setStoryEditor. Config flags decide the save button's text and icon, whether share is shown, and
 * whether each player option can be enabled. The overflow menu is built on demand from the
 * editor's bound media entity through a MediaActionViewController, and this view is that
 * controller's delegate, passing its callbacks on to the editor. mMenuController also serves as
 * the open-menu flag and is cleared when the menu completes.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.MediaKindSet;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.RealTimesSDK.R;

public class StoryEditorHeaderView extends RelativeLayout implements View.OnClickListener, WindowInsetsChangeListener, MenuController.MenuCompletionListener, MediaActionViewController.Delegate
{
    private View mPlayerHeaderFrame;
    private View mAudioRecorderFrame;

    private View mPlayerBackButton;
    private TextView mPlayerTitleView;
    private View mPlayerShareButton;
    private View mPlayerSaveButton;
    private View mPlayerMenuButton;

    private View mRecorderCloseButton;
    private View mRecorderSaveButton;

    private MediaTransferProgressView mTransferProgressBarView;

    /**
     * Non-null while a menu is showing, so onMenuButtonClick can choose between showing and
     * dismissing.
     */
    private MenuController mMenuController;
    /**
     * Created anew for each menu in getMenu and cleared when its presentation completes.
     */
    private MediaActionViewController mActionMenuController;
    private StoryEditor mStoryEditor;

    public StoryEditorHeaderView(Context context)
    {
        this(context, null);
    }

    public StoryEditorHeaderView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public StoryEditorHeaderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.story_editor_header, this);

        init();
    }

    private void init()
    {
        mTransferProgressBarView = (MediaTransferProgressView) findViewById(R.id.player_transfer_bar);
        mPlayerHeaderFrame = findViewById(R.id.story_player_header_top);
        mAudioRecorderFrame = findViewById(R.id.story_audio_recorder_header);

        mPlayerTitleView = (TextView) findViewById(R.id.title_view);
        mPlayerBackButton = findViewById(R.id.back_button);
        mPlayerShareButton = findViewById(R.id.share_button);
        mPlayerSaveButton = findViewById(R.id.save_button);
        mPlayerMenuButton = findViewById(R.id.menu_button);

        // The menu button starts hidden; the menu key in onKeyUp can still open the menu if the
        // button is enabled.
        mPlayerMenuButton.setVisibility(View.GONE);

        // Config can remove the save button's label or icon; both casts require the save view to
        // be a Button.
        if (!ConfigManager.getConfig().isSaveButtonTextEnabled())
        {
            ((Button)mPlayerSaveButton).setText("");
        }

        if (!ConfigManager.getConfig().isSaveButtonIconEnabled())
        {
            ((Button) mPlayerSaveButton).setCompoundDrawables(null, null, null, null);
        }

        mPlayerShareButton.setVisibility(ConfigManager.getConfig().isShareButtonVisible() ? VISIBLE : GONE);

        mRecorderCloseButton = findViewById(R.id.close_button);
        mRecorderSaveButton = findViewById(R.id.keep_button);

        mPlayerSaveButton.setOnClickListener(this);
        mPlayerBackButton.setOnClickListener(this);
        mPlayerMenuButton.setOnClickListener(this);
        mPlayerShareButton.setOnClickListener(this);

        mRecorderCloseButton.setOnClickListener(this);
        mRecorderSaveButton.setOnClickListener(this);
    }

    public void setTitle(String title)
    {
        mPlayerTitleView.setText(title);
    }

    /**
     * Each option is enabled only when the caller allows it and its own config flag is on.
     */
    public void setPlayerOptionsEnabled(boolean isEnabled)
    {
        mPlayerMenuButton.setEnabled(isEnabled && ConfigManager.getConfig().isMenuEnabled());
        mPlayerShareButton.setEnabled(isEnabled && ConfigManager.getConfig().isShareEnabled());
        mPlayerSaveButton.setEnabled(isEnabled && ConfigManager.getConfig().isSaveEnabled());
    }

    public void setCommitRecordingButtonEnabled(boolean enabled)
    {
        mRecorderSaveButton.setEnabled(enabled);
    }

    /**
     * The two header frames are exclusive: turning recorder mode on hides the player header, and
     * turning it off does the reverse.
     */
    public void setRecorderModeEnabled(boolean enabled)
    {
        mAudioRecorderFrame.setVisibility(enabled ? VISIBLE : GONE);
        mPlayerHeaderFrame.setVisibility(enabled ? GONE : VISIBLE);
    }

    public void setStoryEditor(StoryEditor viewController)
    {
        mStoryEditor = viewController;
    }

    /**
     * A null observer is ignored; otherwise the observer is given the progress view to display
     * into.
     */
    public void setTransferObserver(MediaTransferObserver observer)
    {
        if (observer != null)
        {
            observer.setDisplay(mTransferProgressBarView);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The menu key is consumed even when the menu cannot open, so it never reaches the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            if (mPlayerMenuButton.isEnabled() && ConfigManager.getConfig().isMenuEnabled())
            {
                onMenuButtonClick();
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View view)
    {
        if (view == mPlayerBackButton)
        {
            onBackButtonClick();
        }
        else
        if (view == mPlayerMenuButton)
        {
            onMenuButtonClick();
        }
        else
        if (view == mPlayerShareButton)
        {
            onShareButtonClick();
        }
        else
        if (view == mRecorderCloseButton)
        {
            onCancelRecordingButtonClick();
        }
        else
        if (view == mRecorderSaveButton)
        {
            onCommitRecordingButtonClick();
        }
        else
        if (view == mPlayerSaveButton)
        {
            onSaveButtonClick();
        }
    }

    private void onSaveButtonClick()
    {
        mStoryEditor.onSaveAction();
    }

    private void onCommitRecordingButtonClick()
    {
        mStoryEditor.handleCommitRecordingAction();
    }

    private void onCancelRecordingButtonClick()
    {
        mStoryEditor.handleCancelRecordingAction();
    }

    private void onShareButtonClick()
    {
        mStoryEditor.handleShareButton();
    }

    private void onBackButtonClick()
    {
        mStoryEditor.onBackKeyPressed();
    }

    /**
     * A press while the menu is open dismisses it; mMenuController is reset only in
     * menuControllerDidComplete, not here.
     */
    private void onMenuButtonClick()
    {
        if (mMenuController == null)
        {
            // The editor is told before the menu is built and shown.
            mStoryEditor.onMenuWillShow();

            Menu menu = getMenu();

            mMenuController = new MenuController(menu);
            mMenuController.show(mPlayerMenuButton, this);
        }
        else
        {
            mMenuController.dismiss();
        }
    }

    private Menu getMenu()
    {
        Menu menu = Menu.newDarkMenu();
        RealTimesGroup mediaEntity = mStoryEditor.getBoundMediaEntity();
        // The menu acts on a selection that holds only the editor's bound media entity.
        Selection selection = new Selection(mediaEntity);

        MediaKindSet mediaKinds = new MediaKindSet();

        mediaKinds.addBit(38);

        // Setting this view as delegate routes the menu's actions to the callbacks below;
        // addMenuItems then fills the menu from the selection and media kinds.
        mActionMenuController = new MediaActionViewController(null, null, selection, mediaKinds);
        mActionMenuController.setDelegate(this);

        mActionMenuController.addMenuItems(menu);

        return menu;
    }

    @Override
    public void menuControllerDidComplete(MenuController controller, MenuItem item, int exitType)
    {
        // Clearing the controller first lets the next menu press open a new menu; the chosen item
        // is then run by the action controller built in getMenu.
        mMenuController = null;
        mActionMenuController.performMenuItem(item);
    }

    @Override
    public void mediaActionViewControllerWillPerformAction(MediaActionViewController controller, int action)
    {
        mStoryEditor.mediaActionViewControllerWillPerformAction(controller, action);
    }

    @Override
    public void mediaActionViewControllerPresentationDidComplete(MediaActionViewController controller, int action, boolean actionCompleted)
    {
        // Drops the action controller once its presentation ends, and getMenu builds a new one for
        // the next menu.
        mActionMenuController = null;
    }

    @Override
    public void mediaActionViewControllerActionDidComplete(MediaActionViewController controller, int action, Object context)
    {
        mStoryEditor.onMenuActionDidComplete(action, context);
    }

    @Override
    public void onApplyWindowInsets(WindowInsetsCompat insets)
    {
        // Applies the left and top system insets and keeps the current right and bottom padding;
        // the controls view applies the bottom inset.
        setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), getPaddingRight(), getPaddingBottom());
    }
}
