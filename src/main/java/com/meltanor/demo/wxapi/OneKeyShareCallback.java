/*
 * Reports share results. It logs the result map on success, prints the error on failure, and shows
 * a short toast in every case using the platform's context.
 */
package com.meltanor.demo.wxapi;

import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

/**
 * 一键分享的结果回调（在主线程上回调），提示分享结果
 */
public class OneKeyShareCallback implements PlatformActionListener {

	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		Log.d(getClass().getSimpleName(), res.toString());
		Toast.makeText(plat.getContext(), "分享成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The action argument is ignored, so any failed action shows the same text.
	 */
	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();
		Toast.makeText(plat.getContext(), "分享失败", Toast.LENGTH_SHORT).show();
	}

	public void onCancel(Platform plat, int action) {
		Toast.makeText(plat.getContext(), "取消分享", Toast.LENGTH_SHORT).show();
	}
}
