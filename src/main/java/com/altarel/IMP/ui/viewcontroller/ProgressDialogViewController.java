package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.RealTimesSDK.R;

/**
 * This ViewController implements a dialog for displaying progress
 */
public class ProgressDialogViewController extends ViewController {

    private int titleResId;
    /**
     * Empty by default, and setTitle maps null to empty. A nonzero titleResId takes precedence
     * when the view is built.
     */
    private String title = "";

    // The text to display for this progress.  Leave null to just display nothing
    private int progressTextResId;
    private String progressText;

    // The progress text field for updating the progress text
    private TextView progressTextView;

    // The percentage text field for updating the percentage to display
    private TextView percentageTextView;

    // The progress bar indicating percentage
    private ProgressBar progressBar;

    // The maximum amount of progress in the progress bar
    private int maxProgress;

    // The runnable to run when the progress dialog has been put on screen
    private Runnable presentationTask;

    // A runnable created to change the value of the progress percentage
    private PercentageUpdater progressUpdater = new PercentageUpdater();

    //====================================================================================================================
    // Public Methods

    /**
     * Sets the title of the progress dialog
     *
     * @param aTitle The title string to display.
     */
    public void setTitle(String aTitle) {
        title = aTitle != null ? aTitle : "";
    }

    /**
     * Sets the progress text of the progress dialog
     *
     * @param resId A string resource id associated with the text to display.
     */
    public void setProgressText(int resId) {
        // The id is stored so that it also applies when the content view is created later. If the
        // view already exists, it is updated immediately.
        progressTextResId = resId;

        if (progressTextView != null) {
            progressTextView.setText(resId);
        }
    }

    /**
     * Sets the maximum value associated with the progress
     *
     * @param aMax The maximum value.
     */
    public void setMaxProgress(int aMax) {
        // Stored for the same reason: it is applied to the bar when the view is created, and it is
        // also the divisor for the percentage text.
        maxProgress = aMax;

        if (progressBar != null) {
            progressBar.setMax(aMax);
        }
    }

    /**
     * Set the progress value indicating percentage complete.
     *
     * @param progressValue the value that is between 0 and the maximum value.
     */
    public void setProgress(int progressValue)
    {
        //ensure that this controller has been initialized
        if (progressBar != null && progressUpdater != null) {
            // send the percentage update to the percentage text view
            progressUpdater.setProgressValue(progressValue);
            // The percentage text is updated later through the view's message queue. The single
            // updater means several calls before it runs show only the latest value.
            percentageTextView.post(progressUpdater);
            progressBar.setProgress(progressValue);
        }
    }

    /**
     * Sets a task to run when showing this modal
     *
     * @param aTask A reference to a runnable contain the application code to run
     * @param aCompletionHandler A block to perform after the modal is dismissed.
     */
    public void showModalWithTask(Runnable aTask, PresentationCompletionHandler aCompletionHandler)
    {
        // Stored before showModal so that onVisible can find it.
        presentationTask = aTask;
        super.showModal(aCompletionHandler);
    }

    //====================================================================================================================
    // Overridden Methods of ViewController

    /**
     * Returns the style of this view controller as used by parent view controllers
     */
    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.progress_dialog, container, false);

        // Fill in the title view
        TextView titleView = (TextView)view.findViewById(R.id.title_view);

        if (titleResId != 0) {
            titleView.setText(titleResId);
        } else {
            titleView.setText(title);
        }

        // Fill in the progress text view so that it is easy to update with the correct text
        progressTextView = (TextView)view.findViewById(R.id.progress_text);
        // A nonzero resource id takes precedence over the plain string.
        if (progressTextResId != 0) {
            progressTextView.setText(progressTextResId);
        } else {
            progressTextView.setText(progressText);
        }

        // Set up the percentage text
        percentageTextView = (TextView)view.findViewById(R.id.percentage_text);

        // Fill in progress fields and button
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        progressBar.setMax(maxProgress);

        // Set up the display of the dialog
        final View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss(RESULT_CANCEL);
            }
        };

        view.findViewById(R.id.cancel_button).setOnClickListener(cancelListener);

        return view;
    }

    @Override
    protected void willDismiss(int result)
    {
        // Clearing the updater turns later setProgress calls into no-ops once dismissal has begun.
        progressUpdater = null;
    }

    @Override
    protected void onVisible()
    {
        if (presentationTask != null) {
            // Posting delays the task until after onVisible returns, so it starts once the dialog
            // is on screen.
            progressBar.post(presentationTask);
        }
    }

    //====================================================================================================================
    // Internal Class: PercentageUpdater - updates the percentage text in the progress dialog

    private class PercentageUpdater implements Runnable
    {
        private float progressValue;    // A value that should be 0-maxProgress of ProgressDialogViewController

        //---------------------------------------------------------------------------------------------------------------
        public void setProgressValue(float aProgressValue)
        {
            progressValue = aProgressValue;
        }

        //---------------------------------------------------------------------------------------------------------------
        @Override
        public void run()
        {
            if (percentageTextView != null) {
                // Clamped to 0..100 and truncated. For example, 37 of 50 gives 74%, and 1 of 3
                // gives 33%. With maxProgress 0, a positive value shows 100% and 0 shows 0%,
                // because NaN casts to 0.
                int percentage = (int)Math.max(Math.min(progressValue / maxProgress * 100.0f, 100.0f), 0.0f);

                percentageTextView.setText(Integer.toString(percentage) + "%");
            }
        }
    }
}
