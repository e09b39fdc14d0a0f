package com.weltero.blackm2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();

        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.weltero.blackm2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");

            if (
                    filename != null
                            && filename.equals(service.loadingFileName)
            ) {
                service.loadedFileName = filename;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.weltero.blackm2019.extra" + "" + ".AUDIO_CACHE");

                if (filename.equals(service.pendingFileName)) {
                    service.pendingFileName = "";
                }

                service.cache.setListener(
                        new LoaderCacheListener(this)
                );

                service.broadcastLoaded(filename);

                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.weltero.blackm2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");

            if (
                    filename != null
                            && filename.equals(service.loadingFileName)
            ) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.weltero.blackm2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");

            if (
                    filename != null
                            && filename.equals(service.loadingFileName)
            ) {
                service.broadcastGenericError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
