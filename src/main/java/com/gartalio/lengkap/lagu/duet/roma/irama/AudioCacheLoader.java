package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map that AudioCacheSaver wrote to the named file in internal storage and
 * answers exactly one broadcast with the file name: LOADED with the map, which is empty when the file
 * is missing or unreadable, or ERROR when no name was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String TAG = "AudioCacheLoader";
    private static final String BROADCAST = "com.gartalio.lengkap.lagu.duet.roma.irama.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result;
        if (fileName == null || fileName.length() == 0) {
            result = new Intent(BROADCAST + "ERROR");
        } else {
            result = new Intent(BROADCAST + "LOADED");
            result.putExtra(AudioCacheMap.EXTRA_AUDIO_CACHE, load(new File(getFilesDir(), fileName)));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }

    private static AudioCacheMap load(File file) {
        if (file.exists()) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    return AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot read " + file + "; starting an empty cache", e);
            }
        }
        return new AudioCacheMap();
    }
}
