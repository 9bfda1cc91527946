/*
 * Hosts a BannerFragment in the container view and makes the back key close the activity only when
 * pressed twice within three seconds.
 */
package com.meltanor.tab;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import com.meltanor.R;

public class LamaActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_lama);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment bannerFragment = new BannerFragment();
		ft.add(R.id.container, bannerFragment);
		ft.commit();// 显示fragment
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/** 连按两次返回键退出 **/

	private boolean hasPressedBack;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here; other keys return whatever the default handling gives.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!hasPressedBack) {
				// The first press only sets the flag and shows a hint; a second press while it is
				// still set finishes the activity.
				hasPressedBack = true;
				// 提示再按一次退出
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_LONG).show();
				// After 3000 ms the flag clears, so a later press counts as a first press again.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hasPressedBack = false;
					}
				}, 3000);
			} else {
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
