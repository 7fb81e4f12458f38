/*
 * Binds contact maps holding realName, userId, pinYin and avatarPath to freshly inflated rows,
 * each with an optional letter header. getView first calls getNicks, which refills the name, id,
 * pinyin and path arrays kept in fields. resetItem then reads those arrays at the row's position.
 * getPositionForSection scans the same list for a side index, and updateListView swaps the list
 * behind all of it.
 */
package com.lorretro.mfws.contact.pinyin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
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
 * Shows a letter header on a row only when its first pinyin letter differs from the row above's.
 * This assumes dataList is sorted by that letter.
 */
public class ContactAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, Object>> dataList;
	private LayoutInflater inflater;
	private String TAG = "ContactAdapter";


	/**
	 * These view fields are overwritten on every resetItem call and only refer to the row bound
	 * last.
	 */
	private TextView Catalog;
	private ImageView img;
	private TextView name;
	private TextView id;
	private TextView pinYin;
	/**
	 * Parallel arrays indexed by list position, filled together by getNicks.
	 */
	private String[] mNicks;
	private String[] ids;
	private String[] pinYins;
	private String[] paths;

	// 构造函数

	public ContactAdapter(Context mContext, LayoutInflater inflater,  List<Map<String, Object>> dataList) {
		this.mContext = mContext;
		this.inflater = inflater;
		this.dataList = dataList;

	}


	@Override
	public int getCount() {
		// A null list shows no rows.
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
		// Rebuilds the name, id, pinyin and path arrays from dataList on every call. resetItem
		// reads those arrays, so this must run first.
		mNicks = getNicks(dataList);
		// convertView is ignored, so each call inflates a new row with no parent.
		convertView = inflater.inflate(R.layout.contact_item2, null);
		this.resetItem(position, convertView);
		return convertView;
	}

	private void resetItem(int position, View convertView) {
		String nickName = mNicks[position];
		Catalog = (TextView) ViewHolder.get(convertView, R.id.Catalog_Contact);
		img = (ImageView) ViewHolder.get(convertView, R.id.Image_Contact);
		name = (TextView) ViewHolder.get(convertView, R.id.Name_Contact);
		id = (TextView) ViewHolder.get(convertView, R.id.id_Contact);
		pinYin = (TextView) ViewHolder.get(convertView, R.id.pinyin_Contact);

		if (convertView != null) {

			// 将获取的名字转化成汉语拼音
			String catalog = PingYinUtil.converterToFirstSpell(nickName)
					.substring(0, 1);

			// catalog is the first character of the name's initials. For example, "张三" gives "ZS"
			// and so "Z", while "3M" gives "3". Names must not be empty or blank, or substring(0,
			// 1) throws.
			if (position == 0) {
				Catalog.setVisibility(View.VISIBLE);
				// 利用正则表达式判断排序后分类是否有数字和其他字符 有则显示#号
				String zengzhe2 = "^[A-Za-z]+";
				// Only the first row maps a non-letter to "#". Later headers show the raw
				// character.
				if (catalog.matches(zengzhe2)) {
					Catalog.setText(catalog);
				} else {
					Catalog.setText("#");
				}
			} else {
				// For later rows a header shows only when the initial changes. "Bai" after "An"
				// shows "B", while "bo" after "Bai" stays hidden.
				String lastCatalog = PingYinUtil.converterToFirstSpell(
						mNicks[position - 1]).substring(0, 1);
				// Letters are compared ignoring case.
				if (catalog.toUpperCase().equals(lastCatalog.toUpperCase())) {
					Catalog.setVisibility(View.GONE);
				} else {
					Catalog.setVisibility(View.VISIBLE);
					Catalog.setText(catalog);
				}
			}

		}

		//头像访问
		if (StringUtil.notEmpty(paths[position])) {
			// Reached only for a non-empty path. A file that does not exist falls back to the
			// launcher icon, and an existing one is decoded at full size on every bind.
			File f = new File(paths[position]);
			if (f.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(paths[position]);
				img.setImageBitmap(bm);
			} else {
				img.setImageResource(R.drawable.ic_launcher);
			}
		} else {
			img.setImageResource(R.drawable.ic_launcher);
		}

		name.setText(nickName);

		// Id and pinyin are set on hidden views, so they travel with the row without being shown.
		id.setText(ids[position]);
		id.setVisibility(TextView.GONE);

		pinYin.setText(pinYins[position]);
		pinYin.setVisibility(TextView.GONE);
	}

	/**
	 * Returns the names and also replaces the ids, pinYins and paths fields with arrays built from
	 * the same list, so all four line up by index.
	 */
	public String[] getNicks(List<Map<String, Object>> dataList) {
		String name[] = new String[dataList.size()];
		ids = new String[dataList.size()];
		pinYins = new String[dataList.size()];
		paths = new String[dataList.size()];
		int p = 0;
		for (int i = 0; i < dataList.size(); i++) {
			// Every map must hold non-null realName, userId, pinYin and avatarPath, or toString
			// throws.
			name[i] = dataList.get(i).get("realName").toString();
			ids[i] = dataList.get(i).get("userId").toString();
			pinYins[i] = dataList.get(i).get("pinYin").toString();
			paths[i]=dataList.get(i).get("avatarPath").toString();
			// p ends equal to dataList.size() and is only logged.
			p++;
		}
		Log.e(TAG,"p=" + p);
		return name;
	}

	// 更新列表
	public void updateListView(List<Map<String, Object>> list) {
		// Only swaps the reference. The caller must call notifyDataSetChanged for the list to
		// redraw.
		dataList = list;

	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(char section) {
		// Returns the first index whose pinyin initial matches section ignoring case, so 'b'
		// matches a "Bai" row. Returns -1 if none matches.
		String sectionStr = String.valueOf(section);
		for (int i = 0; i < dataList.size(); i++) {
			// Only the first character of the stored pinyin is used. For a pinYin of "zhang" that
			// is "z", which converterToFirstSpell passes through unchanged.
			String pinYinFirst = PingYinUtil.converterToFirstSpell((dataList
					.get(i).get("pinYin").toString().substring(0, 1)));
			if (pinYinFirst.toUpperCase().equals(sectionStr.toUpperCase())) {
				return i;
			}
		}
		return -1;
	}

}
