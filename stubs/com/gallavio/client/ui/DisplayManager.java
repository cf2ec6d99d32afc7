// Host stand-in: the host's messages to the user: toasts, and a snackbar bar (message and one
// action) shown at the bottom of an activity.
package com.gallavio.client.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class DisplayManager {

    private final Context context;

    public DisplayManager(Context context) {
        this.context = context;
    }

    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** The action runs when its button is pressed; both remove the bar and then run onDismiss. */
    public void showSnackBar(Activity activity, String message, String actionText, Runnable action, Runnable onDismiss) {
        activity.runOnUiThread(() -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            LinearLayout bar = new LinearLayout(activity);
            bar.setBackgroundColor(Color.DKGRAY);
            TextView text = new TextView(activity);
            text.setText(message);
            text.setTextColor(Color.WHITE);
            bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button button = new Button(activity);
            button.setText(actionText);
            button.setOnClickListener(v -> {
                content.removeView(bar);
                if (action != null) {
                    action.run();
                }
                if (onDismiss != null) {
                    onDismiss.run();
                }
            });
            bar.addView(button);
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        });
    }
}
