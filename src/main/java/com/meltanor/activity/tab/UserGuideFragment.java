/*
 * A FragmentActivity showing a two-page guide. onCreate wires the start button and then fetches
 * the guide image addresses. Only in onPostExecute are they stored in the static fields and the
 * ViewPager adapter set, so pages appear after the response arrives. The start button shows only
 * while the second page is selected; it opens MainActivity and closes the guide.
 */
package com.meltanor.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;

import com.valvitia.AbstractAsyncTask;
import com.meltanor.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引导页(启动界面): 取引导图片, 翻两页(FirstFragment, SecondFragment), 最后一页进入主界面.
 */
public class UserGuideFragment extends FragmentActivity {
	/** 两张引导图片的地址, FirstFragment和SecondFragment显示 */
	public static String sImg0;
	/**
	 * Both stay null when the response is empty or lacks newbie.img0/img1. Being static, they keep
	 * their values across instances of this activity.
	 */
	public static String sImg1;
	private ViewPager vp;
	private View btnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);
		vp = (ViewPager) findViewById(R.id.vp);
		btnStart = findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(UserGuideFragment.this, MainActivity.class));
				finish();
			}
		});
		FileAsynctask fileAsynctask = new FileAsynctask();
		fileAsynctask.execute("http://www.shop.example/json/indeximg.php");
	}

	private class FileAsynctask extends AbstractAsyncTask {
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty result skips parsing but still sets up the pages.
			if (result != null && !"".equals(result)) {
				try {
					JSONObject newbie = new JSONObject(result).getJSONObject("newbie");
					// If img0 parses and img1 is missing, sImg0 is updated and sImg1 keeps its old
					// value. The exception is caught, and paging continues.
					sImg0 = newbie.getString("img0");
					sImg1 = newbie.getString("img1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 取不到图片也翻页, 好进入主界面
			vp.setAdapter(new GuideAdapter(getSupportFragmentManager()));
			vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Position 1 is the last of the two pages. The first page's button state comes
					// from the layout, because ViewPager does not call onPageSelected for the page
					// shown at start.
					btnStart.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	private class GuideAdapter extends FragmentPagerAdapter {
		public GuideAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 gives FirstFragment and any other position gives SecondFragment; getCount
			// fixes the total at 2.
			if (position == 0) {
				return new FirstFragment();
			}
			return new SecondFragment();
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
