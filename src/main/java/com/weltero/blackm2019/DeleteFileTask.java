/*
 * Deletes the given files off the main thread and hands DeleteCallback one result: true only if
 * every deletion succeeded.
 */
package com.weltero.blackm2019;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask extends AsyncTask< String, Void, Boolean > {
    private final DeleteCallback callback;

    public DeleteFileTask( DeleteCallback callback ) {
        super( );

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground( String... paths ) {
        boolean deleted = true;

        for( String path : paths ) {
            // The non-short-circuit &= still tries every path after a failure; with no paths the
            // result stays true.
            deleted &= new File( path ).delete( );
        }

        return deleted;
    }

    @Override
    protected void onPostExecute( Boolean deleted ) {
        this.callback.onDeleted( deleted );
    }
}
