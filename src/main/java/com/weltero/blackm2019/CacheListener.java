/*
 * Callback told of each URI's new cache status.
 */
package com.weltero.blackm2019;

public interface CacheListener {
    void onStatusChange( String uri, CacheStatus status );
}
