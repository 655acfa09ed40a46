/*
 * A Quick Settings tile that is set active when added and, when clicked while active, opens
 * MainActivity. From API 34 the launch goes through a PendingIntent helper; below that a plain
 * intent with FLAG_ACTIVITY_NEW_TASK is used because a service has no task of its own. Each
 * callback gets the tile through TileHelper and ends with updateTile to publish it.
 */
package com.LANDERA.vipnotes;

import app.styleable.TileHelper;
import app.styleable.TilePendingLauncher;
import app.styleable.TileIntentLauncher;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class MyTileService extends TileService {
	
    @Override	public void onStartListening() {
    	 super.onStartListening();
		Tile tile = TileHelper.getTile(this);
		tile.getState();
		tile.updateTile();
    }
    
    @Override	public void onStopListening() {    	super.onStopListening();   }
 
    @Override	public void onClick() {
    	super.onClick();
		Tile tile = TileHelper.getTile(this);
		if (tile.getState() == Tile.STATE_ACTIVE) {
			// Launch the MainActivity
			Intent launch_intent = new Intent(this.getApplicationContext(), MainActivity.class);
			// From API 34 the activity is started through an immutable PendingIntent with request
			// code 0, and UPDATE_CURRENT reuses any existing one.
			if (Build.VERSION.SDK_INT >= 34)
				TilePendingLauncher.launchPendingIntent(this, PendingIntent.getActivity(this.getApplicationContext(), 0,
					launch_intent, (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
			else {
				launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				TileIntentLauncher.launchIntent(this, launch_intent);
			}
		}
		tile.updateTile();
    }
 
    @Override	public void onTileAdded() {
    	super.onTileAdded();
        Tile tile = TileHelper.getTile(this);
        tile.setState(Tile.STATE_ACTIVE);
        tile.updateTile();
    }
 
    @Override	public void onTileRemoved() {    	super.onTileRemoved();  	}

}
