/*
 * Checks a server for a newer app build and, when the version it reports differs from the
 * installed one, offers to download and install it. A caller executes mViersionTask with the check
 * URL. onPreExecute cancels the task when no network is active, and doInBackground reads the whole
 * response as text. onPostExecute parses that text as XML into an UpdateVersion, stores it in
 * AppContext.version and shows a confirm dialog. Confirming calls downLoadApk, which fetches the
 * file on a new thread behind a progress dialog and then passes it to installApk.
 */
package com.vellefen.android.common.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.entity.UpdateVersion;
import com.vellefen.washcar.owner.android.service.UpdateVersionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AutoUpdateVersion {
	private Context mContext;
	/**
	 * Created once per instance, and an AsyncTask can be executed only once, so a second check
	 * needs a new AutoUpdateVersion.
	 */
	public VirsionAsynTask mViersionTask;

	public AutoUpdateVersion(Context context) {
		mContext = context;
		mViersionTask = new VirsionAsynTask();
	}

	/**
	 * Returns the installed package's versionCode, or -1 if the package manager cannot find this
	 * app's own package name; onPostExecute compares the server's version against this value.
	 */
	public int getVersionCode() {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo packinfo;
		try {
			packinfo = pm.getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		return packinfo.versionCode;
	}
	
	/**
	 * Same lookup as getVersionCode, but it returns versionName, or an empty string when the
	 * package is not found.
	 */
	public String getVersionName(){
		PackageManager pm = mContext.getPackageManager();
		PackageInfo packinfo;
		try {
			packinfo = pm.getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
		return packinfo.versionName;
	}
	
	// 更新从服务器下载并安装APK
	public void downLoadApk(final String url, final boolean cancel) {
		// The cancel flag only controls whether touching outside the dialog closes it. The dialog
		// is shown before the worker thread starts, so DownFileManager can report progress into
		// it.
		final ProgressDialog pd = new ProgressDialog(mContext);
		pd.setTitle("版本更新");
		pd.setMessage("正在更新版本...");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCanceledOnTouchOutside(cancel);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = DownFileManager.getFileFromServer(url, pd);
					// Waits three seconds after the download finishes before starting the
					// installer.
					sleep(3000);
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					e.printStackTrace();
					// The failure path runs on the worker thread, so dismissing the dialog and
					// showing the toast are posted to the main looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							Toast.makeText(mContext, "版本更新失败！", Toast.LENGTH_SHORT).show();
						}
					});
				} 
			}
		}.start();
	}

	// 调用系统组件安装apk
	public void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Pairs the file Uri with the package-archive MIME type so that the system installer
		// handles the view intent.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
	
	/**
	 * Takes the check URL as its only parameter and yields the raw response text, or null when the
	 * fetch failed.
	 */
	public class VirsionAsynTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {		
			try {
				// Lines are joined with no separator, so line breaks in the response are dropped.
				String returnStr = "";
				URL url = new URL(params[0]);
				URLConnection conn = url.openConnection();
				// Only the connect step has a ten-second timeout; no read timeout is set.
				conn.setConnectTimeout(10000);
				conn.setRequestProperty("Accept-Charset", "UTF-8");
				conn.connect();
				// 获取输入流 
				InputStream srream = conn.getInputStream();   
				
				BufferedReader br = new BufferedReader(new InputStreamReader(srream));
				try {
					String line;
					while ((line = br.readLine()) != null) {
						returnStr += line;
					}
					return returnStr;
				} finally {
					// The finally block closes the reader whether reading succeeds or throws; a
					// read IOException then reaches the outer catch and the task yields null.
					br.close();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// After cancel, onPostExecute is not called, so no update dialog can appear.
			if (!new Net(mContext).isHasNet()) {
				Toast.makeText(mContext, "网络不可用", Toast.LENGTH_SHORT).show();
				this.cancel(true);
			}
		}
	
		/**
		 * Returns null for null input or when SAX parsing throws; otherwise it returns the
		 * UpdateVersion that UpdateVersionHandler filled in.
		 */
		private UpdateVersion parse(String xmlStr){
			UpdateVersion updateVs = null;
			if(xmlStr != null){
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				updateVs = new UpdateVersion();
				try {
					XMLReader xmlReader = saxParserFactory.newSAXParser()  
					 .getXMLReader(); 
					UpdateVersionHandler mUpdateVersionHandler = new UpdateVersionHandler(
							updateVs);
					xmlReader.setContentHandler(mUpdateVersionHandler);
					xmlReader.parse(new InputSource(new StringReader(xmlStr)));
				
				} catch (Exception e) {
					e.printStackTrace();
					updateVs = null;
				}
			}
			return updateVs;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);			
			if(result!=null){
				UpdateVersion uv = this.parse(result);
				if(uv != null){
					AppContext.version = uv;
					// Any difference triggers the prompt, including a server version lower than
					// the installed one or a -1 from getVersionCode.
					if(uv.getVersion()!=getVersionCode()){
						final String url =  uv.getDownload();
						String str = uv.getDescription();
						// An empty description is replaced by a default notice; otherwise the text
						// is padded with line breaks for the dialog.
						if(!StringUtil.notEmpty(str)){
							str = "\n线上已有最新版本，为保证您正常使用，请更新至最新版本。\n";
						}else{
							str = "\n" + str + "\n";
						}
						AlertDialog popDialog =  new AlertDialog.Builder(mContext).setTitle("有新的版本是否更新？").setIcon(R.drawable.ic_launcher).setMessage(str).setNegativeButton("取消", null).setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int arg1) {
										Toast.makeText(mContext,
												"更新开始", Toast.LENGTH_SHORT).show();
										// Passing true lets a touch outside the progress dialog
										// close it.
										downLoadApk(url, true);
									}
								}).create();
						popDialog.show();
					}
				}
			}
			
		}
	}		
}
