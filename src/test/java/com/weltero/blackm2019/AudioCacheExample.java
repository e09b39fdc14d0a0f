/*
 * Command-line driver that turns each word of the intents property into an AudioCacheService
 * intent. After each intent it prints the AudioCache broadcasts that have appeared since the last
 * one. An optional =value after the action becomes the FILENAME extra for actions ending in _CACHE
 * and the FROM_URI extra otherwise, so "LOAD_CACHE=a.dat" loads a.dat and "DOWNLOAD=u" fetches u.
 */
package com.weltero.blackm2019;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

/*
 * Starts AudioCacheService and sends it the intents given as -Dintents="ACTION[=value] ...",
 * printing each AudioCache broadcast it hears; see README.md.
 */
@RunWith( RobolectricTestRunner.class )
public class AudioCacheExample {

    @Test
    public void run( ) throws Exception {
        ServiceHost host = new ServiceHost( );
        // Robolectric's live list of sent broadcasts; printed indexes into it so each broadcast is
        // printed once.
        List< Intent > broadcasts = Shadows.shadowOf( host.application ).getBroadcastIntents( );
        int printed = 0;

        // The service is started before any user intent, so its receivers exist when the first
        // broadcast arrives.
        host.send( host.intent( "START" ) );

        // An empty property splits to one empty word, which sends an intent whose action is the
        // bare prefix.
        for( String word : System.getProperty( "intents", "" ).trim( ).split( "\\s+" ) ) {
            String[] parts = word.split( "=", 2 );
            Intent intent = host.intent( parts[ 0 ] );

            if( parts.length > 1 ) {
                intent.putExtra( "com.weltero.blackm2019.extra." + ( parts[ 0 ].endsWith( "_CACHE" ) ? "FILENAME" : "FROM_URI" ), parts[ 1 ] );
            }

            host.send( intent );

            for( ; printed < broadcasts.size( ); printed++ ) {
                Intent broadcast = broadcasts.get( printed );

                if( broadcast.getAction( ).startsWith( "com.weltero.blackm2019.AudioCache.broadcast." ) ) {
                    // 44 is the length of the prefix checked above, so the line starts with the
                    // short action name, for example DOWNLOADED.
                    StringBuilder line = new StringBuilder( broadcast.getAction( ).substring( 44 ) );

                    for( String key : broadcast.getExtras( ).keySet( ) ) {
                        // 29 is the length of "com.weltero.blackm2019.extra.", leaving keys such
                        // as FROM_URI=...
                        line.append( ' ' ).append( key.substring( 29 ) ).append( '=' ).append( broadcast.getExtras( ).get( key ) );
                    }

                    System.out.println( line );
                }
            }
        }

        // Destroys the service and runs the host until its shutdown work has finished.
        host.stop( );
    }
}
