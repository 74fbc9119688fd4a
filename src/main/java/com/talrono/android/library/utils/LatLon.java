package com.talrono.android.library.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * A place, as latitude and longitude.
 */
public class LatLon {
	private final double latitude;
	private final double longitude;

	public LatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * The device's last known location, or null when there is none or it may not be read.
	 */
	public static LatLon lastKnown(Context ctx) {
		try {
			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			// Asks only the network provider and requests no fresh fix, so the place may be old,
			// or null.
			Location l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			return l == null ? null : new LatLon(l.getLatitude(), l.getLongitude());
		} catch (SecurityException e) {
			return null;
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
