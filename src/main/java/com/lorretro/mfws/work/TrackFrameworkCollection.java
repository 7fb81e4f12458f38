/*
 * Serializable holder pairing one TrackFrameworkStaff selection with one TrackFrameworkGroup, each
 * read and written through plain getters and setters.
 */
package com.lorretro.mfws.work;

import java.io.Serializable;

public class TrackFrameworkCollection implements Serializable{

	private static final long serialVersionUID = -2731360978583553125L;
	
	private TrackFrameworkStaff staff;
	private TrackFrameworkGroup group;
	
	public TrackFrameworkStaff getStaff() {
		return staff;
	}
	public void setStaff(TrackFrameworkStaff staff) {
		this.staff = staff;
	}
	public TrackFrameworkGroup getGroup() {
		return group;
	}
	public void setGroup(TrackFrameworkGroup group) {
		this.group = group;
	}	
	
	
}
