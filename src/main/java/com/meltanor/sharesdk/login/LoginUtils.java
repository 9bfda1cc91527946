/*
 * Wraps a ShareSDK platform login. The constructor looks up the platform by name, turns SSO off,
 * registers itself as listener, then requests user info and authorization. All three callbacks are
 * empty, so callers create anonymous subclasses and override onComplete to read the result.
 */
package com.meltanor.sharesdk.login;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

/**
 * 调用第三方平台登陆，子类重写回调方法处理结果
 */
public class LoginUtils implements PlatformActionListener{
	/**
	 * 
	 * @param applicationContext
	 *            最好是一个Application Context，而不是Activity Context 也可以是一个Activity
	 *            Context
	 * @param name
	 *            登陆平台的名称
	 */
	public LoginUtils(Context applicationContext, String name) {
		Platform plat = ShareSDK.getPlatform(applicationContext, name);
		plat.SSOSetting(false);
		plat.setPlatformActionListener(this);
		// Both requests are issued at construction, so merely creating an instance starts the
		// login.
		plat.showUser(null);// 获取用户信息
		plat.authorize();// 授权
	}


	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {

	}

	@Override
	public void onCancel(Platform platform, int action) {
	}

}
