/*
 * Builds the main screen: a left MenuDrawer wrapping a six-tab TabHost, with a category list in
 * the drawer and a search button in the list header. onCreate starts a channel fetch and a version
 * check, fills the drawer, then adds the tabs; onPostCreate then selects the third tab. The host
 * and drawer sit in static fields, which lets the static methods intentTab and
 * pullMenuDrawerEnable reach them; onDestroy clears them only when they belong to this instance.
 * The version check posts the installed versionName, and when the reply carries code 1 an upgrade
 * popup appears one second later.
 */
package com.meltanor.activity.tab;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltanor.R;
import com.meltanor.activity.menud.UniversalGoodsListctivity;
import com.valvitia.UpgradeManager;
import com.meltanor.entity.DataManager;
import com.meltanor.register.Loading;
import com.meltanor.tab.LamaActivity;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.apache.http.Header;
import org.json.JSONObject;

/** 主Activity -- 其中包含 五个Tab页面 + MenuDrawer菜单 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements View.OnClickListener {
	/**
	 * Used by addTab, intentTab and the version-check callback; it must be assigned before the
	 * addTab loop runs.
	 */
	private static TabHost	tabHost;
	private String[]		menud_tv;
	private int[]			menud_img;
	private static int		mCurrentTab;
	private Loading			load;
	private ImageView		img_search;
	/** menuDrawer 界面 */
	private static MenuDrawer	menuDrawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 找网络获取 频道名称等信息
		DataManager.netGetChannel();
		// 检测App是否有最新版本
		postVerisionUrl();
		/* 1.菜单Menu的名称数组 */
		menud_tv = getResources().getStringArray(R.array.menuDrawer_tv);
		/* 2.初始化 menuDrawer */
		menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
		/* 3.创建MenuDrawer布局中的ListView + Item */
		View menudview = getLayoutInflater().inflate(R.layout.menudrawer, null);
		final ListView lv_menudrawer = (ListView) menudview.findViewById(R.id.lv_menudrawer);
		MenudrawerAdapter menudrawerAdapter = new MenudrawerAdapter();

		// 5.Item添加 头布局
		View headerview = getLayoutInflater().inflate(R.layout.header_menud_lv, null);
		img_search = (ImageView) headerview.findViewById(R.id.img_search);
		img_search.setOnClickListener(this);
		// The header is added before setAdapter, so it takes list position 0, and the first
		// adapter row appears at position 1 in onItemClick.
		lv_menudrawer.addHeaderView(headerview);
		EditText text = (EditText) headerview.findViewById(R.id.editText1);
		lv_menudrawer.setAdapter(menudrawerAdapter);
		menuDrawer.setMenuView(menudview);
		menuDrawer.setDropShadowSize(0);
		// 7.设置Activity主界面
		View mainview = getLayoutInflater().inflate(R.layout.activity_main, null);
		// The activity layout is placed through the drawer rather than the activity's own
		// setContentView, so it sits beside the menu view.
		menuDrawer.setContentView(mainview);
		menuDrawer.setSlideDrawable(R.drawable.ic_drawer);

		// 8.允许ActionBar 开启MenuDrawer模式
		menuDrawer.setDrawerIndicatorEnabled(true);
		// 9. 滑动模式 拉出 或 点击
		menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);

		/* 4.初始化Tab主页面 */
		tabHost = getTabHost();
		// Tab的id集合
		String[] taglist = { "tab1", "tab2", "tab3", "tab4", "tab5", "tab6" };
		// Tab的名称集合
		String[] titleList = { "全场包邮", "品牌折扣", "美折折扣", "明日预告", "我", "每日竞猜" };
		// Tab的图标集合，
		int[] imageList = { R.drawable.meiri_selector, R.drawable.pinpai_selector, R.drawable.lama_selector,
				R.drawable.mingri_selector, R.drawable.wo_selector, R.drawable.meiri_selector };
		// Tab的Activity
		Class<?>[] classList = { BaoYouActivity.class, PinpaiActivity.class, LamaActivity.class,
				MingriActivity.class, WoActivity.class, MeiriActivity.class };
		// 添加Tab页
		for (int i = 0; i < classList.length; i++)
			addTab(taglist[i], titleList[i], classList[i], imageList[i]);

		lv_menudrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// 先关闭MenuDrawer之后再跳转
				menuDrawer.closeMenu(true);
				// Positions include the header, so position n shows menud_tv[n - 1], e.g. position
				// 2 is adapter row 1. Positions 2 through 10 each open the goods list with a fixed
				// category label; position 0, position 1 and anything past 10 only close the
				// drawer.
				switch (position) {
				case 2:
					// 女装
					startUniversalGoodsActivity("女装");
					break;
				case 3:
					// 男装
					startUniversalGoodsActivity("男装");
					break;
				case 4:
					// 美妆
					startUniversalGoodsActivity("美妆");
					break;
				case 5:
					// 鞋包
					startUniversalGoodsActivity("鞋包");
					break;
				case 6:
					// 母婴
					startUniversalGoodsActivity("母婴");
					break;
				case 7:
					// 居家
					startUniversalGoodsActivity("居家");
					break;
				case 8:
					// 数码
					startUniversalGoodsActivity("数码");
					break;
				case 9:
					// 美食
					startUniversalGoodsActivity("美食");
					break;
				case 10:
					// 今日新单
					startUniversalGoodsActivity("今日新单");
					break;
				}
			}

		});
	}

	/**
	 * 通用商品列表界面
	 */
	private void startUniversalGoodsActivity(String category) {
		// The category label travels as the data extra; the text comes from the switch above, not
		// from menud_tv.
		Intent intent = new Intent(this, UniversalGoodsListctivity.class);
		intent.putExtra("data", category);
		startActivity(intent);
	}

	@Override
	protected void onPostCreate(Bundle icicle) {
		// Runs after onCreate has added all six tabs, so index 2, the tab holding LamaActivity,
		// exists when it is selected.
		super.onPostCreate(icicle);
		// 跳转到第3个Tab页面
		tabHost.setCurrentTab(2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 静态引用不再持有已销毁的界面（新的界面已创建时不动它的）
		if (tabHost == getTabHost()) {
			tabHost = null;
			menuDrawer = null;
		}
	}

	/** 添加Tab */
	private void addTab(String tag, String title, Class<?> cls, int image) {
		// Each tab gets an indicator view inflated from tab_item with its icon and title, and
		// Intent content that starts cls as the tab's activity.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		View view = getLayoutInflater().inflate(R.layout.tab_item, null);
		TextView textView = (TextView) view.findViewById(R.id.tvTitle);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
		imageView.setImageResource(image);
		textView.setText(title);
		tabSpec.setIndicator(view);
		tabSpec.setContent(new Intent(this, cls));
		tabHost.addTab(tabSpec);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private class MenudrawerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts only the string array; the header added in onCreate is not included here.
			return menud_tv.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row on each call, with the item background and the label
			// menud_tv[position].
			View inflate = getLayoutInflater().inflate(R.layout.menudraweritem, null);
			// 条目背景
			inflate.findViewById(R.id.menud_item).setBackgroundResource(R.drawable.menud_item);
			// 一级目录文字
			TextView tv_menud = (TextView) inflate.findViewById(R.id.tv_menud);
			tv_menud.setText(menud_tv[position]);
			return inflate;
		}

	}

	public static void pullMenuDrawerEnable(boolean isPull) {
		// Only true toggles the drawer's open state; false does nothing.
		if (isPull)
			menuDrawer.toggleMenu();
	}

	@Override
	public void onClick(View v) {
		// 搜索 跳转
		switch (v.getId()) {
		case R.id.img_search:
			search();
			break;

		default:
			break;
		}
	}

	private void search() {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	/**
	 * 切换到指定的Tab页
	 * 
	 * @param i Tab的序号
	 */
	public static void intentTab(int i) {
		// Does nothing before onCreate sets the host or after onDestroy clears it; otherwise it
		// switches the tab and records the index in mCurrentTab.
		if (tabHost != null) {
			tabHost.setCurrentTab(i);
			mCurrentTab = i;
		}
	}

	private class MyDialogBuilder extends AlertDialog.Builder {

		public MyDialogBuilder(Context context) {
			super(context);
		}

	}

	private void postVerisionUrl() {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		PackageManager manager = getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// The installed versionName is sent as v; the + "" turns a null name into the text null.
		params.put("v", info.versionName + "");
		Log.e("versionName", "versionName=" + params.toString());
		// The request runs asynchronously; onFailure is empty, so a failed check leaves the screen
		// unchanged.
		client.post("http://meizhe.example/fetch/app.php?a=version", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					// The body is decoded as UTF-8 and its data object is read; if data is absent,
					// getJSONObject throws, the catch prints it, and no popup appears.
					String json = new String(response, "utf-8");
					Log.e("versoion return", json);
					final JSONObject jo = new JSONObject(json).getJSONObject("data");
					if (jo != null) {
						PackageManager pm = MainActivity.this.getPackageManager();
						PackageInfo packageInfo = pm.getPackageInfo(MainActivity.this.getPackageName(), 0);
						String code = jo.optString("code");
						// Only code exactly 1 offers an upgrade, and an absent code gives an empty
						// string that skips it. The popup is posted to the tab host's view queue
						// one second later, so showDialog runs on the main thread.
						if (code.equals("1")) {
							tabHost.postDelayed(new Runnable() {

								@Override
								public void run() {
									showDialog(jo);
								}
							}, 1000);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

			}
		});
	}

	@SuppressLint("NewApi")
	private void showDialog(final JSONObject jo) {

		if (jo != null) {
			View view = getLayoutInflater().inflate(R.layout.upgrade_newversion_dialog, null);

			TextView tvNavigation = (TextView) view.findViewById(R.id.textView1);
			TextView tvUpdate = (TextView) view.findViewById(R.id.textView2);
			TextView tvMessage = (TextView) view.findViewById(R.id.textView3);

			// 最后一个参数：可获得焦点
			final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popup.setTouchable(true);
			// 透明背景
			Drawable background = getResources().getDrawable(android.R.color.transparent);
			popup.setBackgroundDrawable(background);

			// 以哪个View为基准 可以为MainActivity当前的布局View （通过findViewById获得）
			View parent = findViewById(R.id.layoutMain);
			// The first text view only dismisses the popup.
			tvNavigation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
				}
			});

			// Reads androidurl, which is empty if absent, and hands it to
			// UpgradeManager.autoUpgrade. The popup is dismissed only if that call returns
			// normally; otherwise the error is logged and the popup stays open.
			tvUpdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String url = jo.optString("androidurl");
						UpgradeManager.autoUpgrade(MainActivity.this, url);
						popup.dismiss();
					} catch (Exception ex) {
						Log.e("autoUpgrade", "升级失败", ex);
					}
				}
			});
			// versiondesc becomes the message text, empty when the key is missing; the popup is
			// then centred over layoutMain with no offset.
			String des = jo.optString("versiondesc");
			tvMessage.setText(des);
			popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
	}
}
