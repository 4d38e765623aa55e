/*
 * Fetches the server's list of per-tab, per-category timestamps, compares it with the copy stored
 * in timestamp.txt, and tells the caller through its Handler which step to take next.
 * downloadTimstamp sends the request. On a response, TimeStampParser parses the "cache" array into
 * newarray and reduces it to changed entries with checkForUpdates. Its onPostExecute then picks
 * the message or download to start, based on refresh mode, first launch and the on-demand category
 * flag. saveTimestamp later merges newarray into the stored file for one tab and redoes the
 * comparison, so that tab no longer shows as changed. One shared instance, obtained through
 * instance() and dropped by clear(), owns newarray and mUpdatedJsonArray, which the background
 * parser, the save path and the getters all read and write.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;
import com.garlalix.model.ModelFactory;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the server timestamps and compares them with the stored ones
 * to find updated content.
 */
public class TimeStampChecker extends BaseManager {
    /**
     * Key in the server response whose string value becomes the home page URL in preferences.
     */
    public static final String HOME = "home";
    /**
     * Key of each entry's tab number; getUpdatedTimestampArray compares it as a string, while
     * checkForUpdates and getIsUpdated read it with getInt, so it must be numeric in either form.
     */
    public static final String TAB = "tab";
    /**
     * Sent to the caller's Handler when a non-refresh parse after first launch finishes without an
     * on-demand category download.
     */
    public static final int MSG_TIMESTAMP_DOWNLOADED = 502;
	public static final int MSG_OFFLINE_TIMESTAMP = 503;
	public static final int NO_INTERNET = 504;
	/**
	 * Sent instead of the other codes whenever downloadTimstamp was called with shouldRefresh
	 * true.
	 */
	public static final int MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH = 505;

    /**
     * Passed to HttpTask and received back as the id argument of the callback.
     */
    public static final int TIMESTAMP_CHECK_REQUEST_ID = 501;

    /**
     * Changed entries from the last comparison; written by the parser's background step, its
     * onPostExecute and saveTimestamp, and null after a failed parse or comparison.
     */
    private JSONArray mUpdatedJsonArray = new JSONArray();

    private WeakReference<Activity> mActivity = null;
    private UrlManager mUrlManager;
    
    /**
     * Latest server "cache" array, replaced on each parse; starts empty so hasLatestTimestamp is
     * false until the first download, and clear() sets it to null.
     */
    JSONArray newarray = new JSONArray();

    public static final String APP_INSTALLED_TIMESTAMP = "installed";


    /**
     * Shares the value 505 with MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH, so a Handler cannot tell the
     * two apart by what alone.
     */
    public static final int BAD_NETWORK = 505;
	public static final String CATEGORY_ID = "category_id";
	public static final String UPDATED_DATETIME = "updated_datetime";

    public static final int BAD_NETWORK_GENWICRUZ = 506;
	public static final String ZERO = "0";
	public static final String FALSE = "false";
	public static final String TRUE = "true";
	/**
	 * Stored timestamp file read by both comparison methods and written by saveTimestamp.
	 */
	public static final String TIMESTAMP_FILENAME = "timestamp.txt";
	public static final String CAT_DOWNLOADED = "cat_downloaded";
	public static final int COMPLETE_PULL_DOWN = 511;
	public static final String ADDED_DATETIME = "added_datetime";
	/**
	 * Tab numbers checked by checkForUpdates through getIsUpdated.
	 */
	public static final int THREE = 3;
	public static final int FOUR = 4;
	public static final int FIVE = 5;
	public static final int TWO = 2;
	/**
	 * Key of the timestamp entry array in the server response.
	 */
	public static final String CACHE = "cache";
	
	// tab number
	public static final String TAB2="tab2";
	public static final String TAB3="tab3";
	public static final String TAB4="tab4";
	public static final String TAB5="tab5";
	
	
    // singleton
    private static TimeStampChecker sTimeStampChecker;
	public static final String IS_CAT_DOWNLOADED = "isCatDownloaded";

    /**
     * Private constructor
     *
     * @param activity
     */
    private TimeStampChecker(Activity activity) {
        // Held weakly so the singleton does not keep the activity alive; the URL manager is
        // resolved once here from that activity.
        mActivity = new WeakReference<Activity>(activity);
        mUrlManager = UrlManager.getInstance(mActivity.get());
    }

    /**
     * get the single instance of this class
     *
     * @param activity
     * @return
     */
    public synchronized static TimeStampChecker instance(Activity activity) {
        // Only the first caller's activity is kept; later calls return the existing instance and
        // ignore their argument until clear() resets the field.
        if (sTimeStampChecker == null) {
            sTimeStampChecker = new TimeStampChecker(activity);
        }
        return sTimeStampChecker;
    }


	/**
	 * Returns the live newarray, not a copy, so callers see later parses.
	 */
	public JSONArray getLatestTimestamp() {
		return newarray;
	}
	
	/**
	 * Home category id taken from the parsed home URL on a first-launch parse; stays null
	 * otherwise.
	 */
	public String mCateId;
	
	/**
	 * Stores latest timestamp into LocalStorage.
	 * 
	 * @param tabName
	 * @param CatID
	 */
	public void saveTimestamp(String tabName, String CatID){
		try {
			// The merge for tabName and CatID is written before the recomputation below because
			// checkForUpdates reads the file. With newarray null, the stored data is rewritten as
			// read and checkForUpdates returns null.
			FileManager.saveTimestamp(mActivity.get(),  getUpdatedTimestampArray(newarray, tabName,CatID).toString(), TIMESTAMP_FILENAME);
			// No tab filter here, so the result covers every tab, unlike the parser's filtered
			// pass.
			mUpdatedJsonArray = checkForUpdates(newarray, null);
			Log.d("TimestampChecker", "Saving timestamp for tab : " + tabName);

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}


    /**
     * call this to download Timestamp url
     */
    public void downloadTimstamp(final Handler handler, final boolean shouldRefresh, final boolean catOnDemandDownload,
			final String catURL, final RefreshParams params) {
		// Once the activity has been collected nothing is sent, so the caller's Handler gets no
		// message at all.
		if (mActivity != null && mActivity.get() != null) {
			HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
			httpRequest.method = 1;

			// Configured base address plus a string resource formatted with the network id from
			// UrlManager.
			httpRequest.url = ConfigurationManager.getBaseAppUrl(mActivity.get()) + mActivity.get().getString(R.string.time_stamp_check_url, mUrlManager.getNetId());
			Map<String, String> deviceInfoHeader = new HashMap<String, String>();
			deviceInfoHeader.put("GW_DEVICE_ID",	UniqueID.getGobalUniqueDeviceID(mActivity.get()));
			httpRequest.httpHeaders = deviceInfoHeader;
			HttpTask httpTask = new HttpTask(TIMESTAMP_CHECK_REQUEST_ID,
					timeStampDownlodCallback(handler, shouldRefresh,catOnDemandDownload,catURL,params), Utility.getUserAgent(mActivity
							.get()), handler, mActivity.get());
			// Per-request timeout of 4000, below the total of 5000 set in the failure params.
			httpTask.setTimeout(4000);
			httpTask.setFailureParams(getTimeStampFailureParams(handler,
					shouldRefresh, catOnDemandDownload, catURL, params));
			httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
					httpRequest);
			// Kept in the inherited mAsyncTasks list, as is each parser task started from the
			// callback.
			mAsyncTasks.add(httpTask);
		}
	}

	/**
	 * Reads the first-launch flag at call time: outside first launch the wait is cancelled on
	 * timeout, on first launch it is not.
	 */
	private HttpFailureParams getTimeStampFailureParams(final Handler handler,
			final boolean shouldRefresh, final boolean catOnDemandDownload,
			final String catURL, final RefreshParams refreshParams) {
		HttpFailureParams params = new HttpFailureParams();
		boolean isFirstLaunch = PreferencesManager.instance(mActivity.get())
				.isFirstLaunch();
		params.setCancelOnWaitTimeout(!isFirstLaunch);
		params.setTotalTimeout(5000);
		params.setRetryCallback(new HttpFailureParams.HttpFailureCallback() {

			@Override
			public void callback(HttpTask.HttpResponse response, long timeTaken) {
				// A retry repeats the whole download with the same arguments, creating a new
				// HttpTask and new failure params.
				downloadTimstamp(handler, shouldRefresh, catOnDemandDownload,
						catURL, refreshParams);
			}
		});
		params.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {

			@Override
			public void callback(HttpTask.HttpResponse response, long timeTaken) {
				Log.d(getClass().getSimpleName(),
						"Timestamp download failed. Moving on .......");
				// On failure the handler continues as if the download had finished.
				handler.sendEmptyMessage(MSG_TIMESTAMP_DOWNLOADED);
			}
		});
		return params;
	}

	private HttpTask.HttpCallback timeStampDownlodCallback(final Handler handler,
	        final boolean shouldRefresh, final boolean catOnDemandDownload,final String catURL,
	        final RefreshParams params) {
		return new HttpTask.HttpCallback() {
	
			@Override
			public void callback(int id, HttpTask.HttpResponse response) {
				// Only a non-null response body starts parsing; otherwise this callback sends
				// nothing and any message is left to the failure params.
				if (response != null && response.response != null) {
					// Now we need to parse JSON
					TimeStampParser jsonParser = new TimeStampParser(handler, shouldRefresh, catOnDemandDownload, catURL, params);
					// Parsing runs as a separate task on the same executor as the download.
					jsonParser.executeOnExecutor(
							BaseApplication.MAIN_THREAD_EXECUTOR, response.response);
					mAsyncTasks.add(jsonParser);
				}
			}
			
			};
		}

    /**
     * TimeStampParser 
     *
     */
    class TimeStampParser extends AsyncTask<String, Void, JSONArray> {
        /**
         * The arguments of downloadTimstamp are copied into the task so onPostExecute can choose
         * the next step; homeUrlString is filled in doInBackground and read afterwards.
         */
        private Handler mHandler;
        private boolean mShouldRefresh;
        String homeUrlString = null;
        boolean lCatOnDemandDownload = false;
        /** to store latest category URL for future**/
        String lCatURL = null;
        RefreshParams mParams;

        public TimeStampParser(Handler handler, boolean shouldRefresh, boolean catOnDemandDownload, String catURL, RefreshParams params) {
            mHandler = handler;
            mShouldRefresh = shouldRefresh;
            lCatOnDemandDownload = catOnDemandDownload;
            lCatURL = catURL;
            mParams = params;
        }

        /**
         * Returns the shared mUpdatedJsonArray. Type 2 refreshes compare all tabs and hand off to
         * the activity's doType2Refresh; other calls compare only the tabs named in params.tab and
         * store the home URL. A response without "cache" leaves the previous result in place, and
         * a JSON error returns null.
         */
        @Override
        protected JSONArray doInBackground(String... params) {
            try {
                if (mActivity != null && mActivity.get() != null) {
                    JSONObject jsonObject = new JSONObject(params[0]);
                    // A type 2 refresh requires the "cache" key; without it getJSONArray throws
                    // and the result is null.
                    if (mParams != null && mParams.type == 2) {
                        newarray = jsonObject.getJSONArray(CACHE);
                        mUpdatedJsonArray = checkForUpdates(newarray, null);
                        ((GarlalixCruzActivity) mActivity.get()).doType2Refresh();
                    } else {
                        if (jsonObject.has(CACHE)) {
                            newarray = jsonObject.getJSONArray(CACHE);
                            
                            mUpdatedJsonArray = checkForUpdates(newarray, mParams != null ? mParams.tab : null);
							if (jsonObject.has(HOME)) {
								homeUrlString = jsonObject.getString(HOME);
							}
							// Runs even when the response has no "home" key, in which case null is
							// passed to both setters.
							PreferencesManager.instance(mActivity.get())
									.setHomePageUrl(homeUrlString);
							PreferencesManager.instance(mActivity.get())
									.setOriginalHomeurl(homeUrlString);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mUpdatedJsonArray = null;
            }
            return mUpdatedJsonArray;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            // make sure the task isn't cancelled
            if (!isCancelled() && result != null && (mParams == null || mParams.type != 2)) {
                mUpdatedJsonArray = result;
                if (mUpdatedJsonArray != null) {
                    Log.d("REFRESHED", "From TimeStamParser mUpdatedJsonArray length :" + mUpdatedJsonArray.length());
                } else {
                    Log.d("REFRESHED", "From TimeStamParser mUpdatedJsonArray is null");
                }
                // Refresh calls get MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH; first launch gets
                // message 301 built from the home URL; later launches either fetch one category or
                // send MSG_TIMESTAMP_DOWNLOADED.
                if (!mShouldRefresh) {
                	if (!PreferencesManager.instance(mActivity.get()).isFirstLaunch()) {
                		PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);
                		
                		if (lCatOnDemandDownload) {																					
							// For an on-demand category, the whole root category containing it is
							// downloaded, found through the model's skeleton array, with
							// MSG_CATSTORE_CAT_DOWNLOADED as its message code;
							// MSG_TIMESTAMP_DOWNLOADED is not sent on this path.
							final String curCatID = Utility
									.getCatIDfromURL(lCatURL);
							final JSONArray jsonSkelArray = ModelFactory
									.getModelInstance(mActivity.get())
									.getJSONSkeletonArray();
							final String curRootCatID = Utility.getRootCatOfJSONArray(curCatID, jsonSkelArray);
							ModelFactory.getModelInstance(mActivity.get()).downloadSaveJsonData(mActivity.get(),
									mHandler, new JsonDownloadParams(curRootCatID, lCatURL, FileSystemJsonManager.MSG_CATSTORE_CAT_DOWNLOADED, true));
						} else {
							Log.d("REFRESHED",
									"From TimeStamParser calling MSG_TIMESTAMP_DOWNLOADED");
							mHandler.sendEmptyMessage(MSG_TIMESTAMP_DOWNLOADED);
						}
                	} else {
                		// Guarded rewrite of what doInBackground already stored, skipped when the
                		// URL is empty.
                		if (!Utility.isActivityRecycled(mActivity) && !TextUtils.isEmpty(homeUrlString)) {
							PreferencesManager.instance(mActivity.get())
									.setHomePageUrl(homeUrlString);
							PreferencesManager.instance(mActivity.get())
									.setOriginalHomeurl(homeUrlString);
						}
                	
                		 // The bundle parsed from the home URL carries the "jsonId" category id
                		 // and the URL itself to the Handler.
                		 Bundle bundle = Utility.parseUrl(mActivity.get(), homeUrlString);
							
						 bundle.putString("url_from_webviewHelper", homeUrlString);
						 // The home category id stored under "jsonId" becomes mCateId.
						 mCateId =bundle.getString("jsonId");
						 Message message = new Message();
						 // home page url downloaded
						 message.what = 301;
						 message.setData(bundle);
                		 mHandler.sendMessage(message);
                		
                		 Log.d("REFRESHED",
								"From TimeStamParser calling MSG_HOME_PAGE_URL_DOWNLOAD_SUCESS");
                	}
                    
                } else {
                    Log.d("REFRESHED", "From TimeStamParser calling MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH");
                    mHandler.sendEmptyMessage(MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH);
                }

                // If it is first launch or cache doesn't exist
                if (PreferencesManager.instance(mActivity.get()).isFirstLaunch() || !FileManager.isCatCacheDataExist(mActivity.get())) {
                    // Prefetching based on User settings
                    UserSettingManager userSettingMgr = UserSettingManager.getInstance(mActivity.get());

                    UserSettings usersettings = userSettingMgr.getUserSettings();

							// contentOnLaunch must be a String equal to "latest", compared
							// ignoring case.
							if (usersettings != null
									&& usersettings.contentOnLaunch instanceof String
									&& "latest"
											.equalsIgnoreCase((String) usersettings.contentOnLaunch))
                    	{
							String latestCatID = getLatestCatID(newarray);
							String homeCat = Utility
									.getCatIDfromURL(homeUrlString);
							// With the "latest" launch setting, the home category in the URL is
							// replaced by the most recently added category. The result is stored
							// as both the current and the original home URL. Without a home URL
							// or a latest category, the home URL stays as it is. Only the
							// category's own place in the path is replaced, not the same digits
							// in the host, port or net id.
							if (homeCat != null && latestCatID != null) {
								int at = homeUrlString.split("\\?")[0].lastIndexOf(homeCat);
								// Example: with homeCat "17", latest category "42" and home URL
								// "host/app/17?v=17", the split keeps "host/app/17", lastIndexOf
								// finds 17 there, and the stored URL becomes "host/app/42?v=17".
								String curHomeURL = homeUrlString.substring(0, at) + latestCatID
										+ homeUrlString.substring(at + homeCat.length());
								PreferencesManager.instance(mActivity.get())
										.setHomePageUrl(curHomeURL);
								PreferencesManager.instance(mActivity.get())
										.setOriginalHomeurl(curHomeURL);
							}
                    	}

                    // JSON prefetch starts whenever settings exist, whatever the launch setting.
                    if (usersettings != null) {
                        FileSystemJsonManager.getInstance(mActivity.get()).startJsonDownload(mHandler);
                        Log.d("REFRESHED", "From TimeStamParser calling startJsonDownload");
                    }
                }
            }
        }
    }
    

    /**
     * Returns the merged list without writing it. Entries pair when tab and category_id match;
     * only pairs in tabName get the new updated_datetime, for every category when CatID is "-1"
     * and otherwise only for CatID. Unpaired new entries are appended whole. Stored entries of
     * other tabs keep their old time, so checkForUpdates keeps reporting them until their own tab
     * is saved.
     */
    private JSONArray getUpdatedTimestampArray(JSONArray newarray,String tabName, String CatID){  
    	
		// An unparseable stored file throws before the loop and the empty list is returned, so
		// saveTimestamp would then write "[]".
		String timeData = FileManager.getTimstampFile(mActivity.get(), TIMESTAMP_FILENAME);
		JSONArray oldarray = new JSONArray();
		
		try {
    	
			if (timeData != null) {
				oldarray = new JSONArray(timeData);
			}
			
			if(newarray == null){
				return oldarray;
			} else {
				boolean isFound = false;
				for (int i = 0; i <  newarray.length(); i++) {
					JSONObject jNewObj = newarray.getJSONObject(i);
					isFound = false;
					
					//Check if the new array object is present in already stored object
					String newTab = jNewObj.getString(TAB);
					for (int j = 0; j < oldarray.length(); j++) {						
						JSONObject jOldObj = oldarray.getJSONObject(j);							
						String oldTab = jOldObj.getString(TAB);
						// isFound compares category_id through getString, which also matches a
						// number against its string form; the update checks below use equals on
						// the raw values and do not.
						if (newTab.equals(oldTab) && jNewObj.getString(CATEGORY_ID).equals(jOldObj.getString(CATEGORY_ID)))
							isFound = true;
							
						if (tabName.equals(newTab) && newTab.equals(oldTab)) {
							// CatID is a String, so only string-typed category_id values can equal
							// it.
							if (CatID.equals("-1") &&  jNewObj.get(CATEGORY_ID).equals(jOldObj.get(CATEGORY_ID))) {
								((JSONObject)oldarray.get(j)).put(UPDATED_DATETIME, jNewObj.get(UPDATED_DATETIME));
								// In tab "5" the scan stops at the first updated pair, so later
								// stored entries are not compared with this new entry.
								if(tabName.equals("5")){
									break;
								}
							} else if (jNewObj.get(CATEGORY_ID).equals(CatID) && jNewObj.get(CATEGORY_ID).equals(jOldObj.get(CATEGORY_ID))) {					
									((JSONObject)oldarray.get(j)).put(UPDATED_DATETIME, jNewObj.get(UPDATED_DATETIME));
									if(tabName.equals("5")){
										break;
									}
							}
						}
						
					}	
					
					// Add the object to the oldarray if Not present.
					if (!isFound) {
						// Example: stored [{tab "3", category_id "1", time a}] and new [{"3", "1",
						// b}, {"5", "7", c}] saved for tab "3" with CatID "-1": the stored time
						// becomes b and the tab 5 entry is appended with c.
						oldarray.put(jNewObj);
					}
	
				}				
			}			
    	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A failure partway through returns the partly merged list.
		return oldarray;
    	
    }
    
    /**
     * True once a parse has stored a non-empty "cache" array.
     */
    public boolean hasLatestTimestamp() {
		return (newarray.length() > 0);
	}
    
    /**
     * tabs is matched by substring, so "34" or "tab3" select tab 3 and null selects every tab; a
     * missing or non-numeric tab throws, which checkForUpdates turns into a null result.
     */
    private boolean getIsUpdated(JSONObject newObject, String tabs, int tab)
			throws Exception {
		return ((newObject.getInt(TAB) == tab)
				&& ((tabs == null) || (tabs.contains("" + tab))));
	}
    
   /**
     * Method to check for Untracked Changes in the Json
     */
    public JSONArray checkForUpdates(JSONArray newarray, String tabs) {
	    // Returns the entries of newarray whose updated_datetime differs from the stored entry
	    // with the same tab. At most one tab-3 and one tab-4 entry are kept, however many differ;
	    // a tab-5 entry is kept only when the stored entry also has the same category_id; tab-2
	    // (ads) entries are kept as they are. With no
	    // stored file the result is empty, and any parse failure returns null.
	    JSONArray updatedJsonArray = new JSONArray();
	    String timeData = null;
	    try {
	      	// With the activity collected, the result is an empty array, not null.
	      	if (mActivity != null && mActivity.get() != null) {
		    	 // Read the Old Timestamp File
			     timeData = FileManager.getTimstampFile(mActivity.get(), TIMESTAMP_FILENAME);
			     
			     if (timeData != null) {
					// Parse the stored time stamp
					JSONArray oldarray = new JSONArray(timeData);
						boolean isStructureUpdated = false;
						boolean isTemplateUpdated = false;
					
					// Each new entry is compared with every stored entry of the same tab, and only
					// when both times are present and differ ignoring case.
					for (int i = 0; i < newarray.length(); i++) {
						JSONObject newObject = newarray.getJSONObject(i);
							
							for (int j = 0; j < oldarray.length(); j++) {							
								JSONObject oldObject = oldarray.getJSONObject(j);
								if ((newObject.getInt(TAB) == oldObject
										.getInt(TAB))
										&& (!newObject
												.isNull(UPDATED_DATETIME))
										&& (!oldObject
												.isNull(UPDATED_DATETIME))
										&& (!newObject
												.getString(UPDATED_DATETIME)
												.equalsIgnoreCase(
														oldObject.getString(UPDATED_DATETIME)))) {
									// Example: a new tab 3 entry with time b, checked against
									// stored tab 3 entries with times a and c, is added once; the
									// flag also stops a second changed tab 3 entry from being
									// added.
									if (getIsUpdated(newObject, tabs, THREE)) {
										if (!isStructureUpdated) {
												updatedJsonArray.put(newObject);
												isStructureUpdated = true;
											}
									} else if (getIsUpdated(newObject, tabs,
											FOUR)) {
										if (!isTemplateUpdated) {
												updatedJsonArray.put(newObject);
												isTemplateUpdated = true;
											}
									} else if (getIsUpdated(newObject, tabs,
											FIVE)) {
										if (newObject
												.getString(CATEGORY_ID)
												.equalsIgnoreCase(
														oldObject.getString(CATEGORY_ID))) {
												updatedJsonArray.put(newObject);
										}
											} else if (getIsUpdated(newObject, tabs, TWO)) {
												// Tab 2 has no flag, so a new tab 2 entry is added
												// once per stored tab 2 entry whose time differs;
												// tabs other than 2 to 5 never appear in the result.
												updatedJsonArray.put(newObject);
											}
							}
						}
					}
				}
	    	} 
	    } catch (Exception e) {
		    e.printStackTrace();
		    return null;
	    }
	    return updatedJsonArray;
    }
    

	/**
	 * Returns the category_id of the entry with the newest added_datetime. Entries without that
	 * field are skipped. When several entries share the newest time, the last one in the array
	 * wins. A parse failure, or no entry with the field, leaves the result null.
	 */
	private String getLatestCatID(JSONArray newarray) {
		String latestCatID = null;
		ArrayList<Date> dates = new ArrayList<Date>();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		try {
			for (int i = 0; i < newarray.length(); i++) {
				JSONObject newObject = newarray.getJSONObject(i);
				String updatedDate = null;
				try {
					updatedDate = newObject.getString(ADDED_DATETIME);
				} catch (JSONException ex) {
				}
				if (updatedDate != null) {
					// parse accepts trailing text, but the match below uses the reformatted newest
					// date, so a newest value with extra text never matches itself. A value that
					// fails to parse ends the whole search through ParseException, even if other
					// entries are valid.
					Date date = formatter.parse(updatedDate);
					dates.add(date);
				}
			}

			if (dates.isEmpty()) {
				return latestCatID;
			}
			Collections.sort(dates);
			Date latestCatDate = dates.get(dates.size() - 1);
			String latestDateString = formatter.format(latestCatDate);
			Log.d("CATSTORE", "Latest Date String :" + latestDateString);

			for (int i = 0; i < newarray.length(); i++) {
				JSONObject newObject = newarray.getJSONObject(i);
				String updatedDate = null;
				try {
					updatedDate = newObject.getString(ADDED_DATETIME);
				} catch (JSONException ex) {
				}
				if (latestDateString.equalsIgnoreCase(updatedDate)) {
					latestCatID = newObject.getString(CATEGORY_ID);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return latestCatID;
	}
	
	/**
	 * May return null after a failed parse or comparison.
	 */
	public JSONArray getUpdatedJsonArray() {
		return mUpdatedJsonArray;
	}

	/**
	 * Afterwards instance() builds a new checker from its next argument, and this object's
	 * getLatestTimestamp returns null.
	 */
	public void clear () {
	    super.cleanup();
	    sTimeStampChecker = null;
	    newarray = null;
	}
}
