package com.meltanor;

import android.content.SharedPreferences;

import com.meltanor.application.UILApplication;
import com.valvitia.HTTPUtils;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/** Test helper: logs the preset user in through the backend (a=login) and stores Userinfo as LoginActivity does. */
public final class LoginSupport {
	public static final String USER = "13800138000";
	public static final String PASSWORD = "123456";

	private LoginSupport() {
	}

	/** Logs in 13800138000/123456; returns the auth token. */
	public static String login() throws Exception {
		// Posts straight to the backend without any UI. getString throws if picurl, data or uid is
		// missing, which fails the calling test.
		JSONObject jo = new JSONObject(HTTPUtils.doPost(Arrays.asList(new BasicNameValuePair("username", USER),
				new BasicNameValuePair("password", PASSWORD)), "http://meizhe.example/fetch/app.php?a=login"));
		SharedPreferences.Editor e = UILApplication.Userinfo.edit();
		e.putString("username", USER);
		e.putString("head", jo.getString("picurl"));
		e.putString("auth", jo.getString("data"));
		e.putString("uid", jo.getString("uid"));
		e.putBoolean("isLogin", true);
		// commit() writes synchronously, so an activity opened right after sees the login.
		e.commit();
		return jo.getString("data");
	}

	/** Clears the Userinfo keys as SettingActivity's logout does. */
	public static void logout() {
		// Removes every key in Userinfo, not only the login ones.
		UILApplication.Userinfo.edit().clear().commit();
	}
}
