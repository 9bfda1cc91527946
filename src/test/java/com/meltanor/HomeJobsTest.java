/*
 * Robolectric tests for the home tab (LamaActivity inside MainActivity), the banner goods list and
 * the red-packet page, run against the local BackendServer with the real tab-host shadows. Helpers
 * read the home list's rows through its header-wrapped adapter. They also lay the window out at
 * 480x800 so pager children get real positions, and tap whichever banner page sits at a given
 * offset. Tests compare the screen with pages fetched from the same server through HTTPUtils, and
 * check paging on scroll, retry after the server is stopped, https for authenticated requests, and
 * that the banner scroller stops when the page is destroyed. Some tests change the server's static
 * data by reflection and restart the server afterwards to reload it.
 */
package com.meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.mycustomer.MyPullToRefreshHeaderGridView;
import com.meltanor.activity.linghongbao.LingHongBaoActivity;
import com.meltanor.activity.menud.UniversalGoodsListctivity;
import com.meltanor.activity.tab.BannerContentActivity;
import com.meltanor.activity.tab.BaoYouActivity;
import com.meltanor.activity.tab.LoginActivity;
import com.meltanor.activity.tab.MainActivity;
import com.meltanor.backend.BackendServer;
import com.meltanor.tab.LamaActivity;
import com.meltanor.webviewcontent.WebViewInnerBrowseActivity;
import com.meltanor.webviewcontent.WebViewTaoBaoActivity;
import com.meltanor.webviewcontent.WebviewActivity;
import com.valvitia.HTTPUtils;

import cn.sharesdk.framework.ShareSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Home page, banner goods list, red packet, and the home page's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadows.RealTabActivity.class, RealTabShadows.RealTabHost.class,
		RealTabShadows.RealTabSpec.class, RealTabShadows.ControllerLocalActivityManager.class })
public class HomeJobsTest {
	// Set by home() and used by tapBanner to lay out the whole window, so tapBanner only works
	// after home() has run in the same test.
	private MainActivity main;

	@BeforeClass
	public static void up() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void down() {
		BackendServer.stop();
	}

	private static Intent next() {
		// The application-level shadow also sees starts made by tab children hosted inside
		// MainActivity; each call consumes the next queued intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static boolean logged(String s) {
		return BackendServer.LOG.stream().anyMatch(l -> l.contains(s));
	}

	private static ListView list(Activity lama) {
		// The pull-to-refresh wrapper owns the real ListView, which holds both the headers and the
		// goods rows.
		return ((PullToRefreshListView) lama.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The number of goods pairs (rows) the home list shows. */
	private static int pairs(Activity lama) {
		// The wrapped adapter counts only goods rows, leaving out the header views the ListView
		// adds around it.
		return ((HeaderViewListAdapter) list(lama).getAdapter()).getWrappedAdapter().getCount();
	}

	/** The left and right goods titles of a row. */
	private static String row(Activity lama, int i) {
		ListView lv = list(lama);
		// Positions in the outer adapter include the headers, so the header count is added to
		// reach goods row i; each row shows two goods, left and right.
		View v = lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
		return ((TextView) v.findViewById(R.id.leftLayout).findViewById(R.id.tvTitle)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.rightLayout).findViewById(R.id.tvTitle)).getText();
	}

	/** Lays the window out on a 480x800 screen. */
	private static void layout(Activity a) {
		View v = a.getWindow().getDecorView();
		// EXACTLY specs force the size; without a layout pass views keep zero width and left
		// edges, and tapBanner could not tell pages apart.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** The MainActivity's home tab (tab 3), once its first page of goods is there. */
	private Activity home() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity lama = main.getLocalActivityManager().getActivity("tab3");
		// Waits for the first page of goods, so callers always get a loaded list.
		Wait.until(() -> pairs(lama) > 0);
		layout(main);
		return lama;
	}

	/** Swipes the banner pager to a page and taps it. */
	private void tapBanner(Activity lama, int position) {
		ViewPager vp = (ViewPager) lama.findViewById(R.id.vp);
		// false skips the smooth scroll, so the current item changes at once.
		vp.setCurrentItem(position, false);
		layout(main);
		assertEquals(position, vp.getCurrentItem());
		// The pager keeps several pages as children; the visible one has a left edge of position
		// times the pager width, so with a 480-pixel pager, position 2 sits at 960.
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == position * vp.getWidth())
				vp.getChildAt(i).findViewById(R.id.imageView1).performClick();
	}

	private static JSONArray index(int page) throws Exception {
		// Fetches the same index page directly so tests can compare the list with the server's
		// data, which lives under data.bottom.
		return new JSONObject(HTTPUtils.HTTPGet("http://meizhe.example/fetch/app.php?a=index&page=" + page))
				.getJSONObject("data").getJSONArray("bottom");
	}

	@Test
	public void homePageShowsBannersPromosIconsAndGoodsPairs() throws Exception {
		Activity lama = home();
		assertTrue(lama instanceof LamaActivity);
		assertTrue(logged("POST meizhe.example /fetch/app.php?a=index&page=1"));
		JSONArray goods = index(1);
		// Two goods share a row, so the row count is half the goods count, and row 0 pairs the
		// desc of goods 0 and 1.
		assertEquals(goods.length() / 2, pairs(lama));
		assertEquals(goods.getJSONObject(0).getString("desc") + "|" + goods.getJSONObject(1).getString("desc"),
				row(lama, 0));
		// three banners and the red-packet page, one dot each
		assertEquals(4, ((ViewPager) lama.findViewById(R.id.vp)).getAdapter().getCount());
		assertEquals(View.VISIBLE, lama.findViewById(R.id.v_dot3).getVisibility());
		// v_dot4 only shows when there is a fifth pager page, as
		// fourBannersAndFewerPromosShowAndPage checks.
		assertEquals(View.GONE, lama.findViewById(R.id.v_dot4).getVisibility());

		// The promo image opens an in-app browser on the promo link; the icon below opens the
		// goods list with its category name in the data extra.
		lama.findViewById(R.id.imageView26).performClick();
		Intent promo = next();
		assertEquals(WebViewInnerBrowseActivity.class.getName(), promo.getComponent().getClassName());
		assertEquals("http://www.shop-deals.example/promo2.html", promo.getStringExtra("web"));
		lama.findViewById(R.id.imageView8).performClick();
		Intent icon = next();
		assertEquals(UniversalGoodsListctivity.class.getName(), icon.getComponent().getClassName());
		assertEquals("男装", icon.getStringExtra("data"));
	}

	@Test
	public void bannerTapListsItsGoods() {
		Activity lama = home();
		tapBanner(lama, 0);
		Intent in = next();
		assertEquals(BannerContentActivity.class.getName(), in.getComponent().getClassName());
		Activity banner = Robolectric.buildActivity(BannerContentActivity.class, in).setup().get();
		assertEquals("夏日清凉专场", ((TextView) banner.findViewById(R.id.tvTitle)).getText());
		GridView grid = ((MyPullToRefreshHeaderGridView) banner.findViewById(R.id.pull_refresh_grid))
				.getRefreshableView();
		// the header takes the first row's two places, then the banner's 8 goods
		Wait.until(() -> grid.getAdapter().getCount() == 2 + 8);
		// The banner list posts page 1 to the banner's own ad URL.
		assertTrue(logged("POST meizhe.example /fetch/app.php?a=ad&id=1 body=page=1"));
		// Position 2 is the first goods item after the two header places, and it is expected to
		// open goods 1001.
		grid.performItemClick(null, 2, 0);
		Intent goods = next();
		assertEquals(WebviewActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("1001", goods.getStringExtra("num_iid"));

		// the second banner switches to tab 1, the third opens its web page
		tapBanner(lama, 1);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof BaoYouActivity);
		tapBanner(lama, 2);
		Intent web = next();
		assertEquals(WebViewTaoBaoActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.shop-deals.example/huodong.html", web.getStringExtra("web"));
	}

	@Test
	public void redPacketPageNeedsLoginAndPaysOnce() throws Exception {
		LoginActivity.sHaveLogin = false; // a static another test class may have left set
		Activity lama = home();
		tapBanner(lama, 3);
		Intent in = next();
		assertEquals(LingHongBaoActivity.class.getName(), in.getComponent().getClassName());
		Activity hb = Robolectric.buildActivity(LingHongBaoActivity.class, in).setup().get();
		// The red-packet image must be shown even before login.
		assertTrue(((ImageView) hb.findViewById(R.id.gif1)).getDrawable() != null);
		// textView1 shares the page; the success toast and the shared URL are checked.
		hb.findViewById(R.id.textView1).performClick();
		Wait.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("http://www.deals.example/app.html", ShareSDK.getLastShare().get("url"));
		// Claiming without a login opens LoginActivity instead of the popup.
		hb.findViewById(R.id.gif1).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

		LoginSupport.login();
		// The first claim succeeds and marks the user on the server; the second is refused with
		// the already-claimed message.
		assertEquals("红包领取成功，将转入支付宝pay@example.com", claim(hb, "pay@example.com"));
		assertTrue(BackendServer.user(LoginSupport.USER).hongbao);
		assertEquals("您已经领取过红包了", claim(hb, "pay@example.com"));
	}

	/** Opens the claim popup, enters the Alipay account, posts it; returns the toast. */
	private static String claim(Activity hb, String alipay) {
		hb.findViewById(R.id.gif1).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		// The toasts are reset before each post, so each assertion reads only the toast from that
		// click.
		ShadowToast.reset();
		p.getContentView().findViewById(R.id.tvPost).performClick();
		// With the account field still empty, the post is answered by a prompt to enter the
		// account.
		assertEquals("请输入支付宝账号", ShadowToast.getTextOfLatestToast());
		((EditText) p.getContentView().findViewById(R.id.editText1)).setText(alipay);
		ShadowToast.reset();
		p.getContentView().findViewById(R.id.tvPost).performClick();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		// A post that got an answer closes the popup.
		assertFalse(p.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void networkFailureShowsRetryAndRetryReloads() throws Exception {
		// With the server stopped the first index request fails; the finally block restarts the
		// server even if the waits below throw, so the later tests still have one.
		BackendServer.stop();
		Activity lama;
		try {
			lama = Robolectric.buildActivity(LamaActivity.class).setup().get();
			Wait.until(() -> lama.findViewById(R.id.img_replay).getVisibility() == View.VISIBLE);
			// On failure the spinner is hidden and the retry image is shown.
			assertEquals(View.GONE, lama.findViewById(R.id.pro_load).getVisibility());
		} finally {
			BackendServer.start();
		}
		lama.findViewById(R.id.img_replay).performClick();
		// Clicking retry hides the retry image at once; the first page then loads again, which has
		// 5 rows on this server.
		assertEquals(View.GONE, lama.findViewById(R.id.img_replay).getVisibility());
		Wait.until(() -> pairs(lama) == 5);
		assertTrue(logged("a=index&page=1"));
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPage() throws Exception {
		Activity lama = home();
		String first = row(lama, 0);
		ListView lv = list(lama);
		// Lets pending work settle and lays the window out again, so the list has a height to
		// scroll through before the fling.
		Wait.idle(1000);
		layout(main);
		lv.fling(20000);
		Wait.until(() -> {
			// Each poll advances the main looper 100 ms, so the fling animation runs on until the
			// list reaches its end and requests more.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return pairs(lama) > 5;
		});
		assertTrue(logged("POST meizhe.example /fetch/app.php?a=index&page=2"));
		JSONArray page2 = index(2);
		// Page 2 is appended rather than replacing page 1: the 5 earlier rows stay, row 0 is
		// unchanged, and row 5 is page 2's first pair.
		assertEquals(5 + page2.length() / 2, pairs(lama));
		assertEquals(first, row(lama, 0));
		assertEquals(page2.getJSONObject(0).getString("desc") + "|" + page2.getJSONObject(1).getString("desc"),
				row(lama, 5));
	}

	@Test
	public void bannerListEndLoadsEachPageOnceAndRetriesAFailedOne() throws Exception {
		// Builds the banner list directly from an ad URL and a title, without going through the
		// home page.
		Intent in = new Intent().putExtra("url", "http://meizhe.example/fetch/app.php?a=ad&id=1").putExtra("title", "t");
		Activity b = Robolectric.buildActivity(BannerContentActivity.class, in).setup().get();
		MyPullToRefreshHeaderGridView ptr = (MyPullToRefreshHeaderGridView) b.findViewById(R.id.pull_refresh_grid);
		GridView grid = ptr.getRefreshableView();
		View load = b.findViewById(R.id.pro_load), retry = b.findViewById(R.id.img_replay);
		Wait.until(() -> grid.getAdapter().getCount() == 2 + 8);
		// Simulates reaching the end of the grid: a scroll whose first item 0 plus 10 visible
		// items covers all 10 items, followed by an idle scroll state.
		Runnable end = () -> {
			ptr.onScroll(grid, 0, 10, 10);
			ptr.onScrollStateChanged(grid, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		};
		// Cleared so pages() sees only the requests made from here on.
		BackendServer.LOG.clear();
		end.run();
		end.run(); // again before page 2 has come
		Wait.until(() -> load.getVisibility() == View.GONE);
		Wait.idle(300);
		// Two end events before page 2 arrived must still produce exactly one request.
		assertEquals(java.util.Arrays.asList("page=2"), pages());
		BackendServer.stop(); // page 3 fails; start() clears the log
		try {
			end.run();
			Wait.until(() -> retry.getVisibility() == View.VISIBLE);
		} finally {
			BackendServer.start();
		}
		// An extra end event while page 3 is still failed, then a retry click; together they must
		// produce a single page 3 request.
		end.run();
		retry.performClick();
		Wait.until(() -> load.getVisibility() == View.GONE && retry.getVisibility() == View.GONE);
		Wait.idle(300);
		assertEquals(java.util.Arrays.asList("page=3"), pages());
		// The count is still 10, so page 3 adds no items on this server.
		assertEquals(10, grid.getAdapter().getCount());
	}

	private static java.util.List<String> pages() {
		// Returns the body of each logged ad request in log order, for example page=2.
		return BackendServer.LOG.stream().filter(l -> l.contains("a=ad&id=1"))
				.map(l -> l.substring(l.indexOf("body=") + 5)).collect(java.util.stream.Collectors.toList());
	}

	/** An accessible field of the stub backend (for cases that change its data; a restart reloads it). */
	private static java.lang.reflect.Field stubField(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		// setAccessible lets the test read and change the server's private static fields.
		f.setAccessible(true);
		return f;
	}

	private static void restartStub() throws Exception {
		BackendServer.stop();
		Wait.idle(500); // until the closed ports are free again
		BackendServer.start();
	}

	@Test
	public void loggedInHomeSendsItsTokenOverHttps() throws Exception {
		String auth = LoginSupport.login();
		try {
			home();
			// The index post must carry the token returned by login in its body and be logged with
			// the https tag.
			assertTrue(logged("POST meizhe.example /fetch/app.php?a=index&page=1 body=auth=" + auth + " [https]"));
		} finally {
			// Logs out in finally, so the logged-in state does not carry over into other tests.
			LoginSupport.logout();
		}
	}

	@Test
	public void fourBannersAndFewerPromosShowAndPage() throws Exception {
		// Changes the running server's static data in place; the restart in finally reloads the
		// original.
		com.google.gson.JsonObject d = (com.google.gson.JsonObject) stubField(BackendServer.class, "data").get(null);
		com.google.gson.JsonArray banners = d.getAsJsonArray("banners"), promos = d.getAsJsonArray("promos");
		// Copying banner 2 gives four banners, so with the red-packet page the pager has 5 pages.
		banners.add(banners.get(2));
		promos.remove(1);
		try {
			Activity lama = home(); // one promo
			ViewPager vp = (ViewPager) lama.findViewById(R.id.vp);
			assertEquals(5, vp.getAdapter().getCount());
			assertEquals(View.VISIBLE, lama.findViewById(R.id.v_dot4).getVisibility());
			vp.setCurrentItem(4, false);
			assertEquals(4, vp.getCurrentItem());
			// When page 4 is current, the fifth dot uses the focused background.
			assertEquals(R.drawable.dot_focused,
					shadowOf(lama.findViewById(R.id.v_dot4).getBackground()).getCreatedFromResId());
			// With fewer promos, the promo loading spinner must still end up hidden.
			assertEquals(View.GONE, lama.findViewById(R.id.pro_load).getVisibility());

			promos.remove(0); // no promos
			Activity lama2 = home();
			assertEquals(View.GONE, lama2.findViewById(R.id.pro_load).getVisibility());
			// With four banners the red-packet page moves to position 4.
			tapBanner(lama2, 4);
			assertEquals(LingHongBaoActivity.class.getName(), next().getComponent().getClassName());
		} finally {
			restartStub();
		}
	}

	@Test
	public void recycledRowShowsItsOwnShippingAndPrice() throws Exception {
		for (Object g : (java.util.List<?>) stubField(BackendServer.class, "goods").get(null)) {
			Object id = stubField(g.getClass(), "id").get(g);
			if ("1003".equals(id) || "1004".equals(id)) { // whole-yuan prices: 29, 45
				java.lang.reflect.Field price = stubField(g.getClass(), "newprice");
				// Cuts everything from the decimal point on, so for example a price of 29.9 would
				// become 29.
				price.set(g, ((String) price.get(g)).replaceAll("\\..*", ""));
			}
		}
		try {
			Activity lama = home();
			ListView lv = list(lama);
			int h = lv.getHeaderViewsCount();
			// row 0 (free shipping, 39.9 | 49.0) recycled for row 1 (shipping charged, 29 | 45)
			View v = lv.getAdapter().getView(h + 1, lv.getAdapter().getView(h, null, lv), lv);
			String shown = "";
			for (int side : new int[] { R.id.leftLayout, R.id.rightLayout })
				for (int id : new int[] { R.id.tvTitle, R.id.tvBaoYou, R.id.tvPriceBig, R.id.tvPriceSmall })
					shown += ((TextView) v.findViewById(side).findViewById(id)).getText() + "|";
			// Both goods must show their own title, an empty shipping label, and the whole price
			// in the big field with the small field empty.
			assertEquals("复古格子衬衫裙||29||宽松棉麻长裙||45||", shown);
		} finally {
			restartStub();
		}
	}

	@Test
	public void closedHomePageStopsItsBannerScroller() {
		org.robolectric.android.controller.ActivityController<LamaActivity> c = Robolectric
				.buildActivity(LamaActivity.class).setup();
		Wait.until(() -> pairs(c.get()) > 0);
		ViewPager vp = (ViewPager) c.get().findViewById(R.id.vp);
		// Runs the full teardown; idling with 0 then runs whatever was already posted.
		c.pause().stop().destroy();
		Wait.idle(0);
		int page = vp.getCurrentItem();
		Wait.idle(4500); // the scroller moves the banner every 4 s
		// The page is unchanged after more than one scroller interval, so no scroller tick ran
		// after destroy.
		assertEquals(page, vp.getCurrentItem());
	}

	@Test
	public void redPacketClaimFailureShowsMessage() throws Exception {
		LoginSupport.login();
		Activity hb = Robolectric.buildActivity(LingHongBaoActivity.class).setup().get();
		hb.findViewById(R.id.gif1).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) p.getContentView().findViewById(R.id.editText1)).setText("pay@example.com");
		BackendServer.stop();
		try {
			Wait.until(() -> { // the closed port refuses
				try {
					new java.net.Socket("127.0.0.1", 443).close();
					return false;
				} catch (java.io.IOException e) {
					return true;
				}
			});
			ShadowToast.reset();
			p.getContentView().findViewById(R.id.tvPost).performClick();
			// The failure message must appear as a toast; the finally block restarts the server
			// either way.
			Wait.until(() -> ShadowToast.showedToast("红包领取未成功，请稍后再试"));
		} finally {
			BackendServer.start();
		}
	}
}
