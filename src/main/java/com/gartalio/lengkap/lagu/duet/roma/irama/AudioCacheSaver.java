/*
 * Runs one intent at a time on the IntentService worker thread. It takes the parcelled map and the
 * file name from the intent, writes them with save, and reports the outcome in a broadcast limited
 * to this package. The broadcast carries the file name back.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is sent to the named file in internal storage, through a temporary
 * file, and answers exactly one broadcast with the file name: SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String TAG = "AudioCacheSaver";
    private static final String BROADCAST = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheMap.EXTRA_AUDIO_CACHE);
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // If the map is missing or the name is empty, save is skipped and ERROR is reported
        // without touching storage.
        boolean isSaved = map != null && fileName != null && fileName.length() > 0 && save(map, fileName);

        Intent result = new Intent(BROADCAST + (isSaved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }

    private boolean save(AudioCacheMap map, String fileName) {
        // The map is written to fileName.tmp first, and the real file is replaced only by the
        // rename after a complete write. A failed write therefore leaves the previous save intact.
        File temp = new File(getFilesDir(), fileName + ".tmp");
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
            if (temp.renameTo(new File(getFilesDir(), fileName))) {
                return true;
            }
            Log.w(TAG, "Cannot rename " + temp + " to " + fileName);
        } catch (IOException e) {
            Log.w(TAG, "Cannot save " + fileName, e);
        }
        // Reached after a write error or a failed rename; it removes the leftover temporary file.
        temp.delete();
        return false;
    }
}
