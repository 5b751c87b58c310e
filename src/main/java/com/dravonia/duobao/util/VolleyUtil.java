/*
 * Shares one Volley request queue and one image loader across the app. initInstance builds them,
 * and getInstance returns null until it has run. Images fetched through the loader are kept in a
 * memory LruCache keyed by URL. Requests are tagged so that a caller can later cancel its own
 * pending ones.
 */
package com.dravonia.duobao.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * 网络工具，全应用一个请求队列和图片加载器
 */
public class VolleyUtil {

	private static VolleyUtil mInstance;

	private RequestQueue mRequestQueue;

	private ImageLoader mImageLoader;

	private VolleyUtil(Context context) {
		// Using the application context keeps the long-lived queue from holding on to an activity.
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		// 内存图片缓存，占八分之一可用内存
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	// 在Application中初始化
	public static void initInstance(Context context) {
		mInstance = new VolleyUtil(context);
	}

	public static VolleyUtil getInstance() {
		return mInstance;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	// 加上标签后加入请求队列
	public <T> void addToRequestQueue(Request<T> request, String tag) {
		request.setTag(tag);
		mRequestQueue.add(request);
	}

	// 取消带此标签的请求
	public void cancelPendingRequests(Object tag) {
		mRequestQueue.cancelAll(tag);
	}

}
