package com.talrono.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id per install, kept in the app's preferences; it is this device's consumer
 * reference.
 */
public class DeviceUuidFactory {
	/**
	 * Kept apart from the card store, so a PIN wipe leaves the device's consumer reference as it
	 * was.
	 */
	private static final String PREFS = "TalroNoDevice";
	private static final String DEVICE_UUID = "deviceUuid";

	private final Context ctx;

	public DeviceUuidFactory(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * The first call makes and stores the id. Clearing the app's data makes a new one, and with it
	 * a new consumer reference.
	 */
	public String getDeviceUuid() {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uuid = prefs.getString(DEVICE_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_UUID, uuid).commit();
		}
		return uuid;
	}
}
