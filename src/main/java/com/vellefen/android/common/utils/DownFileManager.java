/*
 * Streams an HTTP response to a file in chunks, reporting the running byte count to a progress
 * dialog as it goes.
 */
package com.vellefen.android.common.utils;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownFileManager {

	/**
	 * 下载 url 到外部存储的 update.apk，进度显示在 pd 上，返回下载的文件
	 */
	public static File getFileFromServer(String url, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		// getContentLength returns -1 when the server sends no length.
		pd.setMax(conn.getContentLength());
		InputStream is = conn.getInputStream();
		// The fixed name means each download overwrites the previous file.
		File file = new File(Environment.getExternalStorageDirectory(), "update.apk");
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		try {
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// Progress is counted in bytes, matching the max taken from the content length.
				pd.setProgress(total);
			}
		} finally {
			fos.close();
			is.close();
		}
		return file;
	}
}
