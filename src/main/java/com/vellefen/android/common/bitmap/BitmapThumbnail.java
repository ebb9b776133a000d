/*
 * Writes ".thum" thumbnail files for images into a cache folder and reports each source and
 * thumbnail path pair through ThumbnailCB on the constructor thread's Looper. init starts a worker
 * thread that waits on its own monitor for paths added to a pending list, takes each batch, and
 * for every path either reuses an existing thumbnail or builds and saves one, then posts the pair
 * to a Handler. Execuse starts a second thread that reads all external image paths from MediaStore
 * and queues each one. createThumbnail does the same work for one path on the caller's thread and
 * returns the thumbnail path. Stop interrupts both threads, and the worker ends when interrupted.
 */
package com.vellefen.android.common.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.vellefen.android.common.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BitmapThumbnail {
	private String cachePath;
	private int maxWidth,maxHeight;
	private ThumbnailCB callback = null;
	/**
	 * Guarded by thumbnail_thread_'s monitor: AddThumbnail and the worker both lock it before
	 * touching the list.
	 */
	private List<String> peadingList = new ArrayList<String>();
	private FileUtils fileUtils = new FileUtils();
	/**
	 * Set once and never reset, so Execuse scans the media store at most once per instance.
	 */
	private boolean running = false;
	private Context context;
	private Handler messageHandler;
	private Thread thumbnail_thread_ = new Thread()
			{
				public void run()
				{
					while(true)
					{
						ArrayList<String> tmp;
						synchronized (thumbnail_thread_) 
						{
							try
							{
								// wait releases the monitor until notifyAll from AddThumbnail or
								// 100 ms pass. An interrupt here ends the worker.
								thumbnail_thread_.wait(100);
								if(peadingList.size()==0)
								{
									continue;
								}
								// Copying and clearing under the lock means paths added later wait
								// for the next batch instead of being lost.
								tmp = new ArrayList<String>(peadingList.subList(0, peadingList.size()));
								peadingList.clear();
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}
						}
						int size = tmp.size();
						while(size--> 0)
						{
							String path = tmp.remove(0);
							int index = path.lastIndexOf('/');
							if(index >=0)
							{
								String name = path.substring(index+1);
								String thum_path = fileUtils.getSDPATH() + cachePath + "/"+ name + ".thum";
								// An existing thumbnail is reported again without being rebuilt.
								if(!fileUtils.isFileExist(cachePath+name+".thum"))
								{
									Bitmap bmp = FileUtils.getBitmapFromLocal(path,maxWidth,maxHeight);
									if(bmp == null)
									{
										// A source that can't be decoded is skipped with no
										// callback.
										continue;
									}
									Bitmap tbmp = ThumbnailUtils.extractThumbnail(bmp, maxWidth, maxHeight);
									if(tbmp == null)
									{
										bmp.recycle();
										continue;
									}
									// The pair is reported only when the thumbnail was saved.
									if(fileUtils.SaveBitmapToLocal(cachePath, name+".thum", tbmp))
									{
										Message message = Message.obtain(); 
										ArrayList<String> args = new ArrayList<String>(); 
										args.add(path);
										args.add(thum_path);
										message.obj = args;
										messageHandler.sendMessage(message);
									}
									bmp.recycle();
									tbmp.recycle();
								}
								else
								{
									Message message = Message.obtain(); 
									ArrayList<String> args = new ArrayList<String>(); 
									args.add(path);
									args.add(thum_path);
									message.obj = args;
									messageHandler.sendMessage(message);
								}
								
							}
							// yield briefly every 16 items
							if((size &0xf) == 0)
							{
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									return;
								}
							}
						}
						// A 100 ms pause after each batch, on top of the wait, throttles how often
						// batches are taken.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
	private Thread image_thread_ = null;
	/**
	 * Starts the worker thread, and a Thread can only be started once, so a second init throws
	 * IllegalThreadStateException.
	 */
	public void init(ThumbnailCB callback) {
		this.callback = callback;
		fileUtils.createSDDir(this.cachePath);
		thumbnail_thread_.start();
	}
	public BitmapThumbnail(Context context,String cache_path,int width,int height) 
	{
		this.context = context;
		this.cachePath = cache_path;
		this.maxHeight = height;
		this.maxWidth = width;
		final Looper myLooper = Looper.myLooper();
		this.messageHandler = new MessageHandler(myLooper);
	}
	public void Execuse()
	{
		if(!running)
		{
			running = true;
			image_thread_ = new Thread(){
				public void run()
				{
					ContentResolver cr = context.getContentResolver();
			        String[] projection = {
			            MediaStore.Images.Media.DATA
			        };
			        String sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
			        final Cursor cursor = cr.query(
			        		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
			                projection, 
			                null, 
			                null, 
			                sortOrder);	        
			        int counter = 0;
			        // Starting from the last row and moving back queues the paths in reverse of
			        // the bucket-name sort. counter bounds the loop to getCount rows.
			        cursor.moveToLast();
			        int fileNum = cursor.getCount();
			        while (counter < fileNum) {
			            String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			            AddThumbnail(fullPath);
			            cursor.moveToPrevious();
			            counter++;
			        }
			        cursor.close();
				}
			};
			image_thread_.start();
		}
	}
	public void Stop()
	{
		image_thread_.interrupt();
		thumbnail_thread_.interrupt();
	}
	/**
	 * Returns "" when the path has no '/', decoding or extracting fails, or saving fails. If a
	 * thumbnail exists but its source is gone, the thumbnail file is deleted and "" is returned.
	 */
	public String createThumbnail(String path)
	{
		String dstPath = "";
		int index = path.lastIndexOf('/');
		if(index >=0)
		{
			String name = path.substring(index+1);
			String thumPath = fileUtils.getSDPATH() + cachePath + "/"+ name + ".thum";
			if(!fileUtils.isFileExist(cachePath+name+".thum"))
			{
				Bitmap bmp = FileUtils.getBitmapFromLocal(path,maxWidth,maxHeight);
				if(bmp == null)
				{
					return dstPath;
				}
				Bitmap tbmp = ThumbnailUtils.extractThumbnail(bmp, maxWidth, maxHeight);
				if(tbmp == null)
				{
					bmp.recycle();
					return dstPath;
				}
				if(fileUtils.SaveBitmapToLocal(cachePath, name+".thum", tbmp))
				{
					dstPath = thumPath;
				}
				bmp.recycle();
				tbmp.recycle();
			}
			else
			{
				if(!fileUtils.isFileExist(path))
				{
					File file = new File(thumPath);
					file.delete();
				}
				else
				{
					dstPath = thumPath;
				}
			}
		}
		return dstPath;
	}
	private void AddThumbnail(String path)
	{
		synchronized (thumbnail_thread_) 
		{
			peadingList.add(path);
			// notifyAll wakes the worker before its 100 ms wait ends.
			thumbnail_thread_.notifyAll();			
		}
	}
	private class MessageHandler extends Handler {

		public MessageHandler(Looper myLooper) {
			super(myLooper);
		}

		public void handleMessage(Message message) {
			
			ArrayList<String> args = (ArrayList<String>)message.obj;
			// Only two-element messages, source then thumbnail, are passed on.
			if(args.size() == 2 && callback != null)
			{
				callback.Finish(args.get(0),args.get(1));
			}
		}

	}

}
