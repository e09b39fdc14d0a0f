/*
 * Writes the items of an AudioCacheMap passed as an intent extra to an app-private file with Java
 * serialization. It then broadcasts SAVED, or ERROR if any step throws, and the file name is
 * echoed in both cases. The output is the format AudioCacheLoader reads back.
 */
package com.weltero.blackm2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectOutputStream;

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver( ) {
        super( "AudioCacheSaver" );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        String filename = intent.getStringExtra( "com.weltero.blackm2019.extra.FILENAME" );
        AudioCacheMap cache = intent.getParcelableExtra( "com.weltero.blackm2019.extra.AUDIO_CACHE" );

        Intent broadcast = new Intent( "com.weltero.blackm2019.AudioCacheSaver.broadcast.SAVED" );

        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        try( ObjectOutputStream out = new ObjectOutputStream( openFileOutput( filename, MODE_PRIVATE ) ) ) {
            out.writeObject( cache.items );
        } catch( Exception e ) {
            broadcast.setAction( "com.weltero.blackm2019.AudioCacheSaver.broadcast.ERROR" );
        }

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FILENAME", filename );
        sendBroadcast( broadcast );
    }
}
