/*
 * Shows a strip of option buttons and, above it, one animated panel at a time for choosing the
 * story's effects (transitions or filters) or its music track. Each option tap goes through
 * beginEditing, which does one of three things: it opens the shared frame holder with a scale and
 * fade animation, it swaps panels if another is already open, or it closes the panel if the same
 * button is tapped again. endEditing plays the reverse animation and clears the panels' adapters
 * when it ends. The mIsEditing and mIsClosing flags carry this open, switching and closing state
 * between calls and animation callbacks. Each choice goes to the StoryEditor given to
 * setStoryEditor, which must be set before any option or list item is used, and the editor hears
 * of open and close through onConfigEditModeChanged.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;

/**
 * Acts as the click listener for its own buttons and as the item listener for the three adapters
 * it creates, so every user choice returns here before it goes to the StoryEditor.
 */
public class StoryEditorConfigView extends FrameLayout implements View.OnClickListener, StoryFiltersAdapter.StoryFilterItemClickListener, StoryMusicAdapter.StoryAudioItemClickListener, StoryTransitionsAdapter.StoryTransitionItemClickListener, WindowInsetsChangeListener
{
    /**
     * The duration of the animation on transitioning between config options
     **/
    private static final long CONFIG_ANIMATION_DURATION = 200;
    /**
     * Option strip buttons; all four start disabled and are enabled only through
     * setConfigControlsEnabled.
     */
    private View mOptionEditPrerollButton;
    private View mOptionEditScenesButton;
    private View mOptionEffectsButton;
    private View mOptionAudioButton;
    private View mOptionsFrame;

    // Frames for the options
    private boolean mIsEditing = false;
    /**
     * True only while a close animation runs; a new open request clears it, which makes that
     * close's end callback do nothing.
     */
    private boolean mIsClosing = false;
    /**
     * The button, panel and list now shown; they are replaced when another panel opens and keep
     * their last values after a close.
     */
    private View mActiveButton;
    private View mActiveFrame;
    private View mActiveRecycler;
    /**
     * Parent of both panels; it is scaled and faded as a whole, while the panels themselves only
     * switch between VISIBLE and GONE.
     */
    private View mFrameHolder;
    private View mEffectsFrame;
    private View mAudioFrame;
    private CoachMarkPopover mCoachMarkPopover;

    // Audio Frame
    private View mAudioCloseButton;
    private View mAudioAddMusic;
    private View mAudioRemoveTrack;
    private View mAudioDoneRemovingTracks;
    private View mAudioEditTrack;
    private RecyclerView mAudioList;
    /**
     * Made anew each time the audio panel opens and set to null when a close finishes, so null
     * means the audio list is not showing.
     */
    private StoryMusicAdapter mStoryMusicAdapter;

    // Effects Frame
    private View mEffectsCloseButton;
    private View mEffectsFilterButton;
    private View mEffectsTransitionsButton;

    private RecyclerView mEffectsTransitionsList;
    private RecyclerView mEffectsFiltersList;

    /**
     * Whichever of the two effects lists the filter/transition toggle last showed; it is the list
     * passed to beginEditing when the effects panel opens.
     */
    private RecyclerView mSelectedEffectsList;
    private StoryFiltersAdapter mStoryFilterAdapter;
    private StoryTransitionsAdapter mStoryTransitionsAdapter;
    /**
     * Refilled on each effects open and cleared first, so repeated opens don't add duplicates.
     */
    private final ArrayList<RealTimesTransition> mTransitions = new ArrayList<>();
    private final ArrayList<RealTimesFilter> mFilters = new ArrayList<>();
    /**
     * Copy of the list given to setAudioTracks; null until that method is first called.
     */
    private ArrayList<MediaItem> mAudioTracks;
    /**
     * Transition and filter of the theme when the effects panel opened; item clicks matching them
     * are ignored.
     */
    private RealTimesTransition mSelectedTransition;
    private RealTimesFilter mSelectedFilter;
    private StoryEditor mStoryEditor;
    /**
     * Index into mAudioTracks of the track in use.
     */
    private int mSelectedAudioTrackPosition;

    public StoryEditorConfigView(Context context)
    {
        this(context, null);
    }

    public StoryEditorConfigView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors end here with null attributes and style 0; the layout must be
     * inflated before init, because init looks up its views.
     */
    public StoryEditorConfigView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.story_editor_configs, this);

        init();
    }

    /**
     * Looks up all child views, routes their clicks to onClick and makes each list scroll
     * horizontally; no list gets an adapter here, only when its panel opens.
     */
    private void init()
    {
        mOptionsFrame = findViewById(R.id.story_configuration_options);

        mFrameHolder = findViewById(R.id.frame_holder);
        mEffectsFrame = findViewById(R.id.story_configuration_effects);
        mAudioFrame = findViewById(R.id.story_configuration_audio);

        mOptionEditPrerollButton = findViewById(R.id.rt_title_button);
        mOptionEditScenesButton = findViewById(R.id.rt_content_button);
        mOptionEffectsButton = findViewById(R.id.rt_config_button);
        mOptionAudioButton = findViewById(R.id.rt_music_button);

        mAudioCloseButton = mAudioFrame.findViewById(R.id.close_button);
        mAudioAddMusic = mAudioFrame.findViewById(R.id.button_add_tracks);
        mAudioRemoveTrack = mAudioFrame.findViewById(R.id.button_remove_tracks);
        mAudioDoneRemovingTracks = mAudioFrame.findViewById(R.id.button_done_removing_tracks);
        mAudioEditTrack = mAudioFrame.findViewById(R.id.edit_audio_button);
        mAudioList = mAudioFrame.findViewById(R.id.music_list);

        mEffectsFilterButton = mEffectsFrame.findViewById(R.id.filters_button);
        mEffectsTransitionsButton = mEffectsFrame.findViewById(R.id.transitions_button);
        mEffectsCloseButton = mEffectsFrame.findViewById(R.id.close_button);

        mEffectsTransitionsList = mEffectsFrame.findViewById(R.id.transitions_list);
        mEffectsFiltersList = mEffectsFrame.findViewById(R.id.filters_list);

        mOptionEditPrerollButton.setBackground(PlaceholderImages.getGalleryButtonDrawable());
        mOptionEditScenesButton.setBackground(PlaceholderImages.getGalleryButtonDrawable());
        mOptionEffectsButton.setBackground(PlaceholderImages.getGalleryButtonDrawable());
        mOptionAudioButton.setBackground(PlaceholderImages.getGalleryButtonDrawable());

        mOptionEditPrerollButton.setOnClickListener(this);
        mOptionAudioButton.setOnClickListener(this);
        mOptionEditScenesButton.setOnClickListener(this);
        mOptionEffectsButton.setOnClickListener(this);
        mEffectsCloseButton.setOnClickListener(this);
        mAudioCloseButton.setOnClickListener(this);
        mEffectsFilterButton.setOnClickListener(this);
        mEffectsTransitionsButton.setOnClickListener(this);
        // These two lines are overridden by the onOptionFilters call at the end, so the filters
        // list is what shows first.
        mEffectsFilterButton.setSelected(false);
        mEffectsTransitionsButton.setSelected(true);

        mAudioAddMusic.setOnClickListener(this);
        mAudioEditTrack.setOnClickListener(this);
        mAudioRemoveTrack.setOnClickListener(this);
        mAudioDoneRemovingTracks.setOnClickListener(this);

        // Option buttons stay disabled until a caller enables them.
        setConfigControlsEnabled(false);

        mEffectsTransitionsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mEffectsTransitionsList.setHasFixedSize(true);

        mEffectsFiltersList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mEffectsFiltersList.setHasFixedSize(true);

        mAudioList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mAudioList.setHasFixedSize(true);

        // Makes filters the default effects tab and sets mSelectedEffectsList, which must be
        // non-null before the effects panel opens.
        onOptionFilters();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // A holder left INVISIBLE is switched to GONE when this view becomes visible, so it takes
        // no layout space until a panel opens; the open animation makes it VISIBLE as it starts.
        if ((visibility == VISIBLE) && (mFrameHolder != null) && (mFrameHolder.getVisibility() == INVISIBLE))
        {
            mFrameHolder.setVisibility(GONE);
        }
    }

    public void setStoryEditor(StoryEditor storyEditor)
    {
        mStoryEditor = storyEditor;
    }

    /**
     * Leaves track deletion mode and starts the close animation; returns true only if a panel was
     * open or opening, and false when nothing was showing.
     */
    public boolean close()
    {
        setEditMode(false);
        return endEditing();
    }

    public void setAudioTracks(ArrayList<MediaItem> audioTracks, int selectedTrackPosition)
    {
        // Copied so later changes to the caller's list do not reach this view or its adapter.
        mAudioTracks = new ArrayList<>(audioTracks);
        mSelectedAudioTrackPosition = selectedTrackPosition;

        // Pushed to the adapter only while the audio panel is open; otherwise the stored values
        // are used the next time it opens.
        if (mStoryMusicAdapter != null)
        {
            mStoryMusicAdapter.updateData(mAudioTracks, mSelectedAudioTrackPosition);
            LinearLayoutManager layoutManager = (LinearLayoutManager) mAudioList.getLayoutManager();
            layoutManager.scrollToPosition(mSelectedAudioTrackPosition);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Dispatch compares view identity, so each field must hold the exact view that was given
        // setOnClickListener(this).
        if (view == mOptionEditPrerollButton)
        {
            onOptionEditPrerollButton();
        }
        else if (view == mOptionEditScenesButton)
        {
            onOptionEditScenesButton();
        }
        else if (view == mOptionEffectsButton)
        {
            onOptionEffectsButton();
        }
        else if (view == mOptionAudioButton)
        {
            onOptionAudioButton();
        }
        else if (view == mEffectsFilterButton)
        {
            onOptionFilters();
        }
        else if (view == mEffectsTransitionsButton)
        {
            onOptionTransitions();
        }
        else if (view == mAudioAddMusic)
        {
            onAudioAddMoreButton();
        }
        else if (view == mAudioEditTrack)
        {
            onEditAudioTrack();
        }
        else if (view == mAudioRemoveTrack)
        {
            setEditMode(true);
        }
        else if (view == mAudioDoneRemovingTracks)
        {
            setEditMode(false);
        }
        else if ((view == mAudioCloseButton) || (view == mEffectsCloseButton))
        {
            onCancelButton();
        }
    }

    /**
     * Switches the audio panel between normal mode (add, edit and remove buttons) and deletion
     * mode (only the done button), and passes the mode to the music adapter when one exists.
     */
    private void setEditMode(boolean edit)
    {
        mAudioDoneRemovingTracks.setVisibility(edit ? View.VISIBLE : View.GONE);
        mAudioEditTrack.setVisibility(edit ? View.GONE : View.VISIBLE);
        mAudioRemoveTrack.setVisibility(edit ? View.GONE : View.VISIBLE);
        mAudioAddMusic.setVisibility(edit ? View.GONE : View.VISIBLE);

        if (mStoryMusicAdapter != null)
        {
            mStoryMusicAdapter.setDeletionMode(edit);
        }
    }

    private void onEditAudioTrack()
    {
        mStoryEditor.onEditAudioTrack();
    }

    private void onAudioAddMoreButton()
    {
        mStoryEditor.onAudioOptions();
    }

    /**
     * Moves the effects panel to its transitions tab: both buttons change selection, only one list
     * shows, and the shown list is recorded for the next beginEditing call.
     */
    private void onOptionTransitions()
    {
        mEffectsTransitionsButton.setSelected(true);
        mEffectsFilterButton.setSelected(false);
        mEffectsTransitionsList.setVisibility(View.VISIBLE);
        mEffectsFiltersList.setVisibility(View.GONE);
        mSelectedEffectsList = mEffectsTransitionsList;
    }

    private void onOptionFilters()
    {
        mEffectsFilterButton.setSelected(true);
        mEffectsTransitionsButton.setSelected(false);
        mEffectsFiltersList.setVisibility(View.VISIBLE);
        mEffectsTransitionsList.setVisibility(View.GONE);
        mSelectedEffectsList = mEffectsFiltersList;
    }

    private void onCancelButton()
    {
        close();
    }

    private void onOptionAudioButton()
    {
        // False means this panel was already open, so tapping its button again closes it.
        if (!beginEditing(mAudioFrame, mOptionAudioButton, mAudioList))
        {
            onCancelButton();
            return;
        }

        // A new adapter on each open, built from the stored tracks and selection, then scrolled so
        // the selected track is on screen.
        mStoryMusicAdapter = new StoryMusicAdapter(mAudioTracks, mSelectedAudioTrackPosition, this);
        mAudioList.setAdapter(mStoryMusicAdapter);
        LinearLayoutManager layoutManager = (LinearLayoutManager) mAudioList.getLayoutManager();
        layoutManager.scrollToPosition(mSelectedAudioTrackPosition);

        // The edit track button is hidden when RealTimesMediaItems.isNoAudio reports the theme's
        // audio id.
        mAudioEditTrack.setVisibility(RealTimesMediaItems.isNoAudio(mStoryEditor.getTheme().getAudioGpid()) ? View.GONE : View.VISIBLE);
    }

    private void onOptionEffectsButton()
    {
        if (!beginEditing(mEffectsFrame, mOptionEffectsButton, mSelectedEffectsList))
        {
            onCancelButton();
            return;
        }

        // Cleared because these lists are reused across opens.
        mFilters.clear();
        mTransitions.clear();

        Theme theme = mStoryEditor.getTheme();
        mSelectedTransition = theme.getRealTransitionType();
        mSelectedFilter = theme.getFilterType();

        // Both indexes default to 0, so a theme value missing from the shown list selects the
        // first item.
        int selectedTransitionIndex = 0;
        int index = 0;

        for (RealTimesTransition transitionType : RealTimesTransition.values())
        {
            // Only user-selectable transitions are listed, and the index counts only those; e.g.
            // with values A (not selectable), B, C and C selected, the list is [B, C] and
            // selectedTransitionIndex is 1.
            if (transitionType.isUserSelectable())
            {
                if (mSelectedTransition == transitionType)
                {
                    selectedTransitionIndex = index;
                }

                index++;

                mTransitions.add(transitionType);
            }
        }

        int selectedFilterIndex = 0;
        index = 0;
        // Every filter is listed, so its index equals its position in values().
        for (RealTimesFilter filterType : RealTimesFilter.values())
        {
            if (mSelectedFilter == filterType)
            {
                selectedFilterIndex = index;
            }

            index++;

            mFilters.add(filterType);
        }

        // Both adapters are rebuilt though only one list is visible, so switching tabs needs no
        // further setup.
        mStoryTransitionsAdapter = new StoryTransitionsAdapter(mTransitions, selectedTransitionIndex, this);
        mEffectsTransitionsList.setAdapter(mStoryTransitionsAdapter);
        LinearLayoutManager layoutManager = (LinearLayoutManager) mEffectsTransitionsList.getLayoutManager();
        layoutManager.scrollToPosition(selectedTransitionIndex);

        mStoryFilterAdapter = new StoryFiltersAdapter(mFilters, selectedFilterIndex, this);
        mEffectsFiltersList.setAdapter(mStoryFilterAdapter);
        layoutManager = (LinearLayoutManager) mEffectsFiltersList.getLayoutManager();
        layoutManager.scrollToPosition(selectedFilterIndex);
    }

    /**
     * Opens, switches or keeps the panel in frame, with button highlighted and buttonList shown.
     * Returns false only when frame is already fully open, which callers treat as a request to
     * close. A reversed close of the same panel keeps it; a different panel swaps in without
     * animation; when nothing is open the open animation starts.
     */
    private boolean beginEditing(View frame, View button, View buttonList)
    {
        if (mIsClosing)
        {
            // A running close is turned back, so this request opens a panel.
            mIsClosing = false;
            // Plays the holder back to full size from wherever the close reached; no new listener
            // is set here, and the close listener's end callback returns early because mIsClosing
            // is now false.
            mFrameHolder.animate().scaleY(1f).alpha(1f).setDuration(CONFIG_ANIMATION_DURATION);
            // Same panel as the one being closed: nothing more to change. A different panel falls
            // through, and because mIsEditing is still true it is swapped in below.
            if (frame == mActiveFrame)
            {
                return true;
            }
        }

        if (mIsEditing)
        {
            // A second tap on the open panel's button.
            if (frame == mActiveFrame)
            {
                return false;
            }
            else
            {
                if (mActiveButton != null)
                {
                    mActiveButton.setSelected(false);
                }

                // Leaves audio deletion mode so it is not still on when the audio panel is next
                // shown.
                setEditMode(false);

                mActiveButton = button;
                mActiveButton.setSelected(true);
                // The new panel is shown before the old one is hidden while the holder stays at
                // full size, so the swap is immediate.
                frame.setVisibility(View.VISIBLE);
                buttonList.setVisibility(View.VISIBLE);
                mActiveFrame.setVisibility(View.GONE);

                if (mActiveRecycler != null)
                {
                    mActiveRecycler.setVisibility(View.GONE);
                }

                mActiveFrame = frame;
                mActiveRecycler = buttonList;
            }
        }
        else
        {
            mIsEditing = true;

            mActiveButton = button;
            mActiveFrame = frame;
            mActiveRecycler = buttonList;

            mActiveButton.setSelected(true);
            mActiveRecycler.setVisibility(View.VISIBLE);
            mActiveFrame.setVisibility(View.VISIBLE);

            // The vertical scale is pivoted on the holder's bottom coordinate, so the holder grows
            // from that line.
            mFrameHolder.setPivotY(mFrameHolder.getBottom());
            mFrameHolder.animate()
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                            // The holder, possibly GONE until now, becomes visible only as the
                            // animation starts.
                            mFrameHolder.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                        }

                        @Override
                        public void onAnimationCancel(Animator animator)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {
                        }
                    })
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(CONFIG_ANIMATION_DURATION);

            // Notify StoryEditor asynchronously on the UI thread
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    mStoryEditor.onConfigEditModeChanged(true);
                }
            });
        }

        return true;
    }

    /**
     * Starts the close animation when a panel is open and returns true; state is reset only when
     * the animation ends, so until then mIsEditing stays true and beginEditing can reverse the
     * close.
     */
    private boolean endEditing()
    {
        if (mIsEditing)
        {
            mIsClosing = true;
            mFrameHolder.setPivotY(mFrameHolder.getBottom());
            mFrameHolder.animate()
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // A close reversed by beginEditing cleared mIsClosing, so this end
                            // callback must leave the reopened panel alone.
                            if (!mIsClosing)
                            {
                                return;
                            }
                            mFrameHolder.setVisibility(View.GONE);
                            mActiveFrame.setVisibility(View.GONE);
                            mActiveButton.setSelected(false);
                            mIsEditing = false;
                            mIsClosing = false;
                            // Adapters are dropped so each open builds fresh ones and the null
                            // checks on mStoryMusicAdapter read as not open.
                            mEffectsTransitionsList.setAdapter(null);
                            mEffectsFiltersList.setAdapter(null);
                            mAudioList.setAdapter(null);
                            mStoryMusicAdapter = null;
                            mStoryFilterAdapter = null;
                            mStoryTransitionsAdapter = null;
                            post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mStoryEditor.onConfigEditModeChanged(false);
                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    })
                    .scaleY(0f)
                    .alpha(0f)
                    .setDuration(CONFIG_ANIMATION_DURATION);

            return true;
        }

        return false;
    }

    /**
     * Closes any open panel before telling the editor to edit the scenes; the close animation
     * keeps running while the editor responds.
     */
    private void onOptionEditScenesButton()
    {
        close();

        mStoryEditor.onEditedScenes();
    }

    /**
     * Same pattern as the scenes button, for the preroll.
     */
    private void onOptionEditPrerollButton()
    {
        close();

        mStoryEditor.onEditedPreroll();
    }

    public void setConfigControlsEnabled(boolean enabled)
    {
        // Enabled only when the caller asks and the global config allows config editing; false
        // from either disables all four buttons.
        enabled = enabled && ConfigManager.getConfig().isConfigEditingEnabled();

        mOptionEditPrerollButton.setEnabled(enabled);
        mOptionEffectsButton.setEnabled(enabled);
        mOptionEditScenesButton.setEnabled(enabled);
        mOptionAudioButton.setEnabled(enabled);
    }

    @Override
    public void onTransitionItemClick(RealTimesTransition transition)
    {
        // Picking the transition already in use does nothing and keeps the panel open; any other
        // choice goes to the editor and closes the panel.
        if (transition != mSelectedTransition)
        {
            mStoryEditor.configTransitionTypeDidChange(transition, false, 0);

            close();
        }
    }

    @Override
    public void onFilterItemClick(RealTimesFilter filter)
    {
        // Same rule as transitions: only a different filter is reported and closes the panel.
        if (filter != mSelectedFilter)
        {
            mStoryEditor.configFilterTypeDidChange(filter, false, 0);

            close();
        }
    }

    @Override
    public void onAudioItemClick(MediaItem track, boolean finishedSelecting)
    {
        // Compared by global persistent ID rather than object identity, so another MediaItem
        // object for the current track counts as no change.
        String trackId = track.getGlobalPersistentID();

        if (!trackId.equals(mAudioTracks.get(mSelectedAudioTrackPosition).getGlobalPersistentID()))
        {
            // Notify StoryEditor of the change
            mStoryEditor.configAudioTrackDidChange(track, false, 0, finishedSelecting);

            // Changes made while still selecting are reported but leave the panel open; only a
            // finished selection closes it.
            if (finishedSelecting)
            {
                close();
            }
        }
    }

    public void setRecordingMode(boolean recording)
    {
        // Recording hides the whole view, option strip included.
        setVisibility(recording ? View.GONE : View.VISIBLE);
    }

    public void showCoachMarkPopup(CoachMarkPopover.CompletionHandler completionHandler)
    {
        // Made on first use and again after each dismiss, since dismissCoachMarkPopup drops it.
        if (mCoachMarkPopover == null)
        {
            mCoachMarkPopover = new CoachMarkPopover();
        }

        mCoachMarkPopover.setTitleResId(R.string.realtimes_coach_mark_popup_title);
        mCoachMarkPopover.setBodyResId(R.string.realtimes_coach_mark_popup_body_text);
        mCoachMarkPopover.setButtonResId(R.string.realtimes_coach_mark_popup_dismiss_button_text);
        // Anchored to the option strip.
        mCoachMarkPopover.show(mOptionsFrame, completionHandler);
    }

    /**
     * Returns true whenever a popover object existed to dismiss, even if it was no longer showing.
     */
    public boolean dismissCoachMarkPopup()
    {
        if (mCoachMarkPopover != null)
        {
            mCoachMarkPopover.dismiss();
            mCoachMarkPopover = null;

            return true;
        }

        return false;
    }

    public boolean isShowingCoachmarkPopup()
    {
        return mCoachMarkPopover != null && mCoachMarkPopover.isShowing();
    }

    @Override
    public void onApplyWindowInsets(WindowInsetsCompat insets)
    {
        // Only the left padding follows the system window inset; top, right and bottom keep their
        // current padding.
        setPadding(insets.getSystemWindowInsetLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }
}
