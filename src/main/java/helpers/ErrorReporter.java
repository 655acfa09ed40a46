package helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Message primitives under AppCore.showToast and the move dialog's header.
 */
public class ErrorReporter {

    public interface PermissionListener {
        void onDialogResult(int requestCode, int result);
    }

    /**
     * Shows the text as a short toast. Safe from any thread; does nothing without a context.
     */
    public static void show(final Context context, final String text) {
        if (context == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The string resource formatted with the value. A resource without a placeholder gets the
     * value appended. The flags argument is not used; the only caller passes 0.
     */
    public static String formatMessage(Context context, int flags, int resourceId, String value) {
        String text = context.getString(resourceId);
        if (text.contains("%")) {
            return context.getString(resourceId, value);
        }
        return text + " " + value;
    }
}
