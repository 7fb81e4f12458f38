/*
 * Shows a single-choice list: a "none" row followed by the list boxed in the "data" extra. The row
 * boxed in the "select" extra goes to the adapter as the current choice. A tap ends the screen
 * with result code type and adds a boxed row as "data" unless "none" was picked.
 */
package com.lorretro.mfws.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户等级、状态、来源的单选：第一行为“无”。setResult(type)，选中项包在 "data" 中，选“无”时不带 "data"
 */
public class CustomerAddSelectActivity extends BaseActivity {

	private int type;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_add_select);
		Bundle extras = getIntent().getExtras();
		type = extras.getInt("type");
		((TextView) findViewById(R.id.customer_tv_condition_title)).setText(extras.getString("title"));
		((ImageView) findViewById(R.id.titlebar_left)).setOnClickListener(baseBackListener);
		Map<String, String> nothing = new HashMap<String, String>();
		// The "none" row has an empty id and is always at position 0, so real rows start at index
		// 1.
		nothing.put("id", "");
		nothing.put("para_name", getString(R.string.customer_manage_nothing));
		list.add(nothing);
		list.addAll((List<Map<String, String>>) ((CustomerAddSelect) extras.getSerializable("data")).get());
		// A missing "select" extra passes null to the adapter as the current choice.
		CustomerAddSelect select = (CustomerAddSelect) extras.getSerializable("select");
		ListView listView = (ListView) findViewById(R.id.customer_lv_condition);
		listView.setAdapter(new CustomerConditionAdapter(this, list,
				select == null ? null : (Map<String, String>) select.get()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Position 0 sends an intent with no "data" extra. Tapping the third row sends
				// list item 2, the second real option.
				if (position > 0) {
					CustomerAddSelect data = new CustomerAddSelect();
					data.add(list.get(position));
					intent.putExtra("data", data);
				}
				setResult(type, intent);
				activityManager.popOneActivity(CustomerAddSelectActivity.this);
			}
		});
	}
}
