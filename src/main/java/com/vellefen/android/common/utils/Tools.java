/*
 * Static helpers that each build and show one UI element or start one intent, and keep no state
 * between calls.
 */
package com.vellefen.android.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import java.util.Locale;

/**
 * 常用工具：拨号、对话框、弹出窗口、资源查找、大小格式化、安装APK
 */
public class Tools {

	/**
	 * 对话框确定按钮的回调
	 */
	public interface AlertCB {
		void onOK();
	}

	// 打开拨号界面，号码已填好
	public static void callPhone(Context context, String number) {
		// ACTION_DIAL only fills in the dialer and places no call, so no call permission is
		// needed.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		context.startActivity(intent);
	}

	// 只有确定按钮的提示框
	public static void AlertOK(Context context, String title, String message) {
		// A null listener on the button just closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	// 确定/取消提示框，确定时调用 cb.onOK()
	public static void AlertOKCancel(Context context, String title, String message, final AlertCB cb) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cb is called without a null check, so a caller must always pass one.
						cb.onOK();
					}
				}).show();
	}

	/**
	 * 在 anchor 下方弹出 content，点外部或返回键关闭
	 */
	public static PopupWindow showPopUp(View anchor, View content) {
		// The last argument makes the window focusable, so the back key reaches it.
		PopupWindow popWin = new PopupWindow(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popWin.setOutsideTouchable(true);
		popWin.showAsDropDown(anchor);
		// Returned so the caller can dismiss it later.
		return popWin;
	}

	public static int getDrawableIdFromName(Context context, String name) {
		// Returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * 字节数转为 "0.0KB"，满 1024KB 时为 "0.0MB"
	 */
	public static String bytes2kb(long bytes) {
		// Locale.US keeps "." as the decimal point; e.g. 1536 bytes is 1.5KB, and 1572864 bytes is
		// 1536KB, so it prints 1.5MB.
		float kb = bytes / 1024f;
		if (kb >= 1024) {
			return String.format(Locale.US, "%.1fMB", kb / 1024f);
		}
		return String.format(Locale.US, "%.1fKB", kb);
	}
}
