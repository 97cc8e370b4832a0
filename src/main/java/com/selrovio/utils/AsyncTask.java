/*
 * Wraps android.os.AsyncTask behind final methods with their own names. Subclasses implement
 * runInBackground instead of doInBackground and call executeTask, executeOnPool, getResult and
 * cancelTask. Each lifecycle callback goes through a protected callOn method that by default
 * forwards to the platform implementation, giving subclasses that method to override.
 * getTaskStatus maps the platform status onto this class's own Status enum.
 */
package com.selrovio.utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
    protected abstract Result runInBackground(Params... params);

    public final Result getResult(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return super.get(timeout, unit);
    }

    public final AsyncTask<Params, Progress, Result> executeTask(Params... params){
        super.execute(params);
        return this;
    }

    public final AsyncTask<Params, Progress, Result> executeOnPool(Params... params){
        // Runs on the shared THREAD_POOL_EXECUTOR, while executeTask goes through the platform's
        // default execute.
        super.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        return this;
    }

    public final boolean cancelTask(boolean mayInterruptIfRunning) {
        return super.cancel(mayInterruptIfRunning);
    }

    public final boolean isTaskCancelled() {
        return super.isCancelled();
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    public final Status getTaskStatus() {
        switch(super.getStatus()){
            case PENDING:
                return Status.PENDING;
            case RUNNING:
                return Status.RUNNING;
            // FINISHED is the only remaining platform status, so the default branch covers it.
            default:
                return Status.FINISHED;
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        return runInBackground(params);
    }

    protected void callOnCancelled() {
        super.onCancelled();
    }

    protected void callOnCancelledResult(Result result) {
        super.onCancelled(result);
    }

    protected void callOnPostExecute(Result result) {
        super.onPostExecute(result);
    }

    protected void callOnPreExecute() {
        super.onPreExecute();
    }

    protected void callOnProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
    }

    /**
     * The platform's onCancelled(Result) calls onCancelled(), so a default cancellation reaches
     * both callOnCancelledResult and callOnCancelled.
     */
    @Override
    protected void onCancelled(Result result) {
        callOnCancelledResult(result);
    }

    @Override
    protected void onPostExecute(Result result) {
        callOnPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        callOnPreExecute();
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        callOnProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        callOnCancelled();
    }
}
