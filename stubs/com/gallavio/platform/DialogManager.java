// Host stand-in: the host's dialogs. A progress dialog appears after its delay, unless it is
// dismissed first.
package com.gallavio.platform;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DialogManager {

    public static class ProgressDialogConfig {
        public String message;
        public long delayMillis;
    }

    public interface ProgressDialogHandler {
        void dismiss();
    }

    public ProgressDialogHandler showProgressDialog(Context context, ProgressDialogConfig config) {
        Handler handler = new Handler(Looper.getMainLooper());
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(config.message);
        dialog.setIndeterminate(true);
        Runnable show = dialog::show;
        handler.postDelayed(show, config.delayMillis);
        return () -> {
            handler.removeCallbacks(show);
            dialog.dismiss();
        };
    }
}
