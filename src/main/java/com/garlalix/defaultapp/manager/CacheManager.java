/*
 * Restores cached app data in the background. restoreCache wraps the given managers in a
 * RestoreTask, records the task in mAsyncTasks (inherited from BaseManager), and starts it on
 * BaseApplication.MAIN_THREAD_EXECUTOR. The task's doInBackground then asks each non-null manager
 * in turn to restore itself from cache, and hands every one the same Handler.
 */
package com.garlalix.defaultapp.manager;

import android.os.AsyncTask;
import android.os.Handler;

import com.garlalix.defaultapp.ui.BaseApplication;

public class CacheManager extends BaseManager {

	public void restoreCache(Handler handler,
			TemplateManager templateManager,
			FileSystemJsonManager jsonManager,
			UserSettingManager userSettingManager,
			HomePageManager homePageManager,
			GarlalixAdsManager garlalixAdsManager
			) {

		// Any manager argument may be null; the task then skips that manager's restore.
		RestoreTask task = new RestoreTask(handler, templateManager,jsonManager,userSettingManager,homePageManager,garlalixAdsManager);
		mAsyncTasks.add(task);
		task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
	}

	// restore all apps cache (templates, setting, etc)
	class RestoreTask extends AsyncTask<Void, Void, Void> {

		private Handler mHandler;
		private TemplateManager mTemplateManager;
		private FileSystemJsonManager mJsonManager;
        private UserSettingManager mUserSettingManager;
		private HomePageManager mHomePageManager;
		private GarlalixAdsManager mGarlalixAdsManager;

		public RestoreTask(Handler _handler, TemplateManager _templateManager,
                           FileSystemJsonManager _jsonManager, UserSettingManager _userSettingManager,
						   HomePageManager homePageManager, GarlalixAdsManager _garlalixAdsManager) {
			mHandler = _handler;
			mTemplateManager = _templateManager;
			mJsonManager = _jsonManager;
            mUserSettingManager = _userSettingManager;
			mHomePageManager = homePageManager;
			mGarlalixAdsManager=_garlalixAdsManager;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The order is fixed: ads, home page, user settings, JSON, then templates. Each call
			// gets the same mHandler, and a null manager is passed over without affecting the
			// others.
			if (mGarlalixAdsManager != null) {
				mGarlalixAdsManager.restoreFromCache(mHandler);
			}

			if (mHomePageManager != null) {
				mHomePageManager.restoreFromCache(mHandler);
			}
			
            if (mUserSettingManager != null) {
                mUserSettingManager.restoreFromCache(mHandler);
            }

			if (mJsonManager != null ) {
				mJsonManager.restoreFromCache(mHandler);
			}
			if (mTemplateManager != null) {
				mTemplateManager.restoreTemplatesFromCache(mHandler);
			}
            // The task yields no value, so no onPostExecute step is defined here.
            return null;
		}
	}
}
