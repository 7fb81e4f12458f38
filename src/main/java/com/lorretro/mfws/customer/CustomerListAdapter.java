/*
 * Configures TextRowsAdapter with the customer_list_item layout and five view ids, paired in order
 * with the keys "customer", "phone", "location", "follow" and "number".
 */
package com.lorretro.mfws.customer;

import android.content.Context;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.TextRowsAdapter;

import java.util.List;
import java.util.Map;

/**
 * 客户列表：名称、电话、地址、跟进人、拜访次数
 */
public class CustomerListAdapter extends TextRowsAdapter {

	public CustomerListAdapter(Context context, List<Map<String, String>> list) {
		super(context, list, R.layout.customer_list_item,
				new int[] { R.id.customer_tv_name, R.id.tv_phone, R.id.tv_address, R.id.tv_person, R.id.tv_number },
				new String[] { "customer", "phone", "location", "follow", "number" });
	}
}
