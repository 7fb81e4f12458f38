/*
 * A single-field text editor that returns the typed text to its caller. The caller passes "title"
 * and "code". The code selects the input mode and is also returned as the result code, with the
 * text under "content", so the caller can match it in onActivityResult.
 */
package com.lorretro.mfws.customer;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;

public class CustomerEditActivity extends BaseActivity{
	private EditText edtContent;
	private TextView tvTitle;
	private Button btnSave;
	private ImageView ivTitleLeft;
	private String title;
	private int code;//请求代码
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_edit);
		
		title = getIntent().getExtras().getString("title");
		code = getIntent().getExtras().getInt("code");
		
		findView();
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	public void onBackPressed() {
		activityManager.popOneActivity(this);
	}
	
	private void findView(){
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
		edtContent = (EditText) findViewById(R.id.edt_content);
		// Code 110 gives a phone keypad limited to 11 characters, code 111 a phone keypad with no
		// limit, and any other code the layout's default input.
		if(110 == code){
			edtContent.setInputType(InputType.TYPE_CLASS_PHONE);
			InputFilter filter = new InputFilter.LengthFilter(11);
			edtContent.setFilters(new InputFilter[]{filter});
		}
		if(111 == code){
			edtContent.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		btnSave = (Button) findViewById(R.id.titlebar_right);
		btnSave.setOnClickListener(listener);
		ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
		ivTitleLeft.setOnClickListener(baseBackListener);
	}
	
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch(v.getId()){
				case R.id.titlebar_right:
					Bundle bundle = new Bundle();
					bundle.putString("content", edtContent.getText().toString());
					intent.putExtras(bundle);
					
					// The result code is the caller's code, not RESULT_OK; only the save button
					// sets a result here.
					setResult(code, intent);
					
					activityManager.popOneActivity(CustomerEditActivity.this);
				break;
			}
		}
	};
}
