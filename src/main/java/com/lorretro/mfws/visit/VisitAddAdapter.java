/*
 * Binds a list of customer maps to rows of the visit_add_item layout, showing each row's
 * "customer" value and revealing the selection icon on the row whose name equals the select string
 * given at construction. The list is kept by reference, so the owning screen can change it in
 * place and call notifyDataSetChanged to redraw.
 */
package com.lorretro.mfws.visit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.R;

import java.util.List;
import java.util.Map;

public class VisitAddAdapter extends BaseAdapter {
	private Context context;// 运行上下文
	private List<Map<String, String>> list;
	private LayoutInflater inflater;
	private String select;

	// 提供外部调用的构造方法，完成数据初始化
	public VisitAddAdapter(Context context,List<Map<String, String>> srcData, String select) {
		this.context = context;
		this.list = srcData;
		inflater = LayoutInflater.from(context);
		this.select = select;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A map without a "customer" entry yields null here, which can never equal a non-null
		// select.
		String company = list.get(position).get("customer");
		// 获取visit_add_item布局文件的视图
		convertView = inflater.inflate(R.layout.visit_add_item, null);
		// 获取自定义布局文件中的各个控件
		ViewHolder holder = new ViewHolder();
		holder.company = (TextView) convertView.findViewById(R.id.tv_company);
		holder.select = (ImageView) convertView.findViewById(R.id.iv_select);
		holder.company.setText(company);
		// With a null select the code never touches any row's icon; otherwise the match is an
		// exact, case-sensitive string comparison.
		if (select != null) {
			if (select.equals(company)) {
				holder.select.setVisibility(View.VISIBLE);
			}
		}
		// 将所需内容存入convertView
		convertView.setTag(holder);
		return convertView;
	}

	public class ViewHolder {
		public TextView company;
		public ImageView select;
	}
}
