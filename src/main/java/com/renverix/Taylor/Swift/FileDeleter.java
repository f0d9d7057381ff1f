package com.renverix.Taylor.Swift;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a background thread, then tells its listener on the main
 * thread whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.listener.onResult(deleted);
    }
}
