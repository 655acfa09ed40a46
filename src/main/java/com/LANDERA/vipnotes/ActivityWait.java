/*
 * Shows a wait screen with a message and an animated progress image. It publishes itself and its
 * views through static fields so other code can reach the current instance. The launching intent
 * drives it: the "exit" extra finishes it, "message" sets the text, and the "SaveNote" action sets
 * result code 1104.
 */
package com.LANDERA.vipnotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class ActivityWait extends BaseActivity {
    /**
     * These point at the most recently created instance; only that same instance clears them, in
     * onDestroy.
     */
    public static BaseActivity activity;
    public static TextView messageView;
    public static  MyImage imageView;

    Animation animation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.waitscreen_layout);

        activity = this;

        messageView = findViewById(R.id.txtWaitMessage);
        imageView = findViewById(R.id.imageProgress);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if ( intent.getBooleanExtra("exit", false) == true )
            finish();
        String message = intent.getStringExtra("message");
        ((TextView) findViewById(R.id.txtWaitMessage)).setText( message );
        String action = intent.getStringExtra("action");
        if ( action.equals( "SaveNote" ) ) {
            Intent resultData = new Intent();
            setResult(1104, resultData);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The animation starts on every start and is cleared on every stop, so it runs only while
        // the screen is visible.
        this.animation = AnimationUtils.loadAnimation(this, R.anim.custom_progress);

        findViewById(R.id.imageProgress).startAnimation(animation);
    }

    @Override
    protected void onStop() {
        findViewById(R.id.imageProgress).clearAnimation();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // When an older instance is destroyed after a newer one was created, the newer instance's
        // references are left in place.
        if ( activity == this ) {
            activity = null;
            messageView = null;
            imageView = null;
        }
        super.onDestroy();
    }

}
