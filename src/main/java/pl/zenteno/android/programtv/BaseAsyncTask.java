package pl.zenteno.android.programtv;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Zadanie zwiazane z aktywnoscia. While it runs it is registered with ProgramTvApplication, so
 * detachActivity and attachActivity reach it across a recreation; it is removed when it ends.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected Activity activity;
    protected ProgramTvApplication app;

    public BaseAsyncTask(Activity activity, String tag) {
        this.activity = activity;
        this.app = (ProgramTvApplication) activity.getApplication();
    }

    /**
     * null detaches the task from its activity, another activity attaches it.
     */
    public void setActivity(Activity activity) {
        if (activity == null) {
            onActivityDetached();
            this.activity = null;
        } else {
            this.activity = activity;
            onActivityAttached();
        }
    }

    protected abstract void onActivityAttached();

    protected abstract void onActivityDetached();

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        app.addCallback(activity, this);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        app.removeCallback(this);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        app.removeCallback(this);
    }
}
