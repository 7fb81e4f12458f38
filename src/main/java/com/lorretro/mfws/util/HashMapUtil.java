package com.lorretro.mfws.util;

import java.util.HashMap;

public class HashMapUtil<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
