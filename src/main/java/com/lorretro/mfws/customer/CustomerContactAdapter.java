/*
 * Configures TextRowsAdapter with the customer_contact_item layout, three text view ids and the
 * keys "name", "position" and "phone", listed in matching order.
 */
package com.lorretro.mfws.customer;

import android.content.Context;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.TextRowsAdapter;

import java.util.List;
import java.util.Map;

/**
 * 客户联系人列表：姓名、职位、手机
 */
public class CustomerContactAdapter extends TextRowsAdapter {

	public CustomerContactAdapter(Context context, List<Map<String, String>> list) {
		super(context, list, R.layout.customer_contact_item, new int[] { R.id.tv_name, R.id.tv_position, R.id.tv_phone },
				new String[] { "name", "position", "phone" });
	}
}
