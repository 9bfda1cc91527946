/*
 * Robolectric tests for the goods detail page and the two in-app web pages, run against the local
 * BackendServer. The goods test builds WebviewActivity from the extras a goods list would pass,
 * then checks the loaded URL, toggling the favorite through the server, the activity result that
 * toggle sets, and the share built from the prices. The bridge tests fetch the WebView's "apps"
 * JavaScript interface by reflection and call app_show_share, first on the test thread and then
 * from a plain background thread, checking the toast and the shared title and URL.
 */
package com.meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.meltanor.activity.tab.LoginActivity;
import com.meltanor.backend.BackendServer;
import com.meltanor.webviewcontent.WebViewInnerBrowseActivity;
import com.meltanor.webviewcontent.WebViewTaoBaoActivity;
import com.meltanor.webviewcontent.WebviewActivity;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 15 商品页，16 带JS分享接口的网页 */
@RunWith(RobolectricTestRunner.class)
public class GoodsWebJobsTest {
	@BeforeClass
	public static void up() throws Exception {
		// Started once for the whole class; every activity built here talks to this server, so it
		// has to be up before any test runs.
		BackendServer.start();
	}

	@AfterClass
	public static void down() {
		BackendServer.stop();
	}

	@Before
	public void clean() {
		// Reset before each test so getLastShare and LOG hold only what the current test did, not
		// what earlier tests left.
		ShareSDK.reset();
		BackendServer.LOG.clear();
	}

	/** 列表打开商品页时给的extra（1006 纯棉圆领短袖T恤，未收藏） */
	private static WebviewActivity goodsPage() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class);
		// collect 0 means not yet a favorite, so the page starts with the unselected collect icon
		// that the first test checks for.
		i.putExtra("collect", 0);
		i.putExtra("num_iid", "1006");
		i.putExtra("web", "http://shop.example/item.html?id=1006");
		i.putExtra("newprice", "9.9");
		i.putExtra("type", "0");
		i.putExtra("image", "http://shop.example/img/g1006.png");
		i.putExtra("oldprice", "39");
		// setup() drives create, start and resume, so the views exist and the WebView load has
		// been issued when this returns.
		return Robolectric.buildActivity(WebviewActivity.class, i).setup().get();
	}

	private static int shownRes(ImageView iv) {
		// An ImageView holds a Drawable object, so the shown image is compared by the resource id
		// the shadow recorded when the drawable was created.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void goodsPageShowsCollectsAndShares() throws Exception {
		LoginSupport.login();
		WebviewActivity w = goodsPage();
		assertEquals("9.9", ((TextView) w.findViewById(R.id.textView6)).getText().toString());
		assertEquals("http://shop.example/item.html?id=1006",
				shadowOf((WebView) w.findViewById(R.id.webView1)).getLastLoadedUrl());

		ImageView ivCollect = (ImageView) w.findViewById(R.id.ivCollect);
		assertEquals(R.drawable.ic_collect_big_un, shownRes(ivCollect));
		ivCollect.performClick();
		// The favorite request runs asynchronously; waiting for the toast makes sure the server
		// round trip has finished before the server state is read.
		Wait.until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(BackendServer.user(LoginSupport.USER).favorites.contains("1006"));
		// Besides hitting addfavorite, the request must have been logged with the https tag.
		assertTrue(BackendServer.LOG.stream().anyMatch(l -> l.contains("a=addfavorite") && l.endsWith(" [https]")));
		assertEquals(R.drawable.ic_collect_big_sel, shownRes(ivCollect));
		// The result code tracks the favorite state for whoever opened the page: 1 after
		// collecting, -1 after uncollecting.
		assertEquals(1, shadowOf(w).getResultCode());
		ivCollect.performClick();
		Wait.until(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(BackendServer.user(LoginSupport.USER).favorites.contains("1006"));
		assertEquals(-1, shadowOf(w).getResultCode());

		w.findViewById(R.id.imageView2).performClick();
		Map<String, Object> share = ShareSDK.getLastShare();
		// The title must begin with the old price 39 followed by the new price 9.9, both taken
		// from the intent extras.
		assertTrue(((String) share.get("title")).startsWith("原价39折扣价9.9"));
		assertEquals("http://shop.example/img/g1006.png", share.get("imageUrl"));
	}

	@Test
	public void collectNeedsLogin() {
		WebviewActivity w = goodsPage();
		w.findViewById(R.id.ivCollect).performClick();
		// Without a login, the click opens LoginActivity instead of posting.
		assertEquals(LoginActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		// Gives any stray request 300 ms to reach the log, so the absence check below means
		// something.
		Wait.idle(300);
		assertFalse(BackendServer.LOG.stream().anyMatch(l -> l.contains("a=addfavorite")));
	}

	@Test
	public void webPagesShareThroughJsBridge() throws Exception {
		LoginSupport.login();
		String uid = BackendServer.user(LoginSupport.USER).uid;
		// Both activities must expose the same bridge, so the loop runs identical checks on each.
		for (Class<? extends Activity> c : new Class[] { WebViewTaoBaoActivity.class, WebViewInnerBrowseActivity.class }) {
			String url = "http://www.shop-deals.example/hd.html";
			Activity a = Robolectric.buildActivity(c, new Intent().putExtra("web", url)).setup().get();
			WebView wv = (WebView) a.findViewById(R.id.webView1);
			assertEquals(url, shadowOf(wv).getLastLoadedUrl());
			// 网页调用 apps.app_show_share(content)
			Object apps = shadowOf(wv).getJavascriptInterface("apps");
			// The method is looked up on the interface's runtime class and made accessible before
			// it is invoked, because that class need not be public.
			Method m = apps.getClass().getMethod("app_show_share", String.class);
			m.setAccessible(true);
			m.invoke(apps, "一起来抢 " + c.getSimpleName());
			assertEquals("一起来抢 " + c.getSimpleName(), ShadowToast.getTextOfLatestToast());
			Map<String, Object> share = ShareSDK.getLastShare();
			assertEquals("一起来抢 " + c.getSimpleName(), share.get("title"));
			// The shared link is not the page URL but the site root with u set to the logged-in
			// user's uid.
			assertEquals("http://www.shop-deals.example/?u=" + uid, share.get("url"));
		}
	}

	@Test
	public void jsBridgeSharesWhenCalledOffTheMainThread() throws Exception {
		LoginSupport.login();
		for (Class<? extends Activity> c : new Class[] { WebViewTaoBaoActivity.class, WebViewInnerBrowseActivity.class }) {
			Activity a = Robolectric.buildActivity(c, new Intent().putExtra("web", "http://www.shop-deals.example/hd.html")).setup().get();
			Object apps = shadowOf((WebView) a.findViewById(R.id.webView1)).getJavascriptInterface("apps");
			Method m = apps.getClass().getMethod("app_show_share", String.class);
			m.setAccessible(true);
			// WebView 在它自己的后台线程（没有 Looper）上调用网页接口
			String content = "后台分享 " + c.getSimpleName();
			// A plain Thread has no Looper, and Android toasts need one, so the toast and share
			// only appear if the bridge hands its work to a thread that has one.
			Thread t = new Thread(() -> {
				try {
					m.invoke(apps, content);
				} catch (Exception e) {
					// Exceptions are only printed here; a failed call shows up as the missing
					// toast or share asserted below.
					e.printStackTrace();
				}
			});
			t.start();
			t.join();
			// join waits for the call to finish, then idling runs whatever it posted to the main
			// looper.
			Wait.idle(200);
			assertTrue(ShadowToast.showedToast(content));
			assertEquals(content, ShareSDK.getLastShare().get("title"));
		}
	}
}
