package com.weltero.blackm2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver  extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.weltero.blackm2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");
            if (
                    filename != null
                            && filename.equals(service.savingFileName)
            ) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFileName = "";

                if (
                        service.pendingFileName != null
                                && service.pendingFileName.length() > 0
                ) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("com.weltero.blackm2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");

            if (
                    filename != null
                            && filename.equals(service.savingFileName)
            ) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFileName = "";

                if (
                        service.pendingFileName != null
                                && service.pendingFileName.length() > 0
                ) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("com.weltero.blackm2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");

            if (
                    filename != null
                            && filename.equals(service.savingFileName)
            ) {
                service.broadcastGenericError();

                service.saving = false;
                service.savingFileName = "";

                if (
                        service.pendingFileName != null
                                && service.pendingFileName.length() > 0
                ) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
