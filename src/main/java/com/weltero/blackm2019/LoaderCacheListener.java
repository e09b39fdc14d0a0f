/*
 * ServiceCacheListener bound to the service held by a loader receiver.
 */
package com.weltero.blackm2019;

public class LoaderCacheListener extends ServiceCacheListener {
    public LoaderCacheListener( AudioCacheService.AudioCacheLoaderReceiver receiver ) {
        super( receiver.service );
    }
}
