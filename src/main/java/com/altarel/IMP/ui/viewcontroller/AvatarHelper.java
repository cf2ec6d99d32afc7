package com.altarel.IMP.ui.viewcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;

public final class AvatarHelper
{
	private static Bitmap placeholderAvatar;

	/**
	 * Decoded once and shared by all callers through the static field.
	 */
	public static Bitmap getPlaceholderAvatar()
	{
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
		// True only when bit 4 is set and bit 1 is clear: state 4 gives true, and 5 gives false.
		return (shareState & 4) != 0 &&
				(shareState & 1) == 0;
	}
}
