/*
 * Shows a product page in a WebView, together with a price, a type badge, a collect icon and a
 * share button, all driven by intent extras. After a connectivity check, skipWeb loads the URL. It
 * creates the WebView and chrome clients once and keeps them in fields, so a retry after going
 * offline reuses them. Clicks on the share, close-prompt and collect views all go to onClick.
 * doCollect posts the item id and auth token in an AsyncTask, then flips mCollect, the icon and
 * the activity result when the server answers with success.
 */
package com.meltanor.webviewcontent;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.valvitia.ConnectiveUtils;
import com.meltanor.R;
import com.meltanor.activity.tab.LoginActivity;
import com.meltanor.application.UILApplication;
import com.meltanor.cons.NetUtil;
import com.meltanor.demo.wxapi.OneKeyShareCallback;
import com.meltanor.demo.wxapi.ShareContentCustomizeDemo;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends Activity implements OnClickListener {
	private  WebView webView;
    private  String web;
	private String newprice;
	private String oldprice;
	/**
	 * This is -1 when the "collect" extra is missing, 0 when the item is not collected and 1 when
	 * it is. onPostExecute toggles it after a successful request.
	 */
	private int mCollect;
	private String mNum_iid;
	private String image;
	private ImageView imageView3;
	private TextView tv_webTitle;
	private ProgressBar pro_load;
	private ImageView img_replay;
	private ImageView img_closePrompt;
	private String mAuth;
	private String webViewTitle;
	/**
	 * Counts the links intercepted by the WebViewClient. It is only written to the log.
	 */
	private int mPageForwardCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPageForwardCount = 0;
		Intent intent = getIntent();
		// The default of -1 matches neither case below, so the icon from the layout stays in
		// place.
		mCollect = intent.getIntExtra("collect", -1);
		mNum_iid = intent.getStringExtra("num_iid");
		image = intent.getStringExtra("image");
		String type = intent.getStringExtra("type");
		web = intent.getStringExtra("web");
		Log.e("webactivity", "intent_url="+web);
		newprice = intent.getStringExtra("newprice");
		oldprice = intent.getStringExtra("oldprice");
		setContentView(R.layout.activity_webview);
		
		ImageView ivCollect = (ImageView) findViewById(R.id.ivCollect);
		
		switch (mCollect) {
		case 0:
			ivCollect.setImageResource(R.drawable.ic_collect_big_un);
			break;
		case 1:
			ivCollect.setImageResource(R.drawable.ic_collect_big_sel);
			break;
		default: 
			break;
		}
		initBack();
		pro_load = (ProgressBar) findViewById(R.id.pro_load);
		img_replay = (ImageView) findViewById(R.id.img_replay);
		tv_webTitle = (TextView) findViewById(R.id.textView2);
		webView = (WebView) findViewById(R.id.webView1); 
		TextView tv_price = (TextView) findViewById(R.id.textView6);
		ImageView img_shareTop = (ImageView) findViewById(R.id.imageView2);
		ImageView img_paiOrZhe = (ImageView) findViewById(R.id.imageView4);
		img_closePrompt = (ImageView) findViewById(R.id.imageView5);
		// Type "0" picks the zhekou drawable. Any other value, null included, picks paigai.
		if("0".equals(type)){
			img_paiOrZhe.setImageResource(R.drawable.zhekou);
		}else{
			img_paiOrZhe.setImageResource(R.drawable.paigai);
		}
		
		// The activity itself is the listener, so these three views are told apart by id in
		// onClick.
		img_closePrompt.setOnClickListener(this);
		img_shareTop.setOnClickListener(this);
		ivCollect.setOnClickListener(this);
				
		tv_price.setText(newprice);
		
		// Called after every view field is set, because both the offline branch and skipWeb use
		// them.
		initGetData();
	}
	private void initBack() {
		ImageView img_back = (ImageView) findViewById(R.id.imageView1);
		img_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void initGetData() {
		boolean isMobile = ConnectiveUtils.isMobile(this);
		boolean iswifi = ConnectiveUtils.isWIFI(this);
		Log.e("onCreate","isMobile"+isMobile);
		Log.e("onCreate","iswifi"+iswifi);
		
		// Offline means neither mobile data nor Wi-Fi is reported. Each retry tap sets a new
		// listener and runs the check again.
		if(!isMobile && !iswifi){
			pro_load.setVisibility(View.GONE);
			img_replay.setVisibility(View.VISIBLE);
			img_replay.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pro_load.setVisibility(View.VISIBLE);
					img_replay.setVisibility(View.GONE);
					initGetData();
				}
			});
		}else{
			skipWeb();
			test();
		}
	}
	private void test() {
	}
	private void skipWeb() {
		webView.getSettings().setJavaScriptEnabled(true);
		
			webView.loadUrl(web);
		Log.e("webactivity", "url="+web);
		
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.requestFocus();
		
		// 监听加载网页，非tmall开头的地址在当前webview中打开
		if(mWebViewClient == null){
			mWebViewClient = new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					mPageForwardCount ++;
					Log.e("", "mPageForwardCount="+mPageForwardCount+"|url="+url);
					String tmall = url.substring(0, 5);
					if(!"tmall".equals(tmall)){
						view.loadUrl(url);
						return true;
					}else{
						return false;
					}
				}
			};
		}
		webView.setWebViewClient(mWebViewClient);
		
		// 监听加载进度和网页标题
		if(mChromeClient == null){
			mChromeClient = new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// The loader is hidden only at exactly 100. A received title also hides it.
					if (newProgress == 100) {
						pro_load.setVisibility(View.GONE);
						img_replay.setVisibility(View.GONE);
					}
				}
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title); 
					// The title is stored in a field as well as shown in the title text view.
					webViewTitle = title;
					tv_webTitle.setText(title);
					pro_load.setVisibility(View.GONE);
					img_replay.setVisibility(View.GONE); 
				}
			};
		}
		webView.setWebChromeClient(mChromeClient);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview, menu);
		return true;
	}
	//点击事件
	@Override
	public void onClick(View v) {
		// Share opens the editable sheet on any platform. The close image hides the prompt.
		// Collect passes its own view so the icon can be changed later.
		switch (v.getId()) {
		case R.id.imageView2:
			showShare(false, null);
			break;
		case R.id.imageView5:
			img_closePrompt.setVisibility(View.GONE);
			break;
		case R.id.ivCollect:
			doCollect(v);
			break;
		default:
			break;
		}
	}

	/**
	 *@description 做收藏与取消收藏
	 */
	private void doCollect(final View v) {
		// Without an item id there is nothing to send, so the tap only logs.
		if(mNum_iid == null){
			Log.e("UniversalGoodsListActivity", "没有num_iid");
			return;
		}
		boolean isLogin = UILApplication.Userinfo.getBoolean("isLogin", false);
		// Cleared on every call so that a token from an earlier tap is not reused. It is read only
		// when isLogin is true, and a missing or empty token sends the user to login.
		mAuth = null;
		if(isLogin){
			mAuth = UILApplication.Userinfo.getString("auth", "");
		}
		if(mAuth == null || "".equals(mAuth)){
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
			return;
		}
		// The request runs off the UI thread. status and msg are fields of the task, written in
		// doInBackground and read in onPostExecute.
		AsyncTask<String, Integer, String> collectTask = new AsyncTask<String, Integer, String>(){
			private String status;
			private String msg;
			
			@Override
			protected String doInBackground(String... params) {
				try {
				    ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
					list.add(new BasicNameValuePair("auth", mAuth));
					list.add(new BasicNameValuePair("num_iid", mNum_iid));
					// params[0] is the endpoint URL given to execute below.
					String result = NetUtil.getResponseForPost(params[0], list);
					Log.e("", result);
					JSONObject jo = new JSONObject(result);
					status = jo.optString("status");
					msg = jo.optString("msg");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Results are passed through the status and msg fields, so the return value is not
				// used.
				return null;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Any status other than "success" changes nothing. On success, 0 becomes 1 with
				// result 1, and any other value becomes 0 with result -1. For example, a starting
				// -1 becomes 0.
				if("success".equals(status)){
					ImageView iv = (ImageView) v;
					if(mCollect == 0){
						mCollect = 1;
						iv.setImageResource(R.drawable.ic_collect_big_sel);
						setResult(1);
					}else{
						mCollect = 0;
						setResult(-1);
						iv.setImageResource(R.drawable.ic_collect_big_un);
					}
				}
				// msg stays null when the request or the JSON parsing throws, and the fallback
				// message is shown in that case.
				Toast.makeText(getApplicationContext(), msg == null ? "操作失败，请检查网络" : msg, Toast.LENGTH_SHORT).show();
			}
		};
		collectTask.execute("https://shop-deals.example//fetch/app.php?a=addfavorite");
	}

	//分享
	private void showShare(boolean silent, String platform) {

		OnekeyShare oks = new OnekeyShare();

		oks.setAddress("12345678901");
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher,
				"好价精选");

		oks.setTitleUrl("http://www.shop-deals.example/app.html");
		// With oldprice "99" and newprice "59", the title starts "原价99折扣价59" before the
		// recommendation text. When newprice is null, only the recommendation text and link are
		// used.
		if(newprice != null){
			oks.setTitle("原价"+oldprice+"折扣价"+newprice+"强烈推荐!@好价精选 下载客户端 http://www.shop-deals.example/app.html");
		}else{
			oks.setTitle("强烈推荐!@好价精选 下载客户端 http://www.shop-deals.example/app.html");
		}
		// text是分享文本
		if(newprice != null){
			oks.setText("原价"+oldprice+"折扣价"+newprice+"强烈推荐!@好价精选 下载客户端 http://www.shop-deals.example/app.html");
		}else{
			oks.setText("强烈推荐!@好价精选 下载客户端 http://www.shop-deals.example/app.html");
		}
		
		//图片网址路径
		oks.setImageUrl(image);
		oks.setUrl("http://www.shop-deals.example/app.html");

		oks.setComment("好价精选");
		// site是分享此内容的网站名称
		oks.setSite("cloudCamera");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.shop-deals.example/app.html");

		// venueName是分享此内容的地址的标题
		oks.setVenueName("好价精选");
		// venueDescription是分享此内容的地址的描述
		oks.setVenueDescription("This is a beautiful place!");

        // 是否直接分享（true则直接分享，false则显示编辑页面）
		oks.setSilent(silent);  
		// 指定分享的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setCallback(new OneKeyShareCallback());

		 oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		
		// 启动分享
		oks.show(this);

	}
	/**
	 * Null until the first skipWeb call, which fills them and reuses them afterwards.
	 */
	private WebViewClient mWebViewClient;
	private WebChromeClient mChromeClient;
	 
	class MyAsyncTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			
			return null;
		}
		
	}
}
