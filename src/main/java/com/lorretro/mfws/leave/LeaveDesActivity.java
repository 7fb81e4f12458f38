/*
 * Edits one block of text, titled from the "title" extra and prefilled from "content". When a
 * "state" extra is present and is not "0", the field is disabled and save is hidden. Save writes
 * the text back into the launching intent and returns it with RESULT_OK. Back through
 * onBackPressed closes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.lorretro.mfws.leave;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;

public class LeaveDesActivity extends BaseActivity {

	private Context mContext;
	private ImageView imgBtnBack;
	private EditText editText;
	private Button btnSave;
	private TextView titleName;
	/**
	 * The launching intent is reused as the result, so the reply carries its original extras plus
	 * the updated "content".
	 */
	Intent intent;
	private String state;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_leave_des);

		mContext = this;
		titleName = (TextView) findViewById(R.id.titleName);
		intent = this.getIntent();
		titleName.setText(intent.getStringExtra("title"));
		
		// 保存
		btnSave = (Button) findViewById(R.id.titlebar_right);
		btnSave.setOnClickListener(listener);
    	
    	editText = (EditText) findViewById(R.id.et_content);
    	editText.setText(intent.getStringExtra("content"));
    	state = intent.getStringExtra("state");
    	// A null state, as when LeaveApplicationActivity opens this screen, keeps the text
    	// editable.
    	if(state != null && !state.equals("0")) {
    		editText.setHint("");
    		editText.setEnabled(false);
    		btnSave.setVisibility(View.GONE);
    	}
    	
		// 返回
		imgBtnBack = (ImageView) findViewById(R.id.titlebar_left);
		imgBtnBack.setOnClickListener(baseBackListener);
	}
	
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_right:
				//保存
				intent.putExtra("content", editText.getText().toString());
				// RESULT_OK is the code the caller checks before reading "content".
				setResult(RESULT_OK, intent);
				activityManager.popOneActivity(LeaveDesActivity.this);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// No setResult here, so the caller's onActivityResult sees RESULT_CANCELED and keeps its
		// old text.
		activityManager.popOneActivity(LeaveDesActivity.this);
	}
	
}
