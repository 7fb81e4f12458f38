/*
 * Holds one parent's child nodes split into two lists by their isParent flag. It is Serializable
 * so it can travel in a Bundle, as the fragment's arguments do.
 */
package com.lorretro.mfws.work;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackFrameworkResource implements Serializable {

	private static final long serialVersionUID = -1269124686673076106L;
	private List<Map<String, String>> menuList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> subMenuList = new ArrayList<Map<String, String>>();
	
	public void add(Map<String, String> map) {
		// Only the exact string "true" goes to menuList; "false", a missing key or any other value
		// goes to subMenuList.
		if("true".equals(map.get("isParent"))) {
			menuList.add(map);
		} else{
			subMenuList.add(map);
		}
	}
	
	public List<Map<String, String>> getMenuList() {
		return menuList;
	}
	public void setMenuList(List<Map<String, String>> menuList) {
		this.menuList = menuList;
	}
	public List<Map<String, String>> getSubMenuList() {
		return subMenuList;
	}
	public void setSubMenuList(List<Map<String, String>> subMenuList) {
		this.subMenuList = subMenuList;
	}
}
