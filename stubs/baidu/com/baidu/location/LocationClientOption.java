// Stand-in for the Baidu SDK (see README): the options the code sets; the scan span is honoured.
package com.baidu.location;

public class LocationClientOption {

	private int scanSpan;
	private String coorType = "bd09ll";
	private boolean openGps;

	/**
	 * Stored only: no GPS or coordinate type is applied, unlike the SDK.
	 */
	public void setOpenGps(boolean openGps) { this.openGps = openGps; }
	public void setCoorType(String coorType) { this.coorType = coorType; }
	public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
	public int getScanSpan() { return scanSpan; }
}
