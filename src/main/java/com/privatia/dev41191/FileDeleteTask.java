/*
 * Runs File.delete on each given path on a background thread, then passes to the callback on the
 * main thread whether all of them succeeded.
 */
package com.privatia.dev41191;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        /**
         * @param success {@code true} if every path was deleted
         */
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= does not short-circuit, so every path is still tried after one fails; with no
            // paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
