/*
 * Serializable holder for an ordered list of department maps; each add appends, so duplicates are
 * kept.
 */
package com.lorretro.mfws.customer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerFollowDepartment implements Serializable {
	private List<Map<String,String>> list = new ArrayList<Map<String,String>>();
	
	public CustomerFollowDepartment() {
		
	}

	public List<Map<String, String>> getDepartmentInfo() {
		return list;
	}

	public void addDepartmentInfo(Map<String, String> map) {
		list.add(map);
	}
}
