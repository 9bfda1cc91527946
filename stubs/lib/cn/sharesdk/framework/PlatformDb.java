// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb: the account a test or the start command
// gave the stand-in through ShareSDK.setAccount (empty when none was given).
package cn.sharesdk.framework;

/** 平台的登录账号资料 */
public class PlatformDb {
	private final String userId;
	private final String userName;
	private final String userIcon;
	private final String token;
	private final String tokenSecret;

	PlatformDb(String userId, String userName, String userIcon, String token, String tokenSecret) {
		this.userId = userId;
		this.userName = userName;
		this.userIcon = userIcon;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
