/*
 * Keeps an in-memory audio cache map inside an Android service and coordinates downloading,
 * deleting, saving and loading through other services and broadcasts. Clients either start the
 * service with action intents or bind to it. Store queries are forwarded to the current cache
 * object, while work is handed to the downloader, saver and loader services. Three nested
 * receivers, registered in onCreate and unregistered in onDestroy, turn those services' result
 * broadcasts into cache status changes and AudioCache broadcasts for clients. Switching cache
 * files is sequenced: the current file is saved first, and the pending file is loaded only after
 * that save succeeds, is cancelled or fails.
 */
package com.weltero.blackm2019;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the store interface only by delegating to cache, so bound clients and the receivers
 * below see the same entries whether cache is the map built at construction or one delivered by a
 * later load.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Every query and update is forwarded to this store. It starts as a fresh map and is replaced
     * wholesale when a LOADED result arrives. onDestroy sets it to null, which is why each
     * forwarding method checks for null and falls back to a neutral value.
     */
    AudioCacheStore cache;

    /**
     * Only written by setListener and never handed to cache, which gets its own listener in
     * onCreate and in the loader receiver.
     */
    CacheListener listener;

    /**
     * Name of the file the current cache came from, empty until a load completes. selectFile
     * compares against it, and onDestroy saves back to it.
     */
    String loadedFileName = "";
    /**
     * File to load once the save of the current file has finished. An empty string means nothing
     * is waiting.
     */
    String pendingFileName = "";
    /**
     * Name of the save in flight, or empty. saveCache refuses to start a second save under the
     * same name while it is set, and the saver receiver ignores results whose name does not match.
     */
    String savingFileName;
    /**
     * Same role as savingFileName, but for the loader: it blocks duplicate loads and filters stale
     * loader results.
     */
    String loadingFileName;

    /**
     * Set when a save or load starts and cleared by the matching receiver or by onDestroy.
     */
    boolean saving;
    boolean loading;


    public AudioCacheService() {
        super( );

        // Gives the instance a usable map before onCreate runs. onCreate re-checks it anyway.
        this.cache = new AudioCacheMap( );
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return new AudioCacheBinder( this );
    }

    @Override
    public void onCreate( ) {
        // Hands NetworkState the application context rather than the service, ahead of the
        // NetworkState.isConnected call in enqueueDownload.
        NetworkState.context = getApplicationContext( );

        /*
         * Check for cache's initialization
         */
        if( cache == null || cache == AudioCacheMap.EMPTY ) {
            // The comparison with AudioCacheMap.EMPTY is by reference, so only that shared
            // instance, or null, is swapped for a new map.
            cache = new AudioCacheMap( );
        }

        // Must run after the map is settled above, otherwise the listener would sit on a map about
        // to be discarded.
        this.cache.setListener( new ServiceCacheListener( this ) );

        /*
         * DownloaderReceiver
         * ---------------------------------------------------------------------
         */
        if( downloaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.weltero.blackm2019.FileDownloader.broadcast.DOWNLOADED" );

            intentFilter.addAction( "com.weltero.blackm2019.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.weltero.blackm2019.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.weltero.blackm2019.FileDownloader.broadcast.ERROR" );

            // A broadcast that carries CATEGORY_DEFAULT matches a filter only if the filter lists
            // that category too, so every filter here adds it.
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            this.downloaderReceiver = new FileDownloaderReceiver( this );
            if( this.downloaderReceiver != null ) {
                registerReceiver( this.downloaderReceiver, intentFilter );
            }
        }

        /*
         * SaverReceiver
         * ---------------------------------------------------------------------
         */
        if( this.saverReceiver == null ) {
            IntentFilter intentFilter =
                    new IntentFilter( "com.weltero.blackm2019.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction( "com.weltero.blackm2019.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction( "com.weltero.blackm2019.AudioCacheSaver.broadcast.ERROR" );

            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            this.saverReceiver = new AudioCacheSaverReceiver( this );
            if( this.saverReceiver != null ) {
                registerReceiver( this.saverReceiver, intentFilter );

                // Starts with no save in flight, so the saveCache guard compares against an empty
                // name rather than null.
                this.saving = false;
                this.savingFileName = "";
            }
        }

        /*
         * LoaderReceiver
         * ---------------------------------------------------------------------
         */
        if( this.loaderReceiver == null ) {
            IntentFilter intentFilter =
                    new IntentFilter( "com.weltero.blackm2019.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction( "com.weltero.blackm2019.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.weltero.blackm2019.AudioCacheLoader.broadcast.ERROR" );

            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            this.loaderReceiver = new AudioCacheLoaderReceiver( this );
            if( this.loaderReceiver != null ) {
                registerReceiver( this.loaderReceiver, intentFilter );

                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // One branch per action string; START and SET_ITEM change nothing but still bring the
        // service up.
        String action = intent.getAction( );

        if( action.equals ( "com.weltero.blackm2019.AudioCache.action.START" ) ) {
            // nothing to do
        } else if( action.equals( "com.weltero.blackm2019.AudioCache.action.SAVE_CACHE" ) ) {
            String filename = intent.getStringExtra( "com.weltero.blackm2019.extra.FILENAME" );

            if( filename == null || filename.length( ) == 0 ) {
                // A missing or empty FILENAME extra falls back to the default cache file, so
                // SAVE_CACHE with no extras still writes somewhere.
                filename = "com.weltero.blackm2019_cache.dat";
            }

            this.saveCache( filename );
        } else if( action.equals( "com.weltero.blackm2019.AudioCache.action.LOAD_CACHE" ) ) {
            String filename = intent.getStringExtra( "com.weltero.blackm2019.extra.FILENAME" );

            if( filename == null || filename.length( ) == 0 ) {
                filename = "com.weltero.blackm2019_cache.dat";
            }

            this.loadCache( filename );
        } else if( action.equals( "com.weltero.blackm2019.AudioCache.action.SET_ITEM" ) ) {
            // nothing to do
        } else if( action.equals( "com.weltero.blackm2019.AudioCache.action.DOWNLOAD" ) ) {
            // Missing extras read as null or false. A null FROM_URI is then rejected inside
            // enqueueDownload, which returns false.
            this.enqueueDownload(
                    intent.getStringExtra( "com.weltero.blackm2019.extra.FROM_URI" ),
                    intent.getBooleanExtra( "com.weltero.blackm2019.extra.OVERWRITE", false ),
                    intent.getBooleanExtra( "com.weltero.blackm2019.extra.AUTOPLAY", false )
            );
        } else if( action.equals( "com.weltero.blackm2019.AudioCache.action.DELETE" ) ) {
            this.deleteCachedFile(
                    intent.getStringExtra( "com.weltero.blackm2019.extra.FROM_URI" )
            );
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onDestroy( ) {
        // Receivers are unregistered before cache is cleared, so no late downloader, saver or
        // loader result can reach a service whose cache is null.
        if( this.downloaderReceiver != null ) {
            unregisterReceiver( this.downloaderReceiver );
            this.downloaderReceiver = null;
        }

        if( this.saverReceiver != null ) {
            unregisterReceiver( this.saverReceiver );
            this.saverReceiver = null;


            this.saving = false;
            // Clearing savingFileName before the final saveCache means a save of the same name
            // already in flight does not block this last one.
            this.savingFileName = "";
        }

        if( this.loaderReceiver != null ) {
            unregisterReceiver( this.loaderReceiver );
            this.loaderReceiver = null;

            this.loading = false;
            this.loadingFileName = "";
        }

        // Does nothing when no file was ever loaded, because saveCache rejects an empty name.
        saveCache( this.loadedFileName );

        if( this.cache != null ) {

            // Detaches the listener, so an object that still holds the map after this point does
            // not call back into this service.
            this.cache.setListener( null );
        }

        this.cache = null;
    }

    /**
     * Starts the saver service with the whole cache in the intent. Calling saveCache("a.dat")
     * twice in a row starts only one saver: the second call sees savingFileName equal to "a.dat"
     * until a SAVED, CANCELLED or ERROR result for that name clears it.
     */
    private void saveCache( String filename ) {
        if(
                filename != null && filename.length( ) > 0
                && this.cache != null
                && ! filename.equals( this.savingFileName )
        ) {
            Intent service = new Intent( this, AudioCacheSaver.class );

            // The cast throws ClassCastException for any store that is not an AudioCacheMap; every
            // map assigned in this class is one.
            service.putExtra( "com.weltero.blackm2019.extra.AUDIO_CACHE", ( AudioCacheMap )this.cache );
            service.putExtra( "com.weltero.blackm2019.extra.FILENAME", filename );

            this.saving = true;
            this.savingFileName = filename;

            startService( service );
        }
    }

    /**
     * Starts the loader service for the named file. The result arrives later through
     * AudioCacheLoaderReceiver, and cache stays unchanged until then.
     */
    final void loadCache( String filename ) {
        if(
                filename != null && filename.length( ) > 0
                && this.cache != null
                && ! filename.equals( this.loadingFileName )
        ) {
            // Only the file name is sent. The loaded map comes back in the LOADED broadcast.
            Intent service = new Intent( this, AudioCacheLoader.class );

            service.putExtra( "com.weltero.blackm2019.extra.FILENAME", filename );

            this.loading = true;
            this.loadingFileName = filename;

            startService( service );

            // A load started directly for the pending file satisfies the pending request, so it is
            // dropped here.
            if( filename.equals( this.pendingFileName ) ) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Each query below forwards to cache and returns false, an empty string, CacheStatus.NONE or
     * an empty item once cache is null after onDestroy.
     */
    @Override
    public final boolean hasItem( String uri ) {
        if( this.cache != null ) {
            return this.cache.hasItem( uri );
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached( String uri ) {
        if( this.cache != null ) {
            return this.cache.isCached( uri );
        } else {
            return false;
        }
    }

    @Override
    public final String getCacheDirPath( ) {
        return this.cache != null ? this.cache.getCacheDirPath( ) : "";
    }

    @Override
    public final CacheStatus getStatus( String uri ) {
        if( this.cache != null ) {
            return this.cache.getStatus( uri );
        } else {
            return CacheStatus.NONE;
        }
    }

    @Override
    public final String getPath( String uri ) {
        if( this.cache != null ) {
            return this.cache.getPath( uri );
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName( String uri ) {
        if( this.cache != null ) {
            return this.cache.getFileName( uri );
        } else {
            return "";
        }
    }

    @Override
    public final CacheItem getItem( String uri ) {
        if( this.cache != null ) {
            return this.cache.getItem( uri );
        } else {
            return CacheItem.empty( );
        }
    }

    @Override
    public final String generatePath( String uri ) {
        if( this.cache != null ) {
            return this.cache.generatePath( uri );
        } else {
            return "";
        }
    }

    /**
     * Stores the listener on the service only. The cache keeps the listener given in onCreate or
     * on load.
     */
    @Override
    public final void setListener( CacheListener listener ) {
        this.listener = listener;
    }

    /**
     * Each update below forwards to cache and is silently dropped when cache is null.
     */
    @Override
    public final void setProgress( String uri, int amount ) {
        if( this.cache != null ) {
            this.cache.setProgress( uri, amount );
        }
    }

    @Override
    public final void updateItem( String uri, int percent, CacheStatus status ) {
        if( this.cache != null ) {
            this.cache.updateItem( uri, percent, status );
        }
    }

    @Override
    public final void setStatus( String uri, CacheStatus status ) {
        if( this.cache != null ) {
            this.cache.setStatus( uri, status );
        }
    }

    @Override
    public final void setPath( String uri, String path ) {
        if( this.cache != null ) {
            this.cache.setPath( uri, path );
        }
    }

    /**
     * Each broadcast helper sends an implicit broadcast tagged with CATEGORY_DEFAULT, so client
     * filters must list that category to match.
     */
    final void broadcastDownloading( String uri, String path ) {
        Intent broadcast = new Intent( );

        broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.DOWNLOADING" );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FROM_URI", uri );
        broadcast.putExtra( "com.weltero.blackm2019.extra.TO_PATH", path );

        sendBroadcast( broadcast );
    }

    final void broadcastDownloaded( String uri, String path, boolean autoplay ) {
        Intent broadcast = new Intent( );

        broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.DOWNLOADED" );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FROM_URI", uri );
        broadcast.putExtra( "com.weltero.blackm2019.extra.TO_PATH", path );
        broadcast.putExtra( "com.weltero.blackm2019.extra.AUTOPLAY", autoplay );
        sendBroadcast( broadcast );
    }

    final void broadcastDeleted( String uri, String path ) {
        Intent broadcast = new Intent( );

        broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.DELETED" );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FROM_URI", uri );
        broadcast.putExtra( "com.weltero.blackm2019.extra.TO_PATH", path );
        sendBroadcast( broadcast );
    }

    /**
     * Carries both the message and the URI under FILE, unlike broadcastGenericError, which carries
     * no message.
     */
    final void broadcastErrorMessage( String uri, String message ) {
        Intent broadcast = new Intent( );

        broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.ERROR" );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.ERROR_MESSAGE", message );
        broadcast.putExtra( "com.weltero.blackm2019.extra.FILE", uri );
        sendBroadcast( broadcast );
    }

    /**
     * Sends FILE as an empty string and no ERROR_MESSAGE extra, for failures not tied to one URI.
     */
    final void broadcastGenericError( ) {
        Intent broadcast = new Intent( );

        broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.ERROR" );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FILE", "" );
        sendBroadcast( broadcast );
    }

    final void broadcastSaved( String filename ) {
        Intent broadcast = new Intent( );

        broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.SAVED" );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FILENAME", filename );
        sendBroadcast( broadcast );
    }

    final void broadcastCancelled( String filename ) {
        Intent broadcast = new Intent( );

        broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.CANCELLED" );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FILENAME", filename );
        sendBroadcast( broadcast );
    }

    final void broadcastErrorForFile( String filename ) {
        Intent broadcast = new Intent( );

        broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.ERROR" );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FILE", filename );
        sendBroadcast( broadcast );
    }

    /**
     * Sends the enum constant's name as a string, so receivers can rebuild it with
     * CacheStatus.valueOf. A null status throws here.
     */
    final void broadcastStatusChange( String uri, CacheStatus status ) {
        Intent broadcast = new Intent( );

        broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.STATUS_CHANGE" );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.STATUS", status.name( ) );
        broadcast.putExtra( "com.weltero.blackm2019.extra.FILE", uri );
        sendBroadcast( broadcast );
    }

    final void broadcastLoaded( String filename ) {
        Intent broadcast = new Intent( );

        broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.LOADED" );

        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( "com.weltero.blackm2019.extra.FILENAME", filename );
        sendBroadcast( broadcast );
    }

    @Override
    public final void setAvailable( String uri, boolean available ) {
        if( this.cache != null ) {
            this.cache.setAvailable( uri, available );
        }
    }

    /**
     * Returns true when the entry is already usable or a download has been started. It returns
     * false for a null or empty URI, a null cache, or no connectivity. For example, with overwrite
     * false, an entry that isCached and whose file exists becomes READY and ALREADY_IN_CACHE is
     * sent with no download. If that file has been deleted on disk, control falls through and the
     * file is downloaded again to a new path.
     */
    public final boolean enqueueDownload(
            String uri, boolean overwrite, boolean autoplay
    ) {
        if(
                this.cache != null
                && uri != null && uri.length( ) > 0
        ) {
            if( ! overwrite && this.cache.isCached( uri ) ) {
                String path = this.cache.getPath( uri );

                if( new File( path ).exists( ) ) {
                    this.cache.setStatus( uri, CacheStatus.READY );

                    Intent broadcast = new Intent( );

                    broadcast.setAction( "com.weltero.blackm2019.AudioCache.broadcast.ALREADY_IN_CACHE" );

                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                    broadcast.putExtra( "com.weltero.blackm2019.extra.FROM_URI", uri );
                    broadcast.putExtra( "com.weltero.blackm2019.extra.TO_PATH", path );
                    broadcast.putExtra( "com.weltero.blackm2019.extra.AUTOPLAY", autoplay );
                    sendBroadcast( broadcast );

                    return true;
                }
            }

            // When offline, nothing is queued and the entry's status is left as it was.
            if( NetworkState.isConnected( ) ) {

                // QUEUED is set before the downloader starts. DOWNLOADING comes later, from
                // FileDownloaderReceiver, when the downloader reports progress.
                this.cache.setStatus( uri, CacheStatus.QUEUED );

                /*
                 * Ensure the existence of the cache directory
                 */
                File cacheDir = new File( this.cache.getCacheDirPath( ) );
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists, which is the normal case.
                cacheDir.mkdirs( );

                /*
                 * Initialise download
                 */
                String path = cache.generatePath( uri );
                cache.setPath( uri, path );

                Intent downloader = new Intent( this, FileDownloader.class );

                downloader.putExtra( "com.weltero.blackm2019.extra.FROM_URI", uri );
                downloader.putExtra( "com.weltero.blackm2019.extra.TO_PATH", cache.getPath( uri ) );

                // The accept header and the list of unacceptable MIME types are passed to
                // FileDownloader as extras for it to apply.
                downloader.putExtra( "com.weltero.blackm2019.extra.ACCEPT_HEADER", "audio/*" );

                downloader.putExtra( "com.weltero.blackm2019.extra.AUTOPLAY", autoplay );
                downloader.putExtra( "com.weltero.blackm2019.extra.OVERWRITE", overwrite );

                ArrayList< String > mimeTypes = new ArrayList< String >( );

                mimeTypes.add( "text/html" );

                downloader.putStringArrayListExtra(
                        "com.weltero.blackm2019.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes
                );

                startService( downloader );

                return true;
            }
        }

        return false;
    }

    /**
     * Only an entry in DOWNLOADING state gets a cancel request. A QUEUED entry is left alone by
     * this method.
     */
    public final void cancelDownload( String uri ) {
        if(
                this.cache != null
                && uri != null && uri.length( ) > 0
        ) {
            CacheStatus status = this.cache.getStatus( uri );

            if( status == CacheStatus.DOWNLOADING ) {
                // Cancellation goes through startService with a CANCEL action. The resulting
                // CANCELLED broadcast sets the status in FileDownloaderReceiver.
                Intent cancel = new Intent( this, FileDownloader.class ).setAction( "com.weltero.blackm2019.FileDownloader.action.CANCEL" );

                cancel.putExtra( "com.weltero.blackm2019.extra.FROM_URI", uri );

                startService( cancel );
            }
        }
    }

    /**
     * Returns true for any entry that isCached, even when its path is empty and nothing is done,
     * and false otherwise. An existing file is removed asynchronously by DeleteFileTask, with
     * DeleteCallback receiving the URI and path. A file already missing from disk is handled at
     * once by marking the entry unavailable and READY.
     */
    public final boolean deleteCachedFile( String uri ) {
        if(
                this.cache != null
                && uri != null && uri.length( ) > 0
        ) {
            if( this.cache.isCached( uri ) ) {
                String path = this.cache.getPath( uri );

                if( path != null && path.length( ) > 0 ) {
                    if( new File( path ).exists( ) ) {

                        DeleteFileTask deleter =
                                new DeleteFileTask(
                                        new DeleteCallback(
                                                this, uri, path
                                        )
                                );

                        deleter.execute( path );
                    } else {
                        this.cache.setAvailable( uri, false );
                        this.cache.setStatus(
                                uri, CacheStatus.READY
                        );
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Switches the cache file. With nothing loaded yet, "b.dat" is loaded at once. With "a.dat"
     * loaded, "b.dat" becomes pending and "a.dat" is saved first; the saver receiver then loads
     * "b.dat". Selecting "a.dat" again just clears any pending switch.
     */
    public final void selectFile( String filename ) {
        if( filename != null && filename.length( ) > 0 ) {
            if( this.loadedFileName == null
                    || this.loadedFileName.length( ) == 0
            ) {
                loadCache( filename );
            } else if( ! filename.equals( this.loadedFileName ) ) {
                this.pendingFileName = filename;

                saveCache( this.loadedFileName );
            } else {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Turns FileDownloader result broadcasts into cache status changes and AudioCache broadcasts,
     * but only for URIs that already have a cache entry. Its direct use of service.cache depends
     * on onDestroy unregistering it before cache is set to null.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;


        public FileDownloaderReceiver(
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
                String uri = intent.getStringExtra( "com.weltero.blackm2019.extra.FROM_URI");

                if( uri != null && uri.length( ) > 0 ) {
                    if( this.service.cache.hasItem( uri ) ) {
                        String path = intent.getStringExtra( "com.weltero.blackm2019.extra.TO_PATH");

                        this.service.cache.setStatus(
                                uri, CacheStatus.DOWNLOADING
                        );

                        this.service.broadcastDownloading( uri, path );
                    }
                }
            }

            if( "com.weltero.blackm2019.FileDownloader.broadcast.DOWNLOADED".equals ( action ) ) {
                String uri = intent.getStringExtra( "com.weltero.blackm2019.extra.FROM_URI");

                if( uri != null && uri.length( ) > 0 ) {
                    if( this.service.cache.hasItem( uri ) ) {
                        String path = intent.getStringExtra( "com.weltero.blackm2019.extra.TO_PATH");

                        // The entry is marked available before its status becomes DOWNLOADED, so a
                        // listener reacting to the status change sees it as available.
                        this.service.cache.setAvailable( uri, true );

                        this.service.cache.setStatus(
                                uri, CacheStatus.DOWNLOADED
                        );

                        boolean autoplay = intent.getBooleanExtra(
                                "com.weltero.blackm2019.extra.AUTOPLAY", false
                        );

                        this.service.broadcastDownloaded( uri, path, autoplay );
                    }
                }
            } else if( "com.weltero.blackm2019.FileDownloader.broadcast.CANCELLED".equals ( action ) ) {
                String uri = intent.getStringExtra( "com.weltero.blackm2019.extra.FROM_URI");

                if( uri != null && uri.length( ) > 0 ) {
                    if( this.service.cache.hasItem( uri ) ) {
                        // A cancelled download only changes status and sends no AudioCache
                        // broadcast of its own.
                        this.service.cache.setStatus(
                                uri, CacheStatus.CANCELLED
                        );
                    }
                }
            } else if( "com.weltero.blackm2019.FileDownloader.broadcast.ERROR".equals ( action ) ) {
                String uri = intent.getStringExtra( "com.weltero.blackm2019.extra.FROM_URI");

                if( uri != null && uri.length( ) > 0 ) {
                    if( this.service.cache.hasItem( uri ) ) {
                        this.service.cache.setStatus(
                                uri, CacheStatus.ERROR
                        );

                        // An ERROR result always leads to an AudioCache ERROR broadcast. Whether
                        // it is the generic form depends on the downloader supplying a non-empty
                        // message.
                        String error = intent.getStringExtra( "com.weltero.blackm2019.extra.ERROR_MESSAGE" );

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

    /**
     * Handles saver results for the save in flight only; results with any other file name are
     * ignored. SAVED, CANCELLED and ERROR all clear the in-flight save and then start the pending
     * load, so a selectFile switch goes ahead even when saving failed.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.weltero.blackm2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");
                if (
                        filename != null
                                && filename.equals(service.savingFileName)
                ) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFileName = "";

                    if (
                            service.pendingFileName != null
                                    && service.pendingFileName.length() > 0
                    ) {
                        // loadCache already clears pendingFileName when it starts that load. The
                        // explicit clear also drops the request when loadCache refuses it, for
                        // example because the same name is already loading.
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            } else if ("com.weltero.blackm2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");

                if (
                        filename != null
                                && filename.equals(service.savingFileName)
                ) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFileName = "";

                    if (
                            service.pendingFileName != null
                                    && service.pendingFileName.length() > 0
                    ) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            } else if ("com.weltero.blackm2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");

                if (
                        filename != null
                                && filename.equals(service.savingFileName)
                ) {
                    service.broadcastGenericError();

                    service.saving = false;
                    service.savingFileName = "";

                    if (
                            service.pendingFileName != null
                                    && service.pendingFileName.length() > 0
                    ) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for the load in flight only. LOADED swaps in the map from the
     * broadcast as the new cache. CANCELLED and ERROR leave the old cache and loadedFileName
     * untouched.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();

            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.weltero.blackm2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");

                if (
                        filename != null
                                && filename.equals(service.loadingFileName)
                ) {
                    service.loadedFileName = filename;
                    // Replaces the whole store, so entries and statuses held only in the previous
                    // map are dropped from here on.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.weltero.blackm2019.extra.AUDIO_CACHE");

                    if (filename.equals(service.pendingFileName)) {
                        service.pendingFileName = "";
                    }

                    // The loaded map is a different object from the one given a listener in
                    // onCreate, so it gets its own listener here.
                    service.cache.setListener(
                            new LoaderCacheListener(this)
                    );

                    service.broadcastLoaded(filename);

                    // Cleared only after broadcastLoaded, so a loadCache for the same name made
                    // while that broadcast is being sent is still refused as a duplicate.
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.weltero.blackm2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");

                if (
                        filename != null
                                && filename.equals(service.loadingFileName)
                ) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.weltero.blackm2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.weltero.blackm2019.extra.FILENAME");

                if (
                        filename != null
                                && filename.equals(service.loadingFileName)
                ) {
                    service.broadcastGenericError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }
}
