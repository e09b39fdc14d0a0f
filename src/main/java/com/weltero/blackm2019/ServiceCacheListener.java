/*
 * Relays each status change first as a broadcast through the service, then to the service's own
 * listener field when one is set.
 */
package com.weltero.blackm2019;

public class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    public ServiceCacheListener( AudioCacheService service ) {
        super( );

        this.service = service;
    }

    @Override
    public void onStatusChange( String uri, CacheStatus status ) {
        this.service.broadcastStatusChange( uri, status );

        if( this.service.listener != null ) {
            this.service.listener.onStatusChange( uri, status );
        }
    }
}
