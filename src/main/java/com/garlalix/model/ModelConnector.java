/*
 * Contract for a data store that downloads JSON for an activity, reports through an Android
 * Handler, and keeps the latest JSON object, skeleton array, plain array and string in memory.
 * deleteAll clears whatever the implementation has saved.
 */
package com.garlalix.model;

import android.app.Activity;
import android.os.Handler;

import com.garlalix.json.dto.JsonDownloadParams;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ModelConnector {

	public void downloadSaveJsonData(Activity activity, Handler callback,
			final JsonDownloadParams params);

	public JSONObject getJsonObject();

	public void setJsonObject(JSONObject jsonObject);

	public JSONArray getJSONSkeletonArray();

	public void setJSONSkeletonArray(JSONArray jSONSkeletonArray);

	public JSONArray getJsonArray();

	public void setJsonArray(JSONArray jsonArray);
	
	public void downloadSaveSpecifiedCatJsonData(Activity activity,String url,Handler callback,String category);

	public String getJsonString();

	/**
	 * Takes a JSONArray, not a string; the implementation decides how it becomes the value
	 * returned by getJsonString.
	 */
	public void setJsonString(JSONArray jsonArray);

	public void deleteAll();
}
