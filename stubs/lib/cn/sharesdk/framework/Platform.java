// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (the SDK is served by no registry).
// authorize()/showUser() answer onComplete with the account set through ShareSDK.setAccount for this
// platform's name, else onCancel; share() keeps the share in ShareSDK (getShares/getLastShare) and
// answers onComplete. Every answer is posted to the main looper.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/** 一个登录/分享平台 */
public class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;
	public static final int SHARE_WEBPAGE = 4;

	private final Context context;
	private final String name;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public Context getContext() {
		return context;
	}

	public String getName() {
		return name;
	}

	/** 是否禁用SSO（替身中无作用） */
	public void SSOSetting(boolean disabled) {
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public PlatformDb getDb() {
		PlatformDb db = ShareSDK.getAccount(name);
		return db != null ? db : new PlatformDb(null, null, null, null, null);
	}

	/** 授权 */
	public void authorize() {
		answer(ACTION_AUTHORIZING, userInfo());
	}

	/** 获取用户资料，account为null时取当前账号 */
	public void showUser(String account) {
		// This stub ignores the account argument and always reports the stored account for this
		// platform. ShareSDK's showUser looks up the named account and uses the current one only
		// for null.
		answer(ACTION_USER_INFOR, userInfo());
	}

	/** 分享 */
	public void share(ShareParams sp) {
		HashMap<String, Object> res = new HashMap<String, Object>(sp.toMap());
		res.put("platform", name);
		ShareSDK.addShare(res);
		answer(ACTION_SHARE, new HashMap<String, Object>(res));
	}

	private HashMap<String, Object> userInfo() {
		PlatformDb db = ShareSDK.getAccount(name);
		if (db == null) {
			return null;
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", db.getUserId());
		res.put("nickname", db.getUserName());
		res.put("icon", db.getUserIcon());
		return res;
	}

	// res为null时回答onCancel
	private void answer(final int action, final HashMap<String, Object> res) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (res != null) {
					l.onComplete(Platform.this, action, res);
				} else {
					l.onCancel(Platform.this, action);
				}
			}
		});
	}

	/** 分享的内容 */
	public static class ShareParams {
		private final HashMap<String, Object> params = new HashMap<String, Object>();

		public void set(String key, Object value) {
			params.put(key, value);
		}

		public void setShareType(int shareType) {
			params.put("shareType", shareType);
		}

		public void setTitle(String title) {
			params.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			params.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			params.put("text", text);
		}

		public String getText() {
			return (String) params.get("text");
		}

		public void setImageUrl(String imageUrl) {
			params.put("imageUrl", imageUrl);
		}

		public void setUrl(String url) {
			params.put("url", url);
		}

		public String getUrl() {
			return (String) params.get("url");
		}

		public void setSiteUrl(String siteUrl) {
			params.put("siteUrl", siteUrl);
		}

		public HashMap<String, Object> toMap() {
			return params;
		}
	}
}
