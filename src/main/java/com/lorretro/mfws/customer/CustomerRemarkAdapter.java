/*
 * Lists remark rows, each a map with path, name, date and remark, and passes taps on a row's edit
 * and delete buttons back to a Callback with the row position. getView inflates a fresh row every
 * time and loads the head image from the file at path when there is one. The edit panel is shown
 * only on the row whose position equals item, which setItem changes.
 */
package com.lorretro.mfws.customer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.work.left.roundhead.CircularImage;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CustomerRemarkAdapter extends BaseAdapter {
	private List<Map<String, String>> list;
	private Context context;
	private LayoutInflater inflater;
	private Callback mCallback;
	/**
	 * Position whose edit panel is made visible; -1, or any position outside the list, shows none.
	 */
	private int item;

	/**
	 * The list is held by reference, so the caller's later changes appear after
	 * notifyDataSetChanged.
	 */
	public CustomerRemarkAdapter(Context context,
								 List<Map<String, String>> list, Callback callback,int item) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.mCallback = callback;
		this.item = item;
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
		// The id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(position);
		// convertView is not reused, so each call inflates and binds a new row.
		View view = inflater.inflate(R.layout.customer_remark_item, null);
		ViewHolder vp = new ViewHolder();
		vp.head = (CircularImage) view.findViewById(R.id.iv_head);
		vp.name = (TextView) view.findViewById(R.id.tv_name);
		vp.date = (TextView) view.findViewById(R.id.tv_date);
		vp.remark = (TextView) view.findViewById(R.id.tv_job);
		vp.delete = ((Button) view.findViewById(R.id.btn_delete));
		vp.edit = ((Button) view.findViewById(R.id.btn_edit));
		vp.layout = ((RelativeLayout) view.findViewById(R.id.rl_edit));
		// Falls back to ic_launcher when path is missing or the file yields no bitmap.
		if(map.get("path") != null){
			Bitmap bitmap = getBitmapByPath((map.get("path")));
			if(bitmap != null){
				vp.head.setImageBitmap(bitmap);
			}else{
				vp.head.setImageResource(R.drawable.ic_launcher);
			}
		}else{
			vp.head.setImageResource(R.drawable.ic_launcher);
		}
		vp.name.setText(map.get("name"));
		vp.date.setText(map.get("date"));
		vp.remark.setText(map.get("remark"));
		vp.edit.setOnClickListener(listener);
		// The position travels in the button tag and is parsed back in listener.
		vp.edit.setTag(position);
		vp.delete.setOnClickListener(listener);
		vp.delete.setTag(position);
		// Only makes the panel visible. Every other row keeps the layout's default visibility,
		// because each row is newly inflated.
		if(item == position) {
			vp.layout.setVisibility(View.VISIBLE);
		}
		view.setTag(vp);
		return view;
	}
	/**
	 * Returns null for an empty path or a missing file. Otherwise it decodes at half width and
	 * half height, so a 200x200 image becomes 100x100.
	 */
	private Bitmap getBitmapByPath(String path){
		Bitmap bitmap = null;
		if(!StringUtil.empty(path)){
			File file = new File(path);
			if(file.exists()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				bitmap = BitmapFactory.decodeFile(path, options);
			}
		}
		return bitmap;
	}
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_delete:
					mCallback.deleteRemark(v,Integer.parseInt(v.getTag().toString()));
					break;
				case R.id.btn_edit:
					mCallback.modifyRemark(v,Integer.parseInt(v.getTag().toString()));
					break;

				default:
					break;
			}
		}
	};
	/**
	 * Implemented by the hosting screen; the position is that of the row whose button was tapped.
	 */
	public interface Callback{ 
		void modifyRemark(View view,int position);
		void deleteRemark(View view,int position);
		} 
	public class ViewHolder {
		public CircularImage head;
		public TextView name, date, remark;
		public Button delete,edit;
		public RelativeLayout layout;
	}

	/**
	 * Takes effect only after the caller runs notifyDataSetChanged.
	 */
	public void setItem(int i) {
		item = i;
	}
}
