/*
 * Groups the app's shared constants into nested interfaces, one per concern, so callers refer to
 * them as Constants.Group.NAME. Every field of an interface is implicitly public, static and
 * final. A nested interface is implicitly static, so DeeplinkKeys behaves like the others even
 * without the keyword.
 */
package com.garlalix.defaultapp.util;

/**
 * 
 * Holds the common static keys in the application
 */
public class Constants {

	// WebView Keys
	public static interface WebViewKeys {
		String JAVA_SCRIPT_INTERFACE_NAME = "GarlalixAndroid";
	}

	// Pattern Type
	public static interface PatternType {
		/**
		 * Regular expression matching two tildes, any run of non-tilde characters, then two
		 * tildes, as in ~~abc~~; the middle part may be empty.
		 */
		String IMAGE_SPLITTER = "~~[^~]*~~";
	}

	// Http keys
	public static interface HttpKeys {
		String USER_AGENT = "Garlalix%20default/2.0 CFNetwork/548.0.3 Darwin/11.3.0";
	}

	// Delimeters
	public static interface Delimeters {
		/**
		 * Separates name=value pairs in a query-style string such as a=1&b=2; the equals sign
		 * below splits each pair.
		 */
		String URL_DELIMETER = "&";
		String URL_EQUAL_DELIMETER = "=";

	}

	// Keys for Bundles
	public static interface BundleKeys {
		/**
		 * Two int values sit among the string keys. They differ, so a check against one never
		 * matches the other.
		 */
		int FB_LOGIN_REQUEST = 1000;
		int TW_LOGIN_REQUEST = 1001;
		String INTENT_FB_LOGIN_URL = "fb_login_url";
		String INTENT_TW_LOGIN_URL = "tw_login_url";
		String ORIGINAL_URL = "original_url";
		String PDF_LINK = "pdf_link";
		String IS_MAIN_WEBVIEW = "isMainWebView";
		String GET_HASH = "gethash";
		String TEMPLATE_TYPE = "template_type";
		String SHARE_URL = "share_url";
		String TOOL_BAR_HEIGHT = "tool_bar_height";
		String IN_APP_BILLING_URL = "in_app_billing_url";
		String DIALOG_TYPE = "dialog_type";
		String IDENTIFIER_XCOORDINATE = "xCoordinate";
		String IDENTIFIER_YCOORDINATE = "yCoordinate";
		String IDENTIFIER_FAVOURITE = "favourite";
		String PAGERFRAGMENT_OBJ = "pagerfragment";
		String SOURCE_URL = "url_from_webviewHelper";
		String APPS_URL_DOWNLOAD = "apps_url_download";
		String REDIRECTION_URL = "redirection_url";
		String IS_FAVORITES = "is_favorites";
		String TOTAL_PAGES = "total_pages";
		String FROM_SECTION = "from_section";
		String POP_OVER_URL = "pop_over_url";
		String LOAD_SEARCH_URL = "load_search_url";
		String SEARCH_URL = "search_url";
		String ALBUM_URL = "album_url";
		String VIDEO_REDIRECT = "video_redirect";
		String PATHS_LIST = "paths_list";
		String EXTERNAL_WEBVIEW_URL = "external_webview_url";
		String OATH_ITEM = "oathItem";
		String LOGIN_ENABLED = "loginEnabled";
	}

	// Orientation
	public static interface OrientationType {
		/**
		 * These are app-specific values, not Configuration.ORIENTATION_PORTRAIT and
		 * ORIENTATION_LANDSCAPE (which are 1 and 2), so the two sets must not be compared
		 * directly.
		 */
		int PORTRAIT = 2;
		int LANDSCAPE = 3;
	}

	// Activity Indicators
	public static interface ActivityIndicatorType {
		int DEFAULT = 0;
		int ANIMATED = 1;
		int LABELED = 2;
	}

	/**
	 * Handler message constants
	 */
	public static interface HandlerConstants {
		// Launch messages
		int LAUNCH_CATEGORY = 5000;
		/**
		 * All codes in this interface are distinct. They fall into three ranges: a 5000 range with
		 * gaps at 5004, 5006 to 5011 and 5038 to 5039; a five-digit range from 50120 to 50127; and
		 * a range from 7001 to 7011. A new code should be checked against all three ranges.
		 */
		int LAUNCH_ARTICLES = 5001;
		int LAUNCH_ARTICLE = 5002;

		int DOWNLOAD_TIME_STAMP = 5003;
		int PAGE_LOADING_FINISHED = 5005;

		int INCREMENTAL_FETCH = 5012;
		int INVOKE_CONTEXT_ONSECTIONS = 5013;
		int HANDLE_POPOVER = 5014;
		int HANDLE_FAVORITES = 5015;
		int HANDLE_DEVICE_INFO = 5016;
		int DISPLAY_FAVORITES = 5017;
		int HANDLE_SHARE = 5018;
		int HANDLE_SECTIONS = 5019;
		int HANDLE_SECTION_ITEM = 5020;
		int HANDLE_URL_DOWNLOAD = 5021;
		int SHOW_FULL_VIEW = 5022;
		int HANDLE_APPS_URL_DOWNLOAD = 5023;
		int GET_HASH_MSG = 5024;
		int HANDLE_HOME_URL_CLICK = 5025;
		int HANDLE_SEARCH = 5026;
		int NEXT_URL_MSG = 5027;
		int PREV_URL_MSG = 5028;
		int HANDLE_IN_APP_BILLING_REQUEST_INFO = 5029;
		int HANDLE_IN_APP_BILLING_PROCESS_PURCHASE = 5030;
		int REMOVE_FAVOURITES = 5031;
		int PURCHSE_RECEIPTS_MSG = 5032;
		int PURCHSE_MSG = 5033;
		int HANDLE_ADD_FAV = 5034;
		int HANDLE_DEL_FAV = 5035;
		int HANDLE_IS_FAV = 5036;
		int PURCHSE_PRODUCTS_MSG = 5037;
		int HANDLE_APPSURL_TIMEOUT = 5040;
		int HANDLE_POPOVER_SECTIONS = 5041;
		int TOGGLE_TOOLBARS_MSG = 5042;
		int TOGGLE_TOP_TOOLBAR_MSG = 5043;
		int TOGGLE_BOTTOM_TOOLBAR_MSG = 5044;
		int HANDLE_REDIRECTION_URL = 5045;

		int FETCH_ARTICLES_MSG = 50120;
		int FETCH_SKELETON_MSG = 50121;
		int FETCH_JSON_FOR_CATID_MSG = 50122;
		int FETCH_JSON_FOR_ARTICLEID_MSG = 50123;
		int FETCH_FAVOURITES_MSG = 50124;
		int FETCH_APP_SETTINGS_MSG = 50125;
		int FETCH_TIMESTAMP_MSG = 50126;
		int FETCH_ADS_MSG = 50127;

		int HANDLE_ADD_FAV_TO_TAG = 7001;
		int HANDLE_GET_ALL_FAV_TAGS = 7002;
		int HANDLE_GET_FAV_TAGS_FOR_ITEM = 7003;
		int HANDLE_ADD_FAV_TAGS = 7004;
		int HANDLE_DEL_FAV_TAG = 7005;
		int HANDLE_REMOVE_FAV_ITEM_FROM_TAG = 7006;
		int HANDLE_FAV_ITEMS_FOR_TAGS = 7007;
		int HANDLE_GET_ALL_FAV = 7008;
		int HANDLE_RENAME_FAV_TAG = 7009;
		int HANDLE_GET_NOTIFICATIONS = 7010;
		int HANDLE_TOGGLE_READ_STATUS = 7011;

	}

	public static interface JsonFileWritingState {
		/**
		 * NOT_STARTED is 500 while the later states run from 551 to 554, so comparing states by
		 * size still keeps the order NOT_STARTED, STARTED, WRITING, FINISHED, CONSUMED.
		 */
		int NOT_STARTED = 500;
		int STARTED = 551;
		int WRITING = 552;
		int FINISHED = 553;
		int CONSUMED = 554;

	}

	public static interface IntentFilterKeys {
		String JSON_SAVING_FINISHED = "json_saving_finished";

	}

	public static interface ShareConstants {
		String FACEBOOK = "fb";
		String TWITTER = "tw";
		String MAIL = "email";
	}

	public static interface AdsKeys {
		String INTERSTITIAL_UNIT_ID = "";
	}

	public static interface Preferences {
		/**
		 * The code that writes this preference and the code that reads it must use this same key
		 * string, or the stored value will not be found.
		 */
		String PREVIEW = "preview_mode";
	}

	public interface DeeplinkKeys {
		String DEEPLINK_URL = "deeplinkUrl";
		String DEEPLINK_SOURCE = "deeplinkSource";
	}
}
