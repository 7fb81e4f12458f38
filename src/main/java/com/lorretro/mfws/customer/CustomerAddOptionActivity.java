/*
 * Runs a multi-level multi-select over two maps from the "data" extra. leftMap maps a parent id to
 * the option listing that level's siblings, and rightMap maps an option id to its children. levels
 * is a stack of {parent id, option id} pairs, and each push or pop rebuilds one fragment for the
 * top pair. That fragment calls back here to descend, select or remove. selected is shared with
 * every fragment and with the result.
 */
package com.lorretro.mfws.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 客户区域（102）或行业类型（103）的多级多选：左侧同级父选项，右侧其子选项，可逐级进入。
 * 确认后 setResult(type)，选中项放在 "area" 或 "type" 中，没有选中时为null
 */
public class CustomerAddOptionActivity extends BaseActivity implements CustomerAddSubOptionFragment.Callbacks {

	private int type;
	private Map<String, CustomerAddOption> leftMap;
	private Map<String, CustomerAddOption> rightMap;
	private CustomerAddSubOptionSelected selected;
	private Button btnSure;
	/** 逐级进入时的 父选项id 和 当前选项id，返回时逐级退出 */
	private List<String[]> levels = new ArrayList<String[]>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_add_option);
		Bundle extras = getIntent().getExtras();
		// type is echoed back as the result code. 102 picks the area title and result key, and any
		// other value picks the industry ones.
		type = extras.getInt("type");
		List<Map<String, CustomerAddOption>> data = (List<Map<String, CustomerAddOption>>) ((CustomerAddSelect) extras
				.getSerializable("data")).get();
		leftMap = data.get(0);
		rightMap = data.get(1);
		selected = (CustomerAddSubOptionSelected) extras.getSerializable("select");
		// A new empty selection is used when none is passed, so selected is never null below.
		if (selected == null) {
			selected = new CustomerAddSubOptionSelected();
		}
		((TextView) findViewById(R.id.customer_tv_option)).setText(type == 102 ? "客户区域" : "行业类型");
		((ImageView) findViewById(R.id.titlebar_left)).setOnClickListener(baseBackListener);
		btnSure = (Button) findViewById(R.id.customer_btn_sure);
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// An empty selection is returned as a null extra, not as an empty object.
				intent.putExtra(type == 102 ? "area" : "type", selected.get().isEmpty() ? null : selected);
				setResult(type, intent);
				activityManager.popOneActivity(CustomerAddOptionActivity.this);
			}
		});
		// Sets the count before any fragment shows, so the button reads 确认(2) when two items
		// arrive preselected.
		selectChange();
		// 顶层：父选项id不是任何选项id的那一级
		String rootId = null;
		// If several keys qualify, the one iterated last wins. If none qualifies, rootId stays
		// null, and with no option or no children found, no level opens.
		for (String pid : rightMap.keySet()) {
			if (findOption(pid) == null) {
				rootId = pid;
			}
		}
		CustomerAddOption top = leftMap.get(rootId);
		if (top != null && !top.getMenuList().isEmpty()) {
			// Pushes {rootId, first child id} as the first level.
			onSubItemSelected(top.getMenuList().get(0).get("id"), rootId, 0);
		}
	}

	private Map<String, String> findOption(String id) {
		for (CustomerAddOption option : rightMap.values()) {
			for (Map<String, String> map : option.getMenuList()) {
				if (id.equals(map.get("id"))) {
					return map;
				}
			}
		}
		return null;
	}

	private void showLevel() {
		String[] level = levels.get(levels.size() - 1);
		CustomerAddSubOptionFragment f = new CustomerAddSubOptionFragment();
		Bundle bundle = new Bundle();
		bundle.putString("optionId", level[1]);
		bundle.putSerializable("option", leftMap.get(level[0]));
		bundle.putSerializable("subOption", rightMap.get(level[1]));
		bundle.putSerializable("subOptionSelect", selected);
		f.setArguments(bundle);
		// Nothing goes on the fragment back stack, because levels tracks the way back.
		getFragmentManager().beginTransaction().replace(R.id.customer_fl_fragment, f).commit();
	}

	private void selectChange() {
		btnSure.setText("确认(" + selected.get().size() + ")");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回上一级，已在顶层时关闭
		if (keyCode == KeyEvent.KEYCODE_BACK && levels.size() > 1) {
			levels.remove(levels.size() - 1);
			showLevel();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityManager.popOneActivity(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSubItemSelected(String id, String pid, int index) {
		// Each descent pushes one pair and each back press pops one, so going two levels in and
		// back once shows the first level again.
		levels.add(new String[] { pid, id });
		showLevel();
	}

	@Override
	public void onSubOptionSelected(String id, String pid, int index) {
		// index is a position in that parent's subMenuList, not in any other list. id is not used
		// here.
		selected.add(rightMap.get(pid).getSubMenuList().get(index));
		selectChange();
	}

	@Override
	public void onSubOptionRemove(String id, String pid, int index) {
		selected.remove(rightMap.get(pid).getSubMenuList().get(index));
		selectChange();
	}

	public Map<String, CustomerAddOption> getRightMap() {
		return rightMap;
	}

	public CustomerAddSubOptionSelected getOptionSelected() {
		return selected;
	}
}
