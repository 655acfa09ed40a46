package ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.LANDERA.vipnotes.R;
import com.LANDERA.vipnotes.ThemeManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The one progress dialog of the app (backup, restore, move, import and save progress). All
 * members are static, may be called from any thread (the work is posted to the main looper) and
 * do nothing when no dialog is open.
 */
public class ProgressHelper {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Activity activity;
    private static AlertDialog dialog;
    private static TextView messageView;
    private static ProgressBar progressBar;

    private static void run(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }

    /**
     * Opens a non-cancelable dialog with a running spinner on the activity, in place of any dialog
     * opened before (which may still show the end of an earlier job).
     */
    public static void open(final Activity a) {
        run(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                if (a == null || a.isFinishing()) return;
                View view = LayoutInflater.from(a).inflate(R.layout.progress_dialog, null);
                messageView = (TextView) view.findViewById(R.id.progressMessage);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                view.findViewById(R.id.buttonOk).setVisibility(View.GONE);
                activity = a;
                dialog = new MaterialAlertDialogBuilder(a, ThemeManager.getThemeStyle())
                        .setView(view)
                        .setCancelable(false)
                        .create();
                dialog.show();
            }
        });
    }

    /**
     * Back to the running state: spinner shown and indeterminate, progress 0, button hidden, not
     * cancelable. Shows the dialog again if it was hidden.
     */
    public static void init() {
        run(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) return;
                progressBar.setIndeterminate(true);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                View button = dialog.findViewById(R.id.buttonOk);
                if (button != null) button.setVisibility(View.GONE);
                dialog.setCancelable(false);
                if (!dialog.isShowing() && !activity.isFinishing()) dialog.show();
            }
        });
    }

    public static void setMessage(final String text) {
        run(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) return;
                messageView.setText(text);
            }
        });
    }

    public static void setMessage(final int resourceId) {
        run(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) return;
                messageView.setText(activity.getString(resourceId));
            }
        });
    }

    /**
     * A positive maximum makes the bar determinate with that maximum; zero or less makes it
     * indeterminate.
     */
    public static void setMax(final int max) {
        run(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) return;
                if (max > 0) {
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(max);
                } else {
                    progressBar.setIndeterminate(true);
                }
            }
        });
    }

    public static void setProgress(final int value) {
        run(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) return;
                progressBar.setProgress(value);
            }
        });
    }

    public static void setCancelable(final boolean cancelable) {
        run(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) return;
                dialog.setCancelable(cancelable);
            }
        });
    }

    /**
     * Hides the bar; the message stays.
     */
    public static void stopProgress() {
        run(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) return;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the OK button, which closes the dialog, and lets the dialog be cancelled.
     */
    public static void enableClose() {
        setButton(R.id.buttonOk, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        setCancelable(true);
    }

    /**
     * Shows the view viewId of the dialog with the click listener.
     */
    public static void setButton(final int viewId, final View.OnClickListener listener) {
        setButton(viewId, listener, null);
    }

    /**
     * As setButton(int, View.OnClickListener), with text as the button's caption when given.
     */
    public static void setButton(final int viewId, final View.OnClickListener listener, final String text) {
        run(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) return;
                View view = dialog.findViewById(viewId);
                if (view == null) return;
                if (text != null && view instanceof Button) ((Button) view).setText(text);
                view.setOnClickListener(listener);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void close() {
        run(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) return;
                if (dialog.isShowing()) dialog.dismiss();
            }
        });
    }

    /**
     * Dismisses the dialog and drops the references to it and its activity (onDestroy).
     */
    public static void release() {
        run(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        });
    }

    private static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        dialog = null;
        activity = null;
        messageView = null;
        progressBar = null;
    }
}
