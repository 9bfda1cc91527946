/*
 * Loads the page named by the "web" extra into a WebView, but only after a connectivity check;
 * when the device is offline it shows a retry image that repeats the check. Once loading, it adds
 * a JavaScript object named "apps" whose app_show_share method shows a share sheet, or opens
 * login, but only for pages on the site host. Taps on links are loaded in the same view and set
 * mCanBack. The back image and the system back key share one handler: if mCanBack is set, they
 * reload the first URL once; otherwise they finish the activity.
 */
package com.meltanor.webviewcontent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
import com.meltanor.demo.wxapi.OneKeyShareCallback;
import com.meltanor.demo.wxapi.ShareContentCustomizeDemo;

public class WebViewInnerBrowseActivity extends Activity {
	private TextView tv_webTitle;
	private WebView webView;
	private ProgressBar pro_load;
	private ImageView img_replay;
	private String mInitUrl;
	/**
	 * Set by every link the WebViewClient intercepts and cleared by onMyBackEvent, so it says
	 * whether the view has left the first page.
	 */
	private boolean mCanBack = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Kept so that the back handler can reload this first address later.
		mInitUrl = intent.getStringExtra("web");
		setContentView(R.layout.activity_web_view_tao_bao);
		initBack();
		pro_load = (ProgressBar) findViewById(R.id.pro_load);
		img_replay = (ImageView) findViewById(R.id.img_replay);
		tv_webTitle = (TextView) findViewById(R.id.textView2);
		webView = (WebView) findViewById(R.id.webView1); 
		// Must run after the views are looked up, because initGetData and skipWeb use pro_load,
		// img_replay and webView.
		initGetData();
	}
	private void initBack() {
		ImageView img_back = (ImageView) findViewById(R.id.imageView1);
		img_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onMyBackEvent();
			}
		});
	}
	// 在站内跳转过时返回初始页面，否则关闭
	private void onMyBackEvent(){
		// WebView history is not used, so any number of followed links leads straight back to the
		// first page. For example: open A, tap to B and then C (flag true), press back to reload A
		// (flag false), press back again to finish.
		if(mCanBack){
			webView.loadUrl(mInitUrl);
			mCanBack = false;
		}else{
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		// Sends the system back key through the same logic, in place of the default finish.
		onMyBackEvent();
	}
	private void initGetData() {
		boolean isMobile = ConnectiveUtils.isMobile(this);
		boolean iswifi = ConnectiveUtils.isWIFI(this);
		Log.e("onCreate","isMobile"+isMobile);
		Log.e("onCreate","iswifi"+iswifi);
		
		// The device counts as offline only when neither mobile data nor Wi-Fi is reported.
		if(!isMobile && !iswifi){
			pro_load.setVisibility(View.GONE);
			img_replay.setVisibility(View.VISIBLE);
			// Each offline pass sets a new listener in place of the old one. A tap shows the
			// spinner again and repeats the check until a connection is found.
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
		}
	}
	private void skipWeb() {
		// Turned on before the interface is added, so that page scripts can call
		// apps.app_show_share.
		webView.getSettings().setJavaScriptEnabled(true);
		
			webView.addJavascriptInterface(new Object() {
			  
				@SuppressWarnings("unused")
				@JavascriptInterface
				public void app_show_share(final String content) {
					// 网页接口在后台线程调用，回到主线程处理；只应答本站网页
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null current URL becomes the text "null", which has no host, so
							// that case returns here as well.
							if(!"www.shop-deals.example".equals(Uri.parse(String.valueOf(webView.getUrl())).getHost())){
								return;
							}
							Toast.makeText(WebViewInnerBrowseActivity.this.getApplicationContext(), content, Toast.LENGTH_LONG).show();
							// Either the static login flag or the stored isLogin preference is
							// enough. Without either, the login screen opens and this content is
							// not shared.
							if(LoginActivity.sHaveLogin || UILApplication.Userinfo.getBoolean("isLogin", false)){
								showShare(false, null, content);
							}else{
								startActivity(new Intent(WebViewInnerBrowseActivity.this,LoginActivity.class));
							}
						}
					});
				}
			}, "apps"); //网页通过 apps.app_show_share 调用分享
		
		webView.loadUrl(mInitUrl);
		Log.e("web url=", mInitUrl);
		// The argument true also clears the cached files on disk.
		webView.clearCache(true);// 清除网页访问留下的缓存
		
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存，只从网络加载
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.requestFocus();
		
		// 监听加载网页并在当前webview中打开
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView that the app has handled the link, which it has
				// already loaded into this same view.
				mCanBack = true;
				view.loadUrl(url);
				return true;
			}
		});
		
		// 监听加载进度（由下面的标题客户端转来）
		final WebChromeClient progressClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The loader is hidden only at exactly 100; a title arriving earlier also hides
				// it.
				if (newProgress == 100) {
					pro_load.setVisibility(View.GONE);
					img_replay.setVisibility(View.GONE);
				}
			}
		};
		// 监听网页标题
		WebChromeClient wvcc = new WebChromeClient(){ 
		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		       progressClient.onProgressChanged(view, newProgress);
		    }
		    @Override
		    public void onReceivedTitle(WebView view, String title) { 
		       super.onReceivedTitle(view, title); 
		       tv_webTitle.setText(title);
		       // The arrival of a title is treated as the end of loading, so the spinner can
		       // disappear before progress reaches 100.
		       pro_load.setVisibility(View.GONE);
		       img_replay.setVisibility(View.GONE);
		    } 
		}; 
		webView.setWebChromeClient(wvcc); 
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);
	}
	private void showShare(boolean silent, String platform, String shareContent) {
		OnekeyShare oks = new OnekeyShare();
		// 通知栏标题
		oks.setNotification(R.drawable.ic_launcher, "好价精选");
		// 标题的内容
		oks.setTitle(shareContent);
		String uid = UILApplication.Userinfo.getString("uid", "");
		String url = new StringBuilder("http://www.shop-deals.example/?u=")
		.append(uid).toString();
		oks.setTitleUrl(url);
		// text是分享文本
		oks.setText(shareContent + url);
		oks.setAddress(url);
		oks.setUrl(url);
		// 评论内容
		oks.setComment(shareContent + url);
		// siteUrl是分享此内容的网站地址
		oks.setSite(url);
		oks.setSiteUrl(url);
		// venueName是分享此内容的地址的标题
		oks.setVenueName(shareContent + url);
		// venueDescription是分享此内容的地址的描述
		oks.setVenueDescription(shareContent + url);
		// 是否直接分享
		oks.setSilent(silent);
		// 指定分享的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}
		// 分享的操作结果通过OneKeyShareCallback回调
		oks.setCallback(new OneKeyShareCallback());
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		oks.show(this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.web_view_tao_bao, menu);
		return true;
	}

}
