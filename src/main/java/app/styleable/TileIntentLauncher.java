/*
 * Starts the intent's activity from the given tile service and collapses the quick settings panel.
 */
package app.styleable;

import android.content.Intent;

import com.LANDERA.vipnotes.MyTileService;

public abstract class TileIntentLauncher {

    public static void launchIntent(MyTileService target, Intent intent){
        target.startActivityAndCollapse(intent);
    }

}
