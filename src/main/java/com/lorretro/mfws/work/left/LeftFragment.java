/*
 * Shows the signed-in user's profile, read from the application object, and lets the user replace
 * their avatar. Tapping the round avatar opens a two-item dialog. A gallery pick (request 1) or a
 * camera shot into a timestamped file (request 2) both go to the system crop activity (request 3).
 * The cropped bitmap is cached under the user id, written as a JPEG under external storage and
 * sent by LeftFragmentHeadPortraitRequest, which reports back through the handler. nowTime, set
 * when an option is picked, names the camera file, the saved JPEG and the upload, so it must stay
 * unchanged from pick to upload.
 */
package com.lorretro.mfws.work.left;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.ContactFragment;
import com.lorretro.mfws.R;
import com.lorretro.mfws.cache.ACache;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.work.left.roundhead.CircularImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 人员信息显示Fragment
 */
public class LeftFragment extends Fragment {
	private String TAG = "LeftFragment";
	// 头像
	public static CircularImage Scroll_myPhoto;
	/**
	 * These "1" values show only until getMessage overwrites them in onCreateView, before initView
	 * copies them into the text views.
	 */
	private String name = "1";// 名字
	private String position = "1";// 职位
	private String gender = "1";// 性别
	private String department_name = "1";// 部门名称
	private String mobile = "1";// 电话号码
	private String office_phone = "1";// 办公电话
	private String user_name = "1";// 用户名

	private LayoutInflater inflater;// 布局填充器
	private Context mContext;
	/**
	 * Holds the crop result so uploadPic can read the bitmap again from its "data" extra.
	 */
	private Intent dataIntent = null;// 裁剪结果
	private String user_id_me = null;// 我的id

	private Bitmap bm = null; // bitmap对象
	/**
	 * Root of external storage; photoPath and LoadImgPath are relative folders appended to it to
	 * form full paths.
	 */
	private String SAVE_REAL_PATH = null;// 存储路径
	private String photoPath = null;// 照片路径
	private String LoadImgPath = null;// 加载相机路径
	private String imgNameSuffix_LoadImgPath = null;// 照片的格式后缀
	private String imgNameSuffix = null;// 照片格式后缀
	private String nowTime = null;// 命名时间
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_work_left, container, false);
		// mContext must be set here, before the getString calls below and before any listener or
		// handler uses it.
		mContext = getActivity();

		// 获取用户Id
		user_id_me = MfwsApplication.getCustomApplication().getUserId_2();

		// 获取照片的命名后缀
		imgNameSuffix_LoadImgPath = mContext.getString(R.string.dir_imgNameSuffix_LoadImgPath);
		imgNameSuffix = mContext.getString(R.string.dir_imgNameSuffix);

		// 获取 Android 手机存储路径
		SAVE_REAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

		// 照片路径
		photoPath = mContext.getString(R.string.dir) + mContext.getString(R.string.dir_img) + File.separator;
		// 拍照照片路径
		LoadImgPath = mContext.getString(R.string.LoadImgPath) + File.separator;

		// 从Application获取用户信息，并赋值给属性
		getMessage();
		// 初始化左侧菜单界面
		initView(view);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * 头像设置dialog
	 */
	View.OnClickListener Scroll_myPhoto_OnClick = new View.OnClickListener() {
		// Index 0 is the gallery and index 1 the camera, matching the which values tested in
		// selectDialogOnclick.
		String[] items = new String[] { "从相册选取", "拍照" };

		@Override
		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("设置头像");
			builder.setItems(items, selectDialogOnclick);
			builder.create().show();
		}
	};

	/**
	 * 头像设置dialog的Onclick
	 */
	DialogInterface.OnClickListener selectDialogOnclick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			if (which == 0) {
				dialog.dismiss();

				// The gallery branch also sets nowTime, because it later names the saved cropped
				// JPEG and the uploaded file.
				nowTime = System.currentTimeMillis() + "";

				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 1);
			} else if (which == 1) {
				dialog.dismiss();

				nowTime = System.currentTimeMillis() + "";

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera app writes the picture to this file, so
				// onActivityResult case 2 rebuilds the same path from nowTime instead of reading
				// the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(getLoadImgPath() + nowTime + imgNameSuffix_LoadImgPath)));
				startActivityForResult(intent, 2);

			}
		}

	};

	/**
	 * Receives the result of LeftFragmentHeadPortraitRequest: what 0 means the upload succeeded,
	 * what 1 that it failed; other values are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// A new ImgHead on the shared avatar view shows the new picture after a successful
				// upload.
				new ImgHead(mContext, Scroll_myPhoto, user_id_me, "Left");

				Toast.makeText(mContext, "头像上传成功", Toast.LENGTH_LONG).show();

				// ContactFragment's static list view and adapter are only touched when its
				// creatContact flag is set; the list is then reloaded with empty filters and
				// rebound.
				if (ContactFragment.creatContact) {
					Log.e(TAG, "--------------------------------------这是本地呢还是照相呢?");
					ContactFragment.getDataList("", "");
					ContactFragment.listView.setAdapter(ContactFragment.contactAdapter);
					ContactFragment.contactAdapter.notifyDataSetChanged();
				}
				break;
			case 1:
				Toast.makeText(mContext, "头像上传失败", Toast.LENGTH_LONG).show();
				break;
			default:

				break;
			}
		}

	};

	/**
	 * 初始化控件
	 */
	private void initView(View view) {
		// The avatar view is kept in a static field, so other code can reach it through this class
		// after initView has run.
		Scroll_myPhoto = (CircularImage) view.findViewById(R.id.Scroll_myPhoto);
		Log.e("---------------LEFT---setImageBitmap", "-------地址------" + Scroll_myPhoto);
		Scroll_myPhoto.setOnClickListener(Scroll_myPhoto_OnClick);
		new ImgHead(mContext, Scroll_myPhoto, user_id_me, "LEFT");
		TextView Scroll_myName = (TextView) view.findViewById(R.id.Scroll_myName);
		Scroll_myName.setText(name);
		TextView Scroll_myPost = (TextView) view.findViewById(R.id.Scroll_myPost);
		Scroll_myPost.setText(position);
		RelativeLayout Scroll_View_sex = (RelativeLayout) view.findViewById(R.id.Scroll_View_sex);
		// Every row reuses the ids Scroll_View_text1 and Scroll_View_text2, so each lookup is done
		// inside that row's RelativeLayout rather than the root view.
		TextView Scroll_View_sex1 = (TextView) Scroll_View_sex.findViewById(R.id.Scroll_View_text1);
		Scroll_View_sex1.setText("性别");
		TextView Scroll_View_sex2 = (TextView) Scroll_View_sex.findViewById(R.id.Scroll_View_text2);
		Scroll_View_sex2.setText(gender);
		RelativeLayout Scroll_View_post = (RelativeLayout) view.findViewById(R.id.Scroll_View_post);
		TextView Scroll_View_post1 = (TextView) Scroll_View_post.findViewById(R.id.Scroll_View_text1);
		Scroll_View_post1.setText("部门");
		TextView Scroll_View_post2 = (TextView) Scroll_View_post.findViewById(R.id.Scroll_View_text2);
		Scroll_View_post2.setText(department_name);
		RelativeLayout Scroll_View_moble = (RelativeLayout) view.findViewById(R.id.Scroll_View_moble);
		TextView Scroll_View_moble1 = (TextView) Scroll_View_moble.findViewById(R.id.Scroll_View_text1);
		Scroll_View_moble1.setText("手机");
		TextView Scroll_View_moble2 = (TextView) Scroll_View_moble.findViewById(R.id.Scroll_View_text2);
		Scroll_View_moble2.setText(mobile);
		RelativeLayout Scroll_View_line = (RelativeLayout) view.findViewById(R.id.Scroll_View_line);
		TextView Scroll_View_line1 = (TextView) Scroll_View_line.findViewById(R.id.Scroll_View_text1);
		Scroll_View_line1.setText("电话");
		TextView Scroll_View_line2 = (TextView) Scroll_View_line.findViewById(R.id.Scroll_View_text2);
		Scroll_View_line2.setText(office_phone);
		RelativeLayout Scroll_View_zhanghao = (RelativeLayout) view.findViewById(R.id.Scroll_View_zhanghao);
		TextView Scroll_View_zhanghao1 = (TextView) Scroll_View_zhanghao.findViewById(R.id.Scroll_View_text1);
		Scroll_View_zhanghao1.setText("账号");
		TextView Scroll_View_zhanghao2 = (TextView) Scroll_View_zhanghao.findViewById(R.id.Scroll_View_text2);
		Scroll_View_zhanghao2.setText(user_name);
		RelativeLayout Scroll_View_password = (RelativeLayout) view.findViewById(R.id.Scroll_View_mima);
		TextView Scroll_View_password1 = (TextView) Scroll_View_password.findViewById(R.id.Scroll_View_text1);
		Scroll_View_password1.setText("修改密码");
		TextView Scroll_View_password2 = (TextView) Scroll_View_password.findViewById(R.id.Scroll_View_text2);
		// The password row has no value text; it shows an icon instead and opens ChangePassWord
		// when tapped.
		Scroll_View_password2.setVisibility(View.GONE);
		ImageView Scroll_View_password3 = (ImageView) Scroll_View_password.findViewById(R.id.Scroll_View_password);
		Scroll_View_password3.setVisibility(View.VISIBLE);
		Scroll_View_password.setOnClickListener(Scroll_View_passwordOnClick);
	}

	/**
	 * 修改密码监听事件
	 */
	View.OnClickListener Scroll_View_passwordOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ChangePassWord.class);
			startActivity(intent);
		}
	};

	/**
	 * Values are copied once; changes made later in the application object show only when the view
	 * is created again.
	 */
	public void getMessage() {
		name = MfwsApplication.getCustomApplication().getRealName();
		position = MfwsApplication.getCustomApplication().getPosition();
		department_name = MfwsApplication.getCustomApplication().getDepartment_name();
		office_phone = MfwsApplication.getCustomApplication().getOffice_phone();
		user_name = MfwsApplication.getCustomApplication().getUserName();
		gender = MfwsApplication.getCustomApplication().getGender();
		mobile = MfwsApplication.getCustomApplication().getMobile();
	}

	/**
	 * Request codes chain: 1 (gallery) and 2 (camera) both call startPhotoZoom, which starts
	 * request 3 (crop), whose result is saved and uploaded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 如果是直接从相册获取
		case 1:
			// For the gallery, resultCode is not checked; a cancelled pick returns no data and is
			// skipped here.
			if (data != null) {
				if (StringUtil.notEmpty(data.getData())) {
					startPhotoZoom(data.getData());
				}
			}
			break;
		// 如果是调用相机拍照时
		case 2:
			// Same path as the EXTRA_OUTPUT file given to the camera, since getLoadImgPath and
			// nowTime yield the same value again.
			File temp = new File(getLoadImgPath() + nowTime + imgNameSuffix_LoadImgPath);
			// Only a shot the camera reports as taken goes to the crop.
			if (resultCode == Activity.RESULT_OK && StringUtil.notEmpty(Uri.fromFile(temp).toString())) {
				// The file Uri is passed to the crop activity.
				startPhotoZoom(Uri.fromFile(temp));
			}
			break;
		// 取得裁剪后的图片
		case 3:
			if (data != null) {
				// Stored before setPicToView because uploadPic reads the bitmap from dataIntent,
				// not from its argument.
				dataIntent = data;
				setPicToView(data);
			}

			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片方法实现
	 */
	public void startPhotoZoom(Uri uri) {
		System.out.println("--------------qq---------------" + uri.toString());
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		// A 1:1 aspect ratio and a 150 by 150 output give a square avatar.
		intent.putExtra("outputY", 150);
		// return-data makes the crop activity return the bitmap in the "data" extra, which
		// setPicToView and uploadPic read.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * 保存裁剪之后的图片数据 存储到本地
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();

		if (extras != null) {
			bm = extras.getParcelable("data");

			// The bitmap is cached under the user id before the upload starts, so the cache holds
			// the new image even if the upload fails.
			ACache.get(mContext).put(user_id_me, bm);

			uploadPic();
		}
	}

	/**
	 * 提交图片到服务器
	 */
	private void uploadPic() {

		// 判断是否存在
		if (dataIntent != null) {
			Bundle extras = dataIntent.getExtras();
			if (extras != null) {
				bm = extras.getParcelable("data");
				try {

					// 存储到本地
					saveFile(bm, nowTime + imgNameSuffix, "");

					// Only the storage root is checked here; the request is built only when it
					// exists.
					File f = new File(SAVE_REAL_PATH);

					// The file is already written, so the bitmap reference is dropped.
					bm = null;

					if (f.exists()) {
						Bundle bundle = new Bundle();
						bundle.putString("id", user_id_me);
						// The server request gets the folder and the file name written above
						// separately.
						bundle.putString("imgPath", SAVE_REAL_PATH + photoPath);
						// Must equal the file name passed to saveFile above, or the request points
						// at a file that was not written.
						bundle.putString("imgName", nowTime + imgNameSuffix);
						// The request gets the handler and later reports success or failure to it.
						new LeftFragmentHeadPortraitRequest(handler, mContext, bundle).execute();
					}
				} catch (IOException e) {
					// If saving the file fails, a failure toast is shown and no request is sent.
					e.printStackTrace();
					Toast.makeText(mContext, "头像上传失败", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(mContext, "图片不存在", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 写图片文件到SD卡
	 */
	public void saveFile(Bitmap bm, String fileName, String path) throws IOException {
		// getPicPath("") returns the folder itself, which is created first if missing.
		File folder = new File(getPicPath(""));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File myCaptureFile = new File(getPicPath(fileName));
		System.out.println("---------------写入本地------给剪切后的图片命名----为---" + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		// JPEG at quality 100; the bytes reach the file only after the flush and close below.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();

	}

	/**
	 * Joins the storage root, photoPath and name; for example, name "123.jpg" gives SAVE_REAL_PATH
	 * + photoPath + "123.jpg". The folder is created only when external storage is mounted.
	 */
	public String getPicPath(String name) {
		String path = SAVE_REAL_PATH + photoPath;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		path += name;
		return path;
	}

	/**
	 * 取得拍照图像的存储路径
	 */
	public String getLoadImgPath() {
		// Called both when starting the camera and when handling its result, so both calls build
		// the same path and create the folder if missing.
		String path = "";

		File f = new File(SAVE_REAL_PATH + LoadImgPath);
		if (!f.exists()) {
			f.mkdirs();
		}

		path += SAVE_REAL_PATH + LoadImgPath;
		return path;
	}

	public ImageView getScroll_myPhoto() {
		return Scroll_myPhoto;
	}

	/**
	 * 102400 bytes, used as the size of both stream buffers and of each copy chunk.
	 */
	int IO_BUFFER_SIZE = 1024 * 100;

	/**
	 * Reads the whole resource at the URL into memory, then decodes it. Returns null on an
	 * IOException; decodeByteArray also returns null when the bytes are not an image.
	 */
	public Bitmap GetLocalOrNetBitmap(String url) {
		Bitmap bitmap = null;
		try {
			InputStream in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);

			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			// Flushing moves the buffered tail into dataStream; without it toByteArray could miss
			// the last bytes.
			out.flush();

			byte[] data = dataStream.toByteArray();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// Reads until end of stream (-1) and writes only the number of bytes actually read in each
		// pass.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

}
