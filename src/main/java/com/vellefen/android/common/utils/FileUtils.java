/*
 * Every path goes through toFile, and writes create the target directory first and report an
 * IOException as false instead of throwing. getBitmapFromLocal is static and does not resolve
 * paths against SDPATH.
 */
package com.vellefen.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 外部存储上的文件操作。目录和文件名可以是相对 SDPATH 的路径，也可以是绝对路径。
 */
public class FileUtils {
	// 外部存储根目录，以 "/" 结尾
	private String SDPATH;

	public FileUtils() {
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public FileUtils(Context context) {
		// The context is not used.
		this();
	}

	public String getSDPATH() {
		return SDPATH;
	}

	// 绝对路径原样使用，相对路径放在 SDPATH 下
	private File toFile(String path) {
		File file = new File(path);
		// For example "pics/a.jpg" becomes SDPATH + "pics/a.jpg", while "/data/x" is kept as it
		// is.
		return file.isAbsolute() ? file : new File(SDPATH + path);
	}

	public File createSDDir(String dirName) {
		File dir = toFile(dirName);
		// The mkdirs result is not checked, so the directory is returned even when it could not be
		// made, and a later open of a file in it throws.
		dir.mkdirs();
		return dir;
	}

	public boolean isFileExist(String fileName) {
		return toFile(fileName).exists();
	}

	public boolean copyFile(String srcPath, String dstPath) {
		try {
			File dst = toFile(dstPath);
			// A relative path always has a parent under SDPATH, so getParentFile is non-null for
			// it.
			dst.getParentFile().mkdirs();
			InputStream in = new FileInputStream(toFile(srcPath));
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// 把字节写入 dir 目录下的 fileName
	public boolean SaveOutstreanToLocal(String dir, String fileName, byte[] data) {
		try {
			OutputStream out = new FileOutputStream(new File(createSDDir(dir), fileName));
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// 把图片以 JPEG 存入 dir 目录下的 fileName，成功返回 true
	public boolean SaveBitmapToLocal(String dir, String fileName, Bitmap bmp) {
		try {
			OutputStream out = new FileOutputStream(new File(createSDDir(dir), fileName));
			try {
				// Returns compress's own result, so a false from the encoder reaches the caller,
				// and the stream is still closed.
				return bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 读取本地图片，按2的倍数缩小到宽不超过 maxWidth、高不超过 maxHeight；文件不存在或不是图片时返回 null
	 */
	public static Bitmap getBitmapFromLocal(String path, int maxWidth, int maxHeight) {
		// The path is used as given, without SDPATH.
		if (!new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the size is read and no pixels are allocated; a file that
		// cannot be decoded leaves the sizes non-positive.
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Uses ceiling division, and a limit of 0 or less is ignored. For example 3000x2000 with
		// max 800x800: sample 2 gives 1500 wide, sample 4 gives 750 by 500, so 4 is used.
		while ((maxWidth > 0 && (opts.outWidth + sample - 1) / sample > maxWidth)
				|| (maxHeight > 0 && (opts.outHeight + sample - 1) / sample > maxHeight)) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
