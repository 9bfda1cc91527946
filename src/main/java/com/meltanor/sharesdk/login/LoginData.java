/*
 * Plain holder for a third-party account's id, name, token and token secret.
 */
package com.meltanor.sharesdk.login;

//登录返回的数据
public class LoginData {
	public String id;
	public String name;
	public String token;
	public String tokenSecret;
}
