/*
 * Drives the launcher's start intent through up to ten activities, building each one with
 * Robolectric and passing its decor view to print for the text dump, to save for the PNG, and to
 * find for locating a requested dialog button. The press list spans all screens and is consumed
 * from the front, one label for each newly shown dialog. The shown field keeps the last dialog
 * handled so that a dialog is not dumped or pressed twice. After each screen, the next intent the
 * application shadow recorded as started decides whether the loop continues.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: launches the app the way the launcher does, on Robolectric as the host, and
 * follows it from screen to screen. For each screen it prints the visible texts and the open dialog
 * (title, message, buttons) and writes a PNG to target/screens/. With -Dpress=Label1,Label2 it
 * presses those dialog buttons, in turn, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Copied into an ArrayList because Arrays.asList is fixed-size and cannot remove entries;
        // removeIf drops blanks, so an unset property ("" splits to [""]) or "OK,,Cancel" leaves
        // only real labels.
        List<String> press = new ArrayList<>(Arrays.asList(System.getProperty("press", "").split(",")));
        press.removeIf(String::isEmpty);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dialog shown = null;
        // Ends when nothing further was started, or after screen 10, so an app that keeps starting
        // activities cannot loop forever.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            // An implicit intent has no component, so it is resolved against the package manager
            // before its class can be loaded.
            if (intent.getComponent() == null) {
                android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                    System.out.println("== Outside the app: " + intent);
                    intent = shadowOf(app).getNextStartedActivity();
                    // Offsets the loop's screen++ so that an intent leaving the app does not use
                    // up a screen number.
                    screen--;
                    continue;
                }
                intent.setClassName(app, info.activityInfo.name);
            }
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs the lifecycle through resume and makes the activity visible, so the
            // window is attached and laid out before it is dumped.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Runs posted work, such as a dialog shown from a Runnable, before the screen is
            // inspected.
            ShadowLooper.idleMainLooper();
            System.out.println("== Screen " + screen + ": " + cls.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            save(activity.getWindow().getDecorView(), "screen" + screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog can still return a dialog from an earlier screen, so it is skipped
            // if it was already handled or is no longer showing.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("  -- dialog:");
                print(dialog.getWindow().getDecorView(), "    ");
                save(dialog.getWindow().getDecorView(), "screen" + screen + "-dialog");
                if (!press.isEmpty()) {
                    // The label is consumed even when no button matches, so a mistyped label is
                    // used up and the next dialog gets the next label.
                    Button button = find(dialog.getWindow().getDecorView(), press.remove(0));
                    if (button != null) {
                        System.out.println("  -- pressed: " + button.getText());
                        button.performClick();
                        // Lets the click's effects, such as finishing or starting an activity,
                        // settle before getNextStartedActivity is read.
                        ShadowLooper.idleMainLooper();
                    }
                }
            }
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null && activity.isFinishing()) System.out.println("== The app finished.");
        }
    }

    /**
     * Prints the subtree flat, with one indent for every depth; a view that is not VISIBLE hides
     * its whole subtree, buttons appear as [text], and "Line1\nLine2" prints as "Line1 / Line2".
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + (view instanceof Button ? "[" + text + "]" : text.toString().replace("\n", " / ")));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    /**
     * Depth-first, it returns the first button in child order whose whole text equals the label,
     * ignoring case, so "ok" matches "OK" but not "OK!"; null if none.
     */
    private static Button find(View view, String label) {
        if (view instanceof Button && label.equalsIgnoreCase(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void save(View root, String name) throws Exception {
        // A view with zero width or height has not been laid out, and no file is written for it.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the test's working directory; a file of the
        // same name is overwritten.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
