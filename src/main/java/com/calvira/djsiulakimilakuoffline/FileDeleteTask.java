package com.calvira.djsiulakimilakuoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. File.delete returns false for a file that was already
        // missing.
        return new File(paths[0]).delete();
    }

    @Override protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread, after doInBackground.
        listener.onDeleteResult(success);
    }
}
