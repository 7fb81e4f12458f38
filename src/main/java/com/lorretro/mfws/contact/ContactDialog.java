/*
 * Shows a contact card for one user and lets the viewer call that user. onCreate hooks up the
 * close icon and then calls getData. getData reads the "userId" extra, queries the local
 * FW_USERINFO table through CommonDao, and calls ViewData to fill the name, position and phone
 * views and hand avatar loading to ImgHead. CallNumber then sets the two call buttons, which dial
 * whatever number the views show at click time. The two static helpers decode a bitmap from a
 * local file path or an HTTP address.
 */
package com.lorretro.mfws.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.util.db.CommonDao;
import com.lorretro.mfws.work.left.ImgHead;
import com.lorretro.mfws.work.left.roundhead.CircularImage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class ContactDialog extends BaseActivity {
	
	private String TAG = "ContactDialog";
	/**
	 * These four fields are copied from the first query row and then shown by ViewData. USER_ID is
	 * also passed to ImgHead.
	 */
	private String REAL_NAME = null;
	private String POSITION = null;
	private String OFFICE_PHONE = null;
	private String MOBILE = null;
	private String USER_ID = null;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.contact_dialog);
		 mContext = this;
		 ImageView close= (ImageView)findViewById(R.id.contact_dialog_close);
		 // The close icon uses the back listener inherited from BaseActivity.
		 close.setOnClickListener(baseBackListener);
		 getData();
		 CallNumber();
	}
	
	public void getData(){
		
		 Intent intent = getIntent();
		 USER_ID = intent.getStringExtra("userId");
		 // The query is built as one string. With no "userId" extra, append receives a null String
		 // and writes the text "null", so the clause becomes USER_ID = 'null'.
		 StringBuffer sb_Select = new StringBuffer();
		 sb_Select.append("select REAL_NAME , POSITION , MOBILE , OFFICE_PHONE , COMPANY_NAME , AVATAR_PATH  , USER_ID from FW_USERINFO");
		 sb_Select.append(" where USER_ID = '");
		 //转义单引号，防止SQL注入
		 sb_Select.append(USER_ID == null ? null : USER_ID.replace("'", "''"));
		 sb_Select.append("'");
		 CommonDao  commonDao = new CommonDao(mContext);
		 // Rows are read below under camel-case keys such as realName, not under the upper-case
		 // column names in the select.
		 List<Map<String, Object> > mapList = commonDao.getObjectList(sb_Select.toString(), null);
		 Map<String, Object> mapSQL ; 
		 // The loop runs exactly once and reads only row 0. An empty result makes get(0) throw,
		 // and a null column value makes toString throw.
		 for (int i = 0 ; i <1 ; i++){
			 mapSQL = mapList.get(i);
			 REAL_NAME = mapSQL.get("realName").toString();
			 POSITION = mapSQL.get("position").toString();
			 OFFICE_PHONE = mapSQL.get("officePhone").toString();
			 MOBILE = mapSQL.get("mobile").toString();
		 }
		 // The views are filled here, right after the fields are set, so ViewData always sees this
		 // query's values.
		 ViewData();
	}
	
	//界面数据赋值
	public void ViewData(){
		
		 /* 姓名*/
		  TextView Name_Contact_Dialog = (TextView)findViewById(R.id.Name_Contact_Dialog);
		  Name_Contact_Dialog.setText(REAL_NAME);
		
		  /*职位*/
		  TextView Post_Contact_Dialog = (TextView)findViewById(R.id.Post_Contact_Dialog);
		  Post_Contact_Dialog.setText(POSITION);
		  
		  /*手机号*/
		  TextView Phone_Contact_Dialog = (TextView)findViewById(R.id.Phone_Contact_Dialog);
		  Phone_Contact_Dialog.setText(MOBILE);
		  
		  /*固话*/
		  TextView Landline_Contact_Dialog = (TextView)findViewById(R.id.Landline_Contact_Dialog);
		  Landline_Contact_Dialog.setText(OFFICE_PHONE);
		  
		  /*头像*/
		  CircularImage HeadPortraits_Contact_Dialog = (CircularImage) findViewById(R.id.HeadPortraits_Contact_Dialog);
		
		  // The avatar view, the user id and this activity's log tag are handed to ImgHead.
		  new ImgHead(mContext, HeadPortraits_Contact_Dialog,  USER_ID, TAG);
		
	}
	
	//拨打电话
	public void CallNumber(){
		
		 /*手机拨打电话*/
	     ImageView callPhone = (ImageView) findViewById(R.id.CallPhone_Contact_Dialog);
	     callPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) { 
				// The number is read from the view when clicked. ACTION_CALL places the call
				// directly instead of opening the dialer, and it needs the CALL_PHONE permission.
				TextView tvphoneNumber = (TextView)findViewById(R.id.Phone_Contact_Dialog);
				String phoneNumber = tvphoneNumber.getText().toString();
	            Intent intent = new Intent();  
	            intent.setAction(Intent.ACTION_CALL);  
	            intent.setData(Uri.parse("tel:"+phoneNumber));  
	            startActivity(intent);  
				
			}
		});
	     
		 /*固话拨打电话*/
	     ImageView LandlinePhone = (ImageView) findViewById(R.id.CallLandline_Contact_Dialog);
	     LandlinePhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) { 
				// Same as the mobile button but reads the landline view.
				TextView tvphoneNumber = (TextView)findViewById(R.id.Landline_Contact_Dialog);
				String phoneNumber = tvphoneNumber.getText().toString();
	            Intent intent = new Intent();  
	            intent.setAction(Intent.ACTION_CALL);  
	            intent.setData(Uri.parse("tel:"+phoneNumber));  
	            startActivity(intent);  
				
			}
		});
	}
	/** 
     * 加载本地图片 
     * @param url 路径 
     */  
    public static Bitmap getLoacalBitmap(String url) {  
         try {  
              // Returns null if the file is missing. decodeStream also returns null when the bytes
              // are not a decodable image.
              FileInputStream fis = new FileInputStream(url);  
              return BitmapFactory.decodeStream(fis);  //把流转化为Bitmap图片  

           } catch (FileNotFoundException e) {  
              e.printStackTrace();  
              return null;  
         }  
    }  
	/**
	 * 获取网络图片
	 * @param imageUri 图片的URL地址
	 * @return 返回Bitmap对象
	 */
	public static Bitmap getHttpBitmap(String imageUri){
		// On a malformed address only the stack trace is printed, and myFileUrl stays null for the
		// connection step below.
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			Log.d("tag",imageUri);
			myFileUrl = new URL(imageUri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			// A connect timeout of 0 means the connection waits without limit.
			conn.setConnectTimeout(0);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// The result stays null if decoding fails or an IOException is caught, so callers must
			// handle null.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
