/*
 * Keeps a first-launch flag in the private preferences file named user. It reads true until
 * setFirstLogin stores false.
 */
package com.dravonia.duobao.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户SP工具
 */
public class UtilShareP {

	// SP文件名
	private static final String SP_NAME = "user";
	// 是否首次启动
	private static final String KEY_FIRST_LOGIN = "isFirstLogin";

	private SharedPreferences sp;

	public UtilShareP(Context context) {
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	// 安装后首次启动为true
	public boolean isFirstLogin() {
		return sp.getBoolean(KEY_FIRST_LOGIN, true);
	}

	// 引导页显示后记下已启动过
	public void setFirstLogin() {
		// apply writes to disk in the background, but the in-memory value changes at once, so the
		// next isFirstLogin already returns false.
		sp.edit().putBoolean(KEY_FIRST_LOGIN, false).apply();
	}

}
