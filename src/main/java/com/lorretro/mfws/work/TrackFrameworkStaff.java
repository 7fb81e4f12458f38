/*
 * Holds a selection as two lists of string maps, staff info and head info, each filled through its
 * own add method; removeStaff empties both at once. It is Serializable so it can be passed in a
 * Bundle.
 */
package com.lorretro.mfws.work;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackFrameworkStaff implements Serializable {

	private static final long serialVersionUID = -3069979839795771749L;
	private List<Map<String, String>> list = new ArrayList<Map<String,String>>();
	private List<Map<String, String>> headList = new ArrayList<Map<String,String>>();
	
	/**
	 * Returns the live list, so changes made by callers change this object too.
	 */
	public List<Map<String, String>> getStaffInfo() {
		return list;
	}
	
	public void addStaffInfo(Map<String, String> map) {
		list.add(map);
	}
	
	public List<Map<String, String>> getStaffHeadInfo() {
		return headList;
	}
	public void addStaffHeadInfo(Map<String,String> map){
		headList.add(map);
	}
	public void removeStaff() {
		list.clear();
		headList.clear();
	}
}
