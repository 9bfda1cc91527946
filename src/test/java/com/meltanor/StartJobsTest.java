/*
 * Drives the app under Robolectric against the local backend, which up() starts once before the
 * tests and down() stops after them, so every test in the class shares its LOG and in-memory
 * state. Each test builds an activity and lets background answers land through Wait.until or
 * Wait.idle, which run the main looper between short real sleeps. It then checks the screen, the
 * notification manager and the lines the backend logged for each request. The failed-download test
 * stops the server mid-test and restarts it in finally, which reloads the data and empties LOG.
 */
package com.meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabWidget;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.meltanor.activity.menud.UniversalGoodsListctivity;
import com.meltanor.activity.tab.MainActivity;
import com.meltanor.activity.tab.UserGuideFragment;
import com.meltanor.backend.BackendServer;
import com.meltanor.entity.DataManager;
import com.meltanor.tab.LamaActivity;

import java.io.File;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start (guide, tabs, side menu, channel load), and version check and upgrade download. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadows.RealTabActivity.class, RealTabShadows.RealTabHost.class,
		RealTabShadows.RealTabSpec.class, RealTabShadows.ControllerLocalActivityManager.class })
public class StartJobsTest {
	@BeforeClass
	public static void up() throws Exception {
		// Must run before any activity is built, because activities send their requests to this
		// server from setup onwards.
		BackendServer.start();
	}

	@AfterClass
	public static void down() {
		BackendServer.stop();
	}

	private static boolean logged(String s) {
		// Substring match over every request since the server last started, across tests. A line
		// looks like "POST meizhe.example /fetch/app.php?a=version body=v=1.0", so a pattern can
		// pin method, host, query and form body together.
		return BackendServer.LOG.stream().anyMatch(l -> l.contains(s));
	}

	/** The version popup shows after the app's 1 s delay: idles with the clock running. */
	private static PopupWindow popup() {
		Wait.until(() -> {
			// Each poll moves the looper clock 200 ms, so about five polls pass the 1 s delay;
			// Wait.until alone runs only tasks that are already due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p.isShowing();
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String text(PopupWindow p, int id) {
		// The cast throws ClassCastException if the id names a view that is not a TextView.
		return ((TextView) p.getContentView().findViewById(id)).getText().toString();
	}

	@Test
	public void guideOpensMainWithTabsAndSideMenu() {
		// Clears the static first so the later equality check proves this run set it.
		UserGuideFragment.sImg0 = null;
		UserGuideFragment guide = Robolectric.buildActivity(UserGuideFragment.class).setup().get();
		ViewPager vp = (ViewPager) guide.findViewById(R.id.vp);
		// The adapter is filled asynchronously, so the test polls rather than asserting straight
		// after setup.
		Wait.until(() -> vp.getAdapter() != null);
		assertEquals("http://www.shop.example/img/guide0.png", UserGuideFragment.sImg0);
		assertEquals(2, vp.getAdapter().getCount());
		// The start button stays hidden on page 0 and only shows on the last of the two pages.
		assertFalse(guide.findViewById(R.id.btnStart).isShown());
		vp.setCurrentItem(1);
		assertTrue(guide.findViewById(R.id.btnStart).isShown());
		guide.findViewById(R.id.btnStart).performClick();
		assertTrue(guide.isFinishing());
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Built from the intent the guide started, so any extras it carried reach MainActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		String[] titles = { "全场包邮", "品牌折扣", "美折折扣", "明日预告", "我", "每日竞猜" };
		assertEquals(titles.length, tabs.getTabCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tvTitle)).getText());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof LamaActivity);

		ListView menu = (ListView) main.findViewById(R.id.lv_menudrawer);
		String[] entries = { "首页", "女装", "男装", "美妆", "鞋包", "母婴", "居家", "数码", "美食", "今日新单" };
		// The adapter has one row more than the entries; the entries begin at position 1, so entry
		// i sits at position i + 1.
		assertEquals(entries.length + 1, menu.getAdapter().getCount());
		for (int i = 0; i < entries.length; i++)
			assertEquals(entries[i], ((TextView) menu.getAdapter().getView(i + 1, null, menu)
					.findViewById(R.id.tv_menud)).getText());
		// the channel list (a=channel) arrives in the background
		Wait.until(() -> DataManager.getGoodsFid("女装") != null);
		// Position 2 is 女装: one extra row, then 首页, then 女装.
		menu.performItemClick(null, 2, 0);
		// Read from the application's shadow, not an activity's, so an activity started through
		// the application context is found too.
		Intent cat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UniversalGoodsListctivity.class.getName(), cat.getComponent().getClassName());
		assertEquals("女装", cat.getStringExtra("data"));
		UniversalGoodsListctivity list = Robolectric.buildActivity(UniversalGoodsListctivity.class, cat).setup().get();
		GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		Wait.until(() -> grid.getAdapter().getCount() > 0);
		// Checks that the first page for the category was requested with fid 1.
		assertTrue(logged("a=get_goods&fid=1&page=1"));
	}

	@Test
	public void versionPopupUpgradesAndRejectsForeignApk() {
		// Built without an intent, so the guide is skipped and only the startup version check
		// runs.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PopupWindow p = popup();
		assertTrue(logged("POST meizhe.example /fetch/app.php?a=version body=v=1.0"));
		assertEquals("1.新增每日竞猜\n2.修复已知问题", text(p, R.id.textView3));
		// textView2 is the upgrade choice: it closes the popup and opens the confirmation dialog.
		p.getContentView().findViewById(R.id.textView2).performClick();
		assertFalse(p.isShowing());
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本", shadowOf(d).getTitle());
		assertEquals("1.新增每日竞猜\n2.修复已知问题", shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs the posted work so the download's progress notification is in place before it is
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(nm).size());
		// the served file is no apk signed like this app: the download is deleted and its notice withdrawn
		Wait.until(() -> logged("GET meizhe.example /download/meltanor.apk") && shadowOf(nm).size() == 0);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "meltanor/meltanor.apk").exists());
		// Rejecting the download must not leave a toast behind.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void woUpdateAsksTheOtherHostAndCancelDownloadsNothing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PopupWindow first = popup();
		first.getContentView().findViewById(R.id.textView1).performClick(); // 以后再说
		assertFalse(first.isShowing());
		// Tab 4 is 我; its update entry starts a second version check against the other host.
		main.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.tv_upDate).performClick();
		PopupWindow p = popup();
		// A fresh popup, so the first one being dismissed does not satisfy this check.
		assertTrue(p != first);
		assertTrue(logged("POST discount-shop.example /fetch/app.php?a=version body=v=1.0"));
		p.getContentView().findViewById(R.id.textView2).performClick();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Cancelling changes nothing visible, so the test just runs the looper for 300 ms before
		// reading the log.
		Wait.idle(300);
		// The upgrade request is still made; only the /download/ fetch must be absent after
		// cancelling.
		assertTrue(logged("GET discount-shop.example /fetch/app.php?a=upgrade"));
		assertFalse(logged("GET discount-shop.example /download/"));
	}

	@Test
	public void failedDownloadClaimsNoFinishedDownload() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		popup().getContentView().findViewById(R.id.textView2).performClick();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Closing the server sockets makes the download's connection fail.
		BackendServer.stop(); // the connection fails
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Stops on either outcome, so a wrongly shown toast fails the assertions below instead
			// of timing out.
			Wait.until(() -> shadowOf(nm).size() == 0 || ShadowToast.getTextOfLatestToast() != null);
			Wait.idle(300);
			assertNull(ShadowToast.getTextOfLatestToast());
			assertEquals(0, shadowOf(nm).size());
		} finally {
			// Restarts for the tests that run after this one; start() also reloads the data and
			// clears LOG and the users.
			BackendServer.start();
		}
	}
}
