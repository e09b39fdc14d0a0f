/*
 * Sends intents to AudioCacheService and drives everything they trigger until the app is quiet.
 * send starts one intent and then calls run. deliver creates or reuses one service controller per
 * class and passes each pending intent to it. run repeats the delivery, the idling of loopers and
 * the draining of the AsyncTask queue while any pass adds a delivered intent or a broadcast. stop
 * destroys the service and runs once more so its shutdown work finishes.
 */
package com.weltero.blackm2019;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/*
 * Test helper that plays the host's part which Robolectric leaves out: it hands each intent
 * that the app passes to startService (parcelled, as Android sends it) to its service, one
 * instance a service class, and runs the loopers and AsyncTask's executor until nothing is
 * left to do. Used by the tests and by AudioCacheExample.
 */
public class ServiceHost {
    final Application application = RuntimeEnvironment.getApplication( );
    /**
     * Keyed by component class name, so every intent for a class reaches the same instance until
     * stop removes it.
     */
    final Map< String, ServiceController< ? extends Service > > services = new HashMap<>( );
    /**
     * Counts delivered intents; it also supplies increasing start ids and is part of run's
     * progress measure.
     */
    private int delivered;

    Intent intent( String action ) {
        return new Intent( this.application, AudioCacheService.class )
                .setAction( "com.weltero.blackm2019.AudioCache.action." + action );
    }

    AudioCacheService service( ) {
        return ( AudioCacheService )this.services.get( AudioCacheService.class.getName( ) ).get( );
    }

    void send( Intent intent ) throws Exception {
        this.application.startService( intent );
        run( );
    }

    @SuppressWarnings( "unchecked" )
    void deliver( ) throws Exception {
        Intent started;

        while( ( started = shadowOf( this.application ).getNextStartedService( ) ) != null ) {
            // The round trip through a Parcel makes Parcelable extras such as AudioCacheMap go
            // through writeToParcel and CREATOR.
            Parcel parcel = Parcel.obtain( );
            started.writeToParcel( parcel, 0 );
            parcel.setDataPosition( 0 );
            Intent intent = Intent.CREATOR.createFromParcel( parcel );
            // Without the app's class loader, the Parcelable extras could not be rebuilt when the
            // service reads them.
            intent.setExtrasClassLoader( getClass( ).getClassLoader( ) );
            parcel.recycle( );

            String name = intent.getComponent( ).getClassName( );
            ServiceController< ? extends Service > controller = this.services.get( name );

            if( controller == null ) {
                // The first intent for a class builds and creates its service; later ones reuse
                // it.
                controller = Robolectric.buildService( ( Class< Service > )Class.forName( name ), intent ).create( );
                this.services.put( name, controller );
            }

            controller.withIntent( intent ).startCommand( 0, ++this.delivered );
        }

        shadowOf( getMainLooper( ) ).idle( );
    }

    void run( ) throws Exception {
        int seen;

        do {
            // A pass that delivers nothing and sends no broadcast ends the loop. For example, a
            // DOWNLOAD pass starts FileDownloader, whose broadcasts force another pass; the pass
            // after that sees no change and stops.
            seen = this.delivered + shadowOf( this.application ).getBroadcastIntents( ).size( );
            deliver( );

            for( Looper looper : ShadowLooper.getAllLoopers( ) ) {
                shadowOf( looper ).idle( );
            }

            // SERIAL_EXECUTOR runs tasks one at a time, so waiting on this empty task means every
            // AsyncTask queued before it, such as DeleteFileTask, has finished.
            FutureTask< Void > flush = new FutureTask<>( ( ) -> null );
            AsyncTask.SERIAL_EXECUTOR.execute( flush );
            flush.get( );

            // Runs the onPostExecute callbacks those tasks posted to the main looper.
            shadowOf( getMainLooper( ) ).idle( );
        } while( seen != this.delivered + shadowOf( this.application ).getBroadcastIntents( ).size( ) );
    }

    void stop( ) throws Exception {
        // Removal means the next START builds a fresh instance; the following run completes work
        // begun in onDestroy, such as saving the loaded file.
        this.services.remove( AudioCacheService.class.getName( ) ).destroy( );
        run( );
    }
}
