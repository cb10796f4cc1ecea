/*
 * Removes files on AsyncTask's worker thread and passes one combined result to an optional
 * listener on the main thread.
 */
package com.mivorio.dev800077.app987176;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports whether all of them are
 * gone. A path whose file does not exist counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Null and empty paths are skipped and leave the result unchanged.
            if (path == null || path.length() == 0)
                continue;
            File file = new File(path);
            // A failed delete marks the run unsuccessful, but the loop still tries the remaining
            // paths.
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null result is reported as failure.
        if (listener != null)
            listener.onDeleted(success != null && success);
    }
}
