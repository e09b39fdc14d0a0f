/*
 * Runs on the main thread after DeleteFileTask finishes. On success it clears availability, sets
 * READY and broadcasts the deletion through the service; on failure it broadcasts an error naming
 * the path.
 */
package com.weltero.blackm2019;

public class DeleteCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public DeleteCallback( AudioCacheService service, String uri, String path ) {
        super( );

        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    final void onDeleted( boolean deleted ) {
        if( deleted ) {
            this.service.setAvailable( this.uri, false );
            // Availability is cleared before the status change, so anyone notified of READY
            // already sees the file as not cached.
            this.service.setStatus( this.uri, CacheStatus.READY );

            this.service.broadcastDeleted( this.uri, this.path );
        } else {
            this.service.broadcastErrorMessage( this.uri, "Could not delete " + this.path );
        }
    }
}
