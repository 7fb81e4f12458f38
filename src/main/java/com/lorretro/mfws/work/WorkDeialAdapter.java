/*
 * Renders one row per day of attendance, where each day is a list of record maps. getView takes
 * the day from the first record, then puts each record into one of four slots by duty_type.
 * initView colours a slot and attaches a click handler only to abnormal or missed records.
 * goDetial packs a record into an Intent for the exception screen, which requires the adapter's
 * context to be an AttendanceRecordActivity.
 */
package com.lorretro.mfws.work;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorretro.mfws.R;

import java.util.List;
import java.util.Map;

public class WorkDeialAdapter extends BaseAdapter
{
	/** 上下文 */
	private Context context;
	/** 循环出现的item */
	private LayoutInflater inflater;
	/** 数据 */
	private List<List> list;
	/**服务器系统时间**/
	public String rsysTime;
	public WorkDeialAdapter(Context context, List<List> list,String rsysTime)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.rsysTime = rsysTime;
	}
	
	public String currTime;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		if (list != null || !"".equals(list))
		{			
			final List sl = list.get(position);
			
			// A fresh row is inflated on every call instead of reusing convertView, so each slot
			// starts from its layout defaults with no listener.
			convertView = inflater.inflate(R.layout.work_detial_item, null);
			final ViewHolder holder = new ViewHolder();
			
			holder.ly_day = (RelativeLayout)convertView.findViewById(R.id.ly_day);
			holder.ly_am_on = (RelativeLayout)convertView.findViewById(R.id.ly_am_on);
			holder.ly_am_off = (RelativeLayout)convertView.findViewById(R.id.ly_am_off);
			holder.ly_pm_on = (RelativeLayout)convertView.findViewById(R.id.ly_pm_on);
			holder.ly_pm_off = (RelativeLayout)convertView.findViewById(R.id.ly_pm_off);
			
			holder.tv_day = (TextView)convertView.findViewById(R.id.tv_day);
			holder.tv_am_on = (TextView)convertView.findViewById(R.id.tv_am_on);
			holder.tv_am_off = (TextView)convertView.findViewById(R.id.tv_am_off);
			holder.tv_pm_on = (TextView)convertView.findViewById(R.id.tv_pm_on);
			holder.tv_pm_off = (TextView)convertView.findViewById(R.id.tv_pm_off);
			
			holder.tv_am_on_err = (TextView)convertView.findViewById(R.id.tv_am_on_err);
			holder.tv_am_off_err = (TextView)convertView.findViewById(R.id.tv_am_off_err);
			holder.tv_pm_on_err = (TextView)convertView.findViewById(R.id.tv_pm_on_err);
			holder.tv_pm_off_err = (TextView)convertView.findViewById(R.id.tv_pm_off_err);
			
			
			// Assumes record_time starts with a yyyy-MM-dd date: characters 8 to 10 are the
			// two-digit day, and characters 0 to 11, trimmed, are the date without the trailing
			// space.
			holder.tv_day.setText(((Map)sl.get(0)).get("record_time").toString().substring(8, 10));
			// currTime must be set before the loop, because initView compares the server date
			// against it for this row.
			currTime = ((Map)sl.get(0)).get("record_time").toString().substring(0, 11).trim();
			
			
			for(int i=0;i<sl.size();i++){
				Map map = (Map)sl.get(i);
				// A non-numeric duty_type throws NumberFormatException; values outside 1 to 4 are
				// skipped and their slot keeps its defaults.
				int dutyType = Integer.parseInt((String)map.get("duty_type"));
				
				switch (dutyType)
				{
				case 1:// 上午上班
					
					initView(map,holder.ly_am_on,holder.tv_am_on,holder.tv_am_on_err,"上午上班");
					
					break;
				case 2:// 上午下班
					
					initView(map,holder.ly_am_off,holder.tv_am_off,holder.tv_am_off_err,"上午下班");
					break;
				case 3:// 下午上班
					
					initView(map,holder.ly_pm_on,holder.tv_pm_on,holder.tv_pm_on_err,"下午上班");
					break;
				case 4:// 下午下班
					
					initView(map,holder.ly_pm_off,holder.tv_pm_off,holder.tv_pm_off_err,"下午下班");
					
					break;
				}
				
			}
			return convertView;
		} else
		{
			return convertView;
		}

	}
	
	private void initView(final Map map,RelativeLayout ly_attendance,TextView tv_time,
			TextView tv_attendance_err,final String dutyTypeName){
		if("1".equals(map.get("is_checked"))){
			
			// Characters 11 to 16 of record_time are the HH:mm part.
			tv_time.setText(map.get("record_time").toString().substring(11, 16));
			
			boolean abFlag = false;
        	StringBuilder sb = new StringBuilder();
        	
			// The label is built from parts: late or early adds "时间", a wrong place adds "地点", and
			// "异常" closes it, so a late record at the wrong place reads "时间地点异常".
			if("1".equals(map.get("is_late")) || "1".equals(map.get("is_early"))){
				sb.append("时间");
				
				abFlag = true;
			}
			if("1".equals(map.get("is_wrong_place"))){
				sb.append("地点");
					
				abFlag = true;
			}
			// A checked record with no abnormal flag keeps the default background and gets no
			// click listener.
			if(abFlag){
				sb.append("异常");
				tv_attendance_err.setText(sb.toString());
				tv_attendance_err.setVisibility(View.VISIBLE);
				tv_time.setTextColor(Color.WHITE);
				tv_attendance_err.setTextColor(Color.WHITE);
				
				ly_attendance.setBackgroundResource(R.drawable.work_detial_pink);
				ly_attendance.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						goDetial(map,dutyTypeName);
					}
				});
			}
			
		}else{
			
			tv_time.setText("未打卡");
			tv_time.setTextColor(Color.WHITE);
			
			// A missed record on a day other than the server date turns orange and opens the
			// detail screen; on the server date it stays white and is not clickable.
			if(!rsysTime.equals(currTime) && rsysTime != currTime){
				ly_attendance.setBackgroundResource(R.drawable.work_detial_orange);
				ly_attendance.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						goDetial(map,dutyTypeName);
					}
				});
			}else{
				ly_attendance.setBackgroundResource(R.color.white);
			}
		}
	}
	
	private void goDetial(Map pm,String clock){
		
		Intent intent = new Intent(context, AttendanceRecordExceptionActivity.class);
		intent.putExtra("location", pm.get("place") + "");
		String status = "";
		// An unchecked record sends status "000". Otherwise the three flags are joined, so late
		// "1", early "0" and wrong place "1" give "101", and a missing flag becomes the text
		// "null".
		if("0".equals( pm.get("is_checked") )){
			status = "000";
		}else{
			status = pm.get("is_late") + "" + pm.get("is_early") + "" + pm.get("is_wrong_place");
		
			// Starting at index 10 keeps the separator character before HH:mm in the time extra.
			intent.putExtra("time", pm.get("record_time").toString().substring(10, 16));
		}
		
		intent.putExtra("day", pm.get("record_time").toString().substring(0, 10));
		
		intent.putExtra("status",status);
		intent.putExtra("clock", clock);//时间段
		//说明
		intent.putExtra("description", pm.get("description").toString());
		//是否打卡
		intent.putExtra("is_checked", pm.get("is_checked").toString());
		//图片
		if(pm.get("pic_infos") != null){
			intent.putExtra("pic_infos", pm.get("pic_infos").toString());
		}
		// The record's ids value is sent under the key "pids".
		intent.putExtra("pids", pm.get("ids").toString());
		intent.putExtra("flag_day", pm.get("flag_day").toString());
		intent.putExtra("user_id", pm.get("user_id").toString());

		((AttendanceRecordActivity)context).startActivityForResult(intent, AttendanceRecordActivity.FLUSH);
	}
	
	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is simply the position in the day list.
		return position;
	}

	/**
	 * Holds one day row's five slot layouts and their labels. Here it is only used inside getView
	 * and is not stored on the row view.
	 */
	public class ViewHolder {
		public RelativeLayout ly_day,ly_am_on,ly_am_off,ly_pm_on,ly_pm_off;
		public TextView tv_day,tv_am_on,tv_am_off,tv_pm_on,tv_pm_off,tv_am_on_err,tv_am_off_err,tv_pm_on_err,tv_pm_off_err;
		
	}
	
}
