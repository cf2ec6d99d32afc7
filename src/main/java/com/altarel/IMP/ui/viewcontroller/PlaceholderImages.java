/*
 * Holds bitmaps and colors for gallery tiles, overlays, filter and transition thumbnails and
 * button backgrounds in static fields, and hands them out through static getters. loadResources
 * decodes every bitmap and resolves the colors from a Context. It must run before any getter that
 * indexes an array or returns a bitmap. recycleBitmaps drops the bitmap references again; after
 * it, the array-based getters throw NullPointerException and the plain bitmap getters return null.
 * Button backgrounds are built fresh on each call as state lists of pill drawables tinted with the
 * loaded colors.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.pill.PillDrawable;
import com.altarel.RealTimesSDK.R;

public final class PlaceholderImages {

	// overlay
	private static Bitmap[] cloudOverlayImages;
	/**
	 * Each overlay array holds two bitmaps, and the index is the theme number 0 or 1 passed to
	 * getOverlayImage and getOverlayHeight.
	 */
	private static Bitmap[] tabletOverlayImages;
	private static Bitmap[] tabletConnectOverlayImages;
	private static Bitmap[] pcOverlayImages;
	private static Bitmap[] facebookOverlayImages;
	private static Bitmap[] tabletCloudOverlayImages;
	/**
	 * For each theme, the tallest height among the six overlay sets decoded in loadResources.
	 */
	private static int[] overlayHeights;
	
	// collection and folder
	private static Bitmap[] collectionImages;
	private static Bitmap[] folderImages;
	
	// play overlay
	private static Bitmap playOverlayImage;
	private static Bitmap playBigOverlayImage;
	private static Bitmap realtimesOverlayImage;
	private static Bitmap realtimesBigOverlayImage;
	
	/**
	 * Five fixed colors assigned in loadResources and cycled through by getOverlayColor.
	 */
	private static int[] overlayColors;
	private static Bitmap noteImage;
	private static Bitmap editTracksImage;
	/**
	 * A fixed value assigned in loadResources rather than read from resources.
	 */
	private static int shadeColor;
	private static Bitmap tileBackgroundImage;
	
	/**
	 * Pressed, selected, normal and disabled colors for three button sizes. They are resolved
	 * against the context theme in loadResources and combined by createButtonStateDrawable.
	 */
	private static int buttonColorPressed;
	private static int buttonColorSelected;
	private static int buttonColorNormal;
	private static int buttonColorDisabled;
	
	private static int smallButtonColorPressed;
	private static int smallButtonColorSelected;
	private static int smallButtonColorNormal;
	private static int smallButtonColorDisabled;
	
	private static int largeButtonColorPressed;
	private static int largeButtonColorSelected;
	private static int largeButtonColorNormal;
	private static int largeButtonColorDisabled;
	
	private static int storyPrerollBackgroundColor;
	private static int titleOnDarkColor;
	
	private static Bitmap premiumBadgeImage;
	
	//filters
	private static Bitmap blackAndWhiteFilterImage;
	private static Bitmap nightfallFilterImage;
	private static Bitmap originalFilterImage;
	private static Bitmap sepiaFilterImage;
	private static Bitmap vibrantFilterImage;
	private static Bitmap filterAzureImage;
	private static Bitmap filterPosterImage;
	private static Bitmap filterSurrealImage;
	private static Bitmap filterAvantgardeImage;
	
	//transitions 
	private static Bitmap cutTransitionImage;
	private static Bitmap blendTransitionImage;
	private static Bitmap swipeTransitionImage;
	private static Bitmap transitionBarSwipeImage;
	private static Bitmap transitionSquaresImage;
	private static Bitmap transitionFlashImage;
	private static Bitmap transitionActionImage;

	/**
	 * Creates a new drawable on each call, wrapping the one shared tile bitmap. That bitmap is
	 * null before loadResources and after recycleBitmaps.
	 */
	public static Drawable getTileBackgroundDrawable() {
		return new BitmapDrawable(PlaceholderImages.tileBackgroundImage);
	}
	
	/**
	 * Reads the color from the application resources on each call instead of from values cached by
	 * loadResources, so it does not depend on that method having run.
	 */
	public static Drawable getEventInfoDrawable() {
		return new ColorDrawable(ApplicationHolder.getInstance().getResources().getColor(R.color.event_info_color));
	}
	
	public static int getTitleOnDarkColor() {
		return titleOnDarkColor;
	}
	
	public static int getStoryPrerollBackgroundColor() {
		return storyPrerollBackgroundColor;
	}
	
	public static Bitmap getEditTracksImage() {
		return editTracksImage;
	}
	
	public static Bitmap getNoteImage() {
		return PlaceholderImages.noteImage;
	}
	
	public static int getShadeColor() {
		return PlaceholderImages.shadeColor;
	}

	/**
	 * themeIndex must be 0 or 1, matching the two slots filled in loadResources.
	 */
	public static int getOverlayHeight(int themeIndex) {
		return overlayHeights[themeIndex];
	}
	
	public static Bitmap getOverlayImage(MediaEntity entity, int theme, int mask) {
		final int deviceMask = entity.getDeviceTypeMask();
		// A non-zero device mask on the entity wins. The caller's mask is used only when the
		// entity reports 0.
		int effectiveMask = (deviceMask != 0) ? deviceMask : mask;
		
		// The three flags are independent bit tests on the same mask. The tablet test uses several
		// bits, and any one of them sets the flag.
		boolean deviceMobile = (effectiveMask & 0x08) != 0;
    	boolean tablet = (effectiveMask & 0x8403) != 0;
    	boolean facebook = (effectiveMask & 0x200) != 0;
    	
    	// Share-restricted entities lose the mobile flag. With tablet bits they then get the plain
    	// tablet overlay instead of a cloud variant; without tablet bits the facebook check can
    	// still apply.
    	if (AvatarHelper.isShareRestricted(entity)) {
    		deviceMobile = false;
    	}
    	
    	Bitmap overlayImage = null;
		// The checks run in order, and each fires only while no image has been chosen. Mobile
		// alone gives the cloud image, mobile with tablet gives the tablet-cloud image, and tablet
		// alone gives the tablet image. Facebook applies only when neither of the other flags is
		// set. Example: a mask with the mobile and facebook bits but no tablet bits returns the
		// cloud image.
		if (deviceMobile && !tablet) {
			overlayImage = cloudOverlayImages[theme];
		}

		if (overlayImage == null && deviceMobile && tablet) {
			overlayImage = tabletCloudOverlayImages[theme];
		}
		
		if (overlayImage == null && !deviceMobile && tablet) {
			overlayImage = tabletOverlayImages[theme];
		}
		
		if (overlayImage == null && facebook && !deviceMobile && !tablet) {
			overlayImage = facebookOverlayImages[theme];
		}
		
		// Null when none of the flags selected an image, for example a mask of 0 from both the
		// entity and the caller.
		return overlayImage;
	}
	
	/**
	 * true picks the medium image; false picks the big one.
	 */
	public static Bitmap getPlayOverlayImage(boolean isMedium) {
		return isMedium ? playOverlayImage : playBigOverlayImage;
	}
	
	public static Bitmap getRealTimesOverlayImage(boolean isMedium) {
		return isMedium ? realtimesOverlayImage : realtimesBigOverlayImage;
	}
	
	/**
	 * The remainder of a long by 5 lies between -4 and 4, so its absolute value always fits the
	 * five-entry array. Example: position -7 gives -2, then 2, so overlayColors[2].
	 */
	public static int getOverlayColor(long position) {
		int index = (int)Math.abs(position % 5);
		return overlayColors[index];
	}

	public static void loadResources(Context context) {
		// The heights start at zero, so each Math.max below raises a theme's entry to the tallest
		// overlay decoded so far for that theme.
		overlayHeights = new int[2];
		
		final Resources.Theme theme = context.getTheme();
		final Resources resources = context.getResources();
		
		// overlays
		cloudOverlayImages = new Bitmap[2];
		// Slot 1 of each overlay pair uses the resource whose name ends in _dark, so theme 1
		// always reads those.
		cloudOverlayImages[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_cloud);
		cloudOverlayImages[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_cloud_dark);
		// Example: if the cloud overlay is 40 pixels tall and the tablet-cloud overlay is 48,
		// theme 0 ends with 48 after the next pair.
		overlayHeights[0] = Math.max(overlayHeights[0], cloudOverlayImages[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], cloudOverlayImages[1].getHeight());
		
		tabletCloudOverlayImages = new Bitmap[2];
		tabletCloudOverlayImages[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet_cloud);
		tabletCloudOverlayImages[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet_cloud_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], tabletCloudOverlayImages[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletCloudOverlayImages[1].getHeight());
		
		tabletOverlayImages = new Bitmap[2];
		tabletOverlayImages[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet);
		tabletOverlayImages[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], tabletOverlayImages[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletOverlayImages[1].getHeight());
		
		tabletConnectOverlayImages = new Bitmap[2];
		tabletConnectOverlayImages[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet_connect);
		tabletConnectOverlayImages[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet_connect_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], tabletConnectOverlayImages[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletConnectOverlayImages[1].getHeight());
		
		pcOverlayImages = new Bitmap[2];
		pcOverlayImages[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_pc);
		pcOverlayImages[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_pc_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], pcOverlayImages[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], pcOverlayImages[1].getHeight());
		
		facebookOverlayImages = new Bitmap[2];
		facebookOverlayImages[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_facebook);
		facebookOverlayImages[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_facebook_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], facebookOverlayImages[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], facebookOverlayImages[1].getHeight());
		
		// collection and folder
		collectionImages = new Bitmap[2];
		// Here slot 0 holds the _white resource and slot 1 the plain one, so the slot order
		// differs from the overlay pairs.
		collectionImages[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_collection_white);
		collectionImages[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_collection);
		
		folderImages = new Bitmap[2];
		folderImages[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_folder_white);
		folderImages[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_folder);
		
		// play overlay
		playBigOverlayImage = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_play_big);
		playOverlayImage = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_play);
		realtimesBigOverlayImage = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_realtimes_big);
		realtimesOverlayImage = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_realtimes);
		
		// edit tracks & notes
		noteImage = BitmapFactory.decodeResource(resources, R.drawable.icn_note);
		editTracksImage = BitmapFactory.decodeResource(resources, R.drawable.img_edit_tracks);
		
		// shade
		shadeColor = 0x99000000;
		tileBackgroundImage = BitmapFactory.decodeResource(resources, R.drawable.tile_bg_gradient);
		
		// These colors resolve against the context's theme, so they can differ from one theme to
		// another.
		storyPrerollBackgroundColor = ResourcesCompat.getColor(resources, R.color.story_preroll_background_color, theme);
		// text
		titleOnDarkColor = ResourcesCompat.getColor(resources, R.color.text_title_on_dark, theme);
		
		// overlay colors
		overlayColors = new int[5];
		// Order matters: getOverlayColor picks by position modulo 5, so reordering the entries
		// changes which color each position gets.
		overlayColors[0] = 0xffaa66cc;
		overlayColors[1] = 0xfff18815;
		overlayColors[2] = 0xff00b2b2;
		overlayColors[3] = 0xff4ab471;
		overlayColors[4] = 0xffff4d4d;
		
		// filters
		blackAndWhiteFilterImage = BitmapFactory.decodeResource(resources, R.drawable.img_filter_black_and_white);
		nightfallFilterImage = BitmapFactory.decodeResource(resources, R.drawable.img_filter_nightfall);
		originalFilterImage = BitmapFactory.decodeResource(resources, R.drawable.img_filter_original);
		sepiaFilterImage = BitmapFactory.decodeResource(resources, R.drawable.img_filter_sepia);
		vibrantFilterImage = BitmapFactory.decodeResource(resources, R.drawable.img_filter_vibrant);
		filterAzureImage = BitmapFactory.decodeResource(resources, R.drawable.img_filter_azure);
		filterPosterImage = BitmapFactory.decodeResource(resources, R.drawable.img_filter_poster);
		filterAvantgardeImage = BitmapFactory.decodeResource(resources, R.drawable.img_filter_avantgarde);
		filterSurrealImage = BitmapFactory.decodeResource(resources, R.drawable.img_filter_surreal);
		
		//transitions
		blendTransitionImage = BitmapFactory.decodeResource(resources, R.drawable.img_transition_crossfade);
		cutTransitionImage = BitmapFactory.decodeResource(resources, R.drawable.img_transition_cut);
		transitionBarSwipeImage = BitmapFactory.decodeResource(resources, R.drawable.img_transition_barswipe);
		swipeTransitionImage = BitmapFactory.decodeResource(resources, R.drawable.img_transition_swipe);
		transitionSquaresImage = BitmapFactory.decodeResource(resources, R.drawable.img_transition_squares);
		transitionFlashImage = BitmapFactory.decodeResource(resources, R.drawable.img_transition_flash);
		transitionActionImage = BitmapFactory.decodeResource(resources, R.drawable.img_transition_action);
		
		//buttons colors
		buttonColorNormal = ResourcesCompat.getColor(resources, R.color.gallery_button_color_normal, theme);
		buttonColorPressed = ResourcesCompat.getColor(resources, R.color.gallery_button_color_pressed, theme);
		buttonColorSelected = ResourcesCompat.getColor(resources, R.color.gallery_button_color_selected, theme);
		buttonColorDisabled = ResourcesCompat.getColor(resources, R.color.gallery_button_color_disabled, theme);
		
		smallButtonColorNormal = ResourcesCompat.getColor(resources, R.color.gallery_small_button_color_normal, theme);
		smallButtonColorPressed = ResourcesCompat.getColor(resources, R.color.gallery_small_button_color_pressed, theme);
		smallButtonColorSelected = ResourcesCompat.getColor(resources, R.color.gallery_small_button_color_selected, theme);
		smallButtonColorDisabled = ResourcesCompat.getColor(resources, R.color.gallery_small_button_color_disabled, theme);
		
		largeButtonColorNormal = ResourcesCompat.getColor(resources, R.color.gallery_large_button_color_normal, theme);
		largeButtonColorPressed = ResourcesCompat.getColor(resources, R.color.gallery_large_button_color_pressed, theme);
		largeButtonColorSelected = ResourcesCompat.getColor(resources, R.color.gallery_large_button_color_selected, theme);
		largeButtonColorDisabled = ResourcesCompat.getColor(resources, R.color.gallery_large_button_color_disabled, theme);
		
		// The last bitmap decoded. Any bitmap added to this method also needs a reference cleared
		// in recycleBitmaps.
		premiumBadgeImage = BitmapFactory.decodeResource(resources, R.drawable.img_badge_premium);
	}
	
	/**
	 * Maps each listed transition to its thumbnail. Any constant not listed throws
	 * IllegalArgumentException, so a new transition needs a case here and a bitmap decoded in
	 * loadResources.
	 */
	public static Bitmap getTransitionPlaceholderImage(RealTimesTransition transition) {
		switch(transition) {
		case ACTION:
			return transitionActionImage;
		case BAR_SWIPE:
			return transitionBarSwipeImage;
		case BLEND:
			return blendTransitionImage;
		case CUT:
			return cutTransitionImage;
		case FLASH:
			return transitionFlashImage;
		case SQUARES:
			return transitionSquaresImage;
		case SWIPE:
			return swipeTransitionImage;
		default:
			throw new IllegalArgumentException("getPlaceholderImageForTransitionType invalid transition: " + transition);
		}
	}

	/**
	 * Same pattern as the transitions: each listed filter maps to its thumbnail, and any other
	 * constant throws IllegalArgumentException.
	 */
	public static Bitmap getFilterPlaceholderImage(RealTimesFilter filter) {
		switch(filter) {
		case AVANTGARDE:
			return filterAvantgardeImage;
		case AZURE:
			return filterAzureImage;
		case BLACK_AND_WHITE:
			return blackAndWhiteFilterImage;
		case NIGHT_FALL:
			return nightfallFilterImage;
		case ORIGINAL:
			return originalFilterImage;
		case POSTER:
			return filterPosterImage;
		case SEPIA:
			return sepiaFilterImage;
		case SURREAL:
			return filterSurrealImage;
		case VIBRANT:
			return vibrantFilterImage;
		default:
			throw new IllegalArgumentException("getPlaceholderImageForFilterType invalid filter: " + filter);
		}
	}
	
	/**
	 * The default variants pass a fixed alpha of 178 to every state.
	 */
	public static StateListDrawable getGalleryButtonDrawable() {
		return createButtonStateDrawable(buttonColorPressed,
										 buttonColorSelected,
										 buttonColorNormal,
										 buttonColorDisabled,
										 178);
	}
	
	/**
	 * Same small-button colors as the default variant, but the alpha comes from the caller instead
	 * of being fixed at 178.
	 */
	public static StateListDrawable getSmallGalleryButtonDrawable(int alpha) {
		return createButtonStateDrawable(smallButtonColorPressed,
										 smallButtonColorSelected,
										 smallButtonColorNormal,
										 smallButtonColorDisabled,
										 alpha);
	}
	
	public static StateListDrawable getSmallGalleryButtonDefaultDrawable() {
		return createButtonStateDrawable(smallButtonColorPressed,
										 smallButtonColorSelected,
										 smallButtonColorNormal,
										 smallButtonColorDisabled,
										 178);
	}
	
	public static StateListDrawable getLargeGalleryButtonDrawable() {
		return createButtonStateDrawable(largeButtonColorPressed,
										 largeButtonColorSelected,
										 largeButtonColorNormal,
										 largeButtonColorDisabled,
										 178);
	}
	
	/**
	 * Builds one pill drawable per color, gives all four the same alpha, and registers them in a
	 * StateListDrawable. A StateListDrawable uses the first state set that matches, so the
	 * registration order is the priority: pressed beats selected, and selected beats disabled. The
	 * empty set comes last as the fallback for the normal state. Registering it earlier would hide
	 * every entry after it.
	 */
	public static StateListDrawable createButtonStateDrawable(int pressedColor, int selectedColor, int normalColor, int disabledColor, int transparency) {
		
		final PillDrawable pressedDrawable = new PillDrawable(pressedColor);
		pressedDrawable.setAlpha(transparency);
		
		final PillDrawable focusedDrawable = new PillDrawable(selectedColor);
		focusedDrawable.setAlpha(transparency);
		
		final PillDrawable defaultDrawable = new PillDrawable(normalColor);
		defaultDrawable.setAlpha(transparency);
		
		final PillDrawable disabledDrawable = new PillDrawable(disabledColor);
		disabledDrawable.setAlpha(transparency);
		
		StateListDrawable buttonDrawable = new StateListDrawable();
		buttonDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		buttonDrawable.addState(new int[] { android.R.attr.state_selected}, focusedDrawable);
		// The negated attribute matches views that are not enabled.
		buttonDrawable.addState(new int[] { -android.R.attr.state_enabled }, disabledDrawable);
		buttonDrawable.addState(new int[] {}, defaultDrawable);
		
		return buttonDrawable;
	}

	public static Bitmap getPremiumBadgeImage() {
		return premiumBadgeImage;
	}
	
	/**
	 * Clears the reference to every bitmap decoded by loadResources, first each array slot and
	 * then the array itself, so the bitmaps can be garbage collected once no view holds them.
	 * Color fields keep their values. This must follow loadResources: if the arrays are already
	 * null, the first slot assignment throws NullPointerException, so two calls in a row fail.
	 */
	public static void recycleBitmaps() {
		
		// overlay
		cloudOverlayImages[0] = null;
		cloudOverlayImages[1] = null;
		cloudOverlayImages = null;
		
		tabletCloudOverlayImages[0] = null;
		tabletCloudOverlayImages[1] = null;
		tabletCloudOverlayImages = null;
		
		tabletOverlayImages[0] = null;
		tabletOverlayImages[1] = null;
		tabletOverlayImages = null;
		
		tabletConnectOverlayImages[0] = null;
		tabletConnectOverlayImages[1] = null;
		tabletConnectOverlayImages = null;
		
		pcOverlayImages[0] = null;
		pcOverlayImages[1] = null;
		pcOverlayImages = null;
		
		facebookOverlayImages[0] = null;
		facebookOverlayImages[1] = null;
		facebookOverlayImages = null;
		
		// collection and folder
		collectionImages[0] = null;
		collectionImages[1] = null;
		collectionImages = null;
		
		folderImages[0] = null;
		folderImages[1] = null;
		folderImages = null;
		
		// play overlay
		realtimesBigOverlayImage = null;
		playOverlayImage = null;
		playBigOverlayImage = null;
		realtimesOverlayImage = null;
		
		// edit tracks & notes
		noteImage = null;
		editTracksImage = null;
		tileBackgroundImage = null;
		// filters
		blackAndWhiteFilterImage = null;
		nightfallFilterImage = null;
		originalFilterImage = null;
		sepiaFilterImage = null;
		vibrantFilterImage = null;
		filterAzureImage = null;
		filterPosterImage = null;
		filterAvantgardeImage = null;
		filterSurrealImage = null;
		
		//transitions
		blendTransitionImage = null;
		cutTransitionImage = null;
		transitionBarSwipeImage = null;
		swipeTransitionImage = null;
		transitionSquaresImage = null;
		transitionFlashImage = null;
		transitionActionImage = null;
		
		premiumBadgeImage = null;
	}
}
