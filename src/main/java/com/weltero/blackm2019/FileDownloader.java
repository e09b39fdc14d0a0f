/*
 * Downloads one URI at a time into a given path on the IntentService worker thread. It reports
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR broadcasts, each carrying FROM_URI. A CANCEL touches
 * the shared synchronized cancelled set twice: onStartCommand adds the URI on the main thread at
 * once, and onHandleIntent removes it when the CANCEL reaches the front of the queue, after every
 * intent sent before it.
 */
package com.weltero.blackm2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

    /**
     * Written by onStartCommand on the main thread and read by the copy loop on the worker thread,
     * hence the synchronized wrapper.
     */
    private final Set< String > cancelled = Collections.synchronizedSet( new HashSet< String >( ) );

    public FileDownloader( ) {
        super( "FileDownloader" );
    }

    /*
     * A CANCEL is marked at once, so that the running transfer sees it,
     * and is queued too, to be cleared once that transfer has stopped
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if( "com.weltero.blackm2019.FileDownloader.action.CANCEL".equals( intent.getAction( ) ) ) {
            this.cancelled.add( intent.getStringExtra( "com.weltero.blackm2019.extra.FROM_URI" ) );
        }

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        String uri = intent.getStringExtra( "com.weltero.blackm2019.extra.FROM_URI" );

        // This CANCEL runs only after the transfer it targeted, so removing the mark now lets a
        // later DOWNLOAD of the same URI proceed. A DOWNLOAD queued before the CANCEL but not yet
        // started sees the mark and ends CANCELLED.
        if( "com.weltero.blackm2019.FileDownloader.action.CANCEL".equals( intent.getAction( ) ) ) {
            this.cancelled.remove( uri );
            return;
        }

        String path = intent.getStringExtra( "com.weltero.blackm2019.extra.TO_PATH" );
        File file = new File( path );

        try {
            HttpURLConnection connection = ( HttpURLConnection )new URL( uri ).openConnection( );

            connection.setRequestProperty(
                    "Accept", intent.getStringExtra( "com.weltero.blackm2019.extra.ACCEPT_HEADER" )
            );

            // Any status of 400 or above, such as 404, becomes an IOException and so an ERROR
            // broadcast with the partial file removed.
            if( connection.getResponseCode( ) >= HttpURLConnection.HTTP_BAD_REQUEST ) {
                throw new IOException( "HTTP " + connection.getResponseCode( ) + " " + connection.getResponseMessage( ) );
            }

            // Parameters are dropped: "text/html; charset=utf-8" gives "text/html". A missing
            // header becomes the string "null" through String.valueOf, so split never sees null.
            String type = String.valueOf( connection.getContentType( ) ).split( ";" )[ 0 ].trim( );
            ArrayList< String > mimeTypes =
                    intent.getStringArrayListExtra( "com.weltero.blackm2019.extra.UNACCEPTABLE_MIME_TYPES" );

            // With no UNACCEPTABLE_MIME_TYPES extra, every content type is accepted.
            if( mimeTypes != null && mimeTypes.contains( type ) ) {
                throw new IOException( "Unacceptable content type " + type );
            }

            // DOWNLOADING is sent only after the status and type checks pass and before any body
            // bytes are read.
            Intent downloading = broadcast( "com.weltero.blackm2019.FileDownloader.broadcast.DOWNLOADING", uri );

            downloading.putExtra( "com.weltero.blackm2019.extra.TO_PATH", path );
            sendBroadcast( downloading );

            try(
                    InputStream in = connection.getInputStream( );
                    OutputStream out = new FileOutputStream( file )
            ) {
                byte[] buffer = new byte[ 8192 ];
                int count;

                // The mark is checked before each read of up to 8192 bytes, so a cancel stops the
                // copy within one read; both streams close before the check below.
                while( ! this.cancelled.contains( uri ) && ( count = in.read( buffer ) ) != -1 ) {
                    out.write( buffer, 0, count );
                }
            }

            // Checked again after the loop, so a cancel that lands after the last read still
            // deletes the complete file and reports CANCELLED instead of DOWNLOADED.
            if( this.cancelled.contains( uri ) ) {
                file.delete( );
                sendBroadcast( broadcast( "com.weltero.blackm2019.FileDownloader.broadcast.CANCELLED", uri ) );
                return;
            }

            Intent downloaded = broadcast( "com.weltero.blackm2019.FileDownloader.broadcast.DOWNLOADED", uri );

            downloaded.putExtra( "com.weltero.blackm2019.extra.TO_PATH", path );
            // AUTOPLAY is passed through unchanged and defaults to false.
            downloaded.putExtra(
                    "com.weltero.blackm2019.extra.AUTOPLAY",
                    intent.getBooleanExtra( "com.weltero.blackm2019.extra.AUTOPLAY", false )
            );
            sendBroadcast( downloaded );
        } catch( Exception e ) {
            // Removes any partial file. The message is the exception's toString, for example
            // "java.io.IOException: HTTP 404" followed by the server's reason phrase.
            file.delete( );

            Intent error = broadcast( "com.weltero.blackm2019.FileDownloader.broadcast.ERROR", uri );

            error.putExtra( "com.weltero.blackm2019.extra.ERROR_MESSAGE", String.valueOf( e ) );
            sendBroadcast( error );
        }
    }

    /**
     * Every broadcast carries the default category and FROM_URI, so receivers can match on the
     * action and tell transfers apart by URI.
     */
    private Intent broadcast( String action, String uri ) {
        Intent broadcast = new Intent( action );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FROM_URI", uri );
        return broadcast;
    }
}
