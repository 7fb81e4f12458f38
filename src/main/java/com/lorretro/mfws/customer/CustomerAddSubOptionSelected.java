/*
 * Serializable holder for the selected sub-options, each a string map, so the selection can travel
 * in a Bundle. remove drops the first entry equal to the given map.
 */
package com.lorretro.mfws.customer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 子选项集中被选中的子选项
 */
public class CustomerAddSubOptionSelected implements Serializable {
	
	private List<Map<String, String>>list;
	
	public CustomerAddSubOptionSelected() {
		list = new ArrayList<Map<String,String>>();
	}
	
	public void add(Map<String, String> map) {
		list.add(map);
	}
	
	public void remove(Map<String, String> map) {
		list.remove(map);
	}
	
	public List<Map<String, String>> get() {
		return list;
	}
}
