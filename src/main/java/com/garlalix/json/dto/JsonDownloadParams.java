/*
 * Carries the settings for one JSON download: source URL, category, the message code to report,
 * image-caching flags, timeouts, fetch size, failure parameters and a progress callback name.
 * Setters that return this can be chained, while setUrl, setMessage, setCacheImages, the timeout
 * setters and setFailureParams return void and end a chain. getClone gives a field-by-field copy,
 * so a caller can adjust a copy without touching the original.
 */
package com.garlalix.json.dto;

import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.net.HttpFailureParams;

public class JsonDownloadParams implements Cloneable {

	private String url;
	private String category;
	/**
	 * The only constructor always overwrites this default with its own message argument.
	 */
	private int message = FileSystemJsonManager.MSG_JSON_OBJECT_DOWNLOADED;
	private boolean cacheImages = false;
	private boolean backgroundImageCaching = true;
	private boolean multiCatDownload = false;
	private boolean displayProgressBar = false;
	private int readTimeOut = 60000;
	private int connectTimeout = 60000;
	private int fetchArticleSize = -1;
	private HttpFailureParams failureParams;

	private boolean isSkeletonDownloading;
	private String progressCallback;
	
	public JsonDownloadParams(String category, String url, int message,
			boolean cacheImages) {
		this.url = url;
		this.category = category;
		this.message = message;
		this.cacheImages = cacheImages;
	}

	public int getMessage() {
		return message;
	}

	public void setMessage(int message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCategory() {
		return category;
	}

	public JsonDownloadParams setCategory(String category) {
		this.category = category;
		return this;
	}

	public boolean isCacheImages() {
		return cacheImages;
	}

	public void setCacheImages(boolean cacheImages) {
		this.cacheImages = cacheImages;
	}

	public boolean isMultiCatDownload() {
		return multiCatDownload;
	}

	public JsonDownloadParams setMultiCatDownload(boolean multiCatDownload) {
		this.multiCatDownload = multiCatDownload;
		return this;
	}

	public boolean isBackgroundImageCaching() {
		return backgroundImageCaching;
	}

	public JsonDownloadParams setBackgroundImageCaching(boolean backgroundImageCaching) {
		this.backgroundImageCaching = backgroundImageCaching;
		return this;
	}

	public boolean isDisplayProgressBar() {
		return displayProgressBar;
	}

	public JsonDownloadParams setDisplayProgressBar(boolean displayProgressBar) {
		this.displayProgressBar = displayProgressBar;
		return this;
	}

	/**
	 * Object.clone copies fields one by one, so the copy shares the same HttpFailureParams and
	 * string objects with the original. The catch branch cannot run while the class implements
	 * Cloneable; if it did, the cast of null would return null.
	 */
	public JsonDownloadParams getClone() {
		Object obj = null;
		try {
			obj = clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return  (JsonDownloadParams) obj;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int getFetchArticleSize() {
		return fetchArticleSize;
	}

	public JsonDownloadParams setFetchArticleSize(int fetchArticleSize) {
		this.fetchArticleSize = fetchArticleSize;
		return this;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public boolean isSkeletonDownloading() {
		return isSkeletonDownloading;
	}

	public JsonDownloadParams setSkeletonDownloading(boolean isSkeletonDownloading) {
		this.isSkeletonDownloading = isSkeletonDownloading;
		return this;
	}

	public String getProgressCallback() {
		return progressCallback;
	}
	public JsonDownloadParams setProgressCallback(String progressCallback) {
		this.progressCallback = progressCallback;
		return this;
	}

	public HttpFailureParams getFailureParams() {
		return failureParams;
	}

	public void setFailureParams(HttpFailureParams failureParams) {
		this.failureParams = failureParams;
	}
}
