/*
 * Binds leave requests, each a map of string fields, to rows showing type, application date,
 * description, period and a colored approval status. Views from convertView are reused, and every
 * field is rewritten on each bind, so no value from an earlier row carries over.
 */
package com.lorretro.mfws.leave;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class LeaveListItemAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, String>> dataList;
	

	public LeaveListItemAdapter(Context context, LayoutInflater inflater, List<Map<String, String>> dataList) {
		super();
		this.context = context;
		this.inflater = inflater;
		this.dataList = dataList;
	
	}

	@Override
	public int getCount() {
		// A null list counts as empty, though getItem and resetItem still read dataList directly.
		return dataList == null? 0:dataList.size();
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
		if(convertView == null){
			convertView = inflater.inflate(R.layout.leave_item, null);
		}
		resetItem(position, convertView);
		return convertView;
	
	}
	
	private void resetItem(int position, View convertView) {
		// Binding is skipped when position equals the list size, leaving the view as it was.
		if(position != dataList.size()){
			Map<String, String> leave = dataList.get(position);
			TextView type=(TextView)ViewHolder.get(convertView, R.id.leave_Type);
			TextView app_time = (TextView)ViewHolder.get(convertView, R.id.time);
			TextView leave_time = (TextView)ViewHolder.get(convertView, R.id.leave_time);
			TextView description = (TextView)ViewHolder.get(convertView, R.id.content);
			TextView state = (TextView)ViewHolder.get(convertView, R.id.state);
			ImageView stateIcon = (ImageView)ViewHolder.get(convertView, R.id.stateIcon);
			app_time.setText(leave.get("create_date"));
			description.setText(leave.get("description"));
			state.setText(leave.get("state"));
			type.setText(leave.get("type_name"));
			String stateCode = leave.get("state");
			// The raw state written above is replaced here: "0" gives a blue pending label, "1" a
			// green passed label, and any other value, null included, a red not-passed label.
			if(stateCode != null && stateCode.equals("0")){
				stateIcon.setImageResource(R.drawable.leave_pending);
				state.setText("待审批");
				state.setTextColor(context.getResources().getColor(R.color.leave_2485F1));
			}else if (stateCode != null && stateCode.equals("1")) {
				stateIcon.setImageResource(R.drawable.leave_agree);
				state.setText("已通过");
				state.setTextColor(context.getResources().getColor(R.color.leave_4DC64A));
			}else {
				stateIcon.setImageResource(R.drawable.leave_nopass);
				state.setText("未通过");
				state.setTextColor(context.getResources().getColor(R.color.leave_FE4A65));
			}
			// Shows the period as start and end joined by a hyphen; for example "09:00" and
			// "18:00" become "09:00-18:00".
			leave_time.setText(leave.get("start_time")+"-"+leave.get("end_time"));
		}
	}

}
