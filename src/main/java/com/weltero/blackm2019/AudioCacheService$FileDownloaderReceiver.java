package com.weltero.blackm2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;


    public AudioCacheService$FileDownloaderReceiver(
            AudioCacheService service
    ) {
        super( );

        this.service = service;
    }

    @Override
    public void onReceive(
            final Context context, Intent intent
    ) {
        String action = intent.getAction( );

        if( "com.weltero.blackm2019.FileDownloader.broadcast.DOWNLOADING".equals ( action ) ) {
            String uri = intent.getStringExtra( "com.weltero.blackm2019.extra" + "" + ".FROM_URI");

            if( uri != null && uri.length( ) > 0 ) {
                if( this.service.cache.hasItem( uri ) ) {
                    String path = intent.getStringExtra( "com.weltero.blackm2019.extra" + "" + ".TO_PATH");

                    this.service.cache.setStatus(
                            uri, CacheStatus.DOWNLOADING
                    );

                    this.service.broadcastDownloading( uri, path );
                }
            }
        }

        if( "com.weltero.blackm2019.FileDownloader.broadcast.DOWNLOADED".equals ( action ) ) {
            String uri = intent.getStringExtra( "com.weltero.blackm2019.extra" + "" + ".FROM_URI");

            if( uri != null && uri.length( ) > 0 ) {
                if( this.service.cache.hasItem( uri ) ) {
                    String path = intent.getStringExtra( "com.weltero.blackm2019.extra" + "" + ".TO_PATH");

                    this.service.cache.setAvailable( uri, true );

                    this.service.cache.setStatus(
                            uri, CacheStatus.DOWNLOADED
                    );

                    boolean autoplay = intent.getBooleanExtra(
                            "com.weltero.blackm2019.extra" + "" + ".AUTOPLAY", false
                    );

                    this.service.broadcastDownloaded( uri, path, autoplay );
                }
            }
        } else if( "com.weltero.blackm2019.FileDownloader.broadcast.CANCELLED".equals ( action ) ) {
            String uri = intent.getStringExtra( "com.weltero.blackm2019.extra" + "" + ".FROM_URI");

            if( uri != null && uri.length( ) > 0 ) {
                if( this.service.cache.hasItem( uri ) ) {
                    this.service.cache.setStatus(
                            uri, CacheStatus.CANCELLED
                    );
                }
            }
        } else if( "com.weltero.blackm2019.FileDownloader.broadcast.ERROR".equals ( action ) ) {
            String uri = intent.getStringExtra( "com.weltero.blackm2019.extra" + "" + ".FROM_URI");

            if( uri != null && uri.length( ) > 0 ) {
                if( this.service.cache.hasItem( uri ) ) {
                    this.service.cache.setStatus(
                            uri, CacheStatus.ERROR
                    );

                    String error = intent.getStringExtra( "com.weltero.blackm2019.extra" + "" + ".ERROR_MESSAGE" );

                    if( error != null && error.length( ) > 0 ) {
                        this.service.broadcastErrorForFile( error );
                    } else {
                        this.service.broadcastGenericError( );
                    }
                }
            }
        }
    }
}
