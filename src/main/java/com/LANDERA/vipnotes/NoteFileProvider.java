/*
 * Turns database file paths into content URIs through FileProvider with a fixed authority.
 * getDefaultFileUri and getFileUri resolve a name to a path with AppState.getDbPath, and both end
 * in getUriForFile, which needs the context given to the constructor.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class NoteFileProvider extends FileProvider  
{
	Context context;
	NoteFileProvider(Context context0) 
	{
		context = context0;
	}

	public Uri getDefaultFileUri() 
	{
		String filePath = AppState.getDbPath(context, AppState.DB_NAME);
		File masterDatabase = new File(filePath);
		
		return getUriForFile(masterDatabase);
	}
	
	public Uri getFileUri(String fileName) 
	{
		String filePath = AppState.getDbPath(context, fileName);
		File masterDatabase = new File(filePath);
		
		return getUriForFile(masterDatabase);
	}

	public Uri getUriForFile(File file) 
	{ 
	    return FileProvider.getUriForFile(context, "com.LANDERA.vipnotesfree.provider", file);
	}
}
