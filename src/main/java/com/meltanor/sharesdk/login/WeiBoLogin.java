/*
 * Public field holder for a Weibo account's id, name, token and token secret.
 */
package com.meltanor.sharesdk.login;

public class WeiBoLogin {
	public String id;
	public String name;
	public String token;
	public String tokenSecret;
}
