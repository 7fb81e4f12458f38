/*
 * Stores bitmaps as PNG files named by key inside an "ACache" folder of the app cache directory.
 * get makes the folder, and put writes or overwrites the key's file.
 */
package com.lorretro.mfws.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 磁盘缓存：以key为文件名保存在应用缓存目录下
 */
public class ACache {

	private File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	public static ACache get(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "ACache");
		dir.mkdirs();
		return new ACache(dir);
	}

	public void put(String key, Bitmap value) {
		// A null bitmap is skipped, and any earlier file for the key stays in place.
		if (value == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(cacheDir, key));
			value.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
