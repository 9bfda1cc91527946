/*
 * Drives the brand list, brand goods and tomorrow's-deal screens under Robolectric against
 * BackendServer, which is started once for the class, and checks their rows, taps and started
 * intents. Expected counts come from the server's data: 8 brands, 3 rows for brand 2 and 9
 * tomorrow deals. The request LOG is shared across tests and partly cleared by some of them. Tests
 * that log in call LoginSupport.logout at the end, and the grid helpers come from
 * GoodsListJobsTest.
 */
package com.meltanor;

import static com.meltanor.GoodsListJobsTest.cell;
import static com.meltanor.GoodsListJobsTest.grid;
import static com.meltanor.GoodsListJobsTest.logged;
import static com.meltanor.GoodsListJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meltanor.activity.tab.BrandContentActiviy;
import com.meltanor.activity.tab.LoginActivity;
import com.meltanor.activity.tab.MingriActivity;
import com.meltanor.activity.tab.PinpaiActivity;
import com.meltanor.backend.BackendServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Brands (tab 2) and a brand's goods; tomorrow's deals (tab 4): collect toggle, alarm. */
@RunWith(RobolectricTestRunner.class)
public class BrandTomorrowJobsTest {
	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	private static ListView shops(PinpaiActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** Rows of the list's own adapter, without the header and footer views. */
	private static int rows(ListView lv) {
		// Counts data rows only; e.g. a count of 10 with one header and one footer gives 8.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static int favoriteIcon(View cell) {
		// Returns the drawable resource the collect icon was made from, for comparison with
		// ic_collect_un or ic_collect_sel.
		return shadowOf(((ImageView) cell.findViewById(R.id.ivCollect)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void brandsAndBrandDetail() {
		PinpaiActivity a = Robolectric.buildActivity(PinpaiActivity.class).setup().get();
		ListView lv = shops(a);
		// Waits for all 8 brands before reading the six-cell grid, whose first five cells show
		// brand names and whose sixth holds the imageView2 tapped below.
		Wait.until(() -> rows(lv) == 8);
		GridView six = a.findViewById(R.id.gridView1);
		Wait.idle(100);
		String[] brands = { "韩都衣舍", "七匹狼", "百雀羚", "达芙妮", "贝亲" };
		assertEquals(brands.length + 1, six.getChildCount());
		for (int i = 0; i < brands.length; i++)
			assertEquals(brands[i], text(six.getChildAt(i), R.id.tvTitle));
		// The first brand and its first good appear in child 1 of the list.
		assertEquals("韩都衣舍", text(lv.getChildAt(1), R.id.textview1));
		assertEquals("雪纺碎花连衣裙夏季新款", text(lv.getChildAt(1), R.id.textView6));

		// The sixth cell's imageView2 makes the full brand grid visible; its eighth cell then
		// opens the store with id 8.
		Touch.tap(six.getChildAt(5).findViewById(R.id.imageView2));
		GridView all = a.findViewById(R.id.gridView2);
		assertEquals(View.VISIBLE, all.getVisibility());
		assertEquals("三只松鼠", text(all.getChildAt(7), R.id.tvTitle));
		Touch.tap(all.getChildAt(7));
		assertEquals("8", shadowOf(a).getNextStartedActivity().getStringExtra("storeContentUrl"));

		Touch.tap(all.getChildAt(8).findViewById(R.id.ivMain));
		// The second brand cell opens BrandContentActiviy for shop 2, which is then built from
		// that same intent.
		Touch.tap(six.getChildAt(1));
		Intent brand = shadowOf(a).getNextStartedActivity();
		assertEquals(BrandContentActiviy.class.getName(), brand.getComponent().getClassName());
		BrandContentActiviy b = Robolectric.buildActivity(BrandContentActiviy.class, brand).setup().get();
		ListView goods = b.findViewById(R.id.listView1);
		// Three rows: child 0 is the brand head with name and promotion, and tapping child 2
		// passes good 2002.
		Wait.until(() -> rows(goods) == 3);
		assertTrue(logged("a=shop&id=2"));
		View head = goods.getChildAt(0);
		assertEquals("七匹狼", text(head, R.id.tvTitle));
		assertEquals("男士衬衫专场，满199减50", text(head, R.id.textView2));
		Wait.idle(100);
		assertEquals("纯棉牛津纺衬衫", text(goods.getChildAt(2), R.id.textView6));
		Touch.tap(goods.getChildAt(2));
		assertEquals("2002", shadowOf(b).getNextStartedActivity().getStringExtra("num_iid"));
	}

	@Test
	public void tomorrowsDealsCollectAndAlarm() throws Exception {
		LoginSupport.login();
		MingriActivity a = Robolectric.buildActivity(MingriActivity.class).setup().get();
		GridView g = grid(a);
		Wait.until(() -> g.getAdapter().getCount() == 9);
		assertEquals("法式收腰茶歇裙", text(cell(g, 0), R.id.tvTitle));
		assertEquals("10点开始", text(cell(g, 0), R.id.textView2));
		// The deal starts uncollected. Each tap sends a request, and the toast marks when the
		// server's favorites and the icon have changed, first to collected and then back.
		assertEquals(R.drawable.ic_collect_un, favoriteIcon(cell(g, 0)));

		Touch.tap(cell(g, 0).findViewById(R.id.ivCollect));
		Wait.until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(BackendServer.user(LoginSupport.USER).favorites.contains("1005"));
		assertEquals(R.drawable.ic_collect_sel, favoriteIcon(cell(g, 0)));
		Touch.tap(cell(g, 0).findViewById(R.id.ivCollect));
		Wait.until(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(BackendServer.user(LoginSupport.USER).favorites.contains("1005"));
		assertEquals(R.drawable.ic_collect_un, favoriteIcon(cell(g, 0)));

		Touch.tap(a.findViewById(R.id.ivMain));
		// On this screen ivMain asks the system to set an alarm.
		assertEquals(AlarmClock.ACTION_SET_ALARM, shadowOf(a).getNextStartedActivity().getAction());
		LoginSupport.logout();
	}

	@Test
	public void noAnswerShowsRetryThatReloads() throws Exception {
		Wait.idle(1000); // lets the requests of the tests before this one finish
		// With the server down, every screen must end at its retry view. After a restart, one tap
		// on each must load the normal rows and hide the retry view again.
		BackendServer.stop();
		PinpaiActivity p = Robolectric.buildActivity(PinpaiActivity.class).setup().get();
		MingriActivity m = Robolectric.buildActivity(MingriActivity.class).setup().get();
		BrandContentActiviy b = Robolectric.buildActivity(BrandContentActiviy.class,
				new Intent().putExtra("storeContentUrl", "1")).setup().get();
		Activity[] screens = { p, m, b };
		for (Activity a : screens)
			Wait.until(() -> a.findViewById(R.id.img_replay).getVisibility() == View.VISIBLE);
		BackendServer.start();
		for (Activity a : screens)
			Touch.tap(a.findViewById(R.id.img_replay));
		Wait.until(() -> rows(shops(p)) == 8);
		Wait.until(() -> grid(m).getAdapter().getCount() == 9);
		Wait.until(() -> rows(b.findViewById(R.id.listView1)) == 3);
		for (Activity a : screens)
			assertEquals(View.GONE, a.findViewById(R.id.img_replay).getVisibility());
	}

	@Test
	public void collectNeedsLoginPagingKeepsListPullRefreshReplaces() {
		LoginSupport.logout();
		MingriActivity a = Robolectric.buildActivity(MingriActivity.class).setup().get();
		GridView g = grid(a);
		Wait.until(() -> g.getAdapter().getCount() == 9);
		// When logged out, the collect tap opens the login screen and sends no favorite request.
		Touch.tap(cell(g, 0).findViewById(R.id.ivCollect));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(logged("a=addfavorite"));

		View loading = a.findViewById(R.id.pro_load);
		// Dragging to the end requests page 2; the count staying at 9 shows that the empty page
		// added nothing, and imageView2 stays hidden.
		Touch.drag(g, -3000);
		Wait.until(() -> logged("a=tomorrow body=page=2"));
		Wait.until(() -> loading.getVisibility() == View.GONE);
		assertEquals(9, g.getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.imageView2).getVisibility());

		g.setSelection(0);
		// A pull-down from the top requests page 1 a second time, and the count stays at 9, so the
		// list is replaced, not doubled.
		Touch.drag(g, 600);
		Wait.until(() -> BackendServer.LOG.stream().filter(l -> l.contains("a=tomorrow body=page=1")).count() == 2);
		Wait.until(() -> loading.getVisibility() == View.GONE);
		assertEquals(9, g.getAdapter().getCount());
	}

	@Test
	public void tenthBrandOpensAndPagingWaitsForTheLoad() throws Exception {
		// Reaches BackendServer's private static data by reflection and appends two copies of the
		// first shop with ids 9 and 10, giving 10 rows.
		Field f = BackendServer.class.getDeclaredField("data");
		f.setAccessible(true);
		JsonArray shops = ((JsonObject) f.get(null)).getAsJsonArray("shops");
		for (int i = 9; i <= 10; i++) {
			JsonObject s = shops.get(0).getAsJsonObject().deepCopy();
			s.addProperty("id", "" + i);
			shops.add(s);
		}
		try {
			BackendServer.LOG.clear();
			PinpaiActivity a = Robolectric.buildActivity(PinpaiActivity.class).setup().get();
			Wait.until(() -> rows(shops(a)) == 10);
			GridView all = a.findViewById(R.id.gridView2);
			Touch.tap(((GridView) a.findViewById(R.id.gridView1)).getChildAt(5).findViewById(R.id.imageView2));
			// An item click at position 9 must open shop 10, the last of the ten.
			all.performItemClick(null, 9, 0);
			assertEquals("10", shadowOf(a).getNextStartedActivity().getStringExtra("storeContentUrl"));

			a.onFooterRefresh(null); // the list's end shows twice while page 2 loads
			a.onFooterRefresh(null);
			Wait.until(() -> a.findViewById(R.id.pro_load).getVisibility() == View.GONE);
			Wait.idle(300);
			// Only page 2 may be requested; a page 3 request would mean the second end event
			// raised the page during the load.
			assertTrue(logged("a=shop_list&page=2"));
			assertFalse(logged("a=shop_list&page=3"));
		} finally {
			// Removes index 9 before 8 so the first removal doesn't shift the other copy, which
			// restores the shop list for later tests.
			shops.remove(9);
			shops.remove(8);
		}
	}

	@Test
	public void authTokenGoesOverHttps() throws Exception {
		LoginSupport.login();
		PinpaiActivity p = Robolectric.buildActivity(PinpaiActivity.class).setup().get();
		Wait.until(() -> rows(shops(p)) == 8);
		BrandContentActiviy b = Robolectric.buildActivity(BrandContentActiviy.class,
				new Intent().putExtra("storeContentUrl", "2")).setup().get();
		Wait.until(() -> rows(b.findViewById(R.id.listView1)) == 3);
		MingriActivity m = Robolectric.buildActivity(MingriActivity.class).setup().get();
		GridView g = grid(m);
		Wait.until(() -> g.getAdapter().getCount() == 9);
		Touch.tap(cell(g, 0).findViewById(R.id.ivCollect));
		Wait.until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		Touch.tap(cell(g, 0).findViewById(R.id.ivCollect));
		Wait.until(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		LoginSupport.logout();
		// Takes a snapshot first, because LOG is cleared on the next line.
		List<String> log = new ArrayList<>(BackendServer.LOG);
		BackendServer.LOG.clear(); // later tests look for requests of their own
		// Each kind of request must carry auth as the first body field.
		for (String a : new String[] { "a=shop_list&page=1", "a=shop&id=2", "a=tomorrow", "a=addfavorite" })
			assertTrue(a, log.stream().anyMatch(l -> l.contains(a + " body=auth=")));
		// Every logged line that carries auth anywhere must have been sent over https.
		assertTrue(log.stream().filter(l -> l.contains("auth=")).allMatch(l -> l.endsWith(" [https]")));
	}
}
