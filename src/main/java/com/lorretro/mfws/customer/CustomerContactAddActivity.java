/*
 * Presents a form for adding a contact to an existing record, identified by the info_id and
 * company extras it is started with. Tapping a row opens CustomerEditActivity with a numeric code,
 * and onActivityResult stores the returned text in the matching String field and shows it in that
 * row through updateInfo. Save checks name and phone, then passes every field in a Bundle to
 * CustomerContactAddRequest, whose outcome comes back as messages to handler. Only the String
 * fields are submitted and the TextViews merely display them, so every path that changes one
 * changes the other too.
 */
package com.lorretro.mfws.customer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.customer.request.CustomerContactAddRequest;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.LocationService;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;

public class CustomerContactAddActivity extends BaseActivity {
    private static final String TAG = "CustomerContactAddActivity";
    /**
     * Set to this in findView. The listeners and the handler both use it, so findView must run
     * before any of them fire.
     */
    private Context context;

    /**
     * Each row holds one field and contains a tv_info_name label and a tv_info value, which
     * findView looks up inside that row.
     */
    private RelativeLayout rlName, rlCompany, rlJob, rlPhone, rlTelphone, rlQQ, rlMail, rlWeChat;
    private TextView tvName, tvNameInfo, tvCompanyName, tvCompanyInfo,
			tvJobName, tvJobInfo, tvPhoneName, tvPhoneInfo, tvTelphoneName, tvTelphoneInfo,
			tvQQName, tvQQInfo, tvMailName, tvMailInfo, tvWeChatName, tvWeChatInfo;
    private Button btnReset, btnSave;
    /**
     * Values returned by the editor. They stay null until set and are set back to null by reset.
     * info_id comes from the launching intent and is sent with every save.
     */
    private String info_id, name, job, phone, telPhone, qq, weChat, mail;
    /**
     * Supplied by the caller and only displayed. It cannot be edited, reset leaves it alone, and
     * it is not put into the save bundle.
     */
    private String company;

    private ImageView ivTitleLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_contact_add);

        // Both extras are read without checks, so the starting intent must carry a Bundle. A
        // missing key leaves the field null, and the company row then shows no text.
        info_id = getIntent().getExtras().getString("info_id");
        company = getIntent().getExtras().getString("company");
        // findView attaches listeners and sets the placeholders, so it must run after
        // setContentView has inflated the layout.
        findView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is handed to activityManager.popOneActivity instead of the default handling.
        activityManager.popOneActivity(this);
    }

    private void findView() {
        context = this;
        ivTitleLeft = (ImageView) findViewById(R.id.titlebar_left);
        ivTitleLeft.setOnClickListener(baseBackListener);
        
        btnReset = (Button) findViewById(R.id.customer_btn_reset);
        btnSave = (Button) findViewById(R.id.customer_btn_save);
        btnReset.setOnClickListener(listener);
        btnSave.setOnClickListener(listener);

        rlName = (RelativeLayout) findViewById(R.id.view_name);
        rlCompany = (RelativeLayout) findViewById(R.id.view_company);
        rlJob = (RelativeLayout) findViewById(R.id.view_job);
        rlPhone = (RelativeLayout) findViewById(R.id.view_phone);
        rlTelphone = (RelativeLayout) findViewById(R.id.view_telphone);
        rlQQ = (RelativeLayout) findViewById(R.id.view_qq);
        rlMail = (RelativeLayout) findViewById(R.id.view_mail);
        rlWeChat = (RelativeLayout) findViewById(R.id.view_weChat);
        // rlCompany gets no listener, so the company row cannot be edited on this screen.
        rlName.setOnClickListener(listener);
        rlJob.setOnClickListener(listener);
        rlPhone.setOnClickListener(listener);
        rlTelphone.setOnClickListener(listener);
        rlQQ.setOnClickListener(listener);
        rlMail.setOnClickListener(listener);
        rlWeChat.setOnClickListener(listener);

        tvName = (TextView) rlName.findViewById(R.id.tv_info_name);//姓名
        tvNameInfo = (TextView) rlName.findViewById(R.id.tv_info);
        tvCompanyName = (TextView) rlCompany.findViewById(R.id.tv_info_name);//单位名称
        tvCompanyInfo = (TextView) rlCompany.findViewById(R.id.tv_info);
        tvJobName = (TextView) rlJob.findViewById(R.id.tv_info_name);//职务
        tvJobInfo = (TextView) rlJob.findViewById(R.id.tv_info);
        tvPhoneName = (TextView) rlPhone.findViewById(R.id.tv_info_name);//手机
        tvPhoneInfo = (TextView) rlPhone.findViewById(R.id.tv_info);
        tvTelphoneName = (TextView) rlTelphone.findViewById(R.id.tv_info_name);//座机
        tvTelphoneInfo = (TextView) rlTelphone.findViewById(R.id.tv_info);
        tvQQName = (TextView) rlQQ.findViewById(R.id.tv_info_name);//QQ
        tvQQInfo = (TextView) rlQQ.findViewById(R.id.tv_info);
        tvMailName = (TextView) rlMail.findViewById(R.id.tv_info_name);//邮件
        tvMailInfo = (TextView) rlMail.findViewById(R.id.tv_info);
        tvWeChatName = (TextView) rlWeChat.findViewById(R.id.tv_info_name);//微信
        tvWeChatInfo = (TextView) rlWeChat.findViewById(R.id.tv_info);

        // The name, company and phone labels are drawn in red. Name and phone are the two fields
        // that addContactInfo requires.
        tvName.setText(R.string.customer_contact_name);//姓名
        tvName.setTextColor(getResources().getColor(R.color.mfws_FF0000));
        tvCompanyName.setText(R.string.customer_contact_company);//单位名称
        tvCompanyName.setTextColor(getResources().getColor(R.color.mfws_FF0000));
        tvJobName.setText(R.string.customer_contact_job);//职务
        tvPhoneName.setText(R.string.customer_contact_phone);//手机
        tvPhoneName.setTextColor(getResources().getColor(R.color.mfws_FF0000));
        tvTelphoneName.setText(R.string.customer_contact_telphone);//座机
        tvQQName.setText(R.string.customer_contact_qq);//QQ
        tvMailName.setText(R.string.customer_contact_mail);//邮件
        tvWeChatName.setText(R.string.customer_contact_weChat);//微信

        // Every editable row starts on the placeholder 无. updateInfo and resetContactInfo use the
        // same text for an empty value.
        tvNameInfo.setText("无");
        tvCompanyInfo.setText(company);
        tvJobInfo.setText("无");
        tvPhoneInfo.setText("无");
        tvTelphoneInfo.setText("无");
        tvQQInfo.setText("无");
        tvMailInfo.setText("无");
        tvWeChatInfo.setText("无");
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Intent intent;
        	Bundle bundle;
            // Each row opens CustomerEditActivity with a title and a code, and reuses that code as
            // the request code. For example, the phone row sends code 110 and starts for result
            // 110, and onActivityResult accepts the answer only if both the request code and the
            // result code are 110.
            switch (v.getId()) {//把联系人姓名、手机等填好通过编辑框
	            case R.id.view_name://姓名
	            	intent = new Intent();
	                intent.setClass(context, CustomerEditActivity.class);
	                bundle = new Bundle();
					bundle.putString("title", getString(R.string.customer_contact_name));
					bundle.putInt("code", 108);
	                intent.putExtras(bundle);
	                startActivityForResult(intent, 108);
	                break;
	            case R.id.view_job://职务
	            	intent = new Intent();
	                intent.setClass(context, CustomerEditActivity.class);
	                bundle = new Bundle();
					bundle.putString("title", getString(R.string.customer_contact_job));
					bundle.putInt("code", 109);
	                intent.putExtras(bundle);
	                startActivityForResult(intent, 109);
	                break;
	            case R.id.view_phone://手机
	            	intent = new Intent();
	                intent.setClass(context, CustomerEditActivity.class);
	                bundle = new Bundle();
					bundle.putString("title", getString(R.string.customer_contact_phone));
					bundle.putInt("code", 110);
	                intent.putExtras(bundle);
	                startActivityForResult(intent, 110);
	                break;
	            case R.id.view_telphone://座机
	            	intent = new Intent();
	                intent.setClass(context, CustomerEditActivity.class);
	                bundle = new Bundle();
					bundle.putString("title", getString(R.string.customer_contact_telphone));
					bundle.putInt("code", 111);
	                intent.putExtras(bundle);
	                startActivityForResult(intent, 111);
	                break;
	            case R.id.view_qq://qq
	            	intent = new Intent();
	                intent.setClass(context, CustomerEditActivity.class);
	                bundle = new Bundle();
					bundle.putString("title", getString(R.string.customer_contact_qq));
					bundle.putInt("code", 113);
	                intent.putExtras(bundle);
	                startActivityForResult(intent, 113);
	                break;
	            case R.id.view_mail://邮件
	            	intent = new Intent();
	                intent.setClass(context, CustomerEditActivity.class);
	                bundle = new Bundle();
					bundle.putString("title", getString(R.string.customer_contact_mail));
					bundle.putInt("code", 114);
	                intent.putExtras(bundle);
	                startActivityForResult(intent, 114);
	                break;
	            case R.id.view_weChat://微信
	            	intent = new Intent();
	                intent.setClass(context, CustomerEditActivity.class);
	                bundle = new Bundle();
					bundle.putString("title", getString(R.string.customer_contact_weChat));
					bundle.putInt("code", 115);
	                intent.putExtras(bundle);
	                startActivityForResult(intent, 115);
	                break;
	            case R.id.customer_btn_reset://重置按钮
	            	resetContactInfo();
	                break;
	            case R.id.customer_btn_save://保存按钮
	            	addContactInfo();
	                break;
            }
        }
    };

    /**
     * 联系人返回信息接收
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch needs the request code and the result code to match the same number, so an
        // editor that finishes with any other result code changes nothing. When they match, data
        // must carry extras that hold a content entry.
        if (108 == requestCode && 108 == resultCode) {//姓名
            // The field is overwritten even when content is empty, and the row then shows "无".
            name = (String) data.getExtras().get("content");//接收姓名内容
            updateInfo(name, tvNameInfo);//更新姓名
        }

        if (109 == requestCode && 109 == resultCode) {//职务
        	job = (String) data.getExtras().get("content");
            updateInfo(job, tvJobInfo);
        }

        if (110 == requestCode && 110 == resultCode) {//手机
        	phone = (String) data.getExtras().get("content");
            updateInfo(phone, tvPhoneInfo);
        }

        if (111 == requestCode && 111 == resultCode) {//座机
        	telPhone = (String) data.getExtras().get("content");
            updateInfo(telPhone, tvTelphoneInfo);
        }

        if (113 == requestCode && 113 == resultCode) {//qq
        	qq = (String) data.getExtras().get("content");
            updateInfo(qq, tvQQInfo);
        }

        if (114 == requestCode && 114 == resultCode) {//邮件
        	mail = (String) data.getExtras().get("content");
            updateInfo(mail, tvMailInfo);
        }

        if (115 == requestCode && 115 == resultCode) {//微信
        	weChat = (String) data.getExtras().get("content");
            updateInfo(weChat, tvWeChatInfo);
        }
    }

    /**
     * 重置内容
     */
    private void resetContactInfo() {
        // Only the editable rows are cleared. The company row and info_id keep the values from the
        // intent.
        tvNameInfo.setText("无");
        tvJobInfo.setText("无");
        tvPhoneInfo.setText("无");
        tvTelphoneInfo.setText("无");
        tvQQInfo.setText("无");
        tvMailInfo.setText("无");
        tvWeChatInfo.setText("无");

        // Clearing the fields, and not just the labels, is what makes a later save fail the name
        // check.
        name = null;
        job = null;
        phone = null;
        telPhone = null;
        qq= null;
        mail = null;
        weChat = null;
    }

    /**
     * 更新联系人信息
     * @param info
     * @param tvInfo
     */
    private void updateInfo(String info, TextView tvInfo) {
        // Null or empty input shows the "无" placeholder again, as the field itself is now empty.
        if (StringUtil.notEmpty(info)){//有值状态
            tvInfo.setText(info);//更新联系人信息
        } else {
            tvInfo.setText("无");
        }
    }
    
    /**
     * 添加联系人
     */
    private void addContactInfo() {
    	// The checks run in order, so if name and phone are both empty only the name prompt
    	// appears, and nothing is sent.
    	if (StringUtil.empty(name)){//空状态
    		Toast.makeText(context, "请输入姓名后，再提交", Toast.LENGTH_LONG).show();//弹出不可以为空
        }else if (StringUtil.empty(phone)){
        	 Toast.makeText(context, "请输入手机号后，再提交", Toast.LENGTH_LONG).show();
        }else {
	    	// Optional fields that were never set, or were reset, go into the bundle as null. The
	    	// job value is sent under the key position.
	    	Bundle bundle = new Bundle();
	    	bundle.putString("info_id", info_id);
	    	bundle.putString("name", name);
	    	bundle.putString("position", job);
	    	bundle.putString("phone", phone);
	    	bundle.putString("telphone", telPhone);
	    	bundle.putString("qq", qq);
	    	bundle.putString("mail", mail);
	    	bundle.putString("weChat", weChat);
	    	
	    	// The outcome is not returned here. It arrives later as a message on handler.
	    	new CustomerContactAddRequest(context, handler, bundle).execute();
        }
    }

    /**
     * Created as a field while the activity is built, so it is bound to that thread's looper and
     * handleMessage runs there. Message codes other than 0, 1, 10000 and 600 are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case 0://联系人添加成功
	            	Toast.makeText(context, "联系人添加成功", Toast.LENGTH_LONG).show();
                    // The result code 141 is set before the screen is popped, so the screen that
                    // started this one can tell that a contact was added.
                    setResult(141);
                    activityManager.popOneActivity(CustomerContactAddActivity.this);
	                break;
	            case 1:
	                // The form stays open with its values, so the user can try saving again.
	                Toast.makeText(context, "联系人添加失败", Toast.LENGTH_SHORT).show();
	                break;
	            case 10000:
	            	Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();
	                break;
                case 600:
                	// For code 600, the location service is stopped and the stored preferences are
                	// cleared before the user is asked to log in again.
                	stopService(new Intent(context, LocationService.class));
                    MfwsApplication.getCustomApplication().clearPrefs(true);
                    // isPopWin keeps a second 600 from stacking another dialog. It is set back to
                    // true only in the confirm button, so the dialog cannot be dismissed by a
                    // touch outside or the back key.
                    if(isPopWin){
                        Log.e(TAG, "-------------UserRequest600--------------");
                        isPopWin =false;
                        final AlertDialog dialogCrush = new AlertDialog.Builder(context).setMessage("已在其他设备登录，请重新登录！").setPositiveButton("确定",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //通过intent启动另一个Activity
                                Intent intent = new Intent(context, Login.class);
                                // Login is started first. Then every activity tracked by
                                // activityManager is finished, and the flag is set again for the
                                // next 600.
                                startActivity(intent);
                                activityManager.finishAllActivity();
                                isPopWin=true;
                            }
                        }).create();// 创建
                        dialogCrush.setCanceledOnTouchOutside(false);
                        dialogCrush.setCancelable(false);
                        // 显示对话框
                        dialogCrush.show();
                    }
                    break;
            }
        }
    };
}
