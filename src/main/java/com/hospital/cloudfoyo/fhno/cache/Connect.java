/*
 * Reports whether the device currently has a connected active network.
 */
package com.hospital.cloudfoyo.fhno.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connect {

	/*************************************************************************************
	 * True when the ConnectivityManager reports an active network that is connected
	 *****************************************************************************************/
	public static boolean isinternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as offline.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
