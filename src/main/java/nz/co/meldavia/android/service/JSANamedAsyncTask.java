package nz.co.meldavia.android.service;

import android.os.AsyncTask;

/**
 * This is a light wrapper around AsyncTask that just gives the Thread a 
 * sensible name. */
public abstract class JSANamedAsyncTask<Param, Progress, Result> extends AsyncTask<Param, Progress, Result> {
    
    @Override
    protected Result doInBackground(Param... params) {
        // The class name is appended each time doInBackground runs. Pooled AsyncTask threads are
        // reused, so the name keeps growing across tasks.
        Thread.currentThread().setName(Thread.currentThread().getName() + " [" + JSANamedAsyncTask.this.getClass().getSimpleName() + "]");
        return null;
    }
}
