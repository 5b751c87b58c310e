/*
 * enable and onAppStart do nothing here, unlike the real push SDK.
 */
package com.umeng.message;

import android.content.Context;

/**
 * 友盟推送的替身（stand-in）：推送SDK不在任何仓库中，这里只有应用调用的方法，不连接推送服务器。
 */
public class PushAgent {

	private static PushAgent mInstance;

	public static synchronized PushAgent getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PushAgent();
		}
		return mInstance;
	}

	// 开启推送
	public void enable() {
	}

	// 统计应用启动
	public void onAppStart() {
	}

}
