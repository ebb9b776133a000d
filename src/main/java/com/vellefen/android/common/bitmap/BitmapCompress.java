/*
 * Copies or re-encodes image files into a cache folder as ".jpg" files aimed at staying within a
 * byte limit, and reports the resulting paths through a CompressCB. Execute handles a file at or
 * under the limit on the caller's thread by copying it and calling back at once. A larger file is
 * queued in a synchronized list, and a new thread empties the whole queue, runs CompressBitmap on
 * each path and posts the list to a Handler on the constructor thread's Looper, which calls back
 * there. Init should run first so the folder exists and the callback is set.
 */
package com.vellefen.android.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.vellefen.android.common.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BitmapCompress {
	private String cachePath = "";
	/**
	 * Byte limit: files of at most this many bytes are copied unchanged, larger ones are decoded
	 * and re-encoded.
	 */
	private int maxSize;
	private CompressCB callback = null;
	/**
	 * Shared by Execute's caller and every compression thread, so it is only read and cleared as a
	 * whole under its own lock.
	 */
	private List<String> srcList = Collections.synchronizedList(new ArrayList<String>());
	private FileUtils fileUtils = new FileUtils();
	private Thread compressThread = null;
	
	/**
	 * Bound to the constructor thread's Looper, so results from the background thread reach the
	 * callback on that thread.
	 */
	private Handler messageHandler;	
	
	public BitmapCompress(String cache_path,int max_size)
	{
		cachePath = cache_path;
		maxSize = max_size;
		final Looper myLooper = Looper.myLooper();
		this.messageHandler = new MessageHandler(myLooper);
	}
	
	public void Init(CompressCB callback)
	{
		fileUtils.createSDDir(this.cachePath);
		this.callback = callback;
	}
	public String Execute(String path)
	{
		File file = new File(path);
		long size = file.length();
		// File.length gives 0 for a missing or empty file, so such a path is returned unchanged
		// and no callback runs.
		if(size == 0)
		{
			
		}
		else if(size <= maxSize && size>0)
		{
			final String comPath = getCompressPath(path);
			fileUtils.copyFile(path, comPath);
			ArrayList<String> newlist = new ArrayList<String>();
			newlist.add(comPath);
			if(callback != null)
			{
				// Runs on the caller's thread with a one-element list, before Execute returns.
				callback.Finish(newlist);
			}
			path = comPath;
		}
		else
		{
			srcList.add(path);
			compressThread = new Thread()
			{
				public void run()
				{
					// Takes every queued path, including any left by earlier calls, then empties
					// the queue, both under the list's lock so that no path is lost or taken twice.
					ArrayList<String> tmplist;
					synchronized (srcList) {
						tmplist = new ArrayList<String>(srcList.subList(0, srcList.size()));
						srcList.clear();
					}
					
					ArrayList<String> newlist = new ArrayList<String>();
					for(int i = 0;i < tmplist.size();i++ )
					{
						String path = tmplist.get(i);
						Long tsLong = System.currentTimeMillis();
						path = CompressBitmap(path);
						Log.e("Compress", path + " time:"+(System.currentTimeMillis() - tsLong));
						// CompressBitmap returns "" for an empty source or a path without '/', and
						// those are dropped from the reported list.
						if(path != "")
						{
							newlist.add(path);
						}
					}
					Message message = Message.obtain(); 
					message.obj = newlist;
					messageHandler.sendMessage(message);
				}
			};
			// The name comes from the same rules CompressBitmap uses, so it is known before the
			// thread has written the file.
			final String comPath = getCompressPath(path);
			compressThread.start();
			path = comPath;
		}
		return path;
	}
	/**
	 * Keeps the last path segment and swaps its extension for ".jpg", or appends one if there is
	 * none. For example, "/sdcard/a.png" becomes SD root + cachePath + "/a.jpg".
	 */
	private String getCompressPath(String path)
	{
		String comPath;
		int index = path.lastIndexOf('/');
		if(index >=0)
		{
			String name = path.substring(index+1);
			int ptindex = name.lastIndexOf('.');
			if(ptindex < 0)
			{
				name = name + ".jpg";
			}
			else
			{
				name = name.substring(0,ptindex)+".jpg";
			}
			comPath = fileUtils.getSDPATH() + cachePath + "/"+ name;
		}
		else
		{
			int ptindex = path.lastIndexOf('.');
			String name = path;
			if(ptindex < 0)
			{
				name = name + ".jpg";
			}
			else
			{
				name = name.substring(0,ptindex)+".jpg";
			}
			comPath = fileUtils.getSDPATH() + cachePath + "/"+ name;
		}
		return comPath;
	}
	private String CompressBitmap(String path)
	{
		String dstPath = "";
		File file = new File(path);
		long size = file.length();
		if(size == 0)
		{
			
		}
		else if(size <= maxSize && size>0)
		{
			final String comPath = getCompressPath(path);
			fileUtils.copyFile(path, comPath);
			dstPath = comPath;
		}
		else		{
			float ratio = 0;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// size/1048576 is whole megabytes, so any file under 4 MiB decodes with inSampleSize
			// 3. A 5.6 MiB file gives (int)(5.6 + 0.5) = 6.
			if(size/1048576 <= 3)
			{
				 opts.inSampleSize = 3;
			}
			else
			{
				opts.inSampleSize = (int)(size*1.0f/1048576.0f + 0.5f);
			}
			Bitmap bmp = BitmapFactory.decodeFile(path, opts);
			
			int index = path.lastIndexOf('/');
			if(index >=0)
			{
				String name = path.substring(index+1);
				int ptindex = name.lastIndexOf('.');
				if(ptindex < 0)
				{
					name = name + ".jpg";
				}
				else
				{
					name = name.substring(0,ptindex)+".jpg";
				}
				
				int bmpsize = bmp.getRowBytes()*bmp.getHeight();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
				// This equals (0.5 - maxSize/bmpsize) * 99. With maxSize 200000 and 1000000 bitmap
				// bytes that gives 29.7, so quality 29. Once maxSize reaches half the bitmap
				// bytes, the value is at most 0 and quality 99 is used.
				ratio = (1.0f - (maxSize/(float)bmpsize+0.5f))*99;
				if(ratio <= 0)
				{
					ratio = 99;
				}
				bmp.compress(Bitmap.CompressFormat.JPEG, (int)ratio, baos); 
				bmp.recycle();
				if(baos.toByteArray().length > maxSize)
				{
					// When the JPEG is still too large, it is decoded again at half size. Each
					// pass re-encodes and halves until the bytes fit.
					opts.inSampleSize = 2;
					bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, opts);
					while (baos.toByteArray().length > maxSize) {
						bmpsize = bmp.getRowBytes()*bmp.getHeight();
						ratio = (1.0f - (maxSize/(float)bmpsize+0.5f))*99;
						baos = new ByteArrayOutputStream();
						bmp.compress(Bitmap.CompressFormat.JPEG, (int)ratio, baos); 
						bmp.recycle();
						bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, opts);
					}
				}
				bmp.recycle();
				
				fileUtils.SaveOutstreanToLocal(cachePath, name, baos.toByteArray());
				// Recomputed with getCompressPath, so the returned path follows the same naming as
				// the saved file.
				dstPath = getCompressPath(path);
			}		
		}
		return dstPath;
	}
	private class MessageHandler extends Handler {

		public MessageHandler(Looper myLooper) {
			super(myLooper);
		}

		public void handleMessage(Message message) {
			
			// Runs on the Looper thread and passes on the list built by the compression thread.
			ArrayList<String> newlist = (ArrayList<String>)message.obj;
			if(callback != null)
			{
				callback.Finish(newlist);
			}
		}

	}

}
