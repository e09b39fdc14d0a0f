/*
 * Exercises AudioCacheService end to end under Robolectric, with ServiceHost delivering intents
 * and a local HttpServer standing in for the network. The server answers every path with the body
 * "audio of <path>": paths starting /missing get 404, paths ending .html are typed text/html, and
 * paths starting /slow trickle bytes first. The helpers select recorded broadcasts by action and
 * read status changes per URI. Each test checks both the service's in-memory state and the
 * broadcasts it sent.
 */
package com.weltero.blackm2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every intent extra key; tests append the short name, for example EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "com.weltero.blackm2019.extra.";

    /**
     * Counts server hits, so a test can show a cached file was not fetched again; atomic because
     * the server handles requests on its own threads.
     */
    private final AtomicInteger requests = new AtomicInteger( );
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp( ) throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        this.server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        this.server.createContext( "/", exchange -> {
            this.requests.incrementAndGet( );
            String path = exchange.getRequestURI( ).getPath( );
            boolean slow = path.startsWith( "/slow" );

            exchange.getResponseHeaders( ).set( "Content-Type", path.endsWith( ".html" ) ? "text/html; charset=utf-8" : "audio/mpeg" );
            // A length of 0 makes the response chunked, so the client cannot know the body size in
            // advance.
            exchange.sendResponseHeaders( path.startsWith( "/missing" ) ? 404 : 200, 0 );

            try( OutputStream body = exchange.getResponseBody( ) ) {
                // 2000 single bytes 10 ms apart keep a /slow transfer running for about 20
                // seconds, long enough for a cancel to land mid-copy.
                for( int i = 0; slow && i < 2000; i++ ) {
                    body.write( 0 );
                    body.flush( );
                    Thread.sleep( 10 );
                }
                // For base + "a.mp3" the body is "audio of /a.mp3", which
                // downloadFetchesEachFileIntoTheCache rebuilds from the URI.
                body.write( ( "audio of " + path ).getBytes( ) );
            } catch( Exception e ) {
                // the client has hung up
            }
        } );
        this.server.start( );
        this.base = "http://127.0.0.1:" + this.server.getAddress( ).getPort( ) + "/";

        this.host = new ServiceHost( );
        // START must be delivered before service() is called, because the host creates the service
        // on its first intent.
        this.host.send( this.host.intent( "START" ) );
        this.service = this.host.service( );
    }

    @After
    public void tearDown( ) {
        this.server.stop( 0 );
    }

    private void send( String action, String extra, String value ) throws Exception {
        // Delivers the intent and runs the host until no new intents or broadcasts appear, so
        // results can be asserted right after.
        this.host.send( this.host.intent( action ).putExtra( EXTRA + extra, value ) );
    }

    private List< Intent > broadcasts( String action ) {
        List< Intent > found = new ArrayList<>( );

        for( Intent intent : shadowOf( this.host.application ).getBroadcastIntents( ) ) {
            // Only exact full actions match, so AudioCache.broadcast.ERROR never picks up
            // FileDownloader's ERROR.
            if( intent.getAction( ).equals( "com.weltero.blackm2019." + action ) ) {
                found.add( intent );
            }
        }
        return found;
    }

    private Intent last( String action ) {
        List< Intent > found = broadcasts( action );

        // Returns null when no broadcast with that action was sent.
        return found.isEmpty( ) ? null : found.get( found.size( ) - 1 );
    }

    private List< String > statuses( String uri ) {
        List< String > found = new ArrayList<>( );

        for( Intent intent : broadcasts( "AudioCache.broadcast.STATUS_CHANGE" ) ) {
            // Status broadcasts name the URI in FILE and the status as the enum's name, so the
            // result reads like ["QUEUED", "DOWNLOADING"].
            if( uri.equals( intent.getStringExtra( EXTRA + "FILE" ) ) ) {
                found.add( intent.getStringExtra( EXTRA + "STATUS" ) );
            }
        }
        return found;
    }

    private void download( String uri ) throws Exception {
        send( "DOWNLOAD", "FROM_URI", uri );
    }

    @Test
    public void startRegistersReceiversAndStopUnregistersThemAndSavesTheLoadedFile( ) throws Exception {
        String uri = this.base + "a.mp3";
        // Every action and extra in these tests is prefixed with this package name.
        assertEquals( "com.weltero.blackm2019", this.host.application.getPackageName( ) );
        // start.dat does not exist yet, so the load succeeds with an empty cache and start.dat
        // becomes the loaded file.
        send( "LOAD_CACHE", "FILENAME", "start.dat" );
        this.service.setStatus( uri, CacheStatus.DOWNLOADING );

        // A hand-made FileDownloader result, so the test covers the service's receiver without a
        // real transfer.
        Intent downloaded = new Intent( "com.weltero.blackm2019.FileDownloader.broadcast.DOWNLOADED" )
                .addCategory( Intent.CATEGORY_DEFAULT ).putExtra( EXTRA + "FROM_URI", uri );
        this.host.application.sendBroadcast( downloaded );
        this.host.run( );

        // The receiver marked the URI cached and moved its status to DOWNLOADED, which was also
        // broadcast.
        assertTrue( this.service.isCached( uri ) );
        assertEquals( CacheStatus.DOWNLOADED, this.service.getStatus( uri ) );
        assertEquals( "DOWNLOADED", statuses( uri ).get( statuses( uri ).size( ) - 1 ) );

        // After stop the same broadcast must produce no AudioCache DOWNLOADED, which shows the
        // receivers were unregistered.
        this.host.stop( );
        int sent = broadcasts( "AudioCache.broadcast.DOWNLOADED" ).size( );
        this.host.application.sendBroadcast( downloaded );
        this.host.run( );

        assertEquals( sent, broadcasts( "AudioCache.broadcast.DOWNLOADED" ).size( ) );
        // Stopping also wrote the loaded file, start.dat, which is not empty.
        assertTrue( this.host.application.getFileStreamPath( "start.dat" ).length( ) > 0 );
    }

    @Test
    public void boundClientQueriesAndUpdatesTheCacheAndHearsStatusChanges( ) throws Exception {
        // The binder hands back the service itself, so the client calls methods directly instead
        // of sending intents.
        AudioCacheService client = ( ( AudioCacheBinder )this.service.onBind( new Intent( ) ) ).getService( );
        List< String > heard = new ArrayList<>( );
        String uri = this.base + "a.mp3";
        String path = client.generatePath( uri );

        client.setListener( ( changed, status ) -> heard.add( changed + " " + status ) );
        // updateItem notifies once, for DOWNLOADING; the setProgress, setPath and setAvailable
        // calls that follow notify no one.
        client.updateItem( uri, 40, CacheStatus.DOWNLOADING );
        client.setProgress( uri, 50 );
        client.setPath( uri, path );
        client.setAvailable( uri, true );
        // Lets the status broadcast reach the recorded list before statuses reads it.
        this.host.run( );

        assertEquals( List.of( uri + " DOWNLOADING" ), heard );
        assertEquals( List.of( "DOWNLOADING" ), statuses( uri ) );
        assertTrue( client.hasItem( uri ) && client.isCached( uri ) );
        assertEquals( CacheStatus.DOWNLOADING, client.getStatus( uri ) );
        // The later setProgress call replaced the 40 set by updateItem.
        assertEquals( 50, client.getItem( uri ).progress );
        // The generated path lies directly in the cache directory under the URI's file name.
        assertEquals( new File( client.getCacheDirPath( ), client.getFileName( uri ) ).getPath( ), client.getPath( uri ) );
        assertFalse( path.equals( client.generatePath( this.base + "b.mp3" ) ) );

        // Reading an unknown URI must not create it: no item, not cached, NONE and "" come from a
        // throwaway CacheItem.
        assertFalse( client.hasItem( "unknown" ) || client.isCached( "unknown" ) );
        assertEquals( CacheStatus.NONE, client.getStatus( "unknown" ) );
        assertEquals( "", client.getPath( "unknown" ) );
        assertEquals( "", client.getFileName( "unknown" ) );
    }

    @Test
    public void downloadFetchesEachFileIntoTheCache( ) throws Exception {
        String first = this.base + "a.mp3";
        String second = this.base + "b.mp3";

        download( first );
        // The second download asks for autoplay, which must reach the DOWNLOADED broadcast.
        this.host.send( this.host.intent( "DOWNLOAD" ).putExtra( EXTRA + "FROM_URI", second ).putExtra( EXTRA + "AUTOPLAY", true ) );

        for( String uri : new String[]{ first, second } ) {
            assertTrue( this.service.isCached( uri ) );
            // Each URI goes through the full sequence; the host finishes one transfer before the
            // next one starts.
            assertEquals( List.of( "QUEUED", "DOWNLOADING", "DOWNLOADED" ), statuses( uri ) );
            // uri.substring(base.length() - 1) keeps the leading slash: base + "a.mp3" gives
            // "/a.mp3", matching the server body "audio of /a.mp3".
            assertArrayEquals( ( "audio of " + uri.substring( this.base.length( ) - 1 ) ).getBytes( ),
                    Files.readAllBytes( new File( this.service.getPath( uri ) ).toPath( ) ) );
        }

        // Downloads run in order, so the latest DOWNLOADING and DOWNLOADED both belong to the
        // second URI.
        Intent downloading = last( "AudioCache.broadcast.DOWNLOADING" );
        Intent downloaded = last( "AudioCache.broadcast.DOWNLOADED" );
        assertEquals( second, downloading.getStringExtra( EXTRA + "FROM_URI" ) );
        assertEquals( this.service.getPath( second ), downloading.getStringExtra( EXTRA + "TO_PATH" ) );
        assertEquals( second, downloaded.getStringExtra( EXTRA + "FROM_URI" ) );
        assertEquals( this.service.getPath( second ), downloaded.getStringExtra( EXTRA + "TO_PATH" ) );
        assertTrue( downloaded.getBooleanExtra( EXTRA + "AUTOPLAY", false ) );
    }

    @Test
    public void downloadOfAnEmptyUriAnUnacceptablePageOrAFailedRequestIsRefused( ) throws Exception {
        // The .html page is typed text/html and /missing.mp3 answers 404; the test expects each to
        // end in ERROR with no file left behind.
        for( String uri : new String[]{ this.base + "page.html", this.base + "missing.mp3" } ) {
            int errors = broadcasts( "AudioCache.broadcast.ERROR" ).size( );
            download( uri );

            assertEquals( errors + 1, broadcasts( "AudioCache.broadcast.ERROR" ).size( ) );
            assertEquals( CacheStatus.ERROR, this.service.getStatus( uri ) );
            assertFalse( new File( this.service.getPath( uri ) ).exists( ) );
        }

        // An empty URI is refused before anything is queued.
        assertFalse( this.service.enqueueDownload( "", false, false ) );

        // With no active network, enqueueDownload is expected to refuse the request without
        // starting FileDownloader.
        shadowOf( ( ConnectivityManager )this.host.application.getSystemService( Context.CONNECTIVITY_SERVICE ) )
                .setActiveNetworkInfo( null );
        assertFalse( this.service.enqueueDownload( this.base + "a.mp3", false, false ) );
        // enqueueDownload was called directly, without run, so any service it started would still
        // be pending here.
        assertNull( shadowOf( this.host.application ).peekNextStartedService( ) );
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCacheUnlessOverwriteIsSet( ) throws Exception {
        String uri = this.base + "a.mp3";
        download( uri );

        download( uri );

        // The second request never reached the server; the service answered from the cache and set
        // READY.
        assertEquals( 1, this.requests.get( ) );
        assertEquals( CacheStatus.READY, this.service.getStatus( uri ) );
        Intent already = last( "AudioCache.broadcast.ALREADY_IN_CACHE" );
        assertEquals( uri, already.getStringExtra( EXTRA + "FROM_URI" ) );
        assertEquals( this.service.getPath( uri ), already.getStringExtra( EXTRA + "TO_PATH" ) );
        // The default true makes this assertion fail if AUTOPLAY is missing, so it checks that the
        // extra is explicitly false.
        assertFalse( already.getBooleanExtra( EXTRA + "AUTOPLAY", true ) );

        // OVERWRITE forces a new fetch even though the file is cached, so the request count rises
        // to 2.
        this.host.send( this.host.intent( "DOWNLOAD" ).putExtra( EXTRA + "FROM_URI", uri ).putExtra( EXTRA + "OVERWRITE", true ) );

        assertEquals( 2, this.requests.get( ) );
        assertEquals( CacheStatus.DOWNLOADED, this.service.getStatus( uri ) );
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile( ) throws Exception {
        String uri = this.base + "slow.mp3";
        AudioCacheService client = ( ( AudioCacheBinder )this.service.onBind( new Intent( ) ) ).getService( );

        // startService without run, because run would keep going until the whole slow transfer
        // ended about 20 seconds later.
        this.host.application.startService( this.host.intent( "DOWNLOAD" ).putExtra( EXTRA + "FROM_URI", uri ) );
        // Delivers pending intents and polls up to 500 times 10 ms apart, about 5 seconds, until
        // the transfer reports DOWNLOADING.
        for( int i = 0; i < 500 && client.getStatus( uri ) != CacheStatus.DOWNLOADING; i++ ) {
            this.host.deliver( );
            Thread.sleep( 10 );
        }

        long start = System.currentTimeMillis( );
        client.cancelDownload( uri );
        this.host.run( );

        // Finishing well under the 20-second full transfer shows the copy stopped early.
        assertTrue( System.currentTimeMillis( ) - start < 10000 );
        assertEquals( CacheStatus.CANCELLED, client.getStatus( uri ) );
        assertFalse( new File( client.getPath( uri ) ).exists( ) );
    }

    @Test
    public void deleteRemovesTheCachedFileOfThatUriAlone( ) throws Exception {
        String uri = this.base + "a.mp3";
        String other = this.base + "b.mp3";
        download( uri );
        download( other );
        String path = this.service.getPath( uri );

        send( "DELETE", "FROM_URI", uri );
        // Deleting a URI the service does not know sends no DELETED broadcast, so the count below
        // stays 1.
        send( "DELETE", "FROM_URI", this.base + "unknown.mp3" );

        assertFalse( new File( path ).exists( ) );
        assertFalse( this.service.isCached( uri ) );
        assertTrue( this.service.isCached( other ) );
        assertEquals( 1, broadcasts( "AudioCache.broadcast.DELETED" ).size( ) );
        assertEquals( uri, last( "AudioCache.broadcast.DELETED" ).getStringExtra( EXTRA + "FROM_URI" ) );
        assertEquals( path, last( "AudioCache.broadcast.DELETED" ).getStringExtra( EXTRA + "TO_PATH" ) );
    }

    @Test
    public void saveAndLoadKeepTheItemsAndAnUnreadableFileIsAnError( ) throws Exception {
        String first = this.base + "a.mp3";
        String second = this.base + "b.mp3";
        // Items are set by hand, so the save covers path, availability and two different statuses.
        this.service.setPath( first, "/music/a" );
        this.service.setAvailable( first, true );
        this.service.setStatus( first, CacheStatus.DOWNLOADED );
        this.service.setStatus( second, CacheStatus.ERROR );

        send( "SAVE_CACHE", "FILENAME", "saved.dat" );
        assertEquals( "saved.dat", last( "AudioCache.broadcast.SAVED" ).getStringExtra( EXTRA + "FILENAME" ) );

        // Restarting creates a new service instance, so the values checked next can only come from
        // the saved file.
        this.host.stop( );
        this.host.send( this.host.intent( "START" ) );
        AudioCacheService loaded = this.host.service( );
        send( "LOAD_CACHE", "FILENAME", "saved.dat" );

        assertEquals( "saved.dat", last( "AudioCache.broadcast.LOADED" ).getStringExtra( EXTRA + "FILENAME" ) );
        assertTrue( loaded.isCached( first ) );
        assertEquals( "/music/a", loaded.getPath( first ) );
        assertEquals( CacheStatus.DOWNLOADED, loaded.getStatus( first ) );
        assertEquals( CacheStatus.ERROR, loaded.getStatus( second ) );
        // After a load, status changes must still be broadcast, so the loaded map needs a listener
        // again.
        loaded.setStatus( second, CacheStatus.QUEUED );
        this.host.run( );
        assertEquals( "QUEUED", statuses( second ).get( statuses( second ).size( ) - 1 ) );

        // Garbage under this name, read when LOAD_CACHE has no FILENAME, must fail to deserialize.
        try( FileOutputStream garbage = this.host.application.openFileOutput( "com.weltero.blackm2019_cache.dat", 0 ) ) {
            garbage.write( "not a cache".getBytes( ) );
        }
        int errors = broadcasts( "AudioCache.broadcast.ERROR" ).size( );
        this.host.send( this.host.intent( "LOAD_CACHE" ) );

        assertEquals( errors + 1, broadcasts( "AudioCache.broadcast.ERROR" ).size( ) );
        // The failed load leaves the cache in memory untouched.
        assertEquals( CacheStatus.QUEUED, loaded.getStatus( second ) );
    }

    @Test
    public void selectFileSavesTheLoadedFileBeforeLoadingAnother( ) throws Exception {
        String uri = this.base + "a.mp3";
        // Each selectFile queues its work, so run is needed before the next step sees the result.
        this.service.selectFile( "one.dat" );
        this.host.run( );
        this.service.setStatus( uri, CacheStatus.DOWNLOADED );

        this.service.selectFile( "two.dat" );
        this.host.run( );

        Intent saved = last( "AudioCache.broadcast.SAVED" );
        Intent loaded = last( "AudioCache.broadcast.LOADED" );
        List< Intent > all = shadowOf( this.host.application ).getBroadcastIntents( );
        assertEquals( "one.dat", saved.getStringExtra( EXTRA + "FILENAME" ) );
        assertEquals( "two.dat", loaded.getStringExtra( EXTRA + "FILENAME" ) );
        // The old file is saved before the new one is loaded, which the order of the two
        // broadcasts shows.
        assertTrue( all.indexOf( saved ) < all.indexOf( loaded ) );
        // two.dat did not exist, so the item set under one.dat is gone.
        assertFalse( this.service.hasItem( uri ) );

        this.host.stop( );
        // Stopping saves the currently loaded file, two.dat.
        assertTrue( this.host.application.getFileStreamPath( "two.dat" ).exists( ) );
    }
}
