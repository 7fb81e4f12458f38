// Stand-in for the Baidu SDK (see README).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	public static class AddressComponent {

		public String city;

		@Override
		public String toString() {
			return city == null ? "" : city;
		}
	}

	String address;
	AddressComponent addressDetail = new AddressComponent();
	LatLng location;

	public String getAddress() {
		return address;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	public LatLng getLocation() {
		return location;
	}
}
