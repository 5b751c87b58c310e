/*
 * Converts dip to pixels with the density read at construction, rounded; for example, 10 dip at
 * density 2 gives 20.
 */
package com.dravonia.duobao.util;

import android.content.Context;

/**
 * 手机屏幕工具
 */
public class UtilPhone {

	// 屏幕密度
	private float density;

	public UtilPhone(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	// dip转换为像素
	public int getPxFromDip(int dip) {
		return Math.round(dip * density);
	}

}
