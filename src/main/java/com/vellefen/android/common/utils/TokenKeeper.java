/*
 * Stores a flat map of string pairs in a SharedPreferences file, reads it back and clears it. The
 * file is named from the package name plus the support suffix, and each support value selects its
 * own file, so write, read and clear must use the same one.
 */
package com.vellefen.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 该工具类主要是用来读取Access Token信息和清除Access Token信息
 * 
 *
 */
public class TokenKeeper {

	/**
	 * 生成SharedPreferences名称
	 * @param context 应用程序上下文环境
	 * @return 返回SharedPreferences名称
	 */
	private static String getPreferencesName(Context context,String support){
		// For example, package a.b with support x gives the file name a.b.x.
		return context.getPackageName() + "." + support;
	}
	public static void writeAccessToken(Context context, Map<String,String> token,String support) {
		if (null == context || null == token) {
			return;
		}
		SharedPreferences pref = 
				context.getSharedPreferences(getPreferencesName(context,support), Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();		
		
		// Keys are added or overwritten. Stored keys that are absent from token are kept, so a
		// write merges into the store rather than replacing it.
		for(Map.Entry<String,String> entry: token.entrySet()){
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	/**
	 * 读取Access Token信息
	 * @param context 应用程序上下文环境
	 * @return 返回Token对象
	 */
	public static Map<String,String> readAccessToken(Context context,String support) {
		Map<String,String> token = null; 
		if (null == context) {
			return token;
		}
		SharedPreferences pref = 
				context.getSharedPreferences(getPreferencesName(context,support), Context.MODE_APPEND);
		if(pref != null){
			// getAll returns every stored entry, and the cast assumes all values are strings. An
			// empty file yields an empty map, not null.
			token = (Map<String, String>) pref.getAll();
		}
		return token;
	}

	/**
	 * 清空Token信息 
	 * @param context 应用程序上下文环境
	 */
	public static void clear(Context context,String support) {		
		if (null == context) {
			return;
		}
		SharedPreferences pref = 
				context.getSharedPreferences(getPreferencesName(context,support), Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		// commit writes synchronously and returns only after the change is saved.
		editor.commit();
	}



}
