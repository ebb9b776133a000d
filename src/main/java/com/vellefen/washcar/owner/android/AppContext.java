/*
 * Application object that holds the process-wide login state. On start it loads the saved account
 * from preferences, records the telephony device id and calls getSvcTime and then start on
 * svcTime. setAccount and clearAccount keep the in-memory account and the TokenKeeper store in
 * step, while the logined flag lives only in memory.
 */
package com.vellefen.washcar.owner.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.vellefen.android.common.utils.TokenKeeper;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.entity.UpdateVersion;
import com.vellefen.washcar.owner.android.service.ServiceTime;

import java.io.File;
import java.util.Map;

public class AppContext extends Application {
	
	/**
	 * Set by AutoUpdateVersion after a successful update check, and null until then.
	 */
	public static UpdateVersion version = null;	
	
	private Account account = null;//会员数据
	private boolean logined = false;
	private String deviceId  = "";
	private ServiceTime svcTime = new ServiceTime();
	@Override
	public void onCreate() {
		super.onCreate();	
		this.refreshAccount();
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		this.setDeviceId(tm.getDeviceId());
		svcTime.getSvcTime();
		svcTime.start();
	}
	
	public void refreshAccount(){
		// When nothing is saved, getAll gives an empty map and valueOf returns null for the
		// missing keys, so account becomes null.
		Map<String,String> token= TokenKeeper.readAccessToken(this, Constants.APPID);
		if(token != null){
			account = Account.valueOf(token);
		}		
	}
		
	/**
	 * True whenever no complete account is loaded, including after clearAccount.
	 */
	public boolean isFirstRegister(){
		return (this.account == null);
	}
	
	public Account getAccount(){	
		return this.account;
	}	
	
	public void clearAccount(){
		this.account =  null;
		this.setLogined(false);
		TokenKeeper.clear(this, Constants.APPID);
	}
	
	/**
	 * A null account is ignored, leaving the current account and the stored entries unchanged;
	 * otherwise the map is merged into storage.
	 */
	public void setAccount(Account account){
		if(account != null) {
			this.account = account;
			TokenKeeper.writeAccessToken(this, this.account.toMap(),Constants.APPID);
		}		
	}
	
	public boolean isLogined() {
		return logined;
	}

	public void setLogined(boolean logined) {		
		this.logined = logined;
	}
	
	public String getTelephonyDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void updateGallery() {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// Requests a media scan of the app's camera folder on external storage, so the gallery
		// picks up its files.
		String path = Environment.getExternalStorageDirectory() + "/washcar/Camera";
		Uri uri = Uri.fromFile(new File(path));
		intent.setData(uri);
		this.sendBroadcast(intent);
	}

}
