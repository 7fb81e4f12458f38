/*
 * A serializable pair of a follower's employee and department, set and read through plain
 * accessors so it can be put into a Bundle as an extra.
 */
package com.lorretro.mfws.customer;

import java.io.Serializable;

/**
 * 跟进人
 */
public class CustomerFollow  implements Serializable{
	
	private CustomerFollowEmployee employee;
	
	private CustomerFollowDepartment department;

	public void setEmployee(CustomerFollowEmployee employee) {
		this.employee = employee;
	}

	public CustomerFollowEmployee getEmployee() {
		return employee;
	}

	public void setDepartment(CustomerFollowDepartment department) {
		this.department = department;
	}

	public CustomerFollowDepartment getDepartment() {
		return department;
	}
}
