/*
 * Tests keyword search (suggestions, paged results, history) and favourites (listing, removal in
 * edit mode and from the goods page, paging) against BackendServer. Both screens hold their
 * results in a pull-to-refresh grid that grid() unwraps. search() and scrollToEnd() mimic the
 * user's taps and scrolling, and the waits poll adapter counts and the pro_load spinner because
 * loading runs in the background. The server runs for the whole class and its log is not cleared
 * between tests, so only tests that clear it count requests.
 */
package com.meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.meltanor.activity.tab.CollectActivity;
import com.meltanor.activity.tab.SearchActivity;
import com.meltanor.backend.BackendServer;
import com.meltanor.webviewcontent.WebviewActivity;

import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 13 搜索，14 收藏 */
@RunWith(RobolectricTestRunner.class)
public class SearchFavJobsTest {
	@BeforeClass
	public static void up() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void down() {
		BackendServer.stop();
	}

	private static GridView grid(Activity a) {
		// The pull-to-refresh wrapper holds the GridView; getRefreshableView() returns it so its
		// adapter can be read.
		return (GridView) ((PullToRefreshAdapterViewBase<?>) a.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/** 点输入框（得到焦点）、输入、点搜索 */
	private static GridView search(SearchActivity s, String word, int count) {
		EditText et = (EditText) s.findViewById(R.id.editText1);
		et.requestFocus();
		shadowOf(s).setCurrentFocus(et); // Robolectric 的 getCurrentFocus() 只返回这里设的 View
		et.setText(word);
		s.findViewById(R.id.ivMain).performClick();
		GridView gv = grid(s);
		// Waiting for the spinner as well means a search that returns the same count as before
		// still waits for its own load to end; with the backend down, a count of 0 and a hidden
		// spinner mark the failure.
		Wait.until(() -> gv.getAdapter().getCount() == count && s.findViewById(R.id.pro_load).getVisibility() == View.GONE);
		return gv;
	}

	/** 用户把结果列表滑到底 */
	private static void scrollToEnd(SearchActivity s, GridView gv) {
		PullToRefreshAdapterViewBase<?> ptr = (PullToRefreshAdapterViewBase<?>) s.findViewById(R.id.pull_refresh_grid);
		int n = gv.getAdapter().getCount();
		// First visible 0, with visible and total both n, puts the last item on screen, e.g. (0,
		// 7, 7) for seven results; the idle scroll state then triggers the library's end-of-list
		// loading.
		ptr.onScroll(gv, 0, n, n);
		ptr.onScrollStateChanged(gv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String word(ListView lv, int i) {
		// getView with a null convertView inflates a fresh row, so the word can be read without a
		// layout pass.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvWord)).getText().toString();
	}

	@Test
	public void searchSuggestsFindsAndKeepsHistory() {
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText et = (EditText) s.findViewById(R.id.editText1);
		ListView lv = (ListView) s.findViewById(R.id.lvSearch);
		et.performClick();
		et.setText("裙");
		// Typing alone, without the search button, loads two suggestions.
		Wait.until(() -> lv.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, s.findViewById(R.id.laySearch).getVisibility());
		assertEquals("连衣裙", word(lv, 0));
		assertEquals("半身裙", word(lv, 1));

		// Seven results are fewer than the ten a full page holds in
		// moreAppendsAndNoResultShowsImage, so page 2 is requested but brings nothing, and the
		// count stays at 7.
		GridView gv = search(s, "裙", 7);
		assertEquals(View.GONE, s.findViewById(R.id.laySearch).getVisibility());
		scrollToEnd(s, gv);
		Wait.until(() -> "没有更多".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(BackendServer.LOG.stream().anyMatch(
				l -> l.contains("a=get_goods&kw=" + URLEncoder.encode("裙", StandardCharsets.UTF_8) + "&page=2")));
		assertEquals(7, gv.getAdapter().getCount());

		// Position 0 with a null view; the started intent carries the item's id, page URL and
		// price as strings.
		gv.performItemClick(null, 0, 0);
		Intent goods = shadowOf(s).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("1001", goods.getStringExtra("num_iid"));
		assertEquals("http://shop.example/item.html?id=1001", goods.getStringExtra("web"));
		assertEquals("39.9", goods.getStringExtra("newprice"));

		// 再次打开搜索：历史记录
		SearchActivity s2 = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView lv2 = (ListView) s2.findViewById(R.id.lvSearch);
		s2.findViewById(R.id.editText1).performClick();
		assertEquals(View.VISIBLE, s2.findViewById(R.id.laySearchHistory).getVisibility());
		// History shows the one keyword searched above.
		assertEquals(1, lv2.getAdapter().getCount());
		assertEquals("裙", word(lv2, 0));
	}

	@Test
	public void moreAppendsAndNoResultShowsImage() {
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// 只有空白关键词（搜全部）的结果超过一页
		GridView gv = search(s, " ", 10);
		scrollToEnd(s, gv);
		// Going from 10 to 20 shows that page 2 appends another ten instead of replacing the
		// first.
		Wait.until(() -> gv.getAdapter().getCount() == 20);

		View noFind = s.findViewById(R.id.imageView4);
		assertEquals(View.GONE, noFind.getVisibility());
		// An empty result shows imageView4, which stays hidden while results exist.
		search(s, "没有这种东西", 0);
		assertEquals(View.VISIBLE, noFind.getVisibility());
	}

	@Test
	public void favouritesListEditAndUncollect() throws Exception {
		LoginSupport.login();
		BackendServer.User u = BackendServer.user(LoginSupport.USER);
		// The favourites are set directly on the backend user, so the list starts with exactly
		// these three ids.
		u.favorites.clear();
		u.favorites.add("1001");
		u.favorites.add("2001");
		u.favorites.add("3001");
		CollectActivity c = Robolectric.buildActivity(CollectActivity.class).setup().get();
		GridView gv = grid(c);
		Wait.until(() -> gv.getAdapter().getCount() == 3);

		// 编辑：点商品即取消收藏，从列表去掉
		TextView tvEdit = (TextView) c.findViewById(R.id.tvEdit);
		tvEdit.performClick();
		assertEquals("完成", tvEdit.getText().toString());
		assertEquals(View.VISIBLE, gv.getAdapter().getView(0, null, gv).findViewById(R.id.ivDelete).getVisibility());
		// The list shrinks at once, before the server answers; the check on 3001 shows that
		// position 0 holds the id added last.
		gv.performItemClick(null, 0, 0);
		assertEquals(2, gv.getAdapter().getCount());
		Wait.until(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(u.favorites.contains("3001"));
		// Without this reset, the wait below could pass on the earlier "已取消收藏" toast.
		ShadowToast.reset();
		tvEdit.performClick();
		assertEquals("编辑", tvEdit.getText().toString());

		// 打开商品页取消收藏，回到收藏列表即去掉
		gv.performItemClick(null, 0, 0);
		ShadowActivity sc = shadowOf(c);
		// The goods page is started for a result, with "collect" set to 1.
		Intent goods = sc.getNextStartedActivityForResult().intent;
		assertEquals(1, goods.getIntExtra("collect", -1));
		String id = goods.getStringExtra("num_iid");
		WebviewActivity w = Robolectric.buildActivity(WebviewActivity.class, goods).setup().get();
		w.findViewById(R.id.ivCollect).performClick();
		Wait.until(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(u.favorites.contains(id));
		// Feeding the goods page's result back is what drops the item from the list.
		sc.receiveResult(goods, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		assertEquals(1, gv.getAdapter().getCount());
	}

	@Test
	public void favouritesWithoutLoginShowNothing() {
		BackendServer.LOG.clear();
		CollectActivity c = Robolectric.buildActivity(CollectActivity.class).setup().get();
		Wait.until(() -> c.findViewById(R.id.pro_load).getVisibility() == View.GONE
				&& BackendServer.LOG.stream().anyMatch(l -> l.contains("a=favorite")));
		// The favourites request is sent but carries no auth, and the grid stays empty.
		assertFalse(BackendServer.LOG.stream().anyMatch(l -> l.contains("a=favorite") && l.contains("auth=")));
		assertEquals(0, grid(c).getAdapter().getCount());
	}

	@Test
	public void historyWordAfterMoreSearchesFromPageOne() {
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		GridView gv = search(s, " ", 10);
		// getChildAt reads the laid-out first cell, which holds the first title on page 1.
		String first = ((TextView) gv.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString();
		scrollToEnd(s, gv);
		Wait.until(() -> gv.getAdapter().getCount() == 20);
		((EditText) s.findViewById(R.id.editText1)).setText("");
		// Runs main-looper tasks due within 200 ms, so the history list for the emptied field is
		// shown before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ListView lv = (ListView) s.findViewById(R.id.lvSearch);
		assertEquals(" ", word(lv, 0));
		lv.performItemClick(null, 0, 0);
		// Choosing the history word reloads from page 1, so the count falls back to 10 and the
		// first title matches the earlier one.
		Wait.until(() -> gv.getAdapter().getCount() == 10 && s.findViewById(R.id.pro_load).getVisibility() == View.GONE);
		assertEquals(first, ((TextView) gv.getAdapter().getView(0, null, gv).findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void searchWithoutAnswerHidesProgressAndSaysSo() throws Exception {
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// The server is stopped after setup, so only the search request fails; the finally block
		// restores it for later tests even if the wait fails.
		BackendServer.stop();
		try {
			search(s, "裙", 0);
		} finally {
			BackendServer.start();
		}
		// The message keeps its surrounding newlines, so it is compared untrimmed.
		assertEquals("\n加载失败，请检查网络\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void favouritesLoadEachPageOnceOverHttps() throws Exception {
		LoginSupport.login();
		BackendServer.User u = BackendServer.user(LoginSupport.USER);
		u.favorites.clear();
		u.favorites.add("1001");
		u.favorites.add("2001");
		BackendServer.LOG.clear();
		CollectActivity c = Robolectric.buildActivity(CollectActivity.class).setup().get();
		GridView gv = grid(c);
		View load = c.findViewById(R.id.pro_load);
		Wait.until(() -> gv.getAdapter().getCount() == 2);
		// 第 2 页未到时又滑到底，到底后再滑
		c.onFooterRefresh(null);
		c.onFooterRefresh(null);
		Wait.until(() -> load.getVisibility() == View.GONE);
		c.onFooterRefresh(null);
		// Gives any extra page request time to reach the log.
		Wait.idle(300);
		c.findViewById(R.id.tvEdit).performClick();
		gv.performItemClick(null, 0, 0);
		Wait.until(() -> u.favorites.size() == 1);
		assertEquals(1, gv.getAdapter().getCount());
		// Expected counts among https lines: two favourites requests (pages 1 and 2), of which one
		// is page 2, and one addfavorite, which the uncollect click sends.
		String[] want = { "a=favorite body=auth=", "&page=2 [https]", "a=addfavorite body=auth=" };
		int[] times = { 2, 1, 1 };
		for (int i = 0; i < want.length; i++) {
			String w = want[i];
			assertEquals(w, times[i], BackendServer.LOG.stream().filter(l -> l.contains(w) && l.endsWith(" [https]")).count());
		}
		assertFalse(BackendServer.LOG.stream().anyMatch(l -> l.contains("page=3")));
	}
}
