/*
 * Serializable per-URI record; a new item has an empty path and NONE status.
 */
package com.weltero.blackm2019;

import java.io.Serializable;

public class CacheItem implements Serializable {
    String path = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean available;

    public static CacheItem empty( ) {
        return new CacheItem( );
    }
}
