package com.lanvelix.common;

/**
 * Receives the one result of GPSLocationManager.GetLocation: a fix, or the defaults on timeout.
 */
public interface GPSLocationListener {
	public void GotLocationData(double lat, double lon, String loc, boolean gotLocation);
}
