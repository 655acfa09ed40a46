package com.LANDERA.vipnotes;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs on Robolectric as its host. Each test class runs in its own JVM
 * (surefire reuseForks=false); after each test the app's process-wide state is dropped, as when
 * the process ends, so the next test starts the app afresh on its own data directory.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity with the intent as the system would, and runs the main looper. */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    /** Opens the app's note list with the intent (a launch or a share) and accepts its privacy policy. */
    protected MainActivity openList(Intent intent) {
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        MainActivity main = start(MainActivity.class, intent);
        if (!AppCore.featureFlags.getBoolean("PolicyAccepted")) press(DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    /** The next activity the app asked the system to start, or null. */
    protected Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads work. The condition
     * is asked once per round, so it may take something (e.g. the next started screen).
     */
    protected static void waitFor(BooleanSupplier condition) {
        boolean done = false;
        for (int i = 0; i < 2400 && !(done = condition.getAsBoolean()); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        idle();
        assertTrue(done);
    }

    /** The next screen the app starts from one of its own threads, or null after a while. */
    protected Intent awaitStarted() throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && (next = nextStarted()) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return next;
    }

    protected static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Presses a button of the open dialog, as the user does (DialogInterface.BUTTON_*). */
    protected static void press(int which) {
        Button button = dialog().getButton(which);
        button.performClick();
        idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /**
     * Taps the middle of the view as a finger does: the touch goes through the window from its
     * root, so it lands on whichever view there takes it.
     */
    protected static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @After
    public void endProcess() throws Exception {
        if (AppState.sharedDatabase != null) AppState.sharedDatabase.close();
        AppState.sharedDatabase = null;
        Field instance = AppState.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        AppCore.appState = null;
        AppCore.featureFlags = null;
        AppCore.rowController = null;
        AppCore.listController = null;
        AppCore.noteActivity = null;
        AppCore.flagL = false;
        AppCore.flagM = false;
        AppCore.restartPending = false;
        AppCore.widgetReady = false;
        AppCore.hasPendingAction = false;
        AppCore.pendingNoteName = "";
        AppCore.pendingFileName = "";
        AppCore.backupTask = null;
        AppCore.pendingText = "";
        AppCore.inProgress = false;
        AppCore.resetSharedState();
        MainActivity.searchNoteIds = "";
        AppCore.widgetLocked = false;
        PinStorage.prefs = null;
        FileStore.activity = null;
        // WorkManager and androidx.startup keep their instances for the process, bound to this
        // test's application; the next test's app initialises its own.
        for (String[] name : new String[][]{{"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
                {"androidx.startup.AppInitializer", "sInstance"}}) {
            Field field = Class.forName(name[0]).getDeclaredField(name[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
