/*
 * Reports whether the device has an active, connected network. The static context must be set
 * before isConnected is called.
 */
package com.weltero.blackm2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {
    static Context context;

    public static boolean isConnected( ) {
        ConnectivityManager manager =
                ( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo info = manager.getActiveNetworkInfo( );

        // No active network, shown as null, counts as disconnected.
        return info != null && info.isConnected( );
    }
}
