/*
 * Edits the visit summary: the text field is prefilled from the "summary" extra, and the title-bar
 * save button returns the edited text as result 124 and closes the screen through the activity
 * manager. onBackPressed pops the screen without setting any result.
 */
package com.lorretro.mfws.visit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;

public class VisitAddSummaryActivity extends BaseActivity {
	private ImageView ivTitleLeft;
	private Button btnSave;

	private EditText edtSummary;
	private String summary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_add_summary);
		// 接收传过来的数据
		summary = getIntent().getStringExtra("summary");
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		activityManager.popOneActivity(this);
	}

	private void findView() {
		edtSummary = (EditText) findViewById(R.id.visit_edt_summary);
		// With no "summary" extra the field keeps whatever the layout gives it.
		if (summary != null) {
			edtSummary.setText(summary);
		}
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		btnSave = (Button) findViewById(R.id.titlebar_right);
		ivTitleLeft.setOnClickListener(baseBackListener);
		btnSave.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_right:
				// The field's text is returned as it is, even when it is empty.
				Intent intent = new Intent();// 创建Intent对象
				// 发送数据
				intent.putExtra("summary", edtSummary.getText().toString());
				// 设置结果，并进行传送的拜访小结
				setResult(124, intent);
				//返回上一级
				activityManager.popOneActivity(VisitAddSummaryActivity.this);
				break;

			default:
				break;
			}
		}
	};
}
