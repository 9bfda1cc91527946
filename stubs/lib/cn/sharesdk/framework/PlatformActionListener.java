// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformActionListener (the SDK is served by no registry).
package cn.sharesdk.framework;

import java.util.HashMap;

/** 平台操作（授权、取用户资料、分享）的结果回调，在主线程上回答 */
public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
