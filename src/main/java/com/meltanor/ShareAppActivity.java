/*
 * A screen with a back button and a share button. Sharing builds a OnekeyShare that points at the
 * app's download page. It sets the notification, title, text, image and site fields, adds the
 * result callback and the per-platform customizer, then opens the share menu.
 */
package com.meltanor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.meltanor.demo.wxapi.OneKeyShareCallback;
import com.meltanor.demo.wxapi.ShareContentCustomizeDemo;

/**
 * 分享应用：把应用的下载页分享给好友
 */
public class ShareAppActivity extends Activity implements View.OnClickListener {
	/**
	 * The same address goes into titleUrl, url and siteUrl, and is also appended to the share
	 * text.
	 */
	private static final String APP_URL = "http://www.discount-shop.example/app.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_app);
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.tv_share).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_share:
			showShare();
			break;
		default:
			break;
		}
	}

	/**
	 * A new OnekeyShare is built on every tap, so nothing carries over between shares.
	 */
	private void showShare() {
		OnekeyShare oks = new OnekeyShare();
		// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl(APP_URL);
		// text是分享文本，所有平台都需要这个字段
		oks.setText("我正在 #美折#这边玩“每日竞猜”赢免单的游戏，中奖率很高哦，挺好玩的；还有很多淘宝、天猫优质商品，全场1折起包邮，太值了，强烈推荐哦~~" + APP_URL);
		oks.setImageUrl("http://www.discount-shop.example/shareimg.jpg");
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(APP_URL);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(APP_URL);
		// 分享的操作结果通过OneKeyShareCallback回调
		oks.setCallback(new OneKeyShareCallback());
		// The customizer runs for each platform picked. For Sina Weibo it appends url to the text
		// unless the text already holds it. Here the text already ends with APP_URL, so nothing is
		// added.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		// 启动分享GUI
		oks.show(this);
	}
}
