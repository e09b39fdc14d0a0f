/*
 * Binder handed to bound clients; getService returns the AudioCacheService instance it was built
 * with.
 */
package com.weltero.blackm2019;

import android.os.Binder;

public class AudioCacheBinder extends Binder {
    private final AudioCacheService service;

    public AudioCacheBinder( AudioCacheService service ) {
        super( );

        this.service = service;
    }

    public AudioCacheService getService( ) {
        return this.service;
    }
}
