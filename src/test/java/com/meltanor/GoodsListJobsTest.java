/*
 * Drives the category goods list, its sub-menu, today's deals and the free-shipping list under
 * Robolectric against BackendServer, which is started once for the class. BrandTomorrowJobsTest
 * also uses the static helpers grid, cell, text and logged. logged searches the shared request
 * LOG, so a check can match a request from an earlier test unless LOG was cleared. Expected counts
 * come from the server's data: e.g. 10 goods on page 1 of fid 1 and 12 cells in the free-shipping
 * grid.
 */
package com.meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.meltanor.activity.menud.UniversalGoodsListctivity;
import com.meltanor.activity.tab.BaoYouActivity;
import com.meltanor.backend.BackendServer;
import com.meltanor.entity.DataManager;
import com.meltanor.webviewcontent.WebviewActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Category goods, sub-menu, today's deals, and free-shipping goods (tab 1). */
@RunWith(RobolectricTestRunner.class)
public class GoodsListJobsTest {
	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	/** The side menu's / home icons' start: the channels are loaded (as MainActivity does), then the list opens. */
	private static UniversalGoodsListctivity channel(String name) {
		// Channel ids must be loaded before the list opens, because the list is requested by the
		// channel's fid; the wait ends once 女装 has one.
		DataManager.netGetChannel();
		Wait.until(() -> DataManager.getGoodsFid("女装") != null);
		return Robolectric.buildActivity(UniversalGoodsListctivity.class, new Intent().putExtra("data", name)).setup()
				.get();
	}

	static GridView grid(Activity a) {
		// Returns the GridView that both goods screens scroll, taken from inside the
		// pull-to-refresh wrapper.
		return (GridView) ((PullToRefreshBase<?>) a.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/** The shown cell of a grid position. */
	static View cell(GridView g, int position) {
		// Children exist only for shown positions, so position 8 with first visible position 6 is
		// child 2; a position not shown gives null.
		return g.getChildAt(position - g.getFirstVisiblePosition());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static boolean logged(String part) {
		// True when any logged request line contains the text anywhere.
		return BackendServer.LOG.stream().anyMatch(l -> l.contains(part));
	}

	@Test
	public void categoryGoodsWithSubMenuAndTodaysDeals() {
		UniversalGoodsListctivity a = channel("女装");
		GridView g = grid(a);
		// Page 1 of fid 1 gives 10 goods.
		Wait.until(() -> g.getAdapter().getCount() == 10);
		assertTrue(logged("a=get_goods&fid=1&page=1"));
		assertEquals("雪纺碎花连衣裙夏季新款", text(cell(g, 0), R.id.tvTitle));
		assertEquals("包邮", text(cell(g, 0), R.id.textView12));

		// Tapping the title opens the sub-menu popup with four entries. Choosing 连衣裙 closes it,
		// loads fid 101 with 4 goods and changes the title.
		Touch.tap(a.findViewById(R.id.tvTitle));
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView subs = pop.getContentView().findViewById(R.id.listViewBottom);
		String[] shown = { "全部女装", "连衣裙", "T恤", "半身裙" };
		assertEquals(shown.length, subs.getChildCount());
		for (int i = 0; i < shown.length; i++)
			assertEquals(shown[i], text(subs.getChildAt(i), R.id.textView1));
		Touch.tap(subs.getChildAt(1));
		assertFalse(pop.isShowing());
		Wait.until(() -> g.getAdapter().getCount() == 4);
		assertTrue(logged("a=get_goods&fid=101&page=1"));
		assertEquals("连衣裙", text(a.getWindow().getDecorView(), R.id.tvTitle));
		assertEquals("宽松棉麻长裙", text(cell(g, 3), R.id.tvTitle));

		// The 今日新单 channel requests with today=1 in place of a fid, and its second cell shows
		// imageView2.
		UniversalGoodsListctivity today = channel("今日新单");
		GridView tg = grid(today);
		Wait.until(() -> tg.getAdapter().getCount() == 10);
		assertTrue(logged("a=get_goods&today=1&page=1"));
		assertEquals("纯棉圆领短袖T恤", text(cell(tg, 1), R.id.tvTitle));
		assertEquals(View.VISIBLE, cell(tg, 1).findViewById(R.id.imageView2).getVisibility());
	}

	@Test
	public void freeShippingGoods() {
		BaoYouActivity a = Robolectric.buildActivity(BaoYouActivity.class).setup().get();
		GridView g = grid(a);
		Wait.until(() -> g.getAdapter().getCount() == 12);
		// Cell 0 is an ad image loaded from the server; tapping it opens nothing.
		ImageView ad = cell(g, 0).findViewById(R.id.imageView1);
		Wait.until(() -> ad.getDrawable() != null);
		assertTrue(logged("GET shop.example /img/ad_all.png"));
		assertEquals("辣条大礼包", text(cell(g, 2), R.id.tvTitle));

		Touch.tap(cell(g, 0));
		assertNull(shadowOf(a).getNextStartedActivity());
		// Cell 3 opens the web view for good 1006, with its new price as a string.
		Touch.tap(cell(g, 3));
		Intent goods = shadowOf(a).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("1006", goods.getStringExtra("num_iid"));
		assertEquals("9.9", goods.getStringExtra("newprice"));

		// Scrolls so that cell 8 is laid out. That good is sold out, shows ivOver, and opens
		// nothing when tapped.
		g.setSelection(8);
		Wait.idle(100);
		View soldOut = cell(g, 8);
		assertEquals("润唇膏2支装", text(soldOut, R.id.tvTitle));
		assertEquals(View.VISIBLE, soldOut.findViewById(R.id.ivOver).getVisibility());
		Touch.tap(soldOut);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void noAnswerShowsRetryThatReloads() throws Exception {
		// Channels are loaded while the server is up, because channel() waits for a fid that could
		// not arrive once the server is stopped.
		DataManager.netGetChannel();
		Wait.until(() -> DataManager.getGoodsFid("女装") != null);
		BackendServer.stop();
		Activity[] screens = { Robolectric.buildActivity(BaoYouActivity.class).setup().get(), channel("女装") };
		for (Activity a : screens)
			Wait.until(() -> a.findViewById(R.id.img_replay).getVisibility() == View.VISIBLE);
		BackendServer.start();
		for (Activity a : screens) {
			Touch.tap(a.findViewById(R.id.img_replay));
			// At least 10 covers both screens, since the free-shipping grid has 12 cells.
			Wait.until(() -> grid(a).getAdapter().getCount() >= 10);
			assertEquals(View.GONE, a.findViewById(R.id.img_replay).getVisibility());
		}
	}

	@Test
	public void pagingAppendsPullRefreshReplacesEndPrompts() {
		UniversalGoodsListctivity a = channel("女装");
		GridView g = grid(a);
		Wait.until(() -> g.getAdapter().getCount() == 10);
		// Page 2 of fid 1 adds 2 goods (10 to 12). Page 3 is then requested, adds none, and the
		// end toast appears.
		Touch.drag(g, -3000);
		Wait.until(() -> g.getAdapter().getCount() == 12);
		Touch.drag(g, -3000);
		Wait.until(() -> "没有更多...".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(logged("fid=1&page=3"));
		assertEquals(12, g.getAdapter().getCount());
		assertEquals("冰丝短袖T恤", text(cell(g, 11), R.id.tvTitle));

		BaoYouActivity b = Robolectric.buildActivity(BaoYouActivity.class).setup().get();
		GridView bg = grid(b);
		Wait.until(() -> bg.getAdapter().getCount() == 12);
		Touch.drag(bg, -3000);
		Wait.until(() -> bg.getAdapter().getCount() == 13);
		// Free-shipping page 2 adds one cell (12 to 13), and a pull-down from the top reloads page
		// 1, bringing the count back to 12.
		assertTrue(logged("price=10&page=2"));
		bg.setSelection(0);
		Wait.idle(100);
		Touch.drag(bg, 600);
		Wait.until(() -> bg.getAdapter().getCount() == 12);
		assertEquals("辣条大礼包", text(cell(bg, 2), R.id.tvTitle));
	}

	@Test
	public void collectResultUpdatesTheItem() throws Exception {
		LoginSupport.login();
		BaoYouActivity a = Robolectric.buildActivity(BaoYouActivity.class).setup().get();
		GridView g = grid(a);
		Wait.until(() -> g.getAdapter().getCount() == 12);
		// Good 8004 in cell 2 starts uncollected. Each pass toggles it in the web view and feeds
		// the result code back to the list, and the next tap must carry the new collect value:
		// first 1, then 0.
		Touch.tap(cell(g, 2));
		Intent goods = shadowOf(a).getNextStartedActivity();
		assertEquals(0, goods.getIntExtra("collect", -1));
		for (int collected : new int[] { 1, 0 }) {
			WebviewActivity w = Robolectric.buildActivity(WebviewActivity.class, goods).setup().get();
			Touch.tap(w.findViewById(R.id.ivCollect));
			Wait.until(() -> shadowOf(w).getResultCode() != Activity.RESULT_CANCELED);
			assertEquals(collected == 1, BackendServer.user(LoginSupport.USER).favorites.contains("8004"));
			shadowOf(a).receiveResult(goods, shadowOf(w).getResultCode(), null);
			Touch.tap(cell(g, 2));
			goods = shadowOf(a).getNextStartedActivity();
			assertEquals(collected, goods.getIntExtra("collect", -1));
		}
		LoginSupport.logout();
	}

	@Test
	public void loggedInGoodsListSendsAuthOverHttps() throws Exception {
		LoginSupport.login();
		// LOG is cleared after login so that only the list's own request is searched.
		BackendServer.LOG.clear();
		UniversalGoodsListctivity a = channel("女装");
		Wait.until(() -> grid(a).getAdapter().getCount() == 10);
		LoginSupport.logout();
		assertTrue(BackendServer.LOG.stream()
				.anyMatch(l -> l.contains("a=get_goods&fid=1&page=1 body=auth=") && l.endsWith(" [https]")));
	}

	@Test
	public void freeShippingRefreshButtonAndRepeatedEndLoadEachPageOnce() {
		BaoYouActivity a = Robolectric.buildActivity(BaoYouActivity.class).setup().get();
		GridView g = grid(a);
		View load = a.findViewById(R.id.pro_load);
		Wait.until(() -> g.getAdapter().getCount() == 12);
		// ivRefresh reloads page 1 in place, keeping 12 cells.
		a.findViewById(R.id.ivRefresh).performClick();
		Wait.until(() -> load.getVisibility() == View.GONE);
		assertEquals(12, g.getAdapter().getCount());
		// the end of the list shows twice before page 2 has come
		BackendServer.LOG.clear();
		a.onFooterRefresh(null);
		a.onFooterRefresh(null);
		Wait.until(() -> load.getVisibility() == View.GONE);
		Wait.idle(300);
		// Two end events during one load must give exactly one page 2 request and one added cell.
		assertEquals(13, g.getAdapter().getCount());
		assertTrue(logged("price=10&page=2"));
		assertFalse(logged("price=10&page=3"));
	}

	@Test
	public void todaysDealsScreenLoadsItsGoodsWhenOpened() {
		DataManager.netGetChannel();
		Wait.until(() -> DataManager.getGoodsFid("今日新单") != null);
		// This screen takes the 今日新单 fid (9) from the loaded channels and requests its goods with
		// a GET when it opens.
		Activity a = Robolectric.buildActivity(com.meltanor.tab.JinriXindanActivity.class).setup().get();
		GridView g = grid(a);
		Wait.until(() -> g.getAdapter().getCount() == 10);
		assertTrue(logged("GET shop.example /fetch/app.php?a=get_goods&fid=9&page=1"));
		assertEquals("雪纺碎花连衣裙夏季新款", text(cell(g, 0), R.id.tvTitle));
	}
}
