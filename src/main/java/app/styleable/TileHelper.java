/*
 * Returns the quick settings tile of the given tile service.
 */
package app.styleable;

import android.service.quicksettings.Tile;

import com.LANDERA.vipnotes.MyTileService;

public abstract class TileHelper {

    public static Tile getTile(MyTileService tileService){
        return tileService.getQsTile();
    }

}
