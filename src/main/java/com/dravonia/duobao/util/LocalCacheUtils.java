/*
 * Looks up a bitmap cached on external storage under duobao/cache, where each file is named by the
 * MD5 of its URL. It returns null when the file is missing or cannot be decoded.
 */
package com.dravonia.duobao.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 本地SD卡图片缓存
 */
public class LocalCacheUtils {

	// 缓存目录
	private static final String CACHE_DIR = "duobao/cache";

	// 按url取本地缓存的图片，没有则返回null
	public static Bitmap getBitmapFromLocal(String url) {
		try {
			// 文件名为url的md5
			String fileName = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())).toString(16);
			File file = new File(new File(Environment.getExternalStorageDirectory(), CACHE_DIR), fileName);
			return BitmapFactory.decodeFile(file.getPath());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

}
