/*
 * A settings screen with back and log-out actions. Logging out wipes the saved account fields,
 * marks the user logged out both in preferences and in LoginActivity's static flag, and finishes
 * with a result.
 */
package com.meltanor.activity.wocontent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.meltanor.R;
import com.meltanor.activity.tab.LoginActivity;
import com.meltanor.application.UILApplication;

/**
 * 设置：注销登录。结果码 1 表示注销（见WoActivity.onActivityResult）
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.tv_logout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_logout:
			logout();
			break;
		default:
			break;
		}
	}

	/** 注销：清除登录时保存的用户信息 */
	private void logout() {
		// Userinfo is assigned in UILApplication.onCreate, so it is set once the application has
		// started.
		SharedPreferences.Editor e = UILApplication.Userinfo.edit();
		e.remove("username");
		e.remove("head");
		e.remove("auth");
		e.remove("uid");
		e.putBoolean("isLogin", false);
		// commit writes on this thread before the toast and finish. Its boolean result is not
		// checked.
		e.commit();
		// Cleared together with the preferences, so both copies of the login state agree.
		LoginActivity.sHaveLogin = false;
		Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
		// setResult must come before finish for the code to reach the calling activity.
		setResult(1, new Intent());
		finish();
	}
}
