package com.lorretro.mfws.message;

import android.content.Context;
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

/**
 * 消息列表：对方头像、姓名、最近一条内容、时间和未读数
 */
public class MessageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> dataList;

	public MessageAdapter(Context context, List<Map<String, String>> dataList) {
		this.inflater = LayoutInflater.from(context);
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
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
			convertView = inflater.inflate(R.layout.message_item, parent, false);
		}
		Map<String, String> item = dataList.get(position);
		ImageView photo = ViewHolder.get(convertView, R.id.photo);
		String path = item.get("path");
		if (StringUtil.notEmpty(path) && new File(path).exists()) {
			photo.setImageBitmap(BitmapFactory.decodeFile(path));
		} else {
			photo.setImageResource(R.drawable.ic_launcher);
		}
		((TextView) ViewHolder.get(convertView, R.id.name)).setText(item.get("guest_name"));
		((TextView) ViewHolder.get(convertView, R.id.content)).setText(item.get("recent_desc"));
		((TextView) ViewHolder.get(convertView, R.id.time)).setText(item.get("recent_time"));
		// 未读数为0时不显示
		TextView unread = ViewHolder.get(convertView, R.id.tv_number);
		String count = item.get("unread_count");
		boolean hasUnread = StringUtil.notEmpty(count) && !"0".equals(count.trim());
		unread.setText(hasUnread ? count.trim() : "");
		unread.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
