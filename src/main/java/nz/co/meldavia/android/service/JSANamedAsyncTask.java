package nz.co.meldavia.android.service;

import android.os.AsyncTask;

/**
 * This is a light wrapper around AsyncTask that just gives the Thread a 
 * sensible name. */
public abstract class JSANamedAsyncTask<Param, Progress, Result> extends AsyncTask<Param, Progress, Result> {
    
    @Override
    protected Result doInBackground(Param... params) {
        // Pooled AsyncTask threads are reused, so the class name a previous task appended is cut
        // off before this task's is appended.
        String name = Thread.currentThread().getName();
        name = (name.indexOf(" [") != -1) ? name.substring(0, name.indexOf(" [")) : name;
        Thread.currentThread().setName(name + " [" + JSANamedAsyncTask.this.getClass().getSimpleName() + "]");
        return null;
    }
}
