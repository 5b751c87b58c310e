/*
 * Sets up the shared Volley helper at process start, before any activity requests it.
 */
package com.dravonia.duobao;

import android.app.Application;

import com.dravonia.duobao.util.VolleyUtil;

public class MyApplication extends Application{
	
    
    @Override
    public void onCreate() {
        super.onCreate();
        VolleyUtil.initInstance(this);
    }
    
}
