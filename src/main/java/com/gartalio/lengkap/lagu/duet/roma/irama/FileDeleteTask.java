package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.os.AsyncTask;
import java.io.File;

/** Deletes files off the main thread and tells the listener, on the main thread, whether they are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean isDeleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean isDeleted = true;
        for (String path : paths) {
            File file = new File(path);
            file.delete();
            isDeleted &= !file.exists();
        }
        return isDeleted;
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        listener.onDeleted(isDeleted);
    }
}
