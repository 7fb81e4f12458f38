// Stand-in for the Baidu SDK (see README): one location fix.
package com.baidu.location;

public class BDLocation {

	private final double latitude, longitude;
	private final String addrStr, city;

	BDLocation(double latitude, double longitude, String addrStr, String city) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.city = city;
	}

	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public String getAddrStr() { return addrStr; }
	public String getCity() { return city; }
	/**
	 * Always 10, unlike the SDK's accuracy of the fix.
	 */
	public float getRadius() { return 10f; }
}
