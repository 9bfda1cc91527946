/*
 * Runs the account tab screen: it shows the login name and avatar from the shared
 * UILApplication.Userinfo preferences, and a single onClick switch routes taps to other screens,
 * sharing, cache clearing, an alarm intent and a version check. Login state reaches the header by
 * two routes: onResume re-reads the preferences, and onActivityResult reacts to result codes from
 * the login, avatar and settings screens. Network work uses three clients: FinalHttp stores a
 * fetched word, AsyncHttpClient posts the app version and may open an upgrade popup, and a plain
 * thread posts the username and reports back through the dialogMsg handler. initLruCache must run
 * before any use of mImageWorker, so onCreate calls it first.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.AlarmClock;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.valvitia.HTTPUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lrucache.image.ImageCache;
import com.lrucache.image.ImageWorker;
import com.lrucache.image.Utils;
import com.meltanor.R;
import com.meltanor.ShareAppActivity;
import com.meltanor.activity.wocontent.SettingActivity;
import com.meltanor.application.UILApplication;
import com.valvitia.UpgradeManager;
import com.meltanor.myzxing.CaptureActivity;
import com.meltanor.register.Loading;
import com.meltanor.webviewcontent.WebViewTaoBaoActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WoActivity extends Activity implements View.OnClickListener {

	public static String sUserName;
	private TextView tv_login;
	private Loading load;
	private String word;

	// 设置uil加载图片的相关参数
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Root folder that the clear-cache action walks recursively; it is built once, when the
	 * activity object is constructed.
	 */
	private String sdcardPath = Environment.getExternalStorageDirectory()
			+ "/meltanor";
	private boolean isCrop = true;
	private static final String TAG = "ImageHead";
	private ImageWorker mImageWorker;
	private byte[] mContent;

	private Bitmap myBitmap;
	private PopupWindow popWin;
	private ImageView img_head;

	/**
	 * Set by the first back press and cleared by a runnable 3000 ms later; both branches of
	 * onKeyDown switch to the same tab while it is set.
	 */
	private boolean hasPressedBack;

	/**
	 * Created on the main thread during construction, so worker threads post text here to show a
	 * one-button dialog; msg.obj must be a String, and a failed cast or show() is caught and only
	 * printed.
	 */
	private Handler dialogMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				new AlertDialog.Builder(WoActivity.this)
						.setTitle("提示")
						.setMessage("\n" + (String) msg.obj + "\n")
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	PackageInfo info = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化图片加载的初值。
		initLruCache();
		// 从服务器获取每日竞猜词
		FinalHttp fh_tv = new FinalHttp();
		// Only the "word" field of the response is kept; a parse failure leaves word unchanged,
		// and failures of the request itself are not handled.
		fh_tv.post("http://www.discount-shop.example/json/mrjc.php",
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						try {
							JSONObject obj = new JSONObject(t.toString());
							word = obj.getString("word");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

				});

		setContentView(R.layout.activity_wo);
		findViewById(R.id.tvShareApp).setOnClickListener(this);

		ImageView img_settting = (ImageView) findViewById(R.id.img_setting);
		tv_login = (TextView) findViewById(R.id.tv_login);

		View tv_scanning = findViewById(R.id.tv_scanning);
		View tv_gouwuche = findViewById(R.id.tv_gouwuche);
		View tv_wuliuxinxi = findViewById(R.id.tv_wuliuxinxi);
		View tv_dingdanxinxi = findViewById(R.id.tv_dingdanxinxi);
		View tv_clearCache = findViewById(R.id.tv_clearCache);
		ImageView img_clock = (ImageView) findViewById(R.id.imageView2);
		img_head = (ImageView) findViewById(R.id.imageView1);
		View tv_upDate = findViewById(R.id.tv_upDate);
		TextView tv_share = (TextView) findViewById(R.id.tv_share);

		// 对界面进行处理
		boolean mIsLogin = UILApplication.Userinfo
				.getBoolean("isLogin", false);

		// When logged in but the stored username or head is empty, the layout's default text or
		// image stays in place.
		if (!mIsLogin) {
			tv_login.setText("登录");
			img_head.setBackgroundResource(R.drawable.touxiang);
		} else {
			if (!"".equals(UILApplication.Userinfo.getString("username", ""))) {
				tv_login.setText(UILApplication.Userinfo
						.getString("username", ""));
			}
			if (!"".equals(UILApplication.Userinfo.getString("head", ""))) {
				// Safe to call here only because initLruCache already created mImageWorker at the
				// top of onCreate.
				mImageWorker.loadBitmap(
						UILApplication.Userinfo.getString("head", ""),
						img_head);
			}
		}
		img_head.setOnClickListener(this);
		img_clock.setOnClickListener(this);
		tv_clearCache.setOnClickListener(this);
		tv_wuliuxinxi.setOnClickListener(this);
		tv_dingdanxinxi.setOnClickListener(this);
		tv_gouwuche.setOnClickListener(this);
		tv_scanning.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		img_settting.setOnClickListener(this);
		tv_upDate.setOnClickListener(this);
		tv_share.setOnClickListener(this);
		findViewById(R.id.imageView6).setOnClickListener(this);
		findViewById(R.id.textView8).setOnClickListener(this);
		findViewById(R.id.textView12).setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 当页面重新展示的时候刷新用户账户名跟头像
		refreshUserInfor();
		// A second refresh 5000 ms later picks up preference values written shortly after the
		// screen resumed.
		tv_login.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshUserInfor();
			}
		}, 5000);
	}

	/**
	 * Rebuilds the header only from preferences: logged out resets the text and the default
	 * drawable, and logged in with an empty head keeps whatever image is currently shown; it loads
	 * through the shared imageLoader, not mImageWorker.
	 */
	public void refreshUserInfor() {
		SharedPreferences sp = UILApplication.Userinfo;
		String username = sp.getString("username", "未知用户");
		String head = sp.getString("head", "");
		boolean haveLogin = sp.getBoolean("isLogin", false);
		if (haveLogin) {
			tv_login.setText(username);
			if (!"".equals(head))
				imageLoader.displayImage(head, img_head);
		} else {
			tv_login.setText("登录");
			img_head.setImageResource(R.drawable.touxiang);
		}
	}

	// 初始化LruCache 并设置相关参数
	private void initLruCache() {

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
		// Example: with widthPixels 1080, reqWidth is 216 and reqHeight is (int)(216 * 1.5) = 324.
		cacheParams.reqWidth = getResources().getDisplayMetrics().widthPixels / 5; // 屏幕宽度的1/5
		cacheParams.reqHeight = (int) (cacheParams.reqWidth * 1.5);
		cacheParams.loadingResId = R.drawable.touxiang;// 正在加载的默认图片
		
		// Evaluated left to right in int arithmetic; for a memory class of 64 this gives 1024 *
		// 1024 * 64 / 2 = 33,554,432.
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(this) / 2;// 缓存大小为当前程序可用最大内存空间的1/2
		mImageWorker = ImageWorker.newInstance(this);
		// The parameters are registered under TAG, the key that mImageWorker stores them by.
		mImageWorker.addParams(TAG, cacheParams);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wo, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Every clickable view registered in onCreate lands here; ids not matched fall to default
		// and do nothing.
		switch (v.getId()) {
		case R.id.imageView1:
			upLoadHead();
			break;

		case R.id.imageView2:
			clock();
			break;

		case R.id.tv_dingdanxinxi:
			dingdannxinxi();
			break;

		case R.id.tv_wuliuxinxi:
			wuliuxinxi();
			break;

		case R.id.tv_login:
			login();
			break;

		case R.id.tv_gouwuche:
			gouwuche();
			break;

		case R.id.tv_scanning:
			scanning();
			break;

		case R.id.tv_clearCache:
			deleteFileFromFloder(sdcardPath);
			break;
		case R.id.img_setting:
			setting();
			break;
		case R.id.tv_upDate:
			upDate();
			break;

		case R.id.imageView6:
		case R.id.textView8:
		case R.id.textView12:
		// These four views share one share action.
		case R.id.tv_share:
			Log.e("", " 分享");
			share();
			break;

		case R.id.layShareApp:
		case R.id.tvShareApp:
			startActivity(new Intent(this, ShareAppActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the webpage share directly to a single platform with no chooser UI; onError and
	 * onCancel are empty, so only an exception thrown synchronously here produces the failure
	 * toast.
	 */
	private void share() {
		try {
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setShareType(Platform.SHARE_WEBPAGE);
			sp.setTitle("美折折扣");
			sp.setText("\u6211\u6b63\u5728 #\u7f8e\u6298#\u8fd9\u8fb9\u73a9\u201c\u6bcf\u65e5\u7ade\u731c\u201d\u8d62\u514d\u5355\u7684\u6e38\u620f\uff0c\u4e2d\u5956\u7387\u5f88\u9ad8\u54e6\uff0c\u633a\u597d\u73a9\u7684\uff1b\u8fd8\u6709\u5f88\u591a\u6dd8\u5b9d\u3001\u5929\u732b\u4f18\u8d28\u5546\u54c1\uff0c\u5168\u573a1\u6298\u8d77\u5305\u90ae\uff0c\u592a\u503c\u4e86\uff0c\u5f3a\u70c8\u63a8\u8350\u54e6~~http://www.discount-shop.example/app.html");
			sp.setImageUrl("http://www.discount-shop.example/shareimg.jpg");
			sp.setUrl("http://www.discount-shop.example/app.html");
			sp.setTitleUrl("http://www.discount-shop.example/app.html");
			sp.setSiteUrl("http://www.discount-shop.example/app.html");

			// The platform is looked up by the name string "Wechat".
			Platform plat = ShareSDK.getPlatform("Wechat");
			plat.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {

				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					Log.e("onCancel", arg2.toString() + arg0.toString());
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {

				}
			});

			plat.share(sp);
		} catch (Exception e) {
			Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike share(), this initializes ShareSDK first and then opens the one-key share dialog so
	 * the user picks the platform.
	 */
	private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl("http://www.discount-shop.example/app.html");
		// text是分享文本，所有平台都需要这个字段
		oks.setText("我是分享文本");
		oks.setImageUrl("http://www.discount-shop.example/shareimg.jpg");
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl("http://www.discount-shop.example/app.html");
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment("我是测试评论文本");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl("http://www.discount-shop.example/app.html");
		// 启动分享GUI
		oks.show(this);
	}

	private void upDate() {
		postVerisionUrl();

	}

	/**
	 * Request codes 10 and 20 are not used for branching; onActivityResult looks only at
	 * resultCode.
	 */
	private void upLoadHead() {
		// 判断用户是否登录
		boolean mIsLogin = UILApplication.Userinfo.getBoolean("isLogin", false);
		if (!mIsLogin) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 10);
		} else {
			Intent intent = new Intent(this, UpImageActivity.class);
			intent.putExtra("username", tv_login.getText().toString());
			startActivityForResult(intent, 20);
		}

	}

	/**
	 * 对缓存图片进行删除
	 * 
	 * @param sdPath
	 * @return
	 */
	private boolean deleteFileFromFloder(String sdPath) {
		// Worked trace with files A, B and C: i=0 deletes A; once A is gone its lastModified reads
		// 0, so at i=1 B compares newer, becomes the target and is deleted, and so on, removing
		// each file in list order. An empty or missing folder throws inside the try, but the
		// success toast is still shown. The return value is the result of the last delete call.
		boolean flag = false;
		try {
			ArrayList<File> files = new ArrayList<File>();
			getFiles(files, sdPath);
			File delete = files.get(0);
			if (delete.exists()) {
				for (int i = 0; i < files.size(); i++) {
					File myFile = files.get(i);
					if (myFile.lastModified() > delete.lastModified()) {
						delete = myFile;
					}
					flag = delete.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(this, "成功清除缓存", Toast.LENGTH_SHORT).show();
		return flag;
	}

	/**
	 * 递归查找文件
	 * 
	 * @param files
	 *            结果列表
	 * @param path
	 *            文件夹
	 */

	private void getFiles(ArrayList<File> files, String path) {
		// 得到该路径文件夹下所有的文件
		File fileAll = new File(path);
		// listFiles returns null for a missing path or a non-directory, which throws on
		// file.length; the exception reaches the caller's catch.
		File[] file = fileAll.listFiles();
		for (int i = 0; i < file.length; i++) {
			if (file[i].isFile()) {
				// 如果是文件则将文件添加到结果列表中
				files.add(file[i]);
			} else {
				// 如果是文件夹，递归调用本方法，然后将结果添加到结果列表汇总
				if (!file[i].getAbsolutePath().contains("lama")) {
					getFiles(files, file[i].getAbsolutePath());
				}
			}
		}
	}

	/* 闹钟 */
	private void clock() {
		try {
			// Throws ActivityNotFoundException when no installed app handles ACTION_SET_ALARM, and
			// that case is turned into a toast.
			Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "系统闹钟不存在!", Toast.LENGTH_SHORT).show();
		}
	}

	/* 订单信息 */
	private void dingdannxinxi() {
		// The order, logistics and cart actions all open the same web view screen and differ only
		// in the URL passed in the "web" extra.
		Intent intent = new Intent(this, WebViewTaoBaoActivity.class);
		String web = "http://h5.m.taobao.com/awp/mtb/mtb.htm?spm=0.0.0.0#!/awp/mtb/olist.htm";
		intent.putExtra("web", web);
		startActivity(intent);
	}

	private void wuliuxinxi() {
		Intent intent = new Intent(this, WebViewTaoBaoActivity.class);
		String web = "http://h5.m.taobao.com/awp/mtb/olist.htm?#!/awp/mtb/olist.htm";
		intent.putExtra("web", web);
		startActivity(intent);
	}

	/* 购物车 */
	private void gouwuche() {
		Intent intent = new Intent(this, WebViewTaoBaoActivity.class);
		String web = "http://h5.m.taobao.com/awp/base/cart.htm?pds=cart%23h%23taojia#!/awp/base/cart.htm";
		intent.putExtra("web", web);
		startActivity(intent);
	}

	/* 扫描 */
	private void scanning() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
	}

	/**
	 * Does nothing when already logged in; the login screen is started with request code 90.
	 */
	private void login() {
		boolean mIsLogin = UILApplication.Userinfo.getBoolean("isLogin", false);
		if (!mIsLogin) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 90);
		}
	}

	/* 设置 */
	private void setting() {
		// Uses request code 20, the same code as the avatar screen, so results from the two are
		// told apart only by resultCode.
		Intent intent = new Intent(this, SettingActivity.class);
		startActivityForResult(intent, 20);
	}

	/**
	 * 根据结果码来确定界面信息。 0 表示登录 1 表示注销 2 表示用户头像改变 3 表示登录后上传头像的信息被返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Skipped entirely when data is null. resultCode 0 has the same value as
		// Activity.RESULT_CANCELED, so a screen that cancels but still returns an Intent takes the
		// login branch.
		if (data != null) {
			if (resultCode == 0) {
				String username = data.getStringExtra("username");
				String imageHead = data.getStringExtra("head");
				tv_login.setText(username);
				mImageWorker.loadBitmap(imageHead, img_head);
				// The guessRight flag is consumed once: the prompt starts and the flag is
				// committed back to false, so it does not repeat on later results.
				if (UILApplication.isGuessRight.getBoolean("guessRight", false)) {
					promptGuessRight();
					SharedPreferences.Editor e = UILApplication.isGuessRight
							.edit();
					e.putBoolean("guessRight", false);
					e.commit();
				}

			} else if (resultCode == 1) {
				tv_login.setText("登录");
				img_head.setImageDrawable(this.getResources().getDrawable(
						R.drawable.touxiang));

			} else if (resultCode == 2) {
				mImageWorker.loadBitmap(
						UILApplication.Userinfo.getString("head", ""), img_head);
			} else if (resultCode == 3) {
				String imageHead = data.getStringExtra("head");
				mImageWorker.loadBitmap(imageHead, img_head);
			}
			// Runs after every branch, so the header finally matches what is stored in
			// preferences, whatever the branch has just shown.
			refreshUserInfor();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The HTTP call runs on a new thread because it blocks. Only code 1 shows a dialog; an empty
	 * response or any other code stays silent, and a JSON parse failure sends the error text to
	 * dialogMsg.
	 */
	private void promptGuessRight() {
		try {
			new Thread() {
				@Override
				public void run() {
					Log.v("getData", getName() + " is running");
					String stringPath = "http://www.discount-shop.example/json/mrjcpd.php";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("username",
							UILApplication.Userinfo.getString("username", "")));
					try {
						String jsonPram = HTTPUtils.doPost(params, stringPath);
						if (null == jsonPram || "".equals(jsonPram)) {

						} else {
							JSONObject jsonObject = new JSONObject(jsonPram);
							switch (jsonObject.optInt("code")) {
							case 1:// 成功
								sendMsg("登陆成功，谢谢您的竞猜，我们的客服会尽快与您联系。",
										WoActivity.this.dialogMsg);
								break;
							default:
								break;
							}
						}
					} catch (JSONException e) {
						sendMsg("登陆未成功，错误代码：101 \n请联系管理员", WoActivity.this.dialogMsg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
			load.cancel();
		}
	}

	/**
	 * Returns null when the Base64 decoding throws or when the decoded bytes are not an image that
	 * BitmapFactory can read.
	 */
	private Bitmap stringtoBitmap(String string) {
		// 将字符串转换成Bitmap类型
		Bitmap bitmap = null;
		try {
			byte[] bitmapArray;
			bitmapArray = Base64.decode(string, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private String bitmaptoString(Bitmap bitmap) {
		// 将Bitmap转换成字符串
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
		byte[] bytes = bStream.toByteArray();
		// Base64.DEFAULT inserts line breaks into the encoded text.
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	private void sendMsg(String str, Handler h) {
		// The text goes in obj; dialogMsg casts it back to a String on the main thread.
		Message m = new Message();
		m.obj = str;
		h.sendMessage(m);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// The back key is always consumed (flag stays true), so this activity never finishes on
		// back and instead switches MainActivity to tab 2; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hasPressedBack) {
				MainActivity.intentTab(2);
			} else {
				hasPressedBack = true;
				MainActivity.intentTab(2);
				// This Handler binds to the main thread's looper, because onKeyDown runs on the
				// main thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hasPressedBack = false;
					}
				}, 3000);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;

	}

	private void postVerisionUrl() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		// 获取软件当前运行的版本值
		PackageInfo info = null;
		PackageManager manager = this.getPackageManager();
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The installed versionName is sent as parameter "v" so the server can compare it.
		params.put("v", info.versionName + "");

		Log.e("versionName", "versionName=" + params.toString());
		client.post("http://discount-shop.example/fetch/app.php?a=version", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String json = new String(responseBody, "utf-8");
							Log.e("versoion return", json);
							JSONObject obj = new JSONObject(json);
							// getJSONObject throws when "data" is absent, and that case ends in
							// the catch below.
							JSONObject jo = obj.getJSONObject("data");
							if (jo != null) {
								PackageManager pm = WoActivity.this
										.getPackageManager();
								pm.getPackageInfo(
										WoActivity.this.getPackageName(), 0);
								// Code "1" in the data object opens the upgrade popup after a 1000
								// ms delay, posted through a view; any other code shows the
								// up-to-date toast.
								if (jo.optString("code").equals("1")) {
									tv_login.postDelayed(new Runnable() {

										@Override
										public void run() {
											showDialog(jo);
										}
									}, 1000);
								} else {
									Toast.makeText(WoActivity.this,
											"已经是最新版本~！", Toast.LENGTH_SHORT)
											.show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});

	}

	// 升级
	private void showDialog(final JSONObject jo) {
		// The popup is created focusable (last argument true), and a transparent background
		// drawable is set so that touches outside and the back key can dismiss it.
		View view = getLayoutInflater().inflate(
				R.layout.upgrade_newversion_dialog, null);
		TextView tvNavigation = (TextView) view.findViewById(R.id.textView1);
		TextView tvUpdate = (TextView) view.findViewById(R.id.textView2);
		TextView tvMessage = (TextView) view.findViewById(R.id.textView3);
		final PopupWindow popup = new PopupWindow(view,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popup.setTouchable(true);
		Drawable drawable = getResources().getDrawable(
				android.R.color.transparent);
		popup.setBackgroundDrawable(drawable);
		View parent = findViewById(R.id.layoutWoActivity);

		tvNavigation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		tvUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// If autoUpgrade throws, the exception is swallowed and dismiss is skipped, so
					// the popup stays open.
					String url = jo.optString("androidurl");
					UpgradeManager.autoUpgrade(WoActivity.this, url);
					popup.dismiss();
				} catch (Exception e) {
				}
			}
		});
		// The server's "versiondesc" text is shown as the popup body.
		tvMessage.setText(jo.optString("versiondesc"));
		// Anchored to the activity's root layout and centered on screen.
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

}
