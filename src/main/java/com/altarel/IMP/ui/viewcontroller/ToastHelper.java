/*
 * Builds centered, short-duration toasts from a custom layout, filling the text from a string or a
 * resource ID. showOnce throttles repeats by keeping a lazily created static map of message keys
 * to the time each was last shown. A message ID recorded within the last 4000 ms is skipped, and
 * stale entries are pruned on each check.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class for showing custom Toasts.
 */
public final class ToastHelper
{
	/**
	 * Values are System.currentTimeMillis stamps; keys are the boxed message IDs.
	 */
	private static Map<Object, Long> toastTimestamps;

	// ---------------------------------------------
	// Public interface
	// ---------------------------------------------

	public static Toast makeToast(@NonNull Context context, int messageID)
	{
		return buildToast(context, null, messageID);
	}

	// ---------------------------------------------
	// Private implementation
	// ---------------------------------------------

	private static Toast buildToast(@NonNull Context context, @Nullable String message, int messageID)
	{
		// inflate views
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		TextView textView = (TextView)view.findViewById(R.id.text);

		// set text
		if (IMPUtil.isNotEmpty(message))
		{
			textView.setText(message);
		}
		else if (messageID != 0)
		{
			textView.setText(messageID);
		}

		// create toast
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		return toast;
	}

	public static void showOnce(@NonNull Context context, int messageID)
	{
		// Example: shown at t=0, a call at t=4000 is still skipped because 0+4000 is not < 4000,
		// and a call at t=4001 shows it.
		if (wasRecentlyShown(messageID))
			return;

		makeToast(context, messageID).show();
		recordShown(messageID);
	}

	private static void recordShown(Object key)
	{
		if (toastTimestamps == null)
		{
			toastTimestamps = new HashMap<Object, Long>();
		}
		toastTimestamps.put(key, System.currentTimeMillis());
	}

	private static boolean wasRecentlyShown(Object key)
	{
		if (toastTimestamps != null)
		{
			long now = System.currentTimeMillis();
			// Every expired entry is removed on each check, not only the requested key, so the map
			// holds only recent toasts.
			for (Iterator<Object> it = toastTimestamps.keySet().iterator(); it.hasNext(); )
			{
				Object k = it.next();
				if (toastTimestamps.get(k) + 4000 < now)
				{
					it.remove();
				}
			}

			if (toastTimestamps.containsKey(key))
			{
				return true;
			}
		}

		return false;
	}
}
