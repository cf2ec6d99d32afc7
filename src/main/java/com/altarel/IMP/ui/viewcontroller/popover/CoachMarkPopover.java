/*
 * Shows a coach-mark popover pointing at an anchor view and reports its lifecycle to a
 * CompletionHandler. Callers set the placement and text resources, then call show. show inflates
 * the content and fills the title, body and button text. It then builds a PopoverWindow with this
 * object as its dismiss listener and reports that the popover appeared. When the window reports a
 * dismiss, onDismiss clears the window reference and tells the handler whether the dismiss button
 * caused it. The popover field is non-null only between show and that dismiss callback.
 */
package com.altarel.IMP.ui.viewcontroller.popover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.IMP.ui.view.PopoverWindow;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;

/**
 * Flow Controller that shows a coachmark popover
 */
public final class CoachMarkPopover implements PopoverWindow.OnDismissListener {

    private PopoverWindow popover;
    /**
     * Set only by the dismiss button and reset by each show, so a close by outside touch, back key
     * or a call to dismiss reports false.
     */
    private boolean dismissedByUser = false;
    /**
     * Passed unchanged to showAligned as its placement argument; PopoverWindow defines what the
     * value means.
     */
    private int placement = 1;
    private String title;
    private int titleResId;
    private String body;
    private int bodyResId;
    private String buttonText;
    private int buttonResId;
    private int offset = 1;
    private CompletionHandler completionHandler;

    public interface CompletionHandler {
        void coachmarkPopupDidShow();
        void coachmarkPopupDidDismiss(boolean dismissedByUser);
    }

    public CoachMarkPopover() {

    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }

    /**
     * Clearing the string matters because show prefers a non-empty string over a resource id.
     */
    public void setTitleResId(int resId) {
        this.title = null;
        this.titleResId = resId;
    }

    public void setBodyResId(int resId) {
        this.body = null;
        this.bodyResId = resId;
    }

    public void setButtonResId(int resId) {
        this.buttonText = null;
        this.buttonResId = resId;
    }

    public void show(View anchorView, CompletionHandler completionHandler) {

        Context context = anchorView.getContext();
        View container = LayoutInflater.from(context).inflate(getLayoutId(), null);

        Button dismissBtn = (Button) container.findViewById(R.id.coach_mark_popup_btn_dismiss);
        // A non-empty string wins, then a non-zero resource id. With neither, the layout's own
        // button text stays, unlike the title and body, which are blanked.
        if (IMPUtil.isNotEmpty(buttonText)) {
            dismissBtn.setText(buttonText);
        } else if (buttonResId != 0) {
            dismissBtn.setText(buttonResId);
        }
        dismissBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissedByUser = true;
                dismiss();
            }

        });

        TextView titleText = (TextView) container.findViewById(R.id.coach_mark_popup_title_text);
        if (IMPUtil.isNotEmpty(title)) {
            titleText.setText(title);
        } else if (titleResId != 0) {
            titleText.setText(titleResId);
        } else {
            titleText.setText("");
        }

        TextView bodyText = (TextView) container.findViewById(R.id.coach_mark_popup_body_text);
        if (IMPUtil.isNotEmpty(body)) {
            bodyText.setText(body);
        } else if (bodyResId != 0) {
            bodyText.setText(bodyResId);
        } else {
            bodyText.setText("");
        }

        // Stored before the window is built so a later onDismiss can reach the handler. The flag
        // reset keeps a button press from an earlier showing from leaking into this one.
        this.completionHandler = completionHandler;
        dismissedByUser = false;

        popover = new PopoverWindow(context);

        popover.setArrowDrawable(R.drawable.coach_mark_popup_pointer);
        popover.setDismissListener(this);
        popover.setAnchor(container);
        popover.setBackground(R.drawable.coach_mark_popup_background);
        popover.setOutsideTouchable(true);
        popover.setConsumeBackKey(true);

        popover.showAligned(anchorView, 0, offset, placement, null);

        // Called directly after showAligned returns, not from a window callback.
        if (completionHandler != null) {
            completionHandler.coachmarkPopupDidShow();
        }

    }

    public void dismiss() {
        if (popover != null) {
            popover.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        // The null check lets the handler be notified once per shown window. Clearing the field
        // before notifying means isShowing already reports false inside the handler.
        if (popover != null) {
            popover = null;
            notifyDidDismiss(dismissedByUser);
        }
    }

    public boolean isShowing() {
        return popover != null && popover.isShowing();
    }

    /**
     * Overridable so a subclass can supply another layout, which must still contain the three view
     * ids that show looks up.
     */
    protected int getLayoutId() {      // layout inflated for the popover content
        return R.layout.coach_mark_popup;
    }

    protected final void notifyDidDismiss(boolean dismissedByUser) {
        if (completionHandler != null) {
            completionHandler.coachmarkPopupDidDismiss(dismissedByUser);
        }
    }
}
