/*
 * Initializes ShareSDK with an app key when the application starts, and holds static QQLogin and
 * WeiBoLogin instances.
 */
package com.meltanor.sharesdk.login;

import android.app.Application;

import cn.sharesdk.framework.ShareSDK;

public class MyApplication extends Application {
	public static QQLogin qq = new QQLogin();
	public static WeiBoLogin weibo = new WeiBoLogin();
	public void onCreate() {
		super.onCreate();
		//在Application初始化ＳＨＡＲＥＳＤＫ
		ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");
		
	}
}
