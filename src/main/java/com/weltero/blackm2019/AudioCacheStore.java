/*
 * Operations on a per-URI audio cache: queries that leave the store unchanged, setters for
 * progress, status, path and availability, and one listener told of status changes.
 * Status-changing setters are the ones expected to notify.
 */
package com.weltero.blackm2019;

public interface AudioCacheStore {
    boolean hasItem( String uri );

    boolean isCached( String uri );

    String getCacheDirPath( );

    CacheStatus getStatus( String uri );

    String getPath( String uri );

    String getFileName( String uri );

    CacheItem getItem( String uri );

    String generatePath( String uri );

    void setListener( CacheListener listener );

    void setProgress( String uri, int amount );

    void updateItem( String uri, int percent, CacheStatus status );

    void setStatus( String uri, CacheStatus status );

    void setPath( String uri, String path );

    void setAvailable( String uri, boolean available );
}
