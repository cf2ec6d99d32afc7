/*
 * Decodes the placeholder avatar bitmap from app resources once and caches it in a static field,
 * and tests the bit flags of a media entity's share state to decide whether sharing is restricted.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;

public final class AvatarHelper
{
	private static Bitmap placeholderAvatar;

	public static Bitmap getPlaceholderAvatar()
	{
		// The decode happens only on the first call. Later calls return the same Bitmap object, so
		// every caller shares it.
		if (placeholderAvatar == null)
		{
			placeholderAvatar = BitmapFactory.decodeResource(ApplicationHolder.getInstance().getResources(),
					R.drawable.icn_avatar_placeholder);
		}
		return placeholderAvatar;
	}

	public static boolean isShareRestricted(MediaEntity entity)
	{
		int shareState = entity.getShareState();
		// True only when shared to me and not mine: state 4 gives true, and 5 gives false.
		return (shareState & MediaEntity.SHARE_STATE_TO_ME) != 0 &&
				(shareState & MediaEntity.SHARE_STATE_MINE) == 0;
	}
}
