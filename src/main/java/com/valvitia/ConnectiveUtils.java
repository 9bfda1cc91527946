/*
 * Reports whether the device has an active, available network and whether that network is mobile
 * or Wi-Fi. isMobile and isWIFI call isConnected first, so they return false when there is no
 * active network or it is unavailable, and only then compare the active network's type.
 */
package com.valvitia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectiveUtils {

	public static boolean isMobile(Context context) {
		boolean result = false;

		if (isConnected(context)) {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			int type = info.getType();
			if (ConnectivityManager.TYPE_MOBILE == type) {
				result = true;
			}
		}
		return result;
	}

	public static boolean isWIFI(Context context) {
		boolean result = false;

		if (isConnected(context)) {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			int type = info.getType();
			if (ConnectivityManager.TYPE_WIFI == type) {
				result = true;
			}
		}
		return result;
	}

	public static boolean isConnected(Context context) {

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no active network the manager returns null, which counts as not connected.
		if (null == networkInfo) {
			return false;
		} else {
			return networkInfo.isAvailable();
		}
	}
}
