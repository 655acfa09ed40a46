package com.LANDERA.vipnotes;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Starts activities for a result through the Activity Result API and hands each result to the
 * callback given with the launch. BaseActivity creates one per activity in a field initialiser,
 * which is before STARTED, as registerForActivityResult requires.
 */
public final class ActivityRouter {

    public interface ResultListener {
        void onRoutedResult(int requestCode, int resultCode, Intent data);
    }

    private final ActivityResultLauncher<Intent> launcher;
    private ActivityResultCallback<ActivityResult> pending;

    private ActivityRouter(ComponentActivity activity) {
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ActivityResultCallback<ActivityResult> callback = pending;
            pending = null;
            if (callback != null) callback.onActivityResult(result);
        });
    }

    public static ActivityRouter create(ComponentActivity activity) {
        return new ActivityRouter(activity);
    }

    public void launch(Intent intent, ActivityResultCallback<ActivityResult> callback) {
        pending = callback;
        launcher.launch(intent);
    }
}
