// Stand-in for the Baidu SDK (see README): searches the places of stubs/baidu/baidu.properties and
// answers on the main thread. A nearby search gives the places within the radius that match the
// keyword, nearest first; a city search the places of that city that match. A place matches when
// its name or address holds the keyword, or when the keyword is an address in the place's district.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.Places;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/** Releases the search: answers still on their way reach no listener. */
	public void destroy() {
		listener = null;
	}

	public boolean searchNearby(final PoiNearbySearchOption option) {
		List<Places.Place> found = new ArrayList<Places.Place>();
		for (Places.Place place : Places.all()) {
			if (DistanceUtil.getDistance(option.location, place.location) <= option.radius && matches(place, option.keyword)) {
				found.add(place);
			}
		}
		Collections.sort(found, new Comparator<Places.Place>() {
			@Override
			public int compare(Places.Place a, Places.Place b) {
				return Double.compare(DistanceUtil.getDistance(option.location, a.location),
						DistanceUtil.getDistance(option.location, b.location));
			}
		});
		return answer(found);
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		List<Places.Place> found = new ArrayList<Places.Place>();
		for (Places.Place place : Places.all()) {
			if (place.city.equals(option.city) && matches(place, option.keyword)) {
				found.add(place);
			}
		}
		return answer(found);
	}

	/**
	 * Local string matching stands in for the SDK's server search: a place matches when its name
	 * or address holds the keyword, or the keyword begins with the address up to and including its
	 * 区 or 县.
	 */
	private static boolean matches(Places.Place place, String keyword) {
		if (keyword == null || keyword.isEmpty()) {
			return true;
		}
		int district = Math.max(place.address.indexOf('区'), place.address.indexOf('县'));
		return place.name.contains(keyword) || place.address.contains(keyword)
				|| (district > 0 && keyword.startsWith(place.address.substring(0, district + 1)));
	}

	/**
	 * Every match goes in one unpaged result, unlike the SDK.
	 */
	private boolean answer(List<Places.Place> found) {
		final PoiResult result = new PoiResult();
		result.pois = new ArrayList<PoiInfo>();
		for (Places.Place place : found) {
			PoiInfo info = new PoiInfo();
			info.name = place.name;
			info.address = place.address;
			info.city = place.city;
			info.location = new LatLng(place.location.latitude, place.location.longitude);
			result.pois.add(info);
		}
		if (found.isEmpty()) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}
}
