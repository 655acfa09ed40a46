/*
 * Starts the PendingIntent's activity from the given tile service and collapses the quick settings
 * panel.
 */
package app.styleable;

import android.app.PendingIntent;

import com.LANDERA.vipnotes.MyTileService;

public abstract class TilePendingLauncher {

    public static void launchPendingIntent(MyTileService target, PendingIntent pendingIntent){
        target.startActivityAndCollapse(pendingIntent);
    }

}
