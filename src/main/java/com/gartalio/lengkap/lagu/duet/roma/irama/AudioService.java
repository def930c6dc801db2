package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the current playlist (written by the audio service part). */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
