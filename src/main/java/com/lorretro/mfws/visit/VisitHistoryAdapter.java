package com.lorretro.mfws.visit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.ViewHolder;

import java.util.List;
import java.util.Map;

/**
 * 客户的历史拜访：客户名称、拜访人-日期、拜访总结。列表由调用者持有并就地修改
 */
public class VisitHistoryAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater inflater;

	public VisitHistoryAdapter(Context context, List<Map<String, String>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.visit_history_item, parent, false);
		}
		Map<String, String> map = list.get(position);
		((TextView) ViewHolder.get(view, R.id.tv_company)).setText(map.get("customer_name"));
		((TextView) ViewHolder.get(view, R.id.tv_name_date)).setText(map.get("real_name") + "-" + map.get("create_date"));
		((TextView) ViewHolder.get(view, R.id.tv_summary)).setText(map.get("report"));
		return view;
	}
}
