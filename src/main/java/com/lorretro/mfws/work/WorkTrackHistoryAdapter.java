/*
 * Binds each daily summary map in the activity's shared dataList to a row showing the date, the
 * distance in kilometres and a track status. getView reuses convertView when one is given and
 * fills it in resetItem from the keys the request put in each map.
 */
package com.lorretro.mfws.work;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.ViewHolder;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class WorkTrackHistoryAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, String>> dataList;

	private LayoutInflater inflater;

	public WorkTrackHistoryAdapter(Context context, List<Map<String, String>> dataList) {
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows rather than throwing.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_work_track_history_item, null);
		}

		resetItem(position, convertView);

		return convertView;
	}

	private void resetItem(int position, View view) {

		// A position equal to the list size has no map, so the view is returned unchanged.
		if (position != dataList.size()) {
			
			Map<String, String> data = dataList.get(position);

			TextView datetime = (TextView) ViewHolder.get(view, R.id.datetime);
			TextView distance = (TextView) ViewHolder.get(view, R.id.distance);
			TextView state = (TextView) ViewHolder.get(view, R.id.state);

			datetime.setText(data.get("loc_date"));

			DecimalFormat decimal = new DecimalFormat("######0.00");
			// distance_sum is in metres, and an empty value counts as 0: 1500 shows "1.50公里", and
			// an empty value shows "0.00公里".
			double distanceSum = Double.parseDouble(
					StringUtil.empty(data.get("distance_sum")) ? "0" : data.get("distance_sum"));

			distance.setText(new StringBuilder(
					String.valueOf(decimal.format(distanceSum / 1000))).append("公里").toString());

			// is_located "1" wins over every count.
			if ("1".equals(data.get("is_located"))) {
				state.setText("未设置定位");
			} else {
				// Status is chosen in order: both sums "0" means empty; break_sum "0" with
				// normal_sum 250 is normal, but with 150 it is incomplete; any other break_sum is
				// incomplete.
				if ("0".equals(data.get("normal_sum")) && "0".equals(data.get("break_sum"))) {
					// 轨迹为空
					state.setText("轨迹为空");
				} else {
					if ("0".equals(data.get("break_sum"))) {
						if (200 > Integer.parseInt(data.get("normal_sum"))) {
							state.setText("轨迹不全");
						} else {
							state.setText("轨迹正常");
						}
					} else {
						state.setText("轨迹不全");
					}
				}
			}
		}
	}
}
