/*
 * Draws a media tile's title, subtitle, info text, wrapped description and optional icons straight
 * onto a canvas, in one of two layouts chosen by the constructor's style argument: 0 gives the
 * square layout and any other value the elongated one. Setters store text, icons and flags and
 * then call requestLayout or invalidate. setAppearance and setColorScheme reconfigure the shared
 * paints and description block for numbered modes. onMeasure picks a content-size helper by style
 * and appearance, onLayout gives the remaining width to the description block, and onDraw sends
 * drawing to the matching routine. All pixel dimensions live in static fields that the first
 * constructed instance fills and every later instance shares.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.altarel.IMP.ui.view.WrappedTextBlock;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;

public final class MediaTileView extends View
{
    /**
     * Static pixel sizes shared by every instance. They stay zero until the first constructor runs
     * loadDimensions, so no code may read them before a tile exists. The trailing comments name
     * the layout, square or elongated, that reads each value.
     */
    private static int paddingLeft; // square
    private static int paddingRight; // square
    private static int titleSubtitleGap; // square
    private static int titleInfoGap; // square
    
    private static int subtitleInfoGap; // elongated
    
    private static int bottomGap; // elongated

    private static int textIconGap; // square
    private static int iconSpacing; // square
    
    private static int itemAlbumPaddingBottom; // square
    private static int eventRtPaddingBottom; // square

    private static int paddingTop; // square

    private static int rtSavedPaddingH; // square
    private static int rtSavedPaddingV; // square
    private static int rtSavedEventLikePaddingH; // square
    private static int rtSavedEventLikePaddingV; // square
    private static int rtSavedBorderWidth; // square

    /**
     * Text sizes in pixels, held as floats but truncated to whole pixels when loadDimensions fills
     * them.
     */
    private static float descSpec; // square
    private static float rtDescSpec; // square
    private static float subtitleSpec; // square
    private static float rtSavedSubtitleSpec; // square

    private static int ePadding; // elongated

    private static int eRtPaddingLeft; // elongated
    private static int eRtPaddingTop; // elongated
    private static int eRtPaddingRight; // elongated
    private static int eRtPaddingBottom; // elongated

    private static int locIconSubtitleGap; // elongated
    private static int locIconGroupSubtitleGap; // elongated
    
    private static int locIconInfoTextGap; // elongated
    
    private static float infoTextSize; // elongated
    private static float rtInfoTextSize; // elongated

    /**
     * Guards loadDimensions so the resource lookups run once while the class stays loaded; later
     * instances reuse the first instance's values even if resources or display density change.
     */
    private static boolean dimensionsLoaded = false;    
    
    /**
     * Width in pixels (2dp) taken off the elongated title's ellipsize width, on top of the action
     * area.
     */
    private static int titleInset = 0;    
    
    /**
     * 0 selects the square layout and any other value is treated as elongated, but setTintColor
     * only redraws for exactly 1.
     */
    private int style;    
    
    private String title;
    private String subtitle;
    private String infoText;
    
    /**
     * Wraps the description text; its width and height feed the measure helpers, and onLayout must
     * size it before onDraw draws it.
     */
    private WrappedTextBlock descriptionBlock;

    /**
     * May be null; the measure and draw code then counts the icon as zero size, except where the
     * elongated info row and the square bottom row reserve the placeholder overlay height instead.
     */
    private Bitmap locationIcon;
    private Bitmap infoLocationIcon;

    private Bitmap shareIcon;

    /**
     * Numbered mode 0 to 6 handled by setAppearance; 3 and 5 switch the elongated layout to the
     * description-based measure and draw path. The constructor sets -1 first so that
     * setAppearance(0) is not skipped as unchanged.
     */
    private int appearance;

    /**
     * Vertical shift added to the elongated title's baseline; measurement ignores it.
     */
    private int titleOffsetY;

    private Paint bitmapPaint;

    private TextPaint titlePaint;
    private TextPaint subtitlePaint;
    private TextPaint infoPaint;

    /**
     * Last position of the share icon, written by the draw routines each time they draw it.
     */
    private int shareIconX;
    private int shareIconY;
    private boolean shareIconFlipped;
    /**
     * Scheme 1 is the coloured scheme; any other value uses the default colours set in
     * setColorScheme.
     */
    private int colorScheme;
    private int tintColor;
    private boolean bottomRowHidden;
    /**
     * Width kept free to the right of the elongated title when it is ellipsized; onMeasure resets
     * it to zero for square tiles measured without an exact width.
     */
    private int actionAreaWidth;

    /**
     * Read only by the square layout for appearances 3 and 5; the elongated layout for those
     * appearances draws the share icon whenever the bottom row is shown.
     */
    private boolean shouldShowShareIcon;

    // construction and initialization

    public MediaTileView(Context context)
    {
        // Defaults to the square style 0.
        this(context, 0);
    }
    
    public MediaTileView(Context context, int style)
    {
        // Passes a null AttributeSet, so no XML attributes reach View.
        this(context, null, style);

    }

    /**
     * Loads the shared dimensions first because the padding and text sizes below read them. It
     * then builds the paints, picks the share icon bitmap by style and applies appearance 0 and
     * colour scheme 0 through their setters. The text fields end up as empty strings, so the
     * measure and draw code can call length() on them without null checks.
     */
    public MediaTileView(Context context, AttributeSet attrs, int style)
    {
        // The final 0 means no default style attribute; the int style argument is kept in
        // this.style and not handed to View.
        super(context, attrs, 0);

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        
        this.style = style;

        shouldShowShareIcon = true;
     
        // load the dimensions if they haven't been done already
        if (!dimensionsLoaded) {
        	// Has to run before setPadding and the text sizes below, which read the static fields.
        	loadDimensions(res, dm);
        }

        // padding
        if (this.style == 0) { // square
            // Square tiles get horizontal view padding only; their vertical offsets come from
            // paddingTop and the bottom-row values used in the measure and draw code.
            setPadding(paddingLeft, 0, paddingRight, 0);
        }
        else { // elongated
            // Elongated tiles pad all four sides, and onMeasure adds this padding on top of each
            // content size.
            setPadding(ePadding, ePadding, ePadding, ePadding);
        }

        // setup member objects
        descriptionBlock = new WrappedTextBlock();
        // setAppearance(0) at the end of the constructor replaces this with mode 1.
        descriptionBlock.setMode(2);

        if (this.style == 0) {
            descriptionBlock.setTextSize(descSpec);
        }
        else { // elongated
            // The elongated description size is read straight from resources and is not cached in
            // a static field.
            descriptionBlock.setTextSize((float)res.getDimensionPixelSize(R.dimen.mv_e_desc_spec));
        }

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        // SRC_OVER composites the bitmaps over whatever is already drawn.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        if (this.style == 0) {
            titlePaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_s_title_spec));
        }
        else { // elongated
            titlePaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_e_title_spec));
        }

        infoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        if (this.style == 0) {
            infoPaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_s_info_spec));
        }
        else { // elongated
            infoPaint.setTextSize(infoTextSize);	
        }

        subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        if (this.style == 0) {
            subtitlePaint.setTextSize(subtitleSpec);
        }
        else { // elongated
            subtitlePaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_e_subtitle_spec));
        }

        if (style == 0) {
            // The square and elongated styles use different share icon bitmaps, decoded once per
            // instance.
            shareIcon = BitmapFactory.decodeResource(res, R.drawable.icn_share_small_light);
        }
        else { // elongated
            shareIcon = BitmapFactory.decodeResource(res, R.drawable.icn_share_small_dark);
        }

        // Starting from -1 forces setAppearance(0) past its unchanged-value check, so background,
        // description mode, sizes and alphas get their first values.
        appearance = -1;
        setAppearance(0);

        // Same trick as appearance: -1 makes setColorScheme(0) apply the initial text colours.
        colorScheme = -1;
        setColorScheme(0);

        title = "";
        infoText = "";
        subtitle = "";
    }

    /**
     * Fills every static dimension as whole pixels. Resource values are converted by
     * getDimensionPixelSize, and a few gaps are fixed dp values converted with the display density
     * and truncated by the cast: 6dp at density 2.0 gives 12px, while 6dp at density 1.33 gives
     * 7.98, truncated to 7px.
     */
    private void loadDimensions( Resources res, DisplayMetrics dm )
    {
        paddingLeft = res.getDimensionPixelSize(R.dimen.mv_s_padding_left);
        
        paddingRight = res.getDimensionPixelSize(R.dimen.mv_s_padding_right);
        
        textIconGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, dm);
        
        paddingTop = res.getDimensionPixelSize(R.dimen.mv_s_padding_top);
        
        titleSubtitleGap = res.getDimensionPixelSize(R.dimen.mv_s_title_subtitle_gap);
        
        titleInfoGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, dm);
        
        itemAlbumPaddingBottom = res.getDimensionPixelSize(R.dimen.mv_s_item_album_padding_bottom);
        
        eventRtPaddingBottom = res.getDimensionPixelSize(R.dimen.mv_s_event_rt_padding_bottom);
        
        iconSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, dm);

        rtSavedPaddingH = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_padding_h);
        
        rtSavedPaddingV = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_padding_v);
        
        rtSavedEventLikePaddingH = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_event_like_padding_h);
        
        rtSavedEventLikePaddingV = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_event_like_padding_v);
        
        rtSavedBorderWidth = res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_border_width);

        // getDimensionPixelSize already returns an int, so the cast changes nothing and the float
        // field holds a whole pixel count.
        descSpec = (int)res.getDimensionPixelSize(R.dimen.mv_s_desc_spec);
        
        rtDescSpec = (int)res.getDimensionPixelSize(R.dimen.mv_s_rt_desc_spec);
        
        subtitleSpec = (int)res.getDimensionPixelSize(R.dimen.mv_s_subtitle_spec);
        
        rtSavedSubtitleSpec = (int)res.getDimensionPixelSize(R.dimen.mv_s_rt_saved_subtitle_spec);

        ePadding = res.getDimensionPixelSize(R.dimen.mv_e_padding);
        
        eRtPaddingLeft = res.getDimensionPixelSize(R.dimen.mv_e_rt_padding_left);
        
        eRtPaddingTop = res.getDimensionPixelSize(R.dimen.mv_e_rt_padding_top);
        
        eRtPaddingRight = res.getDimensionPixelSize(R.dimen.mv_e_rt_padding_right);
        
        eRtPaddingBottom = res.getDimensionPixelSize(R.dimen.mv_e_rt_padding_bottom);
        
        titleInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, dm);
        
        locIconSubtitleGap = res.getDimensionPixelSize(R.dimen.mv_e_loc_icon_subtitle_gap);
        
        locIconGroupSubtitleGap = res.getDimensionPixelSize(R.dimen.mv_e_loc_icon_group_subtitle_gap);
        
        locIconInfoTextGap = res.getDimensionPixelSize(R.dimen.mv_e_loc_icon_infotext_gap);
        
        subtitleInfoGap = res.getDimensionPixelSize(R.dimen.mv_e_subtitle_info_gap);

        bottomGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, dm);
        
        infoTextSize = res.getDimensionPixelSize(R.dimen.mv_e_info_spec);
        
        rtInfoTextSize = res.getDimensionPixelSize(R.dimen.mv_e_rt_info_spec);                
        	
        // Set last, so if a resource lookup above throws, the flag stays false and the next
        // constructor tries again.
        dimensionsLoaded = true;
        
    }

    // options

    public void setShouldShowShareIcon(boolean is)
    {
        // Requests layout although the flag only affects drawing; the layout pass ends in
        // onLayout, which invalidates, so the change reaches the screen.
        if (is != shouldShowShareIcon) {
            shouldShowShareIcon = is;
            requestLayout();
        }
    }

    // text items

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String newTitle)
    {
        // Compares references rather than contents, so an equal but distinct String still requests
        // layout. A null argument is stored as an empty string, which keeps the length() checks in
        // measure and draw valid.
        if (newTitle != title) {
            title = (newTitle == null ? "" : newTitle);
            
            requestLayout();
        }
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    /**
     * Same pattern as setTitle: a reference check, null stored as empty, then a layout request.
     */
    public void setSubtitle(String newSubtitle)
    {
        if (newSubtitle != subtitle) {
            subtitle = (newSubtitle == null ? "" : newSubtitle);
            
            requestLayout();
        }
    }

    public String getInfoText()
    {
        return infoText;
    }

    /**
     * Same pattern as setTitle; the info text's width and height both feed measurement.
     */
    public void setInfoText(String newText)
    {
        if (newText != infoText) {
            infoText = (newText == null ? "" : newText);
            
            requestLayout();
        }
    }

    public String getDescription()
    {
        return descriptionBlock.getText();
    }

    public void setDescription(String desc)
    {
        // Always requests layout because the wrapped description size feeds measurement and
        // onLayout.
        descriptionBlock.setText(desc);

        requestLayout();
    }

    // icons

    public void setLocationIcon(Bitmap newIcon)
    {
        // Icon size changes the measured width and height, so a new layout is needed rather than
        // only a redraw.
        if (newIcon != locationIcon) {
            locationIcon = newIcon;
            
            requestLayout();
        }
    }

    public void setInfoLocationIcon(Bitmap newIcon)
    {
        if (newIcon != infoLocationIcon) {
            infoLocationIcon = newIcon;
            
            requestLayout();
        }
    }

    // "modes"

    public void setTitleOffsetY(int y)
    {
        // Only redraws, because the offset moves the elongated title without changing the measured
        // size.
        if (titleOffsetY != y) {
            titleOffsetY = y;

            invalidate();
        }
    }

    public int getTintColor()
    {
        return tintColor;
    }

    public void setTintColor(int newColor)
    {
        if (tintColor != newColor) {
            tintColor = newColor;

            // Only drawElongatedRealTimes reads the tint, so just style 1 redraws at once; other
            // styles pick up the value at their next redraw.
            if (style == 1) {
                invalidate();
            }
        }
    }

    public void setBottomRowHidden(boolean hidden)
    {
        // Affects drawing only; the measured heights still include the bottom row.
        if (hidden != bottomRowHidden) {
            bottomRowHidden = hidden;

            invalidate();
        }
    }

    public int getActionAreaWidth()
    {
        return actionAreaWidth;
    }

    public void setActionAreaWidth(int newWidth)
    {
        // Read when the elongated title is ellipsized, so a redraw is enough.
        if (actionAreaWidth != newWidth) {
            actionAreaWidth = newWidth;

            invalidate();
        }
    }

    public int getAppearance()
    {
        return appearance;
    }

    /**
     * Sets the description mode, text sizes, alphas, typefaces and background for appearance 0 to
     * 6. Any other value throws IllegalArgumentException, but only after the field already holds
     * that value. The change ends in invalidate rather than requestLayout.
     */
    public void setAppearance(int app)
    {
        if (appearance != app) {
            appearance = app;

            if (style != 0) {
                // Elongated tiles reset the subtitle size on every change because appearance 5
                // below sets it to the saved-subtitle size for both styles, and no other branch
                // sets it back for elongated tiles.
                subtitlePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.mv_e_subtitle_spec));
            }

            switch (appearance) {
            // Appearances 0 and 1 share one look: description mode 1, the placeholder tile
            // background on square tiles, full-alpha info text and a lower-alpha plain subtitle.
            case 0:
            case 1:
                descriptionBlock.setMode(1);

                if (style == 0) {
                    setBackgroundDrawable(PlaceholderImages.getTileBackgroundDrawable());

                    descriptionBlock.setTextSize(descSpec);

                    infoPaint.setAlpha(255);

                    subtitlePaint.setAlpha(140);
                    subtitlePaint.setTypeface(Typeface.DEFAULT);
                    subtitlePaint.setTextSize(subtitleSpec);
                }
                else { // elongated
                    infoPaint.setTextSize(infoTextSize);

                    // Resource id 0 removes any background.
                    setBackgroundResource(0);
                }

                break;

            // Appearance 2 puts the event background on square tiles and a bold full-alpha
            // subtitle; the square height measure also leaves out the title for this appearance.
            case 2:
                descriptionBlock.setMode(2);

                if (style == 0) {
                    setBackgroundDrawable(PlaceholderImages.getEventInfoDrawable());

                    descriptionBlock.setTextSize(descSpec);

                    infoPaint.setAlpha(179);

                    subtitlePaint.setAlpha(255);
                    subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
                    subtitlePaint.setTextSize(subtitleSpec);
                }
                else { // elongated
                    infoPaint.setTextSize(infoTextSize);

                    setBackgroundResource(0);
                }

                break;

            // Unlike cases 2, 4 and 6, the alpha and typeface changes here reach both styles, and
            // square tiles use the rt description size.
            case 3:
                descriptionBlock.setMode(2);

                if (style == 0) {
                    descriptionBlock.setTextSize(rtDescSpec);

                    subtitlePaint.setTextSize(subtitleSpec);
                }

                infoPaint.setAlpha(179);

                subtitlePaint.setAlpha(255);
                subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);

                setBackgroundResource(0);

                if (style == 1) {
                    // Elongated tiles in appearances 3 and 5 use the rt info text size, drawn
                    // inside the info circle.
                    infoPaint.setTextSize(rtInfoTextSize);
                }

                break;

            case 4:
                descriptionBlock.setMode(2);

                if (style == 0) {
                    descriptionBlock.setTextSize(descSpec);

                    infoPaint.setAlpha(179);

                    subtitlePaint.setAlpha(255);
                    subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
                    subtitlePaint.setTextSize(subtitleSpec);
                } else { // elongated
                    infoPaint.setTextSize(infoTextSize);
                }

                setBackgroundResource(0);

                break;

            // Appearance 5 applies the saved-subtitle size and a plain typeface to both styles,
            // which is why elongated tiles reset the subtitle size at the top of this method.
            case 5:
                descriptionBlock.setMode(2);

                if (style == 0) {
                    descriptionBlock.setTextSize(rtDescSpec);
                }

                infoPaint.setAlpha(179);

                subtitlePaint.setAlpha(255);
                subtitlePaint.setTypeface(Typeface.DEFAULT);
                subtitlePaint.setTextSize(rtSavedSubtitleSpec);

                setBackgroundResource(0);

                if (style == 1) {
                    infoPaint.setTextSize(rtInfoTextSize);
                }

                break;

            // Like case 5 for square tiles, but with the normal description size; elongated tiles
            // only reset the info size.
            case 6:
                descriptionBlock.setMode(2);

                if (style == 0) {
                    descriptionBlock.setTextSize(descSpec);

                    infoPaint.setAlpha(179);

                    subtitlePaint.setAlpha(255);
                    subtitlePaint.setTypeface(Typeface.DEFAULT);
                    subtitlePaint.setTextSize(rtSavedSubtitleSpec);
                }
                else { // elongated
                    infoPaint.setTextSize(infoTextSize);
                }

                setBackgroundResource(0);

                break;

            default:
                // Reached only after appearance has been overwritten and, for elongated tiles,
                // after the subtitle size reset.
                throw new IllegalArgumentException();
            }

            invalidate();
        }
    }

    public int getColorScheme()
    {
        return colorScheme;
    }

    public void setColorScheme(int cs)
    {
        // Nothing here invalidates, so a new scheme shows at the next redraw.
        if (cs != colorScheme) {
            colorScheme = cs;

            // Square tiles get opaque white text in both branches; only elongated tiles differ
            // between schemes, with black text and a separate subtitle colour by default, and one
            // shared colour in scheme 1.
            if (colorScheme != 1) {
                if (style == 0) {
                    descriptionBlock.setTextColor(0xFFFFFFFF);
                    
                    titlePaint.setColor(0xFFFFFFFF);
                    
                    infoPaint.setColor(0xFFFFFFFF);
                    
                    subtitlePaint.setColor(0xFFFFFFFF);
                }
                else { // elongated
                    descriptionBlock.setTextColor(0xFF000000);
                    
                    titlePaint.setColor(0xFF000000);
                    
                    infoPaint.setColor(0xFF000000);
                    
                    subtitlePaint.setColor(0xFF929292);
                }
            }
            else { // colored color scheme
                if (style == 0) {
                    descriptionBlock.setTextColor(0xFFFFFFFF);
                    
                    titlePaint.setColor(0xFFFFFFFF);
                    
                    infoPaint.setColor(0xFFFFFFFF);
                    
                    subtitlePaint.setColor(0xFFFFFFFF);
                }
                else { // elongated
                    descriptionBlock.setTextColor(0xFF00A1FF);
                    
                    titlePaint.setColor(0xFF00A1FF);
                    
                    infoPaint.setColor(0xFF00A1FF);
                    
                    subtitlePaint.setColor(0xFF00A1FF);
                }
            }
        }
    }

    // measurement

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // determine the needed width
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // With EXACTLY the spec size is kept; otherwise content plus padding is requested, never
        // below the suggested minimum, and AT_MOST caps it. Example: content 180 plus padding 8
        // and 8 gives 196, and AT_MOST 150 caps it to 150.
        int maxW = MeasureSpec.getSize(widthMeasureSpec);
        int maxH = MeasureSpec.getSize(heightMeasureSpec);

        int w = maxW;
        int h = maxH;

        if (widthMode != MeasureSpec.EXACTLY) {
            int cw = 0;

            if (style == 0) {
                cw = getContentWidth_Square();

                // Side effect: a square tile measured without an exact width loses any action area
                // width set earlier.
                actionAreaWidth = 0;
            }
            else { // elongated
                // Appearances 3 and 5 size elongated tiles from the description block and rt
                // paddings instead of from the title and icon rows.
                if (appearance == 3 || appearance == 5) {
                    cw = getContentWidth_Elongated_RealTimes();
                }
                else {
                    cw = getContentWidth_Elongated();
                }
            }

            w = Math.max(cw + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());

            if (widthMode == MeasureSpec.AT_MOST) {
                w = Math.min(w, maxW);
            }
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            int ch = 0;

            if (style == 0) {
                ch = getContentHeight_Square();
            }
            else { // elongated
                if (appearance == 3 || appearance == 5) {
                    ch = getContentHeight_Elongated_RealTimes();
                }
                else {
                    ch = getContentHeight_Elongated();
                }
            }

            h = Math.max(ch + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());

            if (heightMode == MeasureSpec.AT_MOST) {
                h = Math.min(h, maxH);
            }
        }

        setMeasuredDimension(w, h);
    }

    /**
     * Returns the widest of the description width, the title and a bottom row of subtitle, gap,
     * info text, gap, location icon and icon spacing. Both gaps and the spacing are counted even
     * when the texts or icon are empty, and the result is truncated. Example: subtitle 60, gap 12,
     * info 40, gap 12, no icon and spacing 4 give 128; with description 100 and title 150 the
     * result is 150.
     */
    private int getContentWidth_Square()
    {
        int w = 0;

        // measure the width we'll need for every element
        float descW = descriptionBlock.getWidth();

        float titleW = 0.0f;
        if (title.length() > 0) {
            titleW = titlePaint.measureText(title);
        }

        // measure the info text
        float infoW = 0.0f;
        if (infoText.length() > 0) {
            infoW = infoPaint.measureText(infoText);
        }

        float subtitleW = 0.0f;
        if (subtitle.length() > 0) {
            subtitleW = subtitlePaint.measureText(subtitle);
        }

        float tlW = subtitleW + titleInfoGap + infoW;

        // measure the location icon's width, if it is present
        float iconW = 0.0f;
        if (locationIcon != null) {
            iconW = locationIcon.getWidth();
        }

        tlW = tlW + textIconGap + iconW + iconSpacing;

        // pick the widest value from joining text and icon, the description and the title
        float bigW = Math.max(tlW, descW);
        bigW = Math.max(bigW, titleW);

        // this width is what we'll ask for
        w = (int)(0.0f + bigW);

        return w;
    }

    private int getContentHeight_Square()
    {
        int h = 0;

        boolean shouldShowTitle = appearance != 2;
        boolean shouldShowDescription = appearance != 0 && appearance != 1;
        // The same bottom-row offset drawSquare uses to lift the baselines, added here so the text
        // plus its offset fits.
        float bottomRowHeight = appearance == 0 || appearance == 1 ? itemAlbumPaddingBottom
                : eventRtPaddingBottom;

        // measure the existing fonts' heights
        float infoTextH = 0.0f;
        if (infoText.length() > 0) {
            infoTextH = infoPaint.getTextSize() + bottomRowHeight;
        }

        // The subtitle row is always reserved, even when the subtitle is empty.
        float subtitleH = subtitlePaint.getTextSize() + bottomRowHeight;
        // Without a location icon the placeholder overlay height still sets the bottom row's
        // minimum height.
        float iconH = locationIcon != null ? locationIcon.getHeight() : PlaceholderImages
                .getOverlayHeight(style);

        // we start with the top padding
        h = paddingTop;

        // if there's a description, add its height
        if (shouldShowDescription) {
            // measure the height needed for the description
            float descH = descriptionBlock.getLineHeight();

            h = (int)(h + descH);

            if (appearance == 2 || appearance == 3 || appearance == 4 || appearance == 5
                    || appearance == 6) {
                h = (int)(h + descH);
            }
        }

        // add the title height
        if (shouldShowTitle) {
            h += (int)Math.ceil(titlePaint.getTextSize());
        }

        // pick the heights from icon height and join info height
        float joinInfoH = Math.max(subtitleH, infoTextH);
        h += titleSubtitleGap;

        // The joined text height is rounded up before it is compared with the icon height, and the
        // float sum is then truncated back to int.
        h = (int)((float)h + Math.max((int)Math.ceil(joinInfoH), iconH));

        return h;
    }

    /**
     * Returns the widest of the title, the location icon plus gap plus subtitle, and the info icon
     * plus gap plus info text. The subtitle gap switches to the group value for any appearance
     * other than 0, matching drawElongated; the icon and gap are counted even without subtitle or
     * info text.
     */
    private int getContentWidth_Elongated()
    {
        int w = 0;

        // measure the width we'll need for every element
        float titleW = 0.0f;

        titleW = titlePaint.measureText(title);

        float locIconW = 0.0f;
        if (locationIcon != null) {
            locIconW = (float)locationIcon.getWidth();
        }

        float infoLocIconW = 0.0f;
        if (infoLocationIcon != null) {
            infoLocIconW = (float)infoLocationIcon.getWidth();
        }

        float subtitleW = 0.0f;
        if (subtitle.length() > 0) {
            subtitleW = subtitlePaint.measureText(subtitle);
        }

        float infoTextW = 0.0f;
        if (infoText.length() > 0) {
            infoTextW = infoPaint.measureText(infoText);
        }

        float locIconSubtitleGapW = locIconSubtitleGap;
        if (appearance != 0) {
            locIconSubtitleGapW = locIconGroupSubtitleGap;
        }

        // pick the widest value from joining text and icon, and the title
        float bigW = locIconW + locIconSubtitleGapW + subtitleW;
        bigW = Math.max(bigW, infoLocIconW + locIconInfoTextGap + infoTextW);
        bigW = Math.max(bigW, titleW);

        // this width is what we'll ask for
        w = 0 + (int)bigW;

        return w;
    }

    /**
     * Adds the title size rounded up, a subtitle row when the subtitle is non-empty, an info row
     * when the info text is non-empty, and the gap only when both are present. Each row is the
     * taller of its text and icon. Example: title 18, subtitle 13 against icon 16, info 11 against
     * placeholder 14, gap 4 gives 18+16+14+4 = 52.
     */
    private int getContentHeight_Elongated()
    {
        int h = 0;

        // measure the location icon's height, if it is present
        float locIconH = 0.0f;
        if (locationIcon != null) {
            locIconH = locationIcon.getHeight();
        }

        float infoLocIconH = 0.0f;
        if (infoLocationIcon != null) {
            infoLocIconH = infoLocationIcon.getHeight();
        } else {
            // A missing info icon still reserves the placeholder overlay height, but only when
            // info text exists.
            infoLocIconH = PlaceholderImages.getOverlayHeight(style);
        }

        // measure the height of the text
        float subtitleTextH = 0.0f;
        if (subtitle.length() > 0) {
            subtitleTextH = subtitlePaint.getTextSize();
        }

        float infoTextH = 0.0f;
        if (infoText.length() > 0) {
            infoTextH = infoPaint.getTextSize();
        }

        // add up the joined height phrases
        float joinH = 0.0f;

        h = (int)Math.ceil(titlePaint.getTextSize()) + 0;

        if (subtitleTextH > 0.0f) {
            joinH = Math.max(subtitleTextH, locIconH);

            h += (int)Math.ceil(joinH);
        }

        if (infoTextH > 0.0f) {
            joinH = Math.max(infoTextH, infoLocIconH);

            h += (int)Math.ceil(joinH);
        }

        if (subtitleTextH > 0.0f && infoTextH > 0.0f) {
            h += subtitleInfoGap;
        }

        return h;
    }

    /**
     * Description width plus the rt side paddings; onMeasure then adds the view padding on top, so
     * both paddings are counted.
     */
    private int getContentWidth_Elongated_RealTimes()
    {
        int w = 0;

        // measure the description
        float descW = descriptionBlock.getWidth();

        w = (int)(eRtPaddingLeft + 0 + descW) + eRtPaddingRight;

        return w;
    }

    /**
     * rt top padding, description height rounded up, the info text size when there is info text,
     * then rt bottom padding.
     */
    private int getContentHeight_Elongated_RealTimes()
    {
        int h = 0;

        // measure the info text height
        float infoH = 0.0f;
        if (infoText.length() > 0) {
            infoH = infoPaint.getTextSize();
        }

        // add up the heights
        h = eRtPaddingTop + 0 + (int)Math.ceil(descriptionBlock.getHeight());

        if (infoH > 0.0f) {
            h += (int)Math.ceil(infoH);
        }

        h += eRtPaddingBottom;

        return h;
    }

    // layout

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The description gets the inner width but the full view height, with padding left in.
        int w = Math.max(right - left - getPaddingLeft() - getPaddingRight(), 0);
        int h = bottom - top;

        // For appearances 3 and 5 the rt side paddings come off the width for both styles, and
        // square tiles with a subtitle also give up room for the subtitle overlay. Example: inner
        // 300, rtSavedPaddingH 5 and subtitle 60 take 75, rt paddings 8 and 8 take 16, leaving
        // 209.
        if (appearance == 3 || appearance == 5) 
        {
            // Three times the overlay's horizontal padding.
            int savedPhotoH = rtSavedPaddingH * 3;

            int subtitleW = (int)Math.ceil(subtitlePaint.measureText(subtitle));

            // the square style reserves room for the subtitle overlay
            w = Math.max(w - (style == 0 && subtitle.length() > 0 ? savedPhotoH + subtitleW : 0)
                    - eRtPaddingLeft - eRtPaddingRight, 0);
        }

        // Must run before drawing, because the description block is drawn from the layout done
        // here.
        descriptionBlock.layout(w, h);

        // Redraws because the wrapped description can change with the new bounds.
        invalidate();
    }

    // drawing

    @Override
    protected void onDraw(Canvas c)
    {
        super.onDraw(c);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        // Inner sizes are clamped at zero so tiny views never pass negative sizes to the draw
        // routines.
        int width = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
        int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);

        if (style == 0) {
            drawSquare(c, left, top, width, height);
        }
        else { // elongated
            if (appearance != 3 && appearance != 5) {
                drawElongated(c, left, top, width, height);
            }
            else {
                drawElongatedRealTimes(c, left, top, width, height);
            }
        }
    }

    /**
     * Draws the description at the top, the title above the bottom row, and a bottom row with the
     * info text at the left, the subtitle or title either after it or right aligned, an optional
     * boxed overlay, and the location and share icons. Every bottom-row baseline is lifted by
     * bottomRowHeight from the content bottom.
     */
    private void drawSquare(Canvas c, int left, int top, int width, int height)
    {
        // Appearances 0 and 1 use the item/album offset and all others the event/rt offset,
        // matching getContentHeight_Square.
        int bottomRowHeight = appearance != 0 && appearance != 1 ? eventRtPaddingBottom
                : itemAlbumPaddingBottom;

        // what do we have?
        boolean hasDescription = descriptionBlock.getText().length() > 0;
        boolean hasTitle = title.length() > 0;
        boolean hasInfoText = infoText.length() > 0;
        boolean hasSubtitleText = subtitle.length() > 0;
        boolean hasLocationIcon = locationIcon != null;

        // shouldShowTitle denotes whether the title is drawn above the bottom row
        // shouldShowSubtitle denotes whether the bottom row shows its joined text
        // shouldShowLowerRightOverlay denotes whether the share icon is drawn

        boolean shouldShowTitle = hasTitle;
        boolean shouldShowSubtitle;
        boolean shouldShowLowerRightOverlay;

        // pick the joined text and its font
        TextPaint paint;
        String text;

        // Appearance 0 never shows the share icon and, when it has a title but no subtitle, draws
        // the title in the bottom row with the title paint instead of above it.
        if (appearance == 0) {
            // a title without a subtitle moves into the bottom row
            shouldShowTitle = hasTitle && hasSubtitleText;

            shouldShowSubtitle = hasTitle || hasSubtitleText;

            shouldShowLowerRightOverlay = false;

            if (hasTitle && !hasSubtitleText) {
                paint = titlePaint;

                text = title;
            }
            else {
                paint = subtitlePaint;

                text = subtitle;
            }
        }
        else {
            // The share icon appears only for appearances 3 and 5, and only while it is enabled.
            shouldShowLowerRightOverlay = shouldShowShareIcon && (appearance == 3 || appearance == 5);

            paint = subtitlePaint;

            text = subtitle;

            shouldShowSubtitle = hasSubtitleText;
        }

        float infoTextHeight = infoPaint.getTextSize();
        // The taller of the bottom-row fonts sets how far the title must sit above the bottom row.
        float joinInfoHeight = Math.max(paint.getTextSize(), infoTextHeight);

        // draw the description
        if (hasDescription) {
            // Square tiles have no top view padding, so the static paddingTop is the description's
            // only top offset.
            descriptionBlock.draw(c, left, paddingTop + top);
        }

        // draw the title
        if (shouldShowTitle) {
            CharSequence sequence = TextUtils.ellipsize(title, titlePaint, width, TextUtils.TruncateAt.END);

            // Title baseline example: content height 200, bottom offset 10, joined height 14 and
            // gap 4 put it at top + 172.
            c.drawText(sequence, 0, sequence.length(), left, top + height - bottomRowHeight
                    - joinInfoHeight - titleSubtitleGap, titlePaint);
        }

        // draw the bottom-row as necessary
        if (!bottomRowHidden) {
            int locIconW = hasLocationIcon ? locationIcon.getWidth() : 0;
            int locIconH = hasLocationIcon ? locationIcon.getHeight() : 0;

            int shareIconW = shouldShowLowerRightOverlay ? shareIcon.getWidth() : 0;
            int shareIconH = shouldShowLowerRightOverlay ? shareIcon.getHeight() : 0;

            // When either icon is shown, the reserved width is the location icon's width plus
            // spacing; the share icon's width is not part of it.
            int rightInset = hasLocationIcon || shouldShowLowerRightOverlay ? locIconW
                    + iconSpacing
                    : 0;

            // The gap between info text and subtitle counts only when both are drawn.
            float gapW = hasInfoText && shouldShowSubtitle ? titleInfoGap : 0.0f;

            // Both texts start with the same maximum width and are only narrowed below if together
            // they overflow.
            float tlTextMaxW = Math.max(width - rightInset - gapW, 0);

            float brTextMaxW = Math.max(width - rightInset - gapW, 0);

            CharSequence tlS = TextUtils.ellipsize(infoText, infoPaint, tlTextMaxW, TextUtils.TruncateAt.END);

            CharSequence brS = TextUtils.ellipsize(text, paint, brTextMaxW, TextUtils.TruncateAt.END);

            float tlW = 0.0f;
            float brW = 0.0f;

            tlW = infoPaint.measureText(tlS, 0, tlS.length());

            brW = paint.measureText(brS, 0, brS.length());

            float totalW = gapW + 0.0f + rightInset;
            if (hasInfoText) {
                totalW += tlW;
            }
            if (shouldShowSubtitle) {
                totalW += brW;
            }

            // If both texts overflow together, a subtitle under half the limit keeps its width and
            // the info text gets what remains; otherwise both get half. Example: limit 200,
            // subtitle 80 under 100, so the info limit is 200-80-6 = 114; with subtitle 150 both
            // get 100.
            if (totalW > (float)width && hasInfoText && shouldShowSubtitle) {
                boolean shouldSacrificeInfo = (double)brW < 0.5 * (double)brTextMaxW;

                float _tlTextMaxW = shouldSacrificeInfo ? tlTextMaxW - brW - titleInfoGap
                        : tlTextMaxW / 2.0f;
                // -1 marks that the subtitle keeps its first ellipsized form.
                float _brTextMaxW = shouldSacrificeInfo ? -1.0f : brTextMaxW / 2.0f;

                tlS = TextUtils.ellipsize(infoText, infoPaint, _tlTextMaxW, TextUtils.TruncateAt.END);
                tlW = infoPaint.measureText(tlS, 0, tlS.length());

                if (_brTextMaxW > -1.0f) {
                    brS = TextUtils.ellipsize(text, paint, _brTextMaxW, TextUtils.TruncateAt.END);
                    brW = paint.measureText(brS, 0, brS.length());
                }
            }

            float tlX = 0.0f;

            if (hasInfoText) {
                // The info text's baseline is the bottom row; tlX then moves past it and the gap
                // so that appearances 0 and 1 draw the subtitle straight after it.
                c.drawText(tlS, 0, tlS.length(), left, top + height - bottomRowHeight, infoPaint);

                tlX = tlW + gapW;
            }

            if (shouldShowSubtitle) {
                // Appearance 5 uses the saved overlay paddings and every other appearance the
                // event-like ones; they are only read for the boxes of 5 and 6.
                int brOverlayPadH = appearance == 5 ? rtSavedPaddingH : rtSavedEventLikePaddingH;
                int brOverlayPadV = appearance == 5 ? rtSavedPaddingV : rtSavedEventLikePaddingV;

                Rect subtitleBounds = new Rect();

                subtitlePaint.getTextBounds(text, 0, text.length(), subtitleBounds);

                // Only the bounds' height is used, as the text height inside the overlay box.
                float brTextH = subtitleBounds.height();
                float brOverlayY;

                // Appearances 2 to 4 right-align the subtitle, 5 and 6 right-align it inside a
                // padded box, and 0 and 1 keep it after the info text.
                switch (appearance) {
                case 2:
                case 3:
                case 4:
                    // draw the subtitle right aligned
                    tlX = (float)width - brW;

                    brOverlayY = height - bottomRowHeight;

                    break;

                case 5:
                    // draw the subtitle within an overlay, right aligned
                    tlX = width - rtSavedPaddingH - brW;

                    brOverlayY = height - bottomRowHeight - rtSavedPaddingV;

                    break;

                case 6:
                    // draw the subtitle within an overlay, right aligned
                    tlX = width - rtSavedEventLikePaddingH - brW;

                    brOverlayY = height - bottomRowHeight - rtSavedEventLikePaddingV;

                    break;

                default:
                    // draw the subtitle left aligned, after the info text
                    brOverlayY = height - bottomRowHeight;

                    break;
                }

                // The box is drawn twice on one rectangle: a translucent dark fill, then a light
                // border stroke of rtSavedBorderWidth. It runs from the padded text start to the
                // content's right edge.
                if (appearance == 5 || appearance == 6) {
                    Paint subtitleBrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

                    subtitleBrPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    subtitleBrPaint.setColor(0xFF000000);
                    subtitleBrPaint.setAlpha(64);
                    subtitleBrPaint.setStyle(Paint.Style.FILL);

                    float overlayBaseline = top + brOverlayY;
                    float overlayPadV = brOverlayPadV;
                    float overlayRight = left + width;
                    float overlayLeft = left + tlX - brOverlayPadH;
                    // Box example: baseline 190, text height 10 and vertical padding 3 give a box
                    // from 177 to 193.
                    float overlayTop = overlayBaseline - brTextH - overlayPadV;
                    float overlayBottom = overlayBaseline + overlayPadV;

                    c.drawRect(overlayLeft, overlayTop, overlayRight, overlayBottom, subtitleBrPaint);

                    subtitleBrPaint.setColor(0xFFFFFFFF);
                    subtitleBrPaint.setAlpha(127);
                    subtitleBrPaint.setStyle(Paint.Style.STROKE);
                    subtitleBrPaint.setStrokeWidth(rtSavedBorderWidth);

                    c.drawRect(overlayLeft, overlayTop, overlayRight, overlayBottom, subtitleBrPaint);
                }

                // Drawn after the box so the text sits on top of it.
                c.drawText(brS, 0, brS.length(), left + tlX, top + brOverlayY, paint);
            }

            if (hasLocationIcon) {
                // Bottom-aligned to the content bottom at the right edge, pushed right by
                // iconSpacing into the padding area.
                c.drawBitmap(locationIcon, left + width - locIconW + iconSpacing, top + height
                        - locIconH, bitmapPaint);
            }

            if (shouldShowLowerRightOverlay) {
                // With a subtitle shown the share icon moves to the top of the content so it
                // clears the overlay; otherwise it sits just above the bottom-row baseline.
                if (shouldShowSubtitle) {
                    shareIconY = top + paddingTop;
                    shareIconFlipped = false;
                }
                else {

                    shareIconY = top + height - bottomRowHeight - shareIconH;
                    shareIconFlipped = bottomRowHidden;
                }
                shareIconX = left + width - shareIconW + iconSpacing;
                c.drawBitmap(shareIcon, shareIconX, shareIconY, bitmapPaint);
            }
        }
    }

    /**
     * Draws the title from the top and builds the rows from the bottom up: the info row rests on
     * bottomGap, and the subtitle row sits above it when info text exists or the bottom row is
     * hidden. Both icons are centred in a column as wide as the wider icon, so the two texts start
     * at the same x.
     */
    private void drawElongated(Canvas c, int left, int top, int width, int height)
    {
        // place the text
        Rect bounds = new Rect();

        // measure the location icons
        float infoLocIconW = 0.0f;
        if (infoLocationIcon != null) {
            infoLocIconW = (float)infoLocationIcon.getWidth();
        }

        float infoLocIconH = 0.0f;
        if (infoLocationIcon != null) {
            infoLocIconH = (float)infoLocationIcon.getHeight();
        }

        float locIconW = 0.0f;
        if (locationIcon != null) {
            locIconW = (float)locationIcon.getWidth();
        }

        float locIconH = 0.0f;
        if (locationIcon != null) {
            locIconH = locationIcon.getHeight();
        }

        // Width of the shared icon column.
        float locIconMaxW = Math.max(locIconW, infoLocIconW);

        // see what we have
        boolean hasSubtitle = subtitle.length() > 0;
        boolean hasInfoText = infoText.length() > 0;

        // measure the heights of the text
        float titleH = titlePaint.getTextSize();

        // Row heights use the bounds of the glyph "a", not the full text size, so centring follows
        // lowercase glyph height.
        subtitlePaint.getTextBounds("a", 0, 1, bounds);

        float subtitleF = bounds.height();

        infoPaint.getTextBounds("a", 0, 1, bounds);

        float infoTextF = bounds.height();

        // draw the title
        CharSequence sequence = TextUtils.ellipsize(title, titlePaint, Math.max(width - actionAreaWidth - titleInset, 0), TextUtils.TruncateAt.END);

        // Baseline is the title's text size below the top plus the offset; the text is ellipsized
        // to the width minus the action area and titleInset.
        c.drawText(sequence, 0, sequence.length(), left, top + titleOffsetY + titleH, titlePaint);

        // draw the info text (if it exists)
        float infoAreaH = 0.0f;
        if (hasInfoText) {
            // measure the height needed for the info bit
            float _infoAreaH = Math.max(infoLocIconH, infoTextF);

            // infoAreaH ends up as the height the subtitle row must clear.
            infoAreaH += _infoAreaH;

            // center the icon and the text within the info area
            float infoLocIconY = (_infoAreaH - infoLocIconH) / 2.0f;
            // Half the difference centres the shorter item in the row; the text's offset is
            // measured up from the row bottom, the icon's down from the row top.
            float infoTextY = (_infoAreaH - infoTextF) / 2.0f;

            // draw the icon and text, if they're not hidden
            if (!bottomRowHidden) {
                // The info text starts after the icon column and the icon-text gap.
                float infoTextX = left + locIconMaxW + (float)locIconInfoTextGap;

                // Example: content height 80, bottomGap 4, row 14 against text 10 gives an offset
                // of 2, so the baseline sits at top + 74.
                float infoTextY_1 = top + height - bottomGap - infoTextY;

                if (infoLocationIcon != null) {
                    float infoLocIconX = left + (locIconMaxW - infoLocIconW) / 2.0f;

                    float infoLocIconY_1 = top + height - bottomGap - infoLocIconH;

                    c.drawBitmap(infoLocationIcon, infoLocIconX,
                            infoLocIconY_1 + infoLocIconY, bitmapPaint);
                }

                c.drawText(infoText, infoTextX, infoTextY_1, infoPaint);
            }

            // The gap is added after the info row so the subtitle row sits above it.
            infoAreaH += subtitleInfoGap;
        }
        
        // the info text is hidden: measure the basic elements
        else if (bottomRowHidden) {
            // measure the height of the location, and the joined section
            infoAreaH = Math.max(locIconH, subtitleF);

            // With no info text but a hidden bottom row, the subtitle rises by one subtitle-row
            // height plus the gap; with no info text and the row shown, it rests on bottomGap.
            infoAreaH += subtitleInfoGap;
        }
        
        // draw the subtitle (if it exists)
        if (hasSubtitle) {
            // calculate the text and location icon position
            float subtitleAreaH = Math.max(locIconH, subtitleF);
            float locIconY = (subtitleAreaH - locIconH) / 2.0f;
            // Centres the subtitle and its icon in a row as tall as the taller of the two.
            float subtitleTextY = (subtitleAreaH - subtitleF) / 2.0f;

            float locIconSubtitleGapW = (float)locIconSubtitleGap;
            
            if (appearance != 0) {
                // Any appearance but 0 uses the group gap, matching getContentWidth_Elongated.
                locIconSubtitleGapW = (float)locIconGroupSubtitleGap;
            }

            float subtitleX = left + locIconMaxW + locIconSubtitleGapW;

            // Baseline lifted above the bottom gap and the info area, then up by the centring
            // offset.
            float subtitleY = top + height - bottomGap - infoAreaH - subtitleTextY;

            // draw the icon
            if (locationIcon != null) {
                float locIconX = left + (locIconMaxW - locIconW) / 2.0f;

                // The icon's row top is its own height above the info area; locIconY then centres
                // it.
                float locIconY_1 = top + height - bottomGap - infoAreaH - locIconH;

                c.drawBitmap(locationIcon, locIconX, locIconY_1 + locIconY,
                        bitmapPaint);
            }

            // elide the subtitle text as necessary
            float maxTextW = Math.max(width - locIconMaxW - locIconSubtitleGapW, 0.0f);

            // Ellipsized to the width left after the icon column and gap.
            sequence = TextUtils.ellipsize(subtitle, subtitlePaint, maxTextW, TextUtils.TruncateAt.END);

            // draw the joined text
            c.drawText(sequence, 0, sequence.length(), subtitleX, subtitleY, subtitlePaint);
        }
    }

    /**
     * Used by elongated tiles in appearances 3 and 5. It removes the rt padding, draws the
     * description in the tint colour, then draws a bottom row on one centre line: a subtitle label
     * in a box at the left (appearance 5 only), the info text inside a filled circle at the right,
     * and the share icon to the left of the circle.
     */
    private void drawElongatedRealTimes(Canvas c, int left, int top, int width, int height)
    {
        // see what we have
        boolean hasSubtitle = appearance == 5 && subtitle.length() > 0;
        // Unlike the subtitle, info text is drawn in both appearances.
        boolean hasInfoText = infoText.length() > 0;

        // remove padding
        left += eRtPaddingLeft;
        top += eRtPaddingTop;

        width -= eRtPaddingLeft + eRtPaddingRight;
        height -= eRtPaddingTop + eRtPaddingBottom;

        // draw the description in the tint color
        int savedDescColor = descriptionBlock.getTextColor();

        // The tint is swapped in for this draw only; restoring it afterwards keeps the
        // colour-scheme colour for other callers.
        descriptionBlock.setTextColor(tintColor);

        descriptionBlock.draw(c, left, top);

        descriptionBlock.setTextColor(savedDescColor);

        // draw the bottom row (if visible)
        if (!bottomRowHidden) {
            // measure the share icon
            int shareIconW = shareIcon.getWidth();
            int shareIconH = shareIcon.getHeight();

            int overlayPadH = rtSavedPaddingH;
            int overlayPadV = rtSavedPaddingV;

            // measure the subtitle text
            Rect bounds = new Rect();

            subtitlePaint.getTextBounds(subtitle, 0, subtitle.length(), bounds);

            // Bounds are measured even when the subtitle will not be drawn, and count as zero
            // then.
            float subtitleW = hasSubtitle ? (float)bounds.width() : 0.0f;
            float subtitleF = hasSubtitle ? (float)bounds.height() : 0.0f;

            // measure the info circle, if present
            float infoTextW = infoPaint.measureText(infoText);
            float infoTextF = infoPaint.getTextSize();

            float infoCircleR = 0.0f;

            // Radius is half the larger of text width and text size, plus 30% of the size.
            // Example: width 14 and size 20 give max(7, 10) + 6 = 16.
            if (hasInfoText) {
                // measure the radius for the circle
                infoCircleR = Math.max(infoTextW / 2.0f, infoTextF / 2.0f) + 0.3f * infoTextF;
            }

            // centerY sits half the tallest bottom-row item above the content bottom. Example:
            // subtitle 12, share icon 24 and radius 16 give max(6, 12, 16) = 16.
            float halfSubtitleF = subtitleF / 2.0f;
            int halfShareIconH = shareIconH / 2;

            // vertical center of the bottom row
            float centerY = top + height
                    - Math.max(halfSubtitleF, Math.max(halfShareIconH, infoCircleR));

            if (hasSubtitle) {
                Paint subtitleBrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

                int savedSubtitleColor = subtitlePaint.getColor();

                // White text on the grey box; the paint's colour is restored after drawing.
                subtitlePaint.setColor(0xFFFFFFFF);
                float subtitleX = left + overlayPadH;
                // The baseline is half the text height below the centre line, so the text's bounds
                // are centred on it.
                float subtitleY = centerY + halfSubtitleF;

                subtitleBrPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                subtitleBrPaint.setColor(0xFF808080);
                subtitleBrPaint.setStyle(Paint.Style.FILL);

                float padH = overlayPadH;
                float padV = overlayPadV;

                // The box spans the text bounds grown by the overlay paddings on every side.
                c.drawRect(subtitleX - padH, subtitleY - subtitleF - padV, subtitleW + subtitleX + padH,
                        subtitleY + padV, subtitleBrPaint);

                c.drawText(subtitle, 0, subtitle.length(), subtitleX, subtitleY, subtitlePaint);

                subtitlePaint.setColor(savedSubtitleColor);
            }

            float relativeRight = left + width;

            if (hasInfoText) {
                int savedInfoColor = infoPaint.getColor();
                // The circle sits flush with the content's right edge.
                float circleX = relativeRight - infoCircleR;

                infoPaint.setColor(0xFF808080);

                c.drawCircle(circleX, centerY, infoCircleR, infoPaint);

                infoPaint.setColor(0xFFFFFFFF);

                // Text is centred horizontally in the circle; the baseline sits half the text size
                // below the centre, raised by half the descent.
                c.drawText(infoText, circleX - infoTextW / 2.0f,
                        infoTextF / 2.0f + centerY - infoPaint.getFontMetrics().descent / 2.0f, infoPaint);

                infoPaint.setColor(savedInfoColor);
                // The circle's left edge becomes the new right limit for the share icon.
                relativeRight = circleX - infoCircleR;
            }

            // place the share icon left of the info circle
            shareIconY = (int)centerY - halfShareIconH;
            // The icon's left edge sits two icon widths left of the limit, leaving a gap one icon
            // wide beside the circle or the right edge.
            shareIconX = (int)(relativeRight - shareIconW * 2);
            c.drawBitmap(shareIcon, shareIconX, shareIconY, bitmapPaint);
        }
    }
}
