/*
 * Shows one audio track as a tile: a square artwork area on the left, with a dark overlay,
 * spectrum animation and progress spinner stacked over it, title and artist lines beside it, and
 * an add button that slides in from the right edge. The first instance built loads all dimensions
 * into static fields, and every later instance shares them. bindContent fills artwork, badge and
 * text from a MediaItem, then measureContent and layoutContent size and place the children.
 * setAudioState switches child visibility and may mark a pending button animation, which the next
 * layoutContent starts or skips depending on isSelected(). The animators move the button by
 * setting buttonAddOffset and requesting a layout on every frame.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.CancellableImageCell;
import com.altarel.IMP.ui.view.GifView;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

/**
 * View showing a featured audio track.
 */
public final class RealTimesFeaturedTrackView extends MediaTile
        implements View.OnClickListener, CancellableImageCell
{
	// loaded
	static private boolean s_resourcesLoaded;

	// measurements
	static private int s_placeholderColor;
	/**
	 * Side of the artwork square in pixels when the height is not exact; it also caps the spectrum
	 * size.
	 */
	static private int s_artworkHeight;
	static private int s_artworkMarginVertical;
	static private int s_overlayColor;
	static private int s_imagePaddingHorizontal;
	static private int s_spectrumHeight;
	static private int s_progressPadding;
	static private int s_textPaddingLeft;
	static private int s_textPaddingTop;
	static private int s_textPaddingRight;
	static private int s_artistMarginTop;
	static private int s_buttonAddWidth;
	/**
	 * Per-instance cache for computeButtonAddWidth; 0 means not yet measured, so the text is
	 * measured once and then reused.
	 */
	private int mCachedButtonAddWidth = 0;

	// content
	private ImageView mArtworkView;
	private View mOverlayView;
	private TextView mTitleView;
	private TextView mArtistView;
	private Button mAddButton;
	private GifView mSpectrumView;
	private ProgressBar mProgressBar;
	private Paint mTintPaint;

	/**
	 * Set on ACTION_DOWN in onTouch and cleared by drawOverlay once the press tint has been drawn.
	 */
	private boolean mPressed;
	/**
	 * Recorded in bindContent so that measure and layout can skip text views that have no text.
	 */
	private boolean mHasTitle;
	private boolean mHasArtist;
	/**
	 * Set by setAudioState and consumed by layoutContent, which starts the slide. mAnimating is
	 * true from animator start to end or cancel, and while it is true layout does not snap the
	 * button.
	 */
	private boolean mPendingButtonAnimation;
	private boolean mAnimating;

	private boolean mShowPremiumBadge;

    /**
     * Pixels of the add button pulled in from the right edge: buttonWidth means fully shown, 0
     * means fully off the edge. ObjectAnimator writes it through setButtonAddOffset.
     */
    private int mButtonAddOffset;

    /**
     * States passed to setAudioState; each one picks which of the overlay, spinner and spectrum
     * are visible.
     */
    public enum RealTimesFeaturedTrackViewAudioState {
        AUDIO_PLAYING,
        AUDIO_PAUSED,
        AUDIO_PREPARING,
        AUDIO_DESELECTING,
        AUDIO_NOT_SELECTED
    }
    private RealTimesFeaturedTrackViewAudioState audioState = RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED;

    /* *********************************
	 * Constructors
	 */

	/**
	 * Constructor.
	 *
	 * @param context The current Context or Activity that this view is going to be added to.
	 */
	public RealTimesFeaturedTrackView(Context context) {
		super(context);

		// fetch resources
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// The flag is static, so dimensions come from the context of the first instance built, and
		// all later instances reuse them.
		if (!s_resourcesLoaded) {
			// items and spacing
			loadDimensions(resources, metrics, context);

			// ready
			s_resourcesLoaded = true;
		}

		// allocate paint
		mTintPaint = new Paint(Paint.DITHER_FLAG);

		// create artwork view
		mArtworkView = new ImageView(context);
		mArtworkView.setContentMode(2);
		addView(mArtworkView);

		// create overlay
		mOverlayView = new View(context);
		// Hidden until setAudioState shows it; when visible it is laid out over the artwork
		// rectangle.
		mOverlayView.setBackgroundColor(s_overlayColor);
		mOverlayView.setVisibility(View.GONE);
		addView(mOverlayView);

		// create title view
		mTitleView = new TextView(context);
		mTitleView.setSingleLine(true);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.rpc_text_size_caption));
		mTitleView.setEllipsize(TextUtils.TruncateAt.END);
		mTitleView.setTextColor(resources.getColor(R.color.text_body1_on_light));
		addView(mTitleView);

		// create artist view
		mArtistView = new TextView(context);
		mArtistView.setSingleLine(true);
		mArtistView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.rpc_text_size_caption));
		mArtistView.setEllipsize(TextUtils.TruncateAt.END);
		mArtistView.setTextColor(resources.getColor(R.color.text_disable_on_light));
		addView(mArtistView);

		// add add button
		mAddButton = new Button(context);
		mAddButton.setBackgroundResource(R.drawable.btn_rt_add_featured_item);
		mAddButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.rpc_text_size_button));
		mAddButton.setTextColor(resources.getColor(R.color.text_button_on_dark));
		mAddButton.setText(R.string.rt_btn_add_featured_track);
		mAddButton.setGravity(Gravity.CENTER);
		mAddButton.setOnClickListener(this);
		mAddButton.setMaxLines(1);
		// Starts GONE; it only appears when layoutContent runs while the tile is selected.
		mAddButton.setVisibility(View.GONE);
		addView(mAddButton);

		// add spectrum view
		mSpectrumView = new GifView(context);
		mSpectrumView.setMovieGifResource(R.drawable.audio_bars_2);
		mSpectrumView.setVisibility(View.GONE);
		addView(mSpectrumView);

		// add progress view
		mProgressBar = new ProgressBar(context);
		mProgressBar.setPadding(s_progressPadding, s_progressPadding, s_progressPadding, s_progressPadding);
		mProgressBar.setVisibility(View.GONE);
		addView(mProgressBar);
	}

	/**
	 * Load the dimensions.
	 *
	 * @param resources The resources.
	 * @param metrics The display metrics.
     * @param context The context.
	 */
	public static void loadDimensions(Resources resources, DisplayMetrics metrics, Context context) {
        // Public and static, so it can be called before any instance exists. It does not set
        // s_resourcesLoaded, so the first constructor still reloads the values.
        s_placeholderColor = PlaceholderImages.getShadeColor();
		s_artworkHeight = resources.getDimensionPixelSize(R.dimen.featured_item_artwork_height);
		s_artworkMarginVertical = resources.getDimensionPixelSize(R.dimen.featured_item_artwork_margin_top_bottom);
        // Resolved against the context's theme through ResourcesCompat rather than the plain
        // Resources lookup used for the dimensions.
        s_overlayColor = ResourcesCompat.getColor(context.getResources(), R.color.black_60_opacity, context.getTheme());
        s_imagePaddingHorizontal = resources.getDimensionPixelSize(R.dimen.featured_item_image_padding_left_right);
		s_spectrumHeight = resources.getDimensionPixelSize(R.dimen.featured_item_artwork_spectrum_animation_height);
		s_progressPadding = resources.getDimensionPixelSize(R.dimen.featured_item_artwork_progressbar_padding);

        s_textPaddingTop = resources.getDimensionPixelSize(R.dimen.featured_item_text_padding_top);
        s_textPaddingLeft = resources.getDimensionPixelSize(R.dimen.featured_item_text_padding_left);
		s_textPaddingRight = resources.getDimensionPixelSize(R.dimen.featured_item_text_padding_right);
		s_artistMarginTop = resources.getDimensionPixelSize(R.dimen.featured_item_artist_margin_top);
        s_buttonAddWidth = resources.getDimensionPixelSize(R.dimen.featured_item_button_add_width);
	}

	/* *********************************
	 * Binding
	 */

	@Override
	protected void bindContent(MediaEntity entity) {
		// cast entity
		MediaItem item = (MediaItem) entity;
        // A nonzero result of the mask means the premium bit is set in the item's flags.
        boolean isPremiumMedia = (item.getFlags() & MediaEntity.FLAGS_PREMIUM) != 0;
		URL artworkUrl = item.getArtworkUrl();

		// The placeholder is set on every bind; setImageURL is only called when the item has an
		// artwork URL.
		mArtworkView.setPlaceholderBackgroundColor(s_placeholderColor);
		mArtworkView.setPlaceholderImage(R.drawable.icn_note);

		if (null != artworkUrl) {
			mArtworkView.setImageURL(artworkUrl);
		}

        if (mShowPremiumBadge && isPremiumMedia) {
            mArtworkView.setBadge(R.drawable.img_badge_premium);
        }
        else {
            // Explicitly clears the badge, so a badge from an earlier bind of this view is not
            // left behind.
            mArtworkView.setBadge(0);
        }

		// fill title and artist
		if (IMPUtil.isNotEmpty(item.getTitle())) {
			mTitleView.setText(item.getTitle());
			mHasTitle = true;
		}
		else {
			// Empty titles reset the text to "" so text from a previous item does not linger; the
			// same holds for the artist below.
			mTitleView.setText("");
			mHasTitle = false;
		}

		String artist = item.getArtist();
		if (IMPUtil.isNotEmpty(artist)) {
			mArtistView.setText(artist);
			mHasArtist = true;
		}
		else {
			mArtistView.setText("");
			mHasArtist = false;
		}

		// set id
		setId(R.id.audio_tile);
	}

	/* *********************************
	 * Measure
	 */

	@Override
	protected void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
		// Text views get an UNSPECIFIED height so each one picks its own single-line height.
		int noSizeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		// measure artwork view
		int artworkSize = s_artworkHeight + s_artworkMarginVertical * 2;
		// The artwork is a square. With an exact height, that height is the side; otherwise the
		// side is s_artworkHeight plus both margins, e.g. 120 + 2 × 8 = 136.
		int artworkDimension = heightMode == View.MeasureSpec.EXACTLY ? height : artworkSize;
		int artworkMeasureSpec = View.MeasureSpec.makeMeasureSpec(artworkDimension, View.MeasureSpec.EXACTLY);
		mArtworkView.measure(artworkMeasureSpec, artworkMeasureSpec);

		// compute remaining width
		int remainingWidth = width;
		// The artwork plus its horizontal padding on both sides is taken from the width; e.g. 400
		// - (136 + 2 × 16) = 232.
		remainingWidth -= mArtworkView.getMeasuredWidth() + s_imagePaddingHorizontal * 2;

		// measure spectrum view
		if (mSpectrumView.getVisibility() == View.VISIBLE) {
			// The spectrum is square and never larger than the artwork height.
			int size = Math.min(s_artworkHeight, s_spectrumHeight);
			int measureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
			mSpectrumView.measure(measureSpec, measureSpec);
		}

		// measure progress view
		if (mProgressBar.getVisibility() == View.VISIBLE) {
			int size = Math.min(s_artworkHeight, 0);
			int measureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
			mProgressBar.measure(measureSpec, measureSpec);
		}

		// add button needs to be always measured, even if not visible, in order to pre-calculate width needed for text
		int buttonWidth = computeButtonAddWidth();
		int buttonMeasureSpec = View.MeasureSpec.makeMeasureSpec(buttonWidth, View.MeasureSpec.EXACTLY);
		// The button uses the artwork spec for its height, so it is exactly as tall as the artwork
		// square; it is measured even when GONE so that layout can read getMeasuredWidth.
		mAddButton.measure(buttonMeasureSpec, artworkMeasureSpec);

		// compute text width
		int textWidth = remainingWidth - s_textPaddingRight;
		if (mAddButton.getVisibility() == View.VISIBLE) {
			textWidth -= mAddButton.getMeasuredWidth();
		}
		textWidth = Math.max(textWidth, 0);
		int textMeasureSpec = View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.EXACTLY);

		// measure title and artist
		if (mHasTitle) {
			mTitleView.measure(textMeasureSpec, noSizeMeasureSpec);
		}
		if (mHasArtist) {
			mArtistView.measure(textMeasureSpec, noSizeMeasureSpec);
		}

		// set size
		setMeasuredDimension(width,
						 	 mArtworkView.getMeasuredHeight());
	}

	/**
	 * The width is 6/5 of the larger of measureText and the bounds width, plus the larger of the
	 * button's horizontal padding and twice the text height, with s_buttonAddWidth as the floor.
	 * E.g. text 80, height 12, padding 20 gives 96 + 24 = 120.
	 */
	private int computeButtonAddWidth()
	{
		if (mCachedButtonAddWidth == 0) {
			// get paint
			Paint paint = mAddButton.getPaint();
			// This is the button's own paint, so setting its own text size keeps the measurement
			// in line with what gets drawn.
			paint.setTextSize(mAddButton.getTextSize());

			// measure text as it will be rendered (all caps)
			String text = getContext().getResources().getString(R.string.rt_btn_add_featured_track).toUpperCase();
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);

			// we compute our width as 20% more than the measured text width plus padding, but at least the minimum button width
			int textWidth = Math.max((int) Math.ceil(paint.measureText(text)), bounds.width());
			// Twice the glyph height serves as the minimum total side padding when the button's
			// padding is smaller.
			int textPadding = Math.max(mAddButton.getPaddingLeft() + mAddButton.getPaddingRight(), bounds.height() * 2);
			mCachedButtonAddWidth = Math.max(textWidth * 6 / 5 + textPadding, s_buttonAddWidth);
		}
		return mCachedButtonAddWidth;
	}

	/* *********************************
	 * Layout
	 */

	@Override
	protected void layoutContent(int left, int top, int right, int bottom) {
		// compute positions
		int artworkLeft = left + s_imagePaddingHorizontal;
		int artworkTop = top + s_artworkMarginVertical;
		// The side is bottom minus both vertical margins; e.g. bottom 136 with margin 8 gives a
		// 120 square starting at top + 8. artworkBottom holds this side length, not a coordinate.
		int artworkSize = Math.max(bottom - s_artworkMarginVertical * 2, 0);
		int artworkRight = artworkLeft + artworkSize;
		int artworkBottom = artworkSize;
		int textLeft = artworkRight + s_imagePaddingHorizontal;
		int buttonWidth = mAddButton.getMeasuredWidth();
		int textLineLeft = textLeft + s_textPaddingLeft;
		int textBlockTop = top + s_textPaddingTop;
		int textLineHeight = mTitleView.getMeasuredHeight();
		// When the button is visible its width is removed so the text ends before the button's
		// column.
		int textLineRight = Math.max(right - s_textPaddingRight, 0);
		if (mAddButton.getVisibility() == View.VISIBLE) {
			textLineRight -= buttonWidth;
		}

		// layout artwork view
		mArtworkView.layout(artworkLeft, artworkTop, artworkRight, artworkTop + artworkBottom);

		// layout overlay
		if (mOverlayView.getVisibility() == View.VISIBLE) {
			// Overlay, spectrum and spinner all share the artwork rectangle, so they cover it
			// exactly.
			mOverlayView.layout(artworkLeft, artworkTop, artworkRight, artworkTop + artworkBottom);
		}

		// layout spectrum view
		if (mSpectrumView.getVisibility() == View.VISIBLE) {
			mSpectrumView.layout(artworkLeft, artworkTop, artworkRight, artworkTop + artworkBottom);
		}

		// layout progress view
		if (mProgressBar.getVisibility() == View.VISIBLE) {
			mProgressBar.layout(artworkLeft, artworkTop, artworkRight, artworkTop + artworkBottom);
		}

		// layout title
		mTitleView.layout(textLineLeft, textBlockTop, textLineRight, textBlockTop + textLineHeight);

		// layout artist
		if (mHasArtist) {
			// The artist line sits one title height plus s_artistMarginTop below the title's top.
			int artistBlockTop = textBlockTop + textLineHeight + s_artistMarginTop;
			int artistLineHeight = mArtistView.getMeasuredHeight();
			mArtistView.layout(textLineLeft, artistBlockTop, textLineRight, artistBlockTop + artistLineHeight);
		}

		// layout add button
		if (isSelected()) {
			// if we haven't fully animted, start animating and position according to current offset
			if (mPendingButtonAnimation && !mAnimating) {
				// Starts from the current offset rather than 0, so a selection that comes in
				// mid-slide continues from where the button is.
				animateButtonAdd(getButtonAddOffset(), buttonWidth);
				mPendingButtonAnimation = false;
			}

			// With no animation running, the offset snaps to the full width. This covers the
			// layout after the slide ends and a selection that had no pending animation.
			if (!mAnimating) {
				// button has animated in, set correct state
				setButtonAddOffset(buttonWidth);
				mAddButton.setVisibility(View.VISIBLE);
			}

			// The button's left edge is right minus the offset. E.g. right 400, width 120, offset
			// 60 places it at 340–460, half on screen.
			mAddButton.layout(right - getButtonAddOffset(), top, right - getButtonAddOffset() + buttonWidth, bottom);
		}
		else {
			// if we haven't fully animted, start animating and position according to current offset
			if (mPendingButtonAnimation && !mAnimating) {
				// Slides from wherever the button currently is back to offset 0.
				animateButtonRemove(getButtonAddOffset(), 0);
				mPendingButtonAnimation = false;
			}

			if (mAnimating) {
				// only layout if still animating; button has animated out if not animating
				mAddButton.layout(right - getButtonAddOffset(), top, right - getButtonAddOffset() + buttonWidth, bottom);
			}
		}
	}

	/* *********************************
	 * Event handling
	 */

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only the down event is recorded; the flag is cleared by drawing, not by ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mPressed = true;
		}
		return super.onTouch(view, event);
	}


    /**
     * ObjectAnimator finds this setter by reflection from the property name "buttonAddOffset", so
     * its name and public visibility must stay as they are.
     */
    public void setButtonAddOffset(int offset) {
        mButtonAddOffset = offset;
    }

    public int getButtonAddOffset() {
        return mButtonAddOffset;
    }

    private void animateButtonAdd(int startingOffset, int endingOffset) {
        mAddButton.clearAnimation();
        // Animates the offset over 330 ms through setButtonAddOffset.
        ObjectAnimator buttonAnimator = ObjectAnimator.ofInt(this, "buttonAddOffset", startingOffset, endingOffset);
        buttonAnimator.setDuration(330);
        buttonAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Made visible at the start so the button draws while it slides in.
                mAddButton.setVisibility(View.VISIBLE);
                mAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mAnimating = false;
                // Requests one more layout; with mAnimating now false, layoutContent snaps the
                // offset to the full width.
                requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Cancel only clears the flag, so the button stays wherever the last frame's
                // layout placed it until the next layout pass.
                mAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // The offset only takes effect inside layoutContent, so each frame has to request a layout
        // for the button to move.
        buttonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                requestLayout();
            }
        });
        buttonAnimator.start();
    }

    private void animateButtonRemove(int startingOffset, int endingOffset) {
        mAddButton.clearAnimation();
        ObjectAnimator buttonAnimator = ObjectAnimator.ofInt(this, "buttonAddOffset", startingOffset, endingOffset);
        buttonAnimator.setDuration(330);
        buttonAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mAnimating = false;
                // The button is hidden only after the slide-out finishes, so it stays drawn while
                // it moves off the edge.
                mAddButton.setVisibility(View.GONE);
                requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        buttonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                requestLayout();
            }
        });
        buttonAnimator.start();
    }

	@Override
	public void onClick(View view) {
		// Only clicks coming from the add button are forwarded to dispatchClick.
		if (view == mAddButton) {
			dispatchClick(0);
		}
	}

	@Override
	protected int hitTestPart(float x, float y) {
		return 3;
	}

	/* *********************************
	 * Drawing
	 */

	@Override
	protected void drawOverlay(Canvas canvas, int left, int top, int right, int bottom) {
		// prepare tinting
		int tintColor = getCurrentTintColor();
		// A zero tint means the tile is not pressed, and nothing is drawn.
		if (tintColor != 0) {
			mTintPaint.setColor(tintColor);
			mTintPaint.setStyle(Paint.Style.FILL);
		}
		else {
			return;
		}

		// draw tint
		canvas.drawRect(getCurrentTintRect(), mTintPaint);

		// consume state
		if (mPressed) {
			// Clearing the flag here means the press tint lasts only until the next redraw.
			mPressed = false;
		}
	}

	private int getCurrentTintColor() {
		// ARGB colour: black at alpha 0x10 when pressed, fully transparent otherwise.
		return mPressed ? 0x10000000 : 0x00000000;
	}

	private Rect getCurrentTintRect() {
		return new Rect(0, 0, getWidth(), getHeight());
	}

	@Override
	public void cancelRequest() {
		// The artwork view is the only child that loads an image, so cancelling its request
		// cancels this tile's load.
		mArtworkView.cancelRequest();
	}

	/* 
	 * Options
	 */

    public void setShowPremiumBadge(boolean show) {
        // Only read in bindContent, so it must be set before binding to take effect.
        mShowPremiumBadge = show;
    }

    public RealTimesFeaturedTrackViewAudioState getAudioState() {
        return audioState;
    }

    public void setAudioState(RealTimesFeaturedTrackViewAudioState state) {
        // Captured before the state changes: whether the previous state was paused, playing or
        // preparing.
        boolean shouldLayoutImmediately = isAudioActive();
        audioState = state;

        switch (audioState) {
            case AUDIO_PLAYING:
                mOverlayView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mSpectrumView.setVisibility(View.VISIBLE);
                break;
            case AUDIO_PAUSED:
                mOverlayView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mSpectrumView.setVisibility(View.GONE);
                break;
            case AUDIO_PREPARING:
                mOverlayView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mSpectrumView.setVisibility(View.GONE);
                // Entering PREPARING from an inactive state marks a slide-in; from paused or
                // playing no new animation is queued.
                if (!shouldLayoutImmediately) {
                    mPendingButtonAnimation = true;
                }
                break;
            case AUDIO_DESELECTING:
                mOverlayView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mSpectrumView.setVisibility(View.GONE);
                // Always marks a pending animation, so the next layout while not selected slides
                // the button out.
                mPendingButtonAnimation = true;
                break;
            case AUDIO_NOT_SELECTED:
                mOverlayView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mSpectrumView.setVisibility(View.GONE);
                // Hides the button at once and drops any pending slide, so no animation runs.
                mAddButton.setVisibility(View.GONE);
                mPendingButtonAnimation = false;
                break;
            default:

        }
    }

    /**
     * Paused, playing and preparing count as active; deselecting and not selected do not.
     */
    private boolean isAudioActive() {
        return audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED ||
               audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING||
               audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING;
    }
}
