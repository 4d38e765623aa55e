package com.garlalix.defaultapp.manager;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the managers and mergers: keeps the tasks they start so that cleanup() can cancel them.
 */
public class BaseManager {

    /** tasks started by this manager; cancelled and forgotten by cleanup() */
    protected List<AsyncTask> mAsyncTasks = new ArrayList<AsyncTask>();

    /**
     * Cancels the started tasks and forgets them. Safe to call more than once.
     */
    public void cleanup() {
        for (AsyncTask task : mAsyncTasks) {
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        mAsyncTasks.clear();
    }
}
