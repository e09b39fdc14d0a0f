/*
 * Reads a serialized URI-to-item map from an app-private file on the IntentService worker thread.
 * It broadcasts the result as an AudioCacheMap extra, together with the file name. A missing file
 * is not an error: the broadcast is then LOADED with an empty cache.
 */
package com.weltero.blackm2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectInputStream;
import java.util.Map;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader( ) {
        super( "AudioCacheLoader" );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    protected void onHandleIntent( Intent intent ) {
        String filename = intent.getStringExtra( "com.weltero.blackm2019.extra.FILENAME" );

        Intent broadcast = new Intent( "com.weltero.blackm2019.AudioCacheLoader.broadcast.LOADED" );

        AudioCacheMap cache = new AudioCacheMap( );

        if( getFileStreamPath( filename ).exists( ) ) {
            try( ObjectInputStream in = new ObjectInputStream( openFileInput( filename ) ) ) {
                // The map is copied only after readObject succeeds, so a corrupt file gives an
                // ERROR broadcast whose cache is still empty.
                cache.items.putAll( ( Map< String, CacheItem > )in.readObject( ) );
            } catch( Exception e ) {
                broadcast.setAction( "com.weltero.blackm2019.AudioCacheLoader.broadcast.ERROR" );
            }
        }

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FILENAME", filename );
        broadcast.putExtra( "com.weltero.blackm2019.extra.AUDIO_CACHE", cache );
        sendBroadcast( broadcast );
    }
}
