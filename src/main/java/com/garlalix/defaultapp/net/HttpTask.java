package com.garlalix.defaultapp.net;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.garlalix.defaultapp.util.CountDownTimer;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Runs one HttpRequest with HttpURLConnection and hands the body to the HttpCallback on the main
 * thread. On failure the callback gets a null response; before that, a handler (if any) hears 506
 * when the device is offline or 505 (bad network) otherwise. HttpFailureParams add a wait timeout
 * and a retry.
 */
public class HttpTask<T> extends AsyncTask<Object, Void, HttpTask.HttpResponse> {

    private static final String TAG = "HttpTask";

    /** default connect and read timeout of one attempt, ms */
    private static final int DEFAULT_TIMEOUT = 20000;

    private static final int MSG_BAD_NETWORK = 505;
    private static final int MSG_NO_NETWORK = 506;

    /** tick of the wait timer, ms */
    public static int waitTimerInterval = 1000;

    /**
     * Set when a request failed although the device had a network; cleared by the next success or
     * by the screen that told the user.
     */
    public static boolean isBadNetwork = false;

    public static class HttpRequest {
        public String url;
        /** 1: GET, or POST of the entity when one is given */
        public int method;
        public Map<String, String> httpHeaders;
        public HttpEntity entity;
    }

    public static class HttpResponse {
        /** the body */
        public String response;
    }

    public interface HttpCallback<T> {
        /**
         * @param response null when the request failed
         */
        void callback(int requestId, HttpResponse response);
    }

    private final int mRequestId;
    private final HttpCallback<T> mCallback;
    private final String mUserAgent;
    private final Handler mHandler;
    private final WeakReference<Activity> mActivity;
    private final boolean mInvokeHttpWaitCallback;
    private int mTimeout;
    private HttpFailureParams mFailureParams;
    private CountDownTimer mWaitTimer;
    private long mStartTime;

    public HttpTask(int requestId, HttpCallback<T> callback, String userAgent, Handler handler,
                    Activity activity) {
        this(requestId, callback, userAgent, handler, activity, true);
    }

    /**
     * @param invokeHttpWaitCallback whether the wait timer of the failure params runs (it also
     *                               runs when they force it)
     */
    public HttpTask(int requestId, HttpCallback<T> callback, String userAgent, Handler handler,
                    Activity activity, boolean invokeHttpWaitCallback) {
        mRequestId = requestId;
        mCallback = callback;
        mUserAgent = userAgent;
        mHandler = handler;
        mActivity = new WeakReference<Activity>(activity);
        mInvokeHttpWaitCallback = invokeHttpWaitCallback;
        mTimeout = getTimeout(activity);
    }

    /**
     * @return the connect and read timeout of one request, ms
     */
    public static int getTimeout(Context context) {
        return DEFAULT_TIMEOUT;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void setFailureParams(HttpFailureParams failureParams) {
        mFailureParams = failureParams;
    }

    @Override
    protected void onPreExecute() {
        mStartTime = SystemClock.elapsedRealtime();
        if (mFailureParams != null && mFailureParams.waitCallback != null
                && (mInvokeHttpWaitCallback || mFailureParams.forceInitTimer)) {
            int waitTime = mFailureParams.totalTimeout > 0 ? mFailureParams.totalTimeout : mTimeout;
            mWaitTimer = new CountDownTimer(waitTime, waitTimerInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (getStatus() == Status.FINISHED) {
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    if (getStatus() != Status.FINISHED && !isCancelled()) {
                        Log.d(TAG, "Wait timeout, moving on without the response");
                        if (mFailureParams.cancelOnWaitTimeout) {
                            HttpTask.this.cancel(true);
                        }
                        mFailureParams.waitCallback.callback(null, getElapsedTime());
                    }
                }
            };
            mWaitTimer.start();
        }
    }

    @Override
    protected HttpResponse doInBackground(Object... requests) {
        // Object: callers use the raw type, whose varargs array is an Object[]
        HttpRequest request = (HttpRequest) requests[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            if (mUserAgent != null) {
                connection.setRequestProperty("User-Agent", mUserAgent);
            }
            if (request.httpHeaders != null) {
                for (Map.Entry<String, String> header : request.httpHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.entity != null) {
                connection.setDoOutput(true);
                if (request.entity.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", request.entity.getContentType().getValue());
                }
                OutputStream out = connection.getOutputStream();
                request.entity.writeTo(out);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                HttpResponse response = new HttpResponse();
                response.response = Utility.convertStreamToString(connection.getInputStream());
                return response;
            }
            Log.d(TAG, "HTTP " + code + " for " + request.url);
        } catch (IOException e) {
            Log.d(TAG, "Request failed for " + request.url + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        if (mWaitTimer != null) {
            mWaitTimer.cancel();
        }
        if (response == null) {
            Activity activity = mActivity.get();
            if (activity != null && !Utility.isNetworkAvailable(activity)) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_NO_NETWORK);
                }
            } else {
                long elapsed = getElapsedTime();
                boolean retry = mFailureParams != null && mFailureParams.retryCallback != null
                        && !isBadNetwork
                        && (mFailureParams.totalTimeout <= 0 || elapsed < mFailureParams.totalTimeout);
                isBadNetwork = true;
                if (retry) {
                    // the request issued by the retry callback reports instead of this one
                    mFailureParams.retryCallback.callback(null, elapsed);
                    return;
                }
                if (mFailureParams != null && mFailureParams.cancelOnWaitTimeout
                        && mFailureParams.waitCallback != null) {
                    // no answer: the caller goes on as when the wait times out (e.g. from its cache)
                    mFailureParams.waitCallback.callback(null, elapsed);
                    return;
                } else if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_BAD_NETWORK);
                }
            }
        } else {
            isBadNetwork = false;
        }
        if (mCallback != null) {
            mCallback.callback(mRequestId, response);
        }
    }

    @Override
    protected void onCancelled() {
        if (mWaitTimer != null) {
            mWaitTimer.cancel();
        }
    }

    private long getElapsedTime() {
        return SystemClock.elapsedRealtime() - mStartTime;
    }
}
