/*
 * Keeps one CacheItem per URI in memory and is the store behind AudioCacheStore. Reads go through
 * getItem, which never adds entries. Writes go through itemFor, which creates the entry on first
 * use. Only status changes reach the optional listener. The map travels between components as a
 * Parcelable: the loader and saver services use the package-visible items map directly, and only
 * that map is written, so a copy made from a parcel has no listener.
 */
package com.weltero.blackm2019;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap( );

    public static final Creator< AudioCacheMap > CREATOR = new Creator< AudioCacheMap >( ) {
        @Override
        @SuppressWarnings( "unchecked" )
        public AudioCacheMap createFromParcel( Parcel source ) {
            AudioCacheMap cache = new AudioCacheMap( );

            // Reads back exactly what writeToParcel wrote, the items HashMap as one Serializable,
            // into a fresh map.
            cache.items.putAll( ( Map< String, CacheItem > )source.readSerializable( ) );

            return cache;
        }

        @Override
        public AudioCacheMap[] newArray( int size ) {
            return new AudioCacheMap[ size ];
        }
    };

    /**
     * Package-visible so AudioCacheLoader and AudioCacheSaver can fill it and write it directly.
     */
    final HashMap< String, CacheItem > items = new HashMap< String, CacheItem >( );

    private CacheListener listener;

    /**
     * Used only by the setters, so only a write makes a URI known to hasItem.
     */
    private CacheItem itemFor( String uri ) {
        CacheItem item = this.items.get( uri );

        if( item == null ) {
            item = new CacheItem( );
            this.items.put( uri, item );
        }

        return item;
    }

    @Override
    public boolean hasItem( String uri ) {
        return this.items.containsKey( uri );
    }

    @Override
    public boolean isCached( String uri ) {
        // An unknown URI reads as a new CacheItem, so isCached is false, getStatus is NONE and
        // getPath is "" without storing anything.
        return getItem( uri ).available;
    }

    @Override
    public String getCacheDirPath( ) {
        return new File( Environment.getExternalStorageDirectory( ), "com.weltero.blackm2019" ).getPath( );
    }

    @Override
    public CacheStatus getStatus( String uri ) {
        return getItem( uri ).status;
    }

    @Override
    public String getPath( String uri ) {
        return getItem( uri ).path;
    }

    @Override
    public String getFileName( String uri ) {
        // For an unknown URI the path is "", and a File of "" has the name "".
        return new File( getPath( uri ) ).getName( );
    }

    @Override
    public CacheItem getItem( String uri ) {
        CacheItem item = this.items.get( uri );

        return item != null ? item : CacheItem.empty( );
    }

    @Override
    public String generatePath( String uri ) {
        // A name-based UUID of the URI bytes, so the same URI always maps to the same file name in
        // the cache directory and different URIs map to different names.
        return new File( getCacheDirPath( ), UUID.nameUUIDFromBytes( uri.getBytes( ) ).toString( ) ).getPath( );
    }

    @Override
    public void setListener( CacheListener listener ) {
        this.listener = listener;
    }

    @Override
    public void setProgress( String uri, int amount ) {
        itemFor( uri ).progress = amount;
    }

    @Override
    public void updateItem( String uri, int percent, CacheStatus status ) {
        // Progress is stored before the status, so a listener notified by setStatus already sees
        // the new progress.
        setProgress( uri, percent );
        setStatus( uri, status );
    }

    @Override
    public void setStatus( String uri, CacheStatus status ) {
        // setStatus is the only setter that notifies the listener; progress, path and availability
        // change silently.
        itemFor( uri ).status = status;

        if( this.listener != null ) {
            this.listener.onStatusChange( uri, status );
        }
    }

    @Override
    public void setPath( String uri, String path ) {
        itemFor( uri ).path = path;
    }

    @Override
    public void setAvailable( String uri, boolean available ) {
        itemFor( uri ).available = available;
    }

    @Override
    public int describeContents( ) {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeSerializable( this.items );
    }
}
