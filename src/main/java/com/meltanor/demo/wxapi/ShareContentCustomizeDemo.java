/*
 * A per-platform hook run before each share. Only Sina Weibo is changed; other platforms pass
 * through untouched.
 */
package com.meltanor.demo.wxapi;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

/**
 * 按平台定制分享内容：新浪微博只分享文本，链接要写在文本里
 */
public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

	public void onShare(Platform platform, ShareParams paramsToShare) {
		String url = paramsToShare.getUrl();
		// Example: text "hi" and url "u" become "hi u". Text that already contains the url is left
		// alone, so the url is not added twice.
		if (SinaWeibo.NAME.equals(platform.getName()) && url != null
				&& !paramsToShare.getText().contains(url)) {
			paramsToShare.setText(paramsToShare.getText() + " " + url);
		}
	}
}
