/*
 * Serializable wrapper around a list of department maps, created empty and added to with
 * addGroupInfo; getGroupInfo returns that same list object.
 */
package com.lorretro.mfws.work;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackFrameworkGroup implements Serializable {

	private static final long serialVersionUID = 4325341233917866392L;

	private List<Map<String, String>> list;
	
	public TrackFrameworkGroup() {
		list = new ArrayList<Map<String, String>>();
	}
	
	public List<Map<String, String>> getGroupInfo() {
		return list;
	}
	
	public void addGroupInfo(Map<String, String> map) {
		list.add(map);
	}
}
