/*
 * Remark editor: it prefills the text box from an optional description extra. On save it returns
 * the trimmed text under str_remark with RESULT_OK, then finishes. Leaving by the back icon goes
 * through BaseActivity's baseBackListener instead of this save path.
 */
package com.lorretro.mfws.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;

/**添加备注界面
 */
public class ExceRecordRemarkActivity extends BaseActivity implements View.OnClickListener{
    
	public EditText edt_remark;
	public Button btn_save;
	public ImageView iv_back_remark;
	public String strRemark;
	private String description;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exce_record_dialog);
		Intent intent = getIntent();
		description = intent.getStringExtra("description");
		initView();
		setOn();
	}
	/**初始化控件
	 */
	private void initView() {
		edt_remark = (EditText) findViewById(R.id.edt_remark);
		btn_save = (Button) findViewById(R.id.btn_save);
		iv_back_remark = (ImageView) findViewById(R.id.iv_back_remark);
		// With no description extra, the box keeps the layout's text.
		if (description != null) {
			edt_remark.setText(description);
		}
	}
    /**添加监听事件
     */
	private void setOn() {
		btn_save.setOnClickListener(this);
		iv_back_remark.setOnClickListener(baseBackListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回Attendance_record_exceptionActivity
		case R.id.btn_save:
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The text is trimmed, so a remark of only spaces returns as an empty string, which
			// Attendance_record_exceptionActivity shows as 无.
			bundle.putString("str_remark", edt_remark.getText().toString().trim());
			intent.putExtras(bundle);
			ExceRecordRemarkActivity.this.setResult(RESULT_OK, intent);
			ExceRecordRemarkActivity.this.finish();
			break;
		}
	}

	
}
