// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare (one-tap share UI, served by no registry).
// show() shares at once, without UI: to the platform given by setPlatform, else to defaultPlatform (QQ);
// runs the ShareContentCustomizeCallback first and answers the callback through Platform.share.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

/**
 * Fills one ShareParams from the setters and hands it to a Platform on show(); setNotification,
 * disableSSOWhenAuthorize and setSilent have empty bodies here and change nothing, whereas the
 * real OnekeyShare uses them for its notification, authorization and edit page.
 */
public class OnekeyShare {
	/** 替身：未指定平台时分享到的平台 */
	public static String defaultPlatform = QQ.NAME;

	private final ShareParams sp = new ShareParams();
	private String platform;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setNotification(int icon, String title) {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void setTitle(String title) {
		sp.setTitle(title);
	}

	public void setTitleUrl(String titleUrl) {
		sp.setTitleUrl(titleUrl);
	}

	public void setText(String text) {
		sp.setText(text);
	}

	public void setImageUrl(String imageUrl) {
		sp.setImageUrl(imageUrl);
	}

	public void setUrl(String url) {
		sp.setUrl(url);
	}

	public void setSiteUrl(String siteUrl) {
		sp.setSiteUrl(siteUrl);
	}

	public void setAddress(String address) {
		sp.set("address", address);
	}

	public void setComment(String comment) {
		sp.set("comment", comment);
	}

	public void setSite(String site) {
		sp.set("site", site);
	}

	public void setVenueName(String venueName) {
		sp.set("venueName", venueName);
	}

	public void setVenueDescription(String venueDescription) {
		sp.set("venueDescription", venueDescription);
	}

	public void show(Context context) {
		Platform plat = ShareSDK.getPlatform(context, platform != null ? platform : defaultPlatform);
		plat.setPlatformActionListener(callback);
		if (customizeCallback != null) {
			customizeCallback.onShare(plat, sp);
		}
		plat.share(sp);
	}
}
