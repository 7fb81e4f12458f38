package com.lorretro.mfws.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;

import java.io.File;

/**
 * 版本更新：下载安装包到 外部存储/dir/dir.apk，完成后交给系统安装。强制更新（20002）时不能跳过
 */
public class UpdateVersionActivity extends BaseActivity {

	private ProgressBar pb;
	private TextView textDownload;
	private Button btnDownload;
	private File file;
	private boolean forced;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		forced = "20002".equals(getIntent().getStringExtra("type"));
		pb = (ProgressBar) findViewById(R.id.pb);
		textDownload = (TextView) findViewById(R.id.text_download);
		btnDownload = (Button) findViewById(R.id.btn_download);
		((TextView) findViewById(R.id.size)).setText("安装包大小：" + getIntent().getStringExtra("size"));
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.dir));
		dir.mkdirs();
		file = new File(dir, getString(R.string.dir) + ".apk");
		btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});
		download();
	}

	private void download() {
		btnDownload.setEnabled(false);
		pb.setVisibility(View.VISIBLE);
		textDownload.setText("正在下载，请稍候......");
		new SettingApkRequest(handler, this, file).execute();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pb.setVisibility(View.GONE);
			btnDownload.setEnabled(true);
			switch (msg.what) {
			case 0:
				textDownload.setText("下载完成");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case 10000:
				textDownload.setText("网络不给力");
				Toast.makeText(UpdateVersionActivity.this, "网络不给力", Toast.LENGTH_LONG).show();
				break;
			default:
				textDownload.setText("下载失败，请重试");
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 强制更新时离开即退出程序
			if (forced) {
				activityManager.finishAllActivity();
			} else {
				activityManager.popOneActivity(this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
