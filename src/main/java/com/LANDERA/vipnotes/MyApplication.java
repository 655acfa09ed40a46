/*
 * Application object that applies the chosen language to resources, initialises AppCore and
 * follows activity lifecycles. attachBaseContext registers the lifecycle callbacks, applies the
 * locale and initialises AppCore. Each created activity repeats the locale and initialisation
 * steps and resets AppCore.flagL. startTimeout and cancelTimeout drive a one-shot timer that locks
 * notes and sets timedOut. resumedCount rises on every resume and falls on every pause.
 */
package com.LANDERA.vipnotes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private int resumedCount = 0;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Set to true by the timeout task on the timer's thread; nothing in this class sets it back.
     */
    boolean timedOut = false;


    /**
     * Maps the "lang" feature flag to a locale. An empty value first becomes "en-US". Then
     * "russian", "english" and "chinese" become "ru", "us" and "zh", "default" or "system" become
     * the device language, and any other value is used as given. It sets the default locale and
     * updates both this context's and the application's resources, then returns the same context.
     */
    private Context applyLocale(Context context) {
        // Until AppCore has feature flags, the resources keep their current locale.
        if ( AppCore.featureFlags == null )
            return context;

        String language = AppCore.featureFlags.getString( "lang" );
        if ( language.equals("") )
            language = "en-US";

        if ( language.equals("russian") )
            language = "ru";
        else
        if ( language.equals("english") )
            language = "us";
        else
        if ( language.equals("chinese") )
            language = "zh";
        else
        if ( language.equals("") || language.equals("default") || language.equals("system") )
            language = Locale.getDefault().getLanguage();

        if ( language == null || language.equals("") )
            return context;

        Locale locale = new Locale( language );
        Locale.setDefault(locale);

        Configuration config = new Configuration( context.getResources().getConfiguration() );
        config.locale = locale;

        // From Android N on only the locale is copied into the configuration; older versions also
        // set the layout direction from it.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            context.getResources().updateConfiguration( config, context.getResources().getDisplayMetrics() );
            getApplicationContext().getResources().updateConfiguration( config, getApplicationContext().getResources().getDisplayMetrics() );
        }
        else {
            config.setLayoutDirection(locale);
            context.getResources().updateConfiguration( config, context.getResources().getDisplayMetrics());
            getApplicationContext().getResources().updateConfiguration( config, getApplicationContext().getResources().getDisplayMetrics());
        }

        return context;
    }


    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);

        // Register listener
        registerActivityLifecycleCallbacks(this);

        applyLocale(context);

        AppCore.initialize(context);
    }

    /**
     * Schedules a one-shot task after timeout milliseconds on a new Timer thread; the task locks
     * the notes, sets timedOut and cancels the timer. cancelTimeout reaches only the latest timer
     * and task, since each call replaces both fields.
     */
    public void startTimeout( int timeout ){
        timer = new Timer();

        MyApplication app = this;
        timerTask = new TimerTask() {
            @Override
            public void run() {

                AppCore.lockNotes();

                app.timedOut = true;
                app.cancelTimeout();
            }
        };

        timer.schedule( timerTask, timeout );
    }

    public void cancelTimeout() {
        if ( timerTask != null )
            timerTask.cancel();

        if ( timer != null )
            timer.cancel();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppCore.flagL = Boolean.FALSE;
        applyLocale(activity);
        AppCore.initialize(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLocale(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
