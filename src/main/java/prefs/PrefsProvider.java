package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences: the default preferences file of the package.
 */
public class PrefsProvider {

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
