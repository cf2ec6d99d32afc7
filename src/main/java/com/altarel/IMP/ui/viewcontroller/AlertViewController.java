/*
 * Builds and shows a modal alert from a title, an HTML-capable message, up to three labelled
 * buttons and an optional list of check items. The static show and showList helpers turn resource
 * ids into strings (ids of zero or below become null, then empty). They create a controller inside
 * ApplicationHolder.runOnActivity or the activity's UI thread and present it with a completion
 * handler. Setters must run before the content view is built, because onCreateContentView reads
 * the fields once to decide what is visible. Clicks become result codes passed to dismiss(int): 0
 * to 2 for buttons, 3 for a message link, 1000 plus the row index for a list selection.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.altarel.RealTimesSDK.R;
import com.altarel.IMP.ui.application.ApplicationHolder;

import java.util.List;

@SuppressLint("ValidFragment")
public final class AlertViewController extends ViewController implements View.OnClickListener {
	/**
	 * One list row: title, subtitle, checked state, an optional bitmap shown left of the text, and
	 * a line limit where -1 leaves the title's line count unchanged.
	 */
	public static class CheckItem
	{
		private String	title = "";
		private String subtitle = "";
		private boolean	checked;
		private Bitmap	image;
		private int lines;

		public CheckItem(int titleId, boolean checked)
		{
			// Resolves the title through the application resources; the null subtitle becomes
			// empty and the row hides it.
			this(ApplicationHolder.getInstance().getResources().getString(titleId), (String)null, checked);
		}
		public CheckItem(String title, String subtitle, boolean checked)
		{
			// Nulls become "" so onCreateContentView can hide empty parts with a length() test and
			// no null checks.
			this.title = (title != null) ? title : "";
			this.subtitle = (subtitle != null) ? subtitle : "";
			this.checked = checked;
			this.lines = -1;
		}

		public boolean isChecked()
		{
			return checked;
		}
		public void setChecked(boolean checked)
		{
			this.checked = checked;
		}

		public void setLines(int numLines) {
			lines = numLines;
		}
	}

	/**
	 * The button constants are also indices into buttonLabels. RESULT_LIST is a base value, so a
	 * selection of the third row reports 1002.
	 */
	private static final int		BUTTON_NEGATIVE = 0;
	private static final int		BUTTON_POSITIVE = 1;
	private static final int		BUTTON_ACTION = 2;
	private static final int		RESULT_CANCEL = 3;
	private static final int		RESULT_LIST = 1000;

	/**
	 * Only STYLE_SELECTABLE uses the check-icon drawable, and it shows the column only when some
	 * item starts checked. Styles 1 and 2 both use the platform checkbox drawables, and
	 * STYLE_NO_CHECK hides the column.
	 */
	private static final int		STYLE_SELECTABLE = 0;
	private static final int		STYLE_CHECK_SINGLE_BUTTON = 1;
	private static final int		STYLE_NORMAL_SINGLE_BUTTON = 2;
	private static final int		STYLE_NO_CHECK = 3;

	private String					title = "";
	private String					message = "";
	private String[]				buttonLabels = new String[3];
	private List<CheckItem>			items;
	private TextView				positiveButton;
	private TextView				actionButton;
	private TextView				negativeButton;
	private LinearLayout			itemList;
	private int						checkStyle = 0;		// 0 - check icon, 1/2 - checkbox, 3 - no check
	/**
	 * When true, a row tap makes a single selection and closes the dialog; when false, a tap only
	 * toggles that row.
	 */
	private boolean					dismissOnSelect;
	private boolean					allowDeselect;

	public static void show(String title, String message, String positive, String negative, PresentationCompletionHandler completionHandler)
	{
		ApplicationHolder.getInstance().runOnActivity(new Runnable() {
			@Override
			public void run() {
				AlertViewController vc = new AlertViewController();

				vc.setTitle(title);
				vc.setMessage(message);
				vc.setButtonLabel(negative, BUTTON_NEGATIVE);
				vc.setButtonLabel(positive, BUTTON_POSITIVE);
				vc.setCheckStyle(STYLE_NORMAL_SINGLE_BUTTON);

				vc.showModal(completionHandler);
			}
		});
	}

	/**
	 * Ids of zero or below become null, which the setters turn into "", so that part of the alert
	 * is hidden.
	 */
	public static void show(int title, int message, int positive, PresentationCompletionHandler completionHandler) {
		Activity activity = ApplicationHolder.getInstance().getActivity();


		show((title > 0 ? activity.getResources().getString(title) : null), ((message > 0) ? activity.getResources().getString(message) : null), (positive > 0 ? activity.getResources().getString(positive) : null), completionHandler);
	}

	public static void show(int title, String message, int positive, PresentationCompletionHandler completionHandler) {
		Activity activity = ApplicationHolder.getInstance().getActivity();


		show((title > 0 ? activity.getResources().getString(title) : null), message, (positive > 0 ? activity.getResources().getString(positive) : null), completionHandler);
	}

	/**
	 * titleId is resolved without the > 0 test used for the buttons, so it must be a valid string
	 * resource.
	 */
	public static void show(int titleId, String message, int positiveId, int negativeId, PresentationCompletionHandler completionHandler) {
		final Activity activity = ApplicationHolder.getInstance().getActivity();

		String title = activity.getResources().getString(titleId);
		String positive = (positiveId > 0 ? activity.getResources().getString(positiveId) : null);
		String negative = (negativeId > 0 ? activity.getResources().getString(negativeId) : null);

		show(title, message, positive, negative, completionHandler);
	}

	public static void show(String title, String message, String positive, PresentationCompletionHandler completionHandler)
	{
		ApplicationHolder.getInstance().runOnActivity(new Runnable() {
			@Override
			public void run() {
				AlertViewController vc = new AlertViewController();

				vc.setTitle(title);
				vc.setMessage(message);
				vc.setButtonLabel(positive, BUTTON_POSITIVE);
				vc.setCheckStyle(STYLE_NORMAL_SINGLE_BUTTON);

				vc.showModal(completionHandler);
			}
		});
	}

	/**
	 * Uses the activity's support fragment manager when it is a FragmentActivity, and otherwise
	 * the default showModal path.
	 */
	public static void show(final Activity activity, final String title, final String message, final String positive, final PresentationCompletionHandler completionHandler) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

					AlertViewController vc = new AlertViewController();

					vc.setTitle(title);
					vc.setMessage(message);
					vc.setButtonLabel(positive, BUTTON_POSITIVE);
					vc.setCheckStyle(STYLE_NORMAL_SINGLE_BUTTON);


				if (activity instanceof FragmentActivity) {
					vc.showModal(((FragmentActivity)activity).getSupportFragmentManager(), completionHandler);

				} else {

					vc.showModal(completionHandler);
				}
			}
		});
	}


	public static void show(String title, String message, String positive, String negative, List<CheckItem> checkItems, PresentationCompletionHandler completionHandler)
	{
		showList(title, message, positive, negative, checkItems, completionHandler);
	}

	public static void showList(int titleId, int messageId, int positiveId, int negativeId, List<CheckItem> checkItems, PresentationCompletionHandler completionHandler)
	{
		Activity activity = ApplicationHolder.getInstance().getActivity();
		String message = (messageId > 0 ? activity.getResources().getString(messageId) : null);

		showList(titleId, message, positiveId, negativeId, checkItems, completionHandler);
	}


	public static void showList(int titleId, String message, int positiveId, int negativeId, List<CheckItem> checkItems, PresentationCompletionHandler completionHandler)
	{
		Activity activity = ApplicationHolder.getInstance().getActivity();
		String title = (titleId > 0 ? activity.getResources().getString(titleId) : null);
		String positive = (positiveId > 0 ? activity.getResources().getString(positiveId) : null);
		String negative = (negativeId > 0 ? activity.getResources().getString(negativeId) : null);

		showList(title, message, positive, negative, checkItems, completionHandler);
	}

	/**
	 * Style 1 gives every row a checkbox. dismissOnSelect is not set, so taps only toggle rows.
	 * Because the stored list is the caller's own, the caller can read the final checked states
	 * from its CheckItem objects.
	 */
	public static void showList(final String title, final String message, final String positive, final String negative, final List<CheckItem> checkItems, final PresentationCompletionHandler completionHandler)
	{
		ApplicationHolder.getInstance().runOnActivity(new Runnable() {
			@Override
			public void run() {
				AlertViewController vc = new AlertViewController();

				vc.setTitle(title);
				vc.setMessage(message);
				vc.setButtonLabel(positive, BUTTON_POSITIVE);
				vc.setButtonLabel(negative, BUTTON_NEGATIVE);
				vc.setItems(checkItems);
				vc.setCheckStyle(STYLE_CHECK_SINGLE_BUTTON);

				vc.showModal(completionHandler);
			}
		});
	}

	/**
	 * Starting every label at "" keeps buttons whose label is never set hidden, and keeps the
	 * length() checks free of nulls.
	 */
	public AlertViewController() {
		for (int i=0; i<buttonLabels.length; i++) {
			buttonLabels[i] = "";
		}

	}

	public void setCheckStyle(int style) {
		checkStyle = style;
	}

	public void setTitle(String title)
	{
		this.title = (title != null) ? title : "";
	}

	public void setMessage(String message)
	{
		this.message = (message != null) ? message : "";
	}

	/**
	 * id must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public void setButtonLabel(String label, int id)
	{
		buttonLabels[id] = (label != null) ? label : "";
	}

	public void setItems(List<CheckItem> items)
	{
		this.items = items;
	}

	public void setDismissOnSelect(boolean dismiss)
	{
		this.dismissOnSelect = dismiss;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.setCanceledOnTouchOutside(true);
		// The show listener runs once the dialog is shown, so it can read the scroll view's
		// measured heights.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// set the default focus
				View contentView = getView();
				View defaultView = null;

				// Focus priority: first list row, then the positive, action and negative buttons,
				// taking the first that is present and visible.
				if (items != null && items.size() > 0) {
					defaultView = itemList.getChildAt(0);
				} else if (positiveButton.getVisibility() == View.VISIBLE) {
					defaultView = positiveButton;
				} else if (actionButton.getVisibility() == View.VISIBLE) {
					defaultView = actionButton;
				} else if (negativeButton.getVisibility() == View.VISIBLE) {
					defaultView = negativeButton;
				}

				if (defaultView != null) {
					defaultView.requestFocus();
				}

				View topLine = contentView.findViewById(R.id.top_separator);
				View bottomLine = contentView.findViewById(R.id.bottom_separator);
				ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.scrollview);
				View scrollableContentView = contentView.findViewById(R.id.scrollable_content);

				// Get the visible height, which is the scrollview height minus padding, and compare
				// with the item view to determine if scrolling is enabled
				int visibleHeight = scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom();

				// Clamps to zero when padding exceeds the height. Example: height 400 with padding
				// 16 and 16 gives 368, and content 500 tall gives canScroll true.
				visibleHeight = Math.max(visibleHeight, 0);

				boolean canScroll = (visibleHeight < scrollableContentView.getHeight());

				// show the top line only when the content can scroll
				topLine.setVisibility(canScroll ? View.VISIBLE : View.INVISIBLE);
				// show the bottom line only when the content can scroll
				bottomLine.setVisibility(canScroll ? View.VISIBLE : View.INVISIBLE);
			}
		});

		return dialog;
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the values stored by the setters; setters called after this point do not change
		// the built view.
		View view = inflater.inflate(R.layout.alert_layout, container, false);

		View titleBarView = view.findViewById(R.id.title_bar);

		// An empty title hides the whole title bar, not just the text.
		if (title.length() > 0) {
			((TextView)view.findViewById(R.id.title)).setText(title);
		} else {
			titleBarView.setVisibility(View.GONE);
		}

		TextView messageTextView = (TextView)view.findViewById(R.id.message);

		if (message.length() > 0) {
			Spanned span;

			// The message is parsed as HTML; the legacy mode on API 24 and above keeps the parsing
			// behaviour of the older call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				span = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
			} else {
				//noinspection deprecation
				span = Html.fromHtml(message);
			}

			SpannableStringBuilder spanBuilder = new SpannableStringBuilder(span);

			// Each link is replaced so that a tap can also close the dialog. LinkMovementMethod is
			// what makes clickable spans respond to taps.
			for (final URLSpan urlSpan : spanBuilder.getSpans(0, span.length(), URLSpan.class)) {
				replaceUrlSpan(spanBuilder, urlSpan);
			}

			messageTextView.setText(spanBuilder);
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			messageTextView.setVisibility(View.VISIBLE);
		} else {
			messageTextView.setVisibility(View.GONE);
		}

		// Button views are kept in fields so onClick can match them by identity and the show
		// listener can check their visibility.
		positiveButton = (TextView)view.findViewById(R.id.positive);
		if (buttonLabels[BUTTON_POSITIVE].length() > 0) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(buttonLabels[BUTTON_POSITIVE]);
			positiveButton.setOnClickListener(this);
		} else {
			positiveButton.setVisibility(View.GONE);
		}

		actionButton = (TextView)view.findViewById(R.id.action);
		if (buttonLabels[BUTTON_ACTION].length() > 0) {
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setText(buttonLabels[BUTTON_ACTION]);
			actionButton.setOnClickListener(this);
		} else {
			actionButton.setVisibility(View.GONE);
		}

		negativeButton = (TextView)view.findViewById(R.id.negative);
		if (buttonLabels[BUTTON_NEGATIVE].length() > 0) {
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(buttonLabels[BUTTON_NEGATIVE]);
			negativeButton.setOnClickListener(this);
		} else {
			negativeButton.setVisibility(View.GONE);
		}

		itemList = (LinearLayout)view.findViewById(R.id.itemList);

		if (items != null && items.size() > 0) {
			// Decides once whether the check column is shown for every row.
			boolean hideChecks = true;

			if (checkStyle != STYLE_NO_CHECK) {
				if (checkStyle == STYLE_SELECTABLE) {
					// only show the check column when some item is already checked
					for (CheckItem check : items) {
						if (check.isChecked()) {
							hideChecks = false;
							break;
						}
					}
				} else {
					hideChecks = false;
				}
			}

			// Rows are added in list order, so itemList.getChildAt(i) is the view for
			// items.get(i), which onClick relies on.
			for (CheckItem check : items) {
				View item = inflater.inflate(R.layout.alert_check_item, itemList, false);
				TextView itemView = (TextView)item.findViewById(R.id.title);
				TextView itemSubtitleView = (TextView)item.findViewById(R.id.subtitle);

				ImageView iconView = (ImageView) item.findViewById(R.id.image);

				if (check.image != null) {
					iconView.setImageBitmap(check.image);
					iconView.setVisibility(View.VISIBLE);
				} else {
					iconView.setVisibility(View.GONE);
				}

				if (check.title.length() > 0) {
					itemView.setText(check.title);
					// A positive line count fixes the title height and ellipsizes the overflow at
					// the end.
					if (check.lines > 0) {
						itemView.setLines(check.lines);
						itemView.setEllipsize(TextUtils.TruncateAt.END);
					}
				} else {
					itemView.setVisibility(View.GONE);
				}
				if (check.subtitle.length() > 0) {
					itemSubtitleView.setText(check.subtitle);
				} else {
					itemSubtitleView.setVisibility(View.GONE);
				}

				if (hideChecks) {
					ImageView checkImgView = (ImageView)item.findViewById(R.id.check_image);
					checkImgView.setVisibility(View.GONE);
				} else {
					updateCheckImage(item, check.isChecked());
				}

				item.setOnClickListener(this);
				// The tag lets onClick tell rows apart from buttons and find the row's CheckItem.
				item.setTag(check);

				itemList.addView(item);
			}
		} else {
			itemList.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Start, end and flags are read before the URLSpan is removed, so the new span covers the same
	 * range. A tap opens the URL with ACTION_VIEW and dismisses with RESULT_CANCEL. If starting
	 * the activity throws, the exception is ignored, dismiss is skipped and the dialog stays open.
	 */
	protected void replaceUrlSpan(SpannableStringBuilder spanBuilder, final URLSpan span) {
		int start = spanBuilder.getSpanStart(span);
		int end = spanBuilder.getSpanEnd(span);
		int flags = spanBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				try {
					String url = span.getURL();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getActivity().startActivity(intent);
					dismiss(RESULT_CANCEL);
				} catch (Exception e) {
				}
			}
		};
		spanBuilder.setSpan(clickable, start, end, flags);
		spanBuilder.removeSpan(span);
	}

	 @Override
	 public int getModalTheme() {
		 return R.style.Theme_RPC_Light_Dialog_Alert;
	 }

	/**
	 * Result reported when dismiss() is called without a choice: the first non-empty label in the
	 * order negative, positive, action, otherwise 1000 if a list exists, otherwise 0. Example: a
	 * positive-only alert yields 1. A two-button alert yields 0, which is also the value when
	 * nothing is present.
	 */
	private int resolveResult() {
		int result = 0;

		if (buttonLabels[BUTTON_NEGATIVE].length() > 0) {
			result = BUTTON_NEGATIVE;
		} else if (buttonLabels[BUTTON_POSITIVE].length() > 0) {
			result = BUTTON_POSITIVE;
		} else if (buttonLabels[BUTTON_ACTION].length() > 0) {
			result = BUTTON_ACTION;
		} else if (items != null && items.size() > 0) {
			result = RESULT_LIST + 0;
		}

		return result;
	}

	@Override
	public void dismiss() {
		dismiss(resolveResult());
	}

	/**
	 * In STYLE_SELECTABLE an unchecked row gets a null background, which clears the icon. Styles 1
	 * and 2 switch between the platform checkbox on and off drawables.
	 */
	private void updateCheckImage(View item, boolean checked) {
		ImageView checkImgView = (ImageView)item.findViewById(R.id.check_image);
		getResources();
		Drawable drawable = null;

		if (checkStyle == STYLE_SELECTABLE) {
			if (checked) {
				drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_check_checked);
			}
		} else if (checkStyle == STYLE_NO_CHECK) {
			checkImgView.setVisibility(View.GONE);
		} else {
			// checkbox
			if (checked) {
				drawable =ContextCompat.getDrawable(getContext(),android.R.drawable.checkbox_on_background);
			} else {
				drawable = ContextCompat.getDrawable(getContext(),android.R.drawable.checkbox_off_background);
			}
		}

		if (checkStyle != STYLE_NO_CHECK) {
			checkImgView.setBackground(drawable);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == positiveButton) {
			dismiss(BUTTON_POSITIVE);
		} else if (view == actionButton) {
			dismiss(BUTTON_ACTION);
		} else if (view == negativeButton) {
			dismiss(BUTTON_NEGATIVE);
		} else if (view.getTag() instanceof CheckItem) {
			final CheckItem targetItem = (CheckItem)view.getTag();
			final int result;

			if (dismissOnSelect) {
				// allowDeselect is false unless set, so tapping a row that is already checked does
				// nothing.
				if (!allowDeselect && targetItem.isChecked()) {
					return;
				}

				// Clears every row and its image while recording the tapped row's index. That
				// index defaults to 0 if the item is not found in the list.
				int index = 0;

				for (int i=0; i<items.size(); i++) {
					CheckItem item = items.get(i);

					item.setChecked(false);
					updateCheckImage(itemList.getChildAt(i), false);

					if (item == targetItem) {
						index = i;
					}
				}

				// The loop has just cleared the target, so this toggle always leaves it checked.
				targetItem.setChecked(!targetItem.isChecked());
				updateCheckImage(view, targetItem.isChecked());
				result = RESULT_LIST + index;
				// Waiting 250 ms lets the updated check image appear before the dialog closes.
				// Example: tapping row 2 reports 1002.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						dismiss(result);
					}
				}, 250);
			} else {
				// Toggles only this row; other rows keep their state and the dialog stays open.
				targetItem.setChecked(!targetItem.isChecked());
				updateCheckImage(view, targetItem.isChecked());
			}
		}
	}
}
