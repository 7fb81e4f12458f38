/*
 * Binds each visit-record map to a row showing the customer name, "real_name-create_date" and the
 * report text. Tapping a row's detail area opens VisitDetailActivity and passes that record's
 * fields as string extras. The list is the activity's own object, so row count and clicks reflect
 * its in-place changes.
 */
package com.lorretro.mfws.visit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorretro.mfws.R;

import java.util.List;
import java.util.Map;

/**
 * 拜访记录适配器
 */
public class VisitCustomerAdapter extends BaseAdapter {
	private List<Map<String, String>> list;
	private Context context;
	private LayoutInflater inflater;

	public VisitCustomerAdapter(Context context,
			List<Map<String, String>> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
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
		// The row position is also its id, so ids are not stable across refreshes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		Map<String, String> map = list.get(position);
		if (view == null) {
			view = inflater.inflate(R.layout.visit_summary_item, null);
			holder = new ViewHolder();
			holder.company = (TextView) view.findViewById(R.id.tv_company);
			holder.name = (TextView) view.findViewById(R.id.tv_name_date);
			holder.summary = (TextView) view.findViewById(R.id.tv_summary);
			holder.detail = (RelativeLayout) view.findViewById(R.id.rl_detail);
		} else {
			// A recycled view carries the holder it was tagged with at the end of its first bind.
			holder = (ViewHolder) view.getTag();
		}
		holder.company.setText(map.get("customer_name"));
		// A missing key shows as text. A record without real_name displays as "null-" followed by
		// create_date.
		holder.name.setText(new StringBuilder(String.valueOf(map.get("real_name"))).append("-")
				.append(map.get("create_date")).toString());
		holder.summary.setText(map.get("report"));

		// 每条内容的详情
		holder.detail.setTag(Integer.valueOf(position));
		holder.detail.setOnClickListener(listener);

		view.setTag(holder);
		return view;
	}

	public class ViewHolder {
		public TextView company;
		public TextView name;
		public TextView summary;

		public RelativeLayout detail;
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			Intent intent = new Intent();
			intent.setClass(context, VisitDetailActivity.class);
			Bundle bundle = new Bundle();
			// Looks the record up in the list at click time, so the data follows changes made by
			// refresh or load-more.
			Map<String, String> map = list.get(position);

			// Any key absent from the record is put as a null extra.
			bundle.putString("id", map.get("id"));
			bundle.putString("info_id", map.get("info_id"));
			bundle.putString("user_id", map.get("user_id"));
			bundle.putString("customer_name", map.get("customer_name"));
			bundle.putString("real_name", map.get("real_name"));
			bundle.putString("count", map.get("count"));
			bundle.putString("create_date", map.get("create_date"));
			bundle.putString("visit_lon", map.get("visit_lon"));
			bundle.putString("visit_lat", map.get("visit_lat"));
			bundle.putString("customer_lon", map.get("customer_lon"));
			bundle.putString("customer_lat", map.get("customer_lat"));
			bundle.putString("visit_place", map.get("visit_place"));
			bundle.putString("customer_place", map.get("customer_place"));
			bundle.putString("distance", map.get("distance"));
			bundle.putString("p_ids", map.get("p_ids"));
			bundle.putString("a_ids", map.get("a_ids"));
			bundle.putString("size", map.get("size"));
			bundle.putString("audio_time", map.get("audio_time"));
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	};

}
