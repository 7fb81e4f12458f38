// Stand-in for the Baidu SDK (see README): the places of stubs/baidu/baidu.properties, from which
// the location fix, reverse geocoding and POI search answer. Not part of the real SDK.
package com.baidu.location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Places {

	public static class Place {
		public final String name, address, city;
		public final LatLng location;

		Place(String line) {
			String[] f = line.split("\\|");
			name = f[0];
			address = f[1];
			city = f[2];
			location = new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
		}
	}

	private static Properties settings;
	private static List<Place> places;

	static synchronized Properties settings() {
		if (settings == null) {
			settings = new Properties();
			try (InputStream in = Places.class.getResourceAsStream("/baidu.properties")) {
				settings.load(new java.io.InputStreamReader(in, "UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException("baidu.properties not on the class path", e);
			}
		}
		return settings;
	}

	public static synchronized List<Place> all() {
		if (places == null) {
			places = new ArrayList<Place>();
			for (int i = 1; settings().getProperty("place." + i) != null; i++) {
				places.add(new Place(settings().getProperty("place." + i)));
			}
		}
		return places;
	}

	/** The fix: system property mfws.location, else the file's location setting. */
	static LatLng fix() {
		String[] f = System.getProperty("mfws.location", settings().getProperty("location")).split(",");
		return new LatLng(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()));
	}

	public static Place nearest(LatLng point) {
		Place best = null;
		for (Place place : all()) {
			if (best == null || DistanceUtil.getDistance(point, place.location) < DistanceUtil.getDistance(point, best.location)) {
				best = place;
			}
		}
		return best;
	}
}
