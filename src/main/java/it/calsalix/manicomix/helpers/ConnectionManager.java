/*
 * Reports network state from ConnectivityManager: whether Wi-Fi or mobile data is usable, and
 * whether Wi-Fi is connected or still connecting.
 */
package it.calsalix.manicomix.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionManager {
	
	private Context context;
	
	public ConnectionManager(Context _context) {
		this.context = _context;
	}
	
	public boolean isAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean available = false;
		
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if (wifiInfo != null) {
    		// Each present network counts only if it is both connected and available; either one
    		// is enough for true, and a missing network type is skipped.
    		available |= (wifiInfo.isConnected() & wifiInfo.isAvailable());
    	}
    	
    	NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	if (networkInfo != null) {
    		available |= (networkInfo.isConnected() & networkInfo.isAvailable());
    	}
		
		return available;
	}
	
	public boolean isConnecting() {
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	
    	
		// Only Wi-Fi is checked here, and a connection still in progress counts.
		return wifiInfo != null && wifiInfo.isConnectedOrConnecting();
	}
}
