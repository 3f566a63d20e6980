/*
 * Starts the given task with its parameters on AsyncTask.THREAD_POOL_EXECUTOR instead of the
 * executor that plain execute() uses.
 */
package com.pelvalia.util;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks side by side on the shared thread pool rather than one after another, so a slow
 * task does not hold up the others.
 */
public class TaskUtils {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
