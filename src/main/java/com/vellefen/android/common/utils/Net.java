/*
 * Queries the device's connectivity through ConnectivityManager and its installed packages through
 * PackageManager. isHasNet fetches the ConnectivityManager and stores it in cm. getNetState relies
 * on this by calling isHasNet before it reads cm, so cm stays null until isHasNet has run once.
 */
package com.vellefen.android.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

public class Net {
	private ConnectivityManager cm;
	private Context mContext;

	public Net(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Scans every installed package's requested permissions and returns the uid of the package
	 * with the fixed name when that package requests INTERNET, or 0 when no such package is found.
	 */
	public int getUid(){
		PackageManager pm=mContext.getPackageManager();  
        List<PackageInfo> packinfos=pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);  
        int uid=0;  
        for(PackageInfo info:packinfos){  
            String[] permission=info.requestedPermissions;//权限集合  
            if(permission!=null && permission.length>0){  
                for(String ps:permission){//循环遍历权限看是否是网络权限  
                    if(android.Manifest.permission.INTERNET.equals(ps)&&"com.icalcal".equals(info.packageName)){  
                        System.out.println(info.applicationInfo.uid);  
                        uid=info.applicationInfo.uid;  
                    }
                }  
            }  
        }
        return uid;
	}
	
	public boolean isHasNet() {
		this.cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only checks that an active network is reported, not its connection state.
		NetworkInfo networkinfo = cm.getActiveNetworkInfo();

		if (networkinfo == null) {
			return false;
		}
		return true;
	}
	
	public String getNetState(){
		// Returns "false" when there is no network, the lower-cased extra info for a mobile
		// network and "wife" for Wi-Fi; any other type keeps "false".
		String netState="false";
		if (isHasNet()){
			// cm was set by the isHasNet call just above.
			int type = this.cm.getActiveNetworkInfo().getType();
			System.out.println("type:" + type);
			// 1. 当前上网是wap还是net
			if (type == ConnectivityManager.TYPE_MOBILE) {
				// The extra info (the access point's name) may be missing; the state is then "".
				String extraInfo = this.cm.getActiveNetworkInfo().getExtraInfo();
				netState= extraInfo == null ? "" : extraInfo.toLowerCase();
				System.out.println(netState);
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				netState= "wife";
			}			
		}
		return netState;
	}
}
