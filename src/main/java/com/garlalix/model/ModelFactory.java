/*
 * Hands out the app's data model, which is always the file-system JSON manager, and tears it down
 * again through destroy.
 */
package com.garlalix.model;

import android.app.Activity;

import com.garlalix.defaultapp.manager.FileSystemJsonManager;

public class ModelFactory {
	
	private static String FILE_SYSTEM =  "filesystem";
	private static String SQLITE = "SQLITE";
	
	
	public static ModelConnector getModelInstance(Activity activity)
	{
		// File system based model
		return FileSystemJsonManager.getInstance(activity);
	}

	/**
	 * Releases the instance that getModelInstance returned.
	 */
	public static void destroy()
	{
		FileSystemJsonManager.destroy();
	}
}
