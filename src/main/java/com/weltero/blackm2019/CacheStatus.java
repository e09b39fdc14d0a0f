/*
 * Lifecycle states a cached URI's item can hold.
 */
package com.weltero.blackm2019;

public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
