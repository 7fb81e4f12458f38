/*
 * Binds people, each a map with real_name, role_name and an optional local photo path, to
 * selectable rows. Each bind rewrites the name, role, photo and select icon on the possibly reused
 * view. The photo is loaded from disk, falling back to the app icon when it cannot be read.
 */
package com.lorretro.mfws.leave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.ViewHolder;

import java.io.File;
import java.util.List;
import java.util.Map;

public class LeavePersonAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, String>> dataList;
	

	public LeavePersonAdapter(Context context, LayoutInflater inflater, List<Map<String, String>> dataList) {
		super();
		this.context = context;
		this.inflater = inflater;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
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
			convertView = inflater.inflate(R.layout.leader_item, null);
		}
		resetItem(position, convertView);
		return convertView;
	
	}
	
	private void resetItem(int position, View convertView) {
		if(position != dataList.size()){
			Map<String, String> leave = dataList.get(position);
			TextView name = (TextView)ViewHolder.get(convertView, R.id.name);
			ImageView photo = (ImageView) ViewHolder.get(convertView, R.id.photo);
			TextView role = (TextView)ViewHolder.get(convertView, R.id.position);
			ImageView iv_select = (ImageView)ViewHolder.get(convertView, R.id.iv_select);
			name.setText(leave.get("real_name"));
			role.setText(leave.get("role_name"));
			// A null bitmap covers an empty path, a missing file or a failed decode, and all three
			// show the launcher icon.
			Bitmap bitmap = getBitmapByPath(leave.get("path"));
			if (bitmap != null) {
				photo.setImageBitmap(bitmap);
			} else {
				photo.setImageResource(R.drawable.ic_launcher);
			}
			// Always set to the same drawable, so a recycled row carries no earlier select image.
			iv_select.setImageResource(R.drawable.customer_person_select01);
		}
	}
	
	/**
	 * Returns null unless the path is non-empty and names an existing file.
	 */
	private Bitmap getBitmapByPath(String filePath) {
		Bitmap bitmap = null;
		if (!StringUtil.empty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// An inSampleSize of 2 halves each dimension, so a 1000x800 image decodes to
				// 500x400, a quarter of the pixels.
				options.inSampleSize = 2;
				bitmap = BitmapFactory.decodeFile(filePath, options);
			}
		}

		return bitmap;
	}

}
