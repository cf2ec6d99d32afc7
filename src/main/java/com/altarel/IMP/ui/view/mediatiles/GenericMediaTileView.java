/*
 * Shows one media entity as a tile: the artwork, an info strip with the title and a date, an
 * optional sharer avatar and name, a transfer progress bar and an offline notice. Tint, play,
 * selection and centred-text overlays are painted straight onto the canvas. bindContent fills the
 * child views from the entity. The overridden measure and layout hooks size and place those
 * children and store the overlay coordinates in fields, which drawOverlay then reads, so the
 * overlays land in the right place only after a layout pass. Bitmaps and pixel sizes are kept in
 * statics that loadResources fills once and every tile shares, while hitTestPart and onKey turn
 * touches and key presses into parts and clicks.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.ui.view.CancellableImageCell;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.AvatarHelper;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.DateFormatCache;
import com.altarel.util.URL;

import java.util.Date;

public final class GenericMediaTileView extends MediaTile implements View.OnKeyListener, CancellableImageCell {
    /**
     * These statics are shared by every tile and set by loadResources, so their pixel values come
     * from the Resources and metrics it was last given.
     */
    private static int actionPaddingRight;
    private static int actionPaddingTop;
    private static int borderWidthPx;
    /**
     * initView also treats disabledIcon as the flag that loadResources has run, and loads only
     * while it is null.
     */
    private static Bitmap disabledIcon;
    private static int imageHeightSpec;
    private static int imageWidthSpec;
    private static Bitmap noConnectionIcon;
    private static Bitmap selectIcon;
    /**
     * These hold the action icon's position, set in layoutContent only while an action icon exists
     * and read by drawOverlay.
     */
    private int actionIconX;
    private int actionIconY;
    /**
     * When a section is set, drawOverlay draws this text centred; bindContent resets it to null on
     * every bind.
     */
    private String centerText;
    private String datePrefix;
    /**
     * Chooses which date is shown: 0 release, 1 library insertion, 2 last modification, 3 share,
     * and any other value shows none. Because it is stored as a byte, setDateToShow keeps only the
     * low 8 bits, so 259 becomes 3.
     */
    private byte dateToShow;
    private int expandToMoreCount;
    /**
     * Number of leading imageViews slots that are measured and laid out: 1 after a MediaItem is
     * bound, 0 after a reset.
     */
    private byte imageCount;
    private ImageView[] imageViews;
    /**
     * Top-left corner of the play overlay, computed in layoutContent and drawn at in drawOverlay.
     */
    private int playIconX;
    private int playIconY;
    private MediaTransferProgressView progressView;
    private boolean shouldShowLocationIcon;
    private boolean showsDate;
    private ShareEvent socialContext;
    private OfflineTileInfoView noConnectionView;
    private TextView sharerTextView;
    private ImageView badgeView;
    private boolean showsSharingInfo;
    private MediaTileView tileInfoView;
    private Paint textPaint;
    /**
     * Anchor point for centerText, which is drawn centre-aligned with its baseline at textY.
     */
    private int textX;
    private int textY;
    private Paint tintPaint;

    public GenericMediaTileView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        // Converts 6 dp to pixels and rounds up, so 6 dp at density 1.5 gives 9 px; this pads the
        // sharer name away from the avatar.
        int sharerPaddingLeftPx = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics));

        showsDate = true;
        dateToShow = 0;
        datePrefix = "";

        // Only the first tile decodes the shared bitmaps; every later tile reuses them.
        if (disabledIcon == null) {
            loadResources(res, metrics);
        }

        tintPaint = new Paint(Paint.DITHER_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_s_desc_spec));

        imageViews = new ImageView[3];

        // The slots are added from index 2 down to 0, so slot 0 is added last and draws above the
        // stacked images behind it.
        for (int i = imageViews.length - 1; i >= 0; --i) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setContentMode(2);
            imageViews[i].setVisibility(View.GONE);
            addView(imageViews[i]);
        }
        // Only the front image gets these request flags.
        imageViews[0].getImageRequestOptions().setFlags(9);

        // The info strip is added after the images, so it draws over the artwork.
        tileInfoView = new MediaTileView(context);
        setBackgroundColor(Color.TRANSPARENT);
        addView(tileInfoView);

        progressView = new MediaTransferProgressView(context);
        // The cancel icon starts enabled; onSelectableChanged switches it off while the tile is
        // selectable.
        progressView.setShouldShowCancelIcon(true);
        progressView.setVisibility(View.GONE);
        addView(progressView);

        sharerTextView = new TextView(context);
        sharerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.mv_s_sharer_spec));
        sharerTextView.setTextColor(Color.WHITE);
        sharerTextView.setSingleLine(true);
        sharerTextView.setEllipsize(TextUtils.TruncateAt.END);
        sharerTextView.setPadding(sharerPaddingLeftPx, 0, 0, 0);
        sharerTextView.setVisibility(View.GONE);
        addView(sharerTextView);

        badgeView = new ImageView(context);
        badgeView.setBadgeLocation(0);
        badgeView.setVisibility(View.GONE);
        addView(badgeView);

        // The offline notice is the last child added, so when visible it covers every other child.
        noConnectionView = new OfflineTileInfoView(context);
        noConnectionView.setIcon(noConnectionIcon);
        noConnectionView.setTitle(res.getString(R.string.cv_co_noconnection_title));
        noConnectionView.setDescription(res.getString(R.string.cv_co_noconnection_description));
        noConnectionView.setVisibility(View.GONE);
        addView(noConnectionView);
        setOnKeyListener(this);
    }

    /**
     * This is public and rewrites the shared statics for all tiles, not just one.
     */
    public static void loadResources(Resources res, DisplayMetrics metrics) {
        selectIcon = BitmapFactory.decodeResource(res, R.drawable.icn_select_select);
        disabledIcon = BitmapFactory.decodeResource(res, R.drawable.icn_select_disabled);
        noConnectionIcon = BitmapFactory.decodeResource(res, R.drawable.icn_noconnection);
        // Side length of the square sharer avatar, used as an exact measure spec for both
        // dimensions.
        int imageSize = (int) res.getDimensionPixelSize(R.dimen.mv_s_sharer_image_size);
        imageWidthSpec = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY);
        imageHeightSpec = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY);
        // 1 dp truncated to whole pixels; it offsets the sharer avatar inside a bordered artwork.
        borderWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        actionPaddingRight = res.getDimensionPixelSize(R.dimen.mv_s_action_padding_right);
        actionPaddingTop = res.getDimensionPixelSize(R.dimen.mv_s_action_padding_top);
    }

    public void setShouldShowLocationIcon(boolean shouldShowLocationIcon) {
        this.shouldShowLocationIcon = shouldShowLocationIcon;
    }

    public void setShowsDate(boolean showsDate) {
        this.showsDate = showsDate;
    }

    public int getDateToShow() {
        return this.dateToShow;
    }

    public void setDateToShow(int dateToShow) {
        // The int is narrowed to a byte, so only values 0 to 3 select a date.
        this.dateToShow = (byte) dateToShow;
    }

    public String getDatePrefix() {
        return this.datePrefix;
    }

    public void setDatePrefix(String datePrefix) {
        this.datePrefix = datePrefix;
    }

    public ShareEvent getSocialContext() {
        return this.socialContext;
    }

    public void setSocialContext(ShareEvent socialContext) {
        this.socialContext = socialContext;
    }

    public int getExpandToMoreCount() {
        return this.expandToMoreCount;
    }

    public void setExpandToMoreCount(int expandToMoreCount) {
        this.expandToMoreCount = expandToMoreCount;
    }

    @Override
    protected void bindContent(MediaEntity mediaEntity) {
        // Only MediaItem entities fill the image and info views here.
        centerText = null;
        if(mediaEntity instanceof MediaItem) {
            bindMediaItem((MediaItem) mediaEntity);
        }
        // The flag is read at bind time, so changing setShowsSharingInfo takes effect on the next
        // bind.
        if (showsSharingInfo) {
            bindSharer(mediaEntity);
        } else {
            badgeView.setVisibility(View.GONE);
            sharerTextView.setVisibility(View.GONE);
            setBadge(null);
        }
    }

    @Override
    protected void resetContent() {
        // Setting imageCount to 0 makes measureContent and layoutContent skip every image slot
        // until the next bind.
        super.resetContent();
        imageCount = 0;
        tileInfoView.setAppearance(0);
        tileInfoView.setDescription(null);
        tileInfoView.setTitle((String)null);
        tileInfoView.setSubtitle(null);
        tileInfoView.setInfoText(null);
        tileInfoView.setLocationIcon(null);
        tileInfoView.setInfoLocationIcon(null);
        badgeView.setImage(null);
        badgeView.setPlaceholderImage(null);
        sharerTextView.setText(null);
        setBadge(null);
        // The id tags the tile by kind: empty here, then photo, story video or video in
        // bindMediaItem.
        setId(R.id.empty_tile);
    }

    @Override
    protected boolean isTransferable(MediaEntity mediaEntity) {
        return mediaEntity instanceof MediaItem;
    }

    /**
     * Shows one artwork in slot 0 and hides the two stacked slots. For custom-action items the
     * info strip is hidden and emptied.
     */
    private void bindMediaItem(MediaItem mediaItem) {
        boolean isCustomAction = mediaItem.isCustomAction();
        setBackgroundColor(0);
        for (int i = 1; i < imageViews.length; i++) {
            imageViews[i].setVisibility(View.GONE);
        }
        imageViews[0].setVisibility(View.VISIBLE);
        imageViews[0].setPlaceholderBackgroundColor(0xFFDDDDDD);
        imageViews[0].setImageURL(mediaItem.getArtworkUrl());
        imageViews[0].setBorderWidth(0f);
        imageCount = 1;
        tileInfoView.setAppearance(0);

        if (!isCustomAction) {
            mediaItem.getTitle();

            tileInfoView.setDescription(null);
            tileInfoView.setTitle(mediaItem.getTitle());
            tileInfoView.setVisibility(View.VISIBLE);

            String date;

            // Story videos always get a date from selectSubtitleDate and ignore showsDate. Other
            // items get a date only while showsDate is true.
            if (mediaItem.isRealTimesVideo()) {
                date = formatSubtitleDate(mediaItem);
            } else {
                date = showsDate ? formatDateText(mediaItem) : "";
            }

            tileInfoView.setSubtitle(date);
            tileInfoView.setInfoText("");
            // The location overlay is fetched only when the flag is set, using the device type
            // mask from the superclass.
            tileInfoView.setLocationIcon(shouldShowLocationIcon ?
                    PlaceholderImages.getOverlayImage(mediaItem, 0, this.deviceTypeMask) : null);
            tileInfoView.setInfoLocationIcon(null);
        } else {
            tileInfoView.setVisibility(View.GONE);
            tileInfoView.setSubtitle(null);
            tileInfoView.setInfoText(null);
            tileInfoView.setLocationIcon(null);
            tileInfoView.setInfoLocationIcon(null);
        }

        // The offline notice follows isUnmaskedMediaItem from the superclass.
        noConnectionView.setVisibility(isUnmaskedMediaItem() ? View.VISIBLE : View.GONE);

        // The story-video check comes before the plain video check, so a story video keeps the
        // story id. If no branch matches, the id stays as it was, for example empty_tile after a
        // reset.
        if (mediaItem.isPhoto()) {
            setId(R.id.photo_tile);
        } else if (mediaItem.isRealTimesVideo()) {
            setId(R.id.story_video_tile);
        } else if (mediaItem.isVideo()) {
            setId(R.id.video_tile);
        }
    }

    /**
     * Whether the sharer shows depends only on a non-null artist artwork URL. Otherwise both views
     * are hidden, and any earlier text and image stay set behind them.
     */
    private void bindSharer(MediaEntity mediaEntity) {
        boolean sharerIsShown = false;

        if (mediaEntity instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) mediaEntity;
            URL avatarUrl = mediaItem.getArtistArtworkUrl();

            if (avatarUrl != null) {
                sharerTextView.setText(mediaItem.getArtist());
                badgeView.setImageURL(avatarUrl);
                badgeView.setPlaceholderImage(AvatarHelper.getPlaceholderAvatar());
                sharerIsShown = true;
            }
        }

        if (sharerIsShown) {
            sharerTextView.setVisibility(View.VISIBLE);
            badgeView.setVisibility(View.VISIBLE);
        } else {
            sharerTextView.setVisibility(View.GONE);
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps dateToShow to an entity date and returns null for unknown modes, which formatDateText
     * turns into an empty string.
     */
    private Date selectDateForMode(MediaEntity entity) {
        switch (dateToShow) {
            case 0:
                return entity.getReleaseDate();
            case 1:
                return entity.getLibraryInsertionDate();
            case 2:
                return entity.getLastModificationDate();
            case 3:
                return entity.getShareDate();
            default:
                return null;
        }
    }

    /**
     * Differs from selectDateForMode only in mode 1, where a story video shows its release date
     * instead of its library insertion date.
     */
    private Date selectSubtitleDate(MediaEntity entity) {
        switch (dateToShow) {
            case 0:
            case 1:
                return entity.getReleaseDate();
            case 2:
                return entity.getLastModificationDate();
            case 3:
                return entity.getShareDate();
            default:
                return null;
        }
    }

    private String formatSubtitleDate(MediaItem item) {
        Date date = selectSubtitleDate(item);

        if (date != null) {
            // The prefix is added only when a date exists; with prefix "Shared " the result is
            // "Shared " followed by the date with its year.
            return datePrefix + DateFormatCache.getInstance().getDateWithYearFormat().format(date);
        }

        return "";
    }

    private String formatDateText(MediaEntity entity) {
        Date date = selectDateForMode(entity);

        if (date != null) {
            return datePrefix + DateFormatCache.getInstance().getDateWithYearFormat().format(date);
        }

        // No date gives an empty string, with no prefix either.
        return "";
    }

    @Override
    public void cancelRequest() {
        // Cancels the pending image loads for all three slots, including any that are hidden.
        for (ImageView imageView : imageViews) {
            if (imageView != null) {
                imageView.cancelRequest();
            }
        }
    }


    public void setShowsSharingInfo(boolean showsSharingInfo) {
        this.showsSharingInfo = showsSharingInfo;
    }

    @Override
    protected MediaTransferProgressView getProgressView() {
        return progressView;
    }

    @Override
    protected void onTransferStateChanged(boolean finished, boolean succeeded) {
        // The bar stays visible while the transfer runs and disappears once it finishes, whether
        // or not it succeeded.
        setProgressVisible(!finished);
    }

    public void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A relayout is requested so layoutProgressView places the bar again.
        requestLayout();
    }

    /**
     * The progress bar spans the bottom of the tile, its cancel icon at the right edge.
     */
    private void layoutProgressView() {
        int bottom = getHeight() - getPaddingBottom();
        // The bar's height comes from measureContent, which measures it with unspecified specs.
        progressView.layout(getPaddingLeft(), bottom - progressView.getMeasuredHeight(), getWidth() - getPaddingRight(), bottom);
    }

    public Bitmap getBadge() {
        return badgeView.getBadge();
    }

    public void setBadge(Bitmap badge) {
        badgeView.setBadge(badge);
    }

    @Override
    public boolean isExpandable() {
        // Any tile that has a section counts as expandable.
        return (section != null);
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        // While the tile is selectable the cancel icon is hidden, which also turns off the cancel
        // hit zone (part 2) in hitTestPart; invalidate repaints the selection icon.
        progressView.setShouldShowCancelIcon(!selectable);
        invalidate();
    }

    /**
     * The play overlay appears only on video entities outside a section, and the entity is cast to
     * MediaItem to read its file origin.
     */
    private Bitmap getCurrentPlayIcon() {
        if (mediaEntity != null && section == null && mediaEntity.isVideo()) {
            MediaItem item = (MediaItem) mediaEntity;
            // Bit 0x100 of the local file origin selects the RealTimes overlay
            if ((item.getLocalFileOrigin() & 0x100) != 0) {
                return PlaceholderImages.getRealTimesOverlayImage(false);
            } else {
                return PlaceholderImages.getPlayOverlayImage(false);
            }
        }

        return null;
    }

    /**
     * The selection overlay needs an enabled, bound, section-free tile in selectable mode:
     * selectIcon when selected, disabledIcon otherwise.
     */
    private Bitmap getCurrentActionIcon() {
        if (isEnabled() && mediaEntity != null && section == null) {
            if (isSelectableNow()) {
                return isSelected() ? selectIcon : disabledIcon;
            }
        }

        return null;
    }

    /**
     * A disabled tile gets a translucent white veil, and a selectable tile outside a section gets
     * no tint. Otherwise the touched part decides: when the body (0) is touched, a section tile
     * darkens with 0x80000000 and a plain tile with 0x40000000; for any other part, a section tile
     * uses 0x90000000 and a plain tile gets no tint.
     */
    private int getCurrentTintColor() {
        if (!isEnabled()) {
            return 0x60FFFFFF;
        } else if (isSelectableNow() && section == null) {
            return 0;
        } else {
            switch (getTouchedPart()) {
                case 0:
                    return section != null ? 0x80000000 : 0x40000000;
                default:
                    return section != null ? 0x90000000 : 0;
            }
        }
    }

    private Rect getCurrentTintRect() {
        // The tint covers the whole view.
        return new Rect(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified spec lets a child report its natural size.
        int unspecifiedSize = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Only the bound slots are measured; hidden stack slots keep their old sizes.
        for (int i = 0; i < imageCount; i++)
            imageViews[i].measure(widthMeasureSpec, heightMeasureSpec);

        noConnectionView.measure(widthMeasureSpec, heightMeasureSpec);
        // The sharer name may use at most half the width, so a width of 400 gives AT_MOST 200.
        sharerTextView.measure(MeasureSpec.makeMeasureSpec((int) (((float) widthSize) * 0.5f), MeasureSpec.AT_MOST), unspecifiedSize);
        badgeView.measure(imageWidthSpec, imageHeightSpec);

        // The info strip takes the exact width when one is given, and otherwise its own natural
        // width.
        tileInfoView.measure(widthMode == MeasureSpec.EXACTLY ? widthMeasureSpec : unspecifiedSize, unspecifiedSize);

        progressView.measure(unspecifiedSize, unspecifiedSize);
        // In each dimension the tile is as large as the bigger of the front image and the info
        // strip.
        setMeasuredDimension(0 + Math.max(imageViews[0].getMeasuredWidth(), tileInfoView.getMeasuredWidth()), 0 + Math.max(imageViews[0].getMeasuredHeight(), tileInfoView.getMeasuredHeight()));
    }

    @Override
    protected void layoutContent(int left, int top, int frameWidth, int frameHeight) {
        ImageView artworkImageView;
        Bitmap playIcon;
        int stackedImageWidth;
        Bitmap actionIcon;
        int actionWidth;
        int actionOffset;
        int infoTileHeight = tileInfoView.getMeasuredHeight();

        // There is no artwork view when no image is bound.
        if (imageCount > 0) {
            artworkImageView = imageViews[0];
        } else {
            artworkImageView = null;
        }

        layoutProgressView();

        boolean stacked = (imageCount > 1);
        // The info strip sits over the bottom of the frame rather than below it, because the full
        // frame height is used.
        int heightWithoutInfoTile = frameHeight;

        // A single image fills the whole frame.
        if (imageCount == 1) {
            imageViews[0].layout(left, top, left + frameWidth, top + frameHeight);
        } else {
            // Each stacked image is shifted by 3% of the frame per step
            float shiftXPct = 3f * (0.01f * ((float) frameWidth));
            float shiftYPct = 3f * (0.01f * ((float) frameHeight));

            // With a 200 by 200 frame and three images the shift is 6 px. Slot 0 spans x 0..188
            // and y 12..200, and slot 2 spans x 12..200 and y 0..188, both relative to left and
            // top.
            for (int i = 0; i < imageCount; i++) {
                float stepsFromFront = i;
                float stepsFromBack = imageCount - 1 - i;
                int px = (int) Math.ceil((double) (shiftXPct * stepsFromFront)) + left;
                int pr = left + frameWidth - (int) Math.ceil((double) (shiftXPct * stepsFromBack));
                int py = (int) Math.ceil((double) (stepsFromBack * shiftYPct)) + top;
                int pb = top + frameHeight - (int) Math.ceil((double) (stepsFromFront * shiftYPct));

                imageViews[i].layout(px, py, pr, pb);
            }
        }

        playIcon = getCurrentPlayIcon();

        if (playIcon != null) {
            // Story videos centre the overlay on the frame; other videos centre it on the front
            // artwork view.
            boolean centrePlayIcon = mediaEntity != null && mediaEntity.isRealTimesVideo();

            if (centrePlayIcon) {
                playIconX = left + frameWidth / 2 - playIcon.getWidth() / 2;
                playIconY = top + frameHeight / 2 - playIcon.getHeight() / 2;
            } else {
                playIconX = artworkImageView.getLeft() + (artworkImageView.getWidth() - playIcon.getWidth()) / 2;
                playIconY = artworkImageView.getTop() + (artworkImageView.getHeight() - playIcon.getHeight()) / 2;
            }
        }

        // When stacked, the strip and action icon line up with the width of slot 2, so a 200 px
        // frame gives 188.
        stackedImageWidth = stacked ? imageViews[2].getWidth() : frameWidth;

        actionIcon = getCurrentActionIcon();
        if (actionIcon != null) {
            actionWidth = actionIcon.getWidth();
            // When stacked, the vertical offset is the frame height minus slot 2's height, so 200
            // minus 188 gives 12.
            actionOffset = stacked ? heightWithoutInfoTile - imageViews[2].getHeight() : 0;

            // The icon is right-aligned within stackedImageWidth, inset by actionPaddingRight.
            actionIconX = left + stackedImageWidth - actionWidth - actionPaddingRight;
            actionIconY = top + actionOffset + actionPaddingTop;
        }

        // Centre text is placed at the middle of the frame width and height.
        if (section != null) {
            textX = frameWidth / 2;
            textY = heightWithoutInfoTile / 2;
        }

        // The info strip is pinned to the bottom edge of the frame.
        tileInfoView.layout(left, top + heightWithoutInfoTile - infoTileHeight,
                            left + stackedImageWidth, top + heightWithoutInfoTile);

        // If badge view is visible, layout it and the sharer text
        if (badgeView.getVisibility() == View.VISIBLE) {

            // The border offset applies only when the front artwork has a border, and
            // bindMediaItem sets that border to 0.
            boolean hasBorder = artworkImageView != null && artworkImageView.getBorderWidth() > 0;
            int borderWidth = hasBorder ? borderWidthPx : 0;
            int sharerTextLeft = artworkImageView != null ? artworkImageView.getLeft() + borderWidth : left;
            int sharerTextTop = artworkImageView != null ? artworkImageView.getTop() + borderWidth : top;
            int sharerTextWidth = sharerTextView.getMeasuredWidth();
            int sharerTextHeight = sharerTextView.getMeasuredHeight();
            int sharerImageXOffsetPx = badgeView.getMeasuredWidth();
            int sharerImageHeightPx = badgeView.getMeasuredHeight();
            // This centres the name vertically on the avatar, so a 40 px avatar and 20 px text
            // give an offset of 10.
            int sharerTextYOffset = (sharerImageHeightPx - sharerTextHeight) / 2;

            badgeView.layout(sharerTextLeft, sharerTextTop,
                    sharerTextLeft + sharerImageXOffsetPx, sharerTextTop + sharerImageHeightPx);

            sharerTextView.layout(sharerTextLeft + sharerImageXOffsetPx, sharerTextTop + sharerTextYOffset,
                    sharerTextLeft + sharerImageXOffsetPx + sharerTextWidth, sharerTextTop + sharerTextYOffset + sharerTextHeight);
        }

        if (noConnectionView.getVisibility() == View.VISIBLE) {
            // The offline notice covers the whole frame.
            noConnectionView.layout(left, top, left + frameWidth, top + frameHeight);
        }

        // Force a redraw
        invalidate();
    }

    @Override
    protected void drawOverlay(Canvas canvas, int left, int top, int frameWidth, int frameHeight) {
        // The tint is drawn first, so the icons and text stay above it.
        int tintColor = getCurrentTintColor();

        if (tintColor != 0) {
            tintPaint.setColor(tintColor);
            tintPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(getCurrentTintRect(), tintPaint);
        }

        Bitmap playIcon = getCurrentPlayIcon();

        if(playIcon != null) {
            // Both icons are drawn at the coordinates from the last layoutContent.
            canvas.drawBitmap(playIcon, (float)this.playIconX, (float)this.playIconY, null);
        }

        Bitmap actionIcon = getCurrentActionIcon();

        if(actionIcon != null) {
            canvas.drawBitmap(actionIcon, (float)this.actionIconX, (float)this.actionIconY, null);
        }

        if (section != null && centerText != null) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(centerText, (float)this.textX, (float)this.textY, this.textPaint);
        }
    }

    /**
     * Returns -1 outside the view, 1 in the selection corner, 2 near the progress cancel icon and
     * 0 anywhere else inside.
     */
    @Override
    protected int hitTestPart(float x, float y) {

        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        if(x >= 0.0f && x < (float)viewWidth && y >= 0.0f && y < (float)viewHeight) {

            Bitmap actionIcon = this.getCurrentActionIcon();
            int horizontalPadding;

            if(actionIcon != null) {
                // The action zone is a square in the view's top-right corner whose side is twice
                // the icon's larger side, so a 24x20 icon gives 48 px.
                horizontalPadding = Math.max(actionIcon.getWidth(), actionIcon.getHeight()) * 2;

                if((float)(viewWidth - horizontalPadding) <= x && (float)viewWidth > x && 0.0f <= y && (float)horizontalPadding > y) {
                    return 1;
                }
            }

            if(this.progressView.getVisibility() == View.VISIBLE && this.progressView.getShouldShowCancelIcon()) {

                // The cancel zone reaches past the bar: horizontally from two bar heights left of
                // its right edge to one bar height beyond it, and one bar height above and below.
                // A bar 10 high with its right edge at 300 gives x from 280 to 310.
                int cancelArea = this.progressView.getHeight();
                int cancelLeft = this.progressView.getRight() - 2 * cancelArea;
                int cancelRight = this.progressView.getRight() + cancelArea;
                int cancelTop = this.progressView.getTop() - cancelArea;
                int cancelBottom = this.progressView.getBottom() + cancelArea;

                if(cancelLeft <= x && cancelRight > x && cancelTop <= y && cancelBottom > y) {
                    return 2;
                }
            }

            return 0;
        } else {
            return -1;
        }
    }


    @Override
    protected void onTouchedPartChanged(int value) {
        // Repaints so the tint follows the newly touched part.
        invalidate();
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only the first key-down is handled; key-ups and auto-repeats pass through unconsumed.
        if(event.getAction() !=  KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            return false;
        }

        switch(keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Play, enter and centre keys click part 0, the same number hitTestPart gives the
                // tile body.
                return dispatchClick(0);
            case KeyEvent.KEYCODE_MENU:
                // Menu clicks part 1, the action part, but only for entities that are not custom
                // actions; otherwise the key is not consumed.
                if(!mediaEntity.isCustomAction()) {
                    return dispatchClick(1);
                }
        }

        return false;
    }

}
