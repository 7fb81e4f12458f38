/*
 * Serializable container for the chosen follow-up employees, passed between the activity, the
 * fragments and the caller. list holds the selections, and headList is a separate list with its
 * own add and remove.
 */
package com.lorretro.mfws.customer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerFollowEmployee implements Serializable  {
	private List<Map<String,String>> list = new ArrayList<Map<String,String>>();
	private List<Map<String,String>> headList = new ArrayList<Map<String,String>>();
	
	public CustomerFollowEmployee() {
		
	}

	public List<Map<String, String>> getEmployeeInfo() {
		return list;
	}

	public void addEmployeeInfo(Map<String, String> map) {
		list.add(map);
	}
	
	public void removeEmployeeInfo(Map<String, String> map) {
		// List.remove uses equals, so it drops the first map with the same entries; removing an
		// absent map changes nothing.
		list.remove(map);
	}
	
	public List<Map<String, String>> getEmployeeHeadInfo() {
		return headList;
	}

	public void addEmployeeHeadInfo(Map<String, String> map) {
		headList.add(map);
	}
	
	public void removeEmployeeHeadInfo(Map<String, String> map) {
		headList.remove(map);
	}
}
