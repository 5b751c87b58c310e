/*
 * Writes messages to the Android system log at info level.
 */
package com.dravonia.duobao.util;

import android.util.Log;

/**
 * 日志工具
 */
public class UtilLog {

	// 以tag为标签写入系统日志
	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

}
