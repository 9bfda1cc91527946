/*
 * An Application subclass. After the parent's startup, it opens three private preference files
 * into static fields for app-wide use and sets up the image loader with its default configuration.
 * The fields are null until onCreate runs.
 */
package com.meltanor.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltanor.sharesdk.login.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** 应用入口：初始化 ShareSDK（父类）、ImageLoader 和各 SharedPreferences */
public class UILApplication extends MyApplication {
	/** 用户信息：username、head、auth、uid、isLogin */
	public static SharedPreferences Userinfo;
	/** 竞猜是否猜中 */
	public static SharedPreferences isGuessRight;
	/** 已猜次数 */
	public static SharedPreferences guessnumber;

	@Override
	public void onCreate() {
		// The parent's setup runs before any preference or loader work.
		super.onCreate();
		Userinfo = getSharedPreferences("Userinfo", Context.MODE_PRIVATE);
		isGuessRight = getSharedPreferences("isGuessRight", Context.MODE_PRIVATE);
		guessnumber = getSharedPreferences("guessnumber", Context.MODE_PRIVATE);
		// ImageLoader must be initialised before it displays any image; doing it here covers the
		// whole process.
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(getApplicationContext()));
	}
}
