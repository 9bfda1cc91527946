/*
 * Checks the me page, WoActivity, and the screens it opens: cart and order pages, cache clearing,
 * sharing, settings with logout, and head upload. Login state comes from LoginSupport.login, which
 * writes Userinfo directly. Screen results come back to WoActivity through receiveResult, as the
 * framework would deliver them on return. NATIVE graphics gives bitmaps real pixels, which
 * headColor reads to tell which head picture is showing.
 */
package com.meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.meltanor.activity.tab.LoginActivity;
import com.meltanor.activity.tab.UpImageActivity;
import com.meltanor.activity.tab.WoActivity;
import com.meltanor.activity.wocontent.SettingActivity;
import com.meltanor.application.UILApplication;
import com.meltanor.backend.BackendServer;
import com.meltanor.webviewcontent.WebViewTaoBaoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The me page, logout, upload head picture, share the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeJobsTest {
	@BeforeClass
	public static void up() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void down() {
		BackendServer.stop();
	}

	@Before
	public void reset() {
		ShareSDK.reset();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * tv_login shows "登录" while logged out and the username once logged in, so its text reveals
	 * the login state.
	 */
	private static String login(Activity wo) {
		return ((TextView) wo.findViewById(R.id.tv_login)).getText().toString();
	}

	/** The colour in the middle of the head picture when it is a bitmap, else 0. */
	private static int headColor(Activity wo) {
		// Returns 0 for any non-bitmap drawable, including none; the waits below therefore also
		// require a non-zero colour, so that no picture is not mistaken for a change.
		Drawable d = ((ImageView) wo.findViewById(R.id.imageView1)).getDrawable();
		if (!(d instanceof BitmapDrawable))
			return 0;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// For a 300×300 bitmap this reads pixel (150, 150).
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Opens the activity that wo started by clicking the view. */
	private static Intent click(Activity wo, int id) {
		wo.findViewById(id).performClick();
		// Consumes the next started intent, so each click is read once; it gives null if the click
		// started nothing.
		return shadowOf(wo).getNextStartedActivity();
	}

	@Test
	public void mePage() throws Exception {
		// The controller is kept so that pause().resume() can run onResume again after the login
		// that happens outside the activity.
		ActivityController<WoActivity> c = Robolectric.buildActivity(WoActivity.class).setup();
		WoActivity wo = c.get();
		assertEquals("登录", login(wo));
		// "word" is a private field filled by a background request; it is read by reflection once
		// it is set.
		Wait.until(() -> ReflectionHelpers.getField(wo, "word") != null);
		assertEquals("真皮尖头单鞋", ReflectionHelpers.getField(wo, "word"));
		assertTrue(BackendServer.LOG.stream().anyMatch(l -> l.startsWith("POST www.discount-shop.example /json/mrjc.php")));
		assertEquals(LoginActivity.class.getName(), click(wo, R.id.tv_login).getComponent().getClassName());

		// The colour of the logged-out picture, compared below to detect the head change.
		int loggedOut = headColor(wo);
		LoginSupport.login();
		// Pausing and resuming makes WoActivity read Userinfo again, which LoginSupport.login
		// changed outside it.
		c.pause().resume();
		assertEquals(LoginSupport.USER, login(wo));
		Wait.until(() -> headColor(wo) != loggedOut && headColor(wo) != 0);
		// The logged-in user's head is fetched from the backend's default picture.
		assertTrue(BackendServer.LOG.stream().anyMatch(l -> l.contains("GET shop.example /img/head_default.png")));

		Intent web = click(wo, R.id.tv_gouwuche);
		assertEquals(WebViewTaoBaoActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("web").contains("/awp/base/cart.htm"));
		assertTrue(click(wo, R.id.tv_dingdanxinxi).getStringExtra("web").contains("olist.htm"));

		// A file placed where the clear-cache button deletes; its absence afterwards proves the
		// folder was emptied.
		File cache = new File(Environment.getExternalStorageDirectory(), "meltanor/img/1.jpg");
		cache.getParentFile().mkdirs();
		cache.createNewFile();
		wo.findViewById(R.id.tv_clearCache).performClick();
		assertEquals("成功清除缓存", ShadowToast.getTextOfLatestToast());
		assertFalse(cache.exists());

		wo.findViewById(R.id.tv_share).performClick();
		// The last share's platform and URL are read back from ShareSDK.
		HashMap<String, Object> share = ShareSDK.getLastShare();
		assertEquals("Wechat", share.get("platform"));
		assertEquals("http://www.discount-shop.example/app.html", share.get("url"));
	}

	@Test
	public void settingsLogout() throws Exception {
		LoginSupport.login();
		WoActivity wo = open(WoActivity.class, null);
		assertEquals(LoginSupport.USER, login(wo));
		Intent toSetting = click(wo, R.id.img_setting);
		SettingActivity s = open(SettingActivity.class, toSetting);
		s.findViewById(R.id.tv_logout).performClick();
		assertTrue(s.isFinishing());
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
		assertFalse(UILApplication.Userinfo.getBoolean("isLogin", true));
		// The settings screen's result is handed back to wo as it would be on return, which makes
		// tv_login go back to "登录".
		shadowOf(wo).receiveResult(toSetting, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("登录", login(wo));
	}

	@Test
	public void uploadHead() throws Exception {
		LoginSupport.login();
		WoActivity wo = open(WoActivity.class, null);
		Intent toUp = click(wo, R.id.imageView1);
		UpImageActivity up = open(UpImageActivity.class, toUp);
		Intent pick = click(up, R.id.tv_choose);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// A 300×300 solid red PNG in the cache dir serves as the picked image; red makes the later
		// head check unambiguous.
		Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File png = new File(up.getCacheDir(), "red.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Delivers the file URI as the chooser's RESULT_OK answer.
		shadowOf(up).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		up.findViewById(R.id.tv_upload).performClick();
		Wait.until(up::isFinishing);
		// The upload must go over https.
		assertTrue(BackendServer.LOG.stream().anyMatch(l -> l.contains("a=upload_head") && l.endsWith(" [https]")));

		String head = BackendServer.user(LoginSupport.USER).head;
		assertTrue(head.startsWith("http://shop.example/head/"));
		// UpImageActivity answers with result code 3 and the new head URL in "head"; wo receives
		// exactly that below.
		assertEquals(3, shadowOf(up).getResultCode());
		assertEquals(head, shadowOf(up).getResultIntent().getStringExtra("head"));
		shadowOf(wo).receiveResult(toUp, 3, shadowOf(up).getResultIntent());
		// Passes only once WoActivity has loaded the uploaded picture from the returned URL.
		Wait.until(() -> headColor(wo) == Color.RED);
	}

	@Test
	public void shareApp() {
		WoActivity wo = open(WoActivity.class, null);
		ShareAppActivity s = open(ShareAppActivity.class, click(wo, R.id.tvShareApp));
		s.findViewById(R.id.tv_share).performClick();
		assertEquals("http://www.discount-shop.example/app.html", ShareSDK.getLastShare().get("url"));
		// The success toast comes after the share call returns, so the test waits for it.
		Wait.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
	}
}
