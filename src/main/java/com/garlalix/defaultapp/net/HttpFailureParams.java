package com.garlalix.defaultapp.net;

/**
 * What an HttpTask does when its request is slow or fails.
 * <ul>
 * <li>wait timeout: the total time the caller waits (totalTimeout, else the task's own timeout).
 * When it runs out the wait callback lets the caller move on; with cancelOnWaitTimeout set, the
 * task is cancelled first. The timer runs when the task was built to invoke it, or when
 * forceInitTimer is set.</li>
 * <li>retry: when an attempt fails while the total timeout has time left, the retry callback lets
 * the caller issue the request again (once per run of failures, see HttpTask.isBadNetwork).</li>
 * </ul>
 */
public class HttpFailureParams {

    /**
     * @param response null: the request has no answer (yet)
     * @param timeTaken ms since the request started
     */
    public interface HttpFailureCallback {
        void callback(HttpTask.HttpResponse response, long timeTaken);
    }

    boolean cancelOnWaitTimeout;
    int totalTimeout;
    boolean forceInitTimer;
    HttpFailureCallback waitCallback;
    HttpFailureCallback retryCallback;

    public void setCancelOnWaitTimeout(boolean cancelOnWaitTimeout) {
        this.cancelOnWaitTimeout = cancelOnWaitTimeout;
    }

    public void setTotalTimeout(int totalTimeout) {
        this.totalTimeout = totalTimeout;
    }

    public void setForceInitTimer(boolean forceInitTimer) {
        this.forceInitTimer = forceInitTimer;
    }

    public void setWaitCallback(HttpFailureCallback waitCallback) {
        this.waitCallback = waitCallback;
    }

    public void setRetryCallback(HttpFailureCallback retryCallback) {
        this.retryCallback = retryCallback;
    }
}
