/*
 * Serializable box carrying one value through a Bundle. add replaces the value, and get returns
 * it, or null if unset.
 */
package com.lorretro.mfws.customer;

import java.io.Serializable;

/**
 * 在Bundle中传递一个对象（可为null）
 */
public class CustomerAddSelect implements Serializable {

	private static final long serialVersionUID = 1L;
	private Object object;

	public void add(Object object) {
		this.object = object;
	}

	public Object get() {
		return object;
	}
}
