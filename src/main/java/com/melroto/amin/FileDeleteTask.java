/*
 * Deletes one file through an AsyncTask: the delete runs on a background thread, and the listener
 * is called with the result on the main thread.
 */
package com.melroto.amin;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute off the main thread and reports the result on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteListener
    {
        void onResult(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(final FileDeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        // Only the first path is used. delete returns false when the file is missing or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        // Runs on the main thread, and the Boolean is unboxed for the listener.
        listener.onResult(success);
    }
}
