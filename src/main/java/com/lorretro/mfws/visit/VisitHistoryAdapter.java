/*
 * Binds one visit per row to three text views: the customer name, the visitor's name joined to the
 * visit date, and the report. The middle column has no single key, so text() builds it from two.
 * The caller owns and edits the row list.
 */
package com.lorretro.mfws.visit;

import android.content.Context;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.TextRowsAdapter;

import java.util.List;
import java.util.Map;

/**
 * 客户的历史拜访：客户名称、拜访人-日期、拜访总结。列表由调用者持有并就地修改
 */
public class VisitHistoryAdapter extends TextRowsAdapter {

	public VisitHistoryAdapter(Context context, List<Map<String, String>> list) {
		super(context, list, R.layout.visit_history_item, new int[] { R.id.tv_company, R.id.tv_name_date, R.id.tv_summary },
				new String[] { "customer_name", null, "report" });
	}

	@Override
	protected String text(Map<String, String> row, int i) {
		// Column 1 joins two keys, e.g. real_name A and create_date B show "A-B"; a missing key
		// appears as "null" through string concatenation.
		return i == 1 ? row.get("real_name") + "-" + row.get("create_date") : super.text(row, i);
	}
}
