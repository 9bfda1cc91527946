// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (sign-in and share service, served by no registry).
// Stand-in hooks for tests and the start command:
//   ShareSDK.setAccount(platformName, userId, userName, icon)  the account a platform signs in with
//   ShareSDK.getShares() / ShareSDK.getLastShare()             what was shared (params + "platform")
//   ShareSDK.reset()                                           forget accounts and shares
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareSDK {
	private static Context sContext;
	private static final HashMap<String, PlatformDb> ACCOUNTS = new HashMap<String, PlatformDb>();
	private static final List<HashMap<String, Object>> SHARES = new ArrayList<HashMap<String, Object>>();

	public static void initSDK(Context context) {
		sContext = context.getApplicationContext();
	}

	public static void initSDK(Context context, String appKey) {
		initSDK(context);
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}

	public static Platform getPlatform(String name) {
		return new Platform(sContext, name);
	}

	/** 替身：设置某平台（如QQ.NAME、SinaWeibo.NAME）登录时给出的账号，token/secret 为 "token-"+userId / "secret-"+userId */
	public static void setAccount(String platformName, String userId, String userName, String icon) {
		ACCOUNTS.put(platformName, new PlatformDb(userId, userName, icon, "token-" + userId, "secret-" + userId));
	}

	/** 替身：所有已分享的内容，每项是分享参数加 "platform"（平台名） */
	public static List<HashMap<String, Object>> getShares() {
		return SHARES;
	}

	/** 替身：最后一次分享的内容，没有则为null */
	public static HashMap<String, Object> getLastShare() {
		return SHARES.isEmpty() ? null : SHARES.get(SHARES.size() - 1);
	}

	/** 替身：清除账号和分享记录 */
	public static void reset() {
		ACCOUNTS.clear();
		SHARES.clear();
	}

	static PlatformDb getAccount(String platformName) {
		return ACCOUNTS.get(platformName);
	}

	static void addShare(HashMap<String, Object> share) {
		SHARES.add(share);
	}
}
