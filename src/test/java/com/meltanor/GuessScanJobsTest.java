/*
 * Robolectric tests for the daily price-guess tab and the QR scanner, using the real tab-host
 * shadows so MainActivity's tabs hold actual activities. Each guess test types a price into
 * MeiriActivity, taps the guess button and reads which image appears in the result popup or
 * refusal toast. It then checks the user's guess state on the server and how many guess posts were
 * logged. Before each test the log is cleared and the user's guessDay is reset. The scan test
 * builds an NV21 camera frame containing a QR code and feeds it to CaptureActivity.onPreviewFrame:
 * a URL must open a web page, while plain text is shown in place.
 */
package com.meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meltanor.activity.tab.MainActivity;
import com.meltanor.activity.tab.MeiriActivity;
import com.meltanor.backend.BackendServer;
import com.meltanor.myzxing.CaptureActivity;
import com.meltanor.webviewcontent.WebViewTaoBaoActivity;

import java.util.Arrays;

import cn.sharesdk.framework.ShareSDK;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** 18 每日竞猜，22 扫二维码 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadows.RealTabActivity.class, RealTabShadows.RealTabHost.class,
		RealTabShadows.RealTabSpec.class, RealTabShadows.ControllerLocalActivityManager.class })
public class GuessScanJobsTest {
	@BeforeClass
	public static void up() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void down() {
		BackendServer.stop();
	}

	@Before
	public void clean() {
		BackendServer.LOG.clear();
		BackendServer.user(LoginSupport.USER).guessDay = null; // 服务器上今天还没猜过
	}

	private static PopupWindow popup() {
		// Returns the popup most recently shown anywhere in the application; guess compares it by
		// identity to detect a new one.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static int shownRes(ImageView iv) {
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/** 输入价格、点竞猜，返回结果弹窗的图片 */
	private static int guess(Activity m, String price) {
		// Captured first so the wait below can tell the new result popup from any earlier one; the
		// wait ends only when a different PopupWindow object appears.
		PopupWindow before = popup();
		((EditText) m.findViewById(R.id.editText1)).setText(price);
		m.findViewById(R.id.ivTag).performClick();
		Wait.until(() -> popup() != before);
		// The result image sits in the popup's imageView1; these tests see guessed, meiri_oncemore
		// and meiri_twonoguess there.
		return shownRes((ImageView) popup().getContentView().findViewById(R.id.imageView1));
	}

	/** 不能猜时的图片提示 */
	private static void refused(Activity m, String price) {
		((EditText) m.findViewById(R.id.editText1)).setText(price);
		m.findViewById(R.id.ivTag).performClick();
		Wait.until(() -> ShadowToast.getLatestToast() != null);
		Toast t = ShadowToast.getLatestToast();
		// A refusal is a toast whose custom view is an image, so it is identified by that image's
		// resource id rather than by text.
		assertEquals(R.drawable.toast_image, shownRes((ImageView) t.getView()));
	}

	private static long caiPosts() {
		// Counts only real guess posts: the eligibility check is logged as a=cai_check, which does
		// not contain "?a=cai body", so it is not counted.
		return BackendServer.LOG.stream().filter(l -> l.contains("?a=cai body")).count();
	}

	@Test
	public void sixthTabShowsItemAndRightGuess() throws Exception {
		LoginSupport.login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Index 5 is the sixth tab, which the local activity manager registers as tab6.
		main.getTabHost().getTabWidget().getChildTabViewAt(5).performClick();
		Activity m = main.getLocalActivityManager().getActivity("tab6");
		assertTrue(m instanceof MeiriActivity);
		TextView oldprice = (TextView) m.findViewById(R.id.textView4);
		// The goods data arrives asynchronously; the old price 299 showing up marks it as loaded.
		Wait.until(() -> "299".equals(oldprice.getText().toString()));
		assertEquals("真皮尖头单鞋", ((TextView) m.findViewById(R.id.textView10)).getText().toString());

		// 99 is the price this test expects to win, so the first guess shows the guessed image and
		// the server records guessRight.
		assertEquals(R.drawable.guessed, guess(m, "99"));
		assertTrue(BackendServer.user(LoginSupport.USER).guessRight);
		m.findViewById(R.id.imageView8).performClick();
		assertEquals("http://www.discount.example/app.html", ShareSDK.getLastShare().get("url"));
	}

	@Test
	public void wrongGuessesAndTwoADay() throws Exception {
		LoginSupport.login();
		MeiriActivity m = Robolectric.buildActivity(MeiriActivity.class).setup().get();
		// The first wrong guess offers another try and the second says no guesses are left. The
		// third is refused without any post, so exactly 2 guess posts and a guessCount of 2 are
		// expected.
		assertEquals(R.drawable.meiri_oncemore, guess(m, "50"));
		assertEquals(R.drawable.meiri_twonoguess, guess(m, "60"));
		refused(m, "99");
		assertEquals(2, caiPosts());
		BackendServer.User u = BackendServer.user(LoginSupport.USER);
		assertEquals(2, u.guessCount);
		assertFalse(u.guessRight);
	}

	@Test
	public void guessNeedsLogin() {
		MeiriActivity m = Robolectric.buildActivity(MeiriActivity.class).setup().get();
		// When logged out, the app still asks the server whether a guess is allowed but never
		// posts one.
		refused(m, "99");
		assertTrue(BackendServer.LOG.stream().anyMatch(l -> l.contains("a=cai_check")));
		assertEquals(0, caiPosts());
	}

	/** 640x480 的NV21预览帧，中间是text的二维码 */
	private static byte[] frame(String text) throws Exception {
		// Encoding at 300x300 yields a 300x300 BitMatrix, which is copied pixel by pixel into the
		// frame below.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 is a 640*480 luma plane followed by interleaved chroma at a quarter resolution for
		// each of two channels, so the size is 640*480*3/2 = 460800 bytes.
		byte[] f = new byte[640 * 480 * 3 / 2];
		// 128 is neutral chroma, which keeps the chroma plane colorless; the luma plane is
		// overwritten by the loop.
		Arrays.fill(f, (byte) 128);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++) {
				// The offsets 170 = (640-300)/2 and 90 = (480-300)/2 center the code in the frame.
				int qx = x - 170, qy = y - 90;
				// Dark modules become luma 0 and all other pixels 255, giving a black-on-white
				// code on a white frame.
				f[y * 640 + x] = qx >= 0 && qx < 300 && qy >= 0 && qy < 300 && qr.get(qx, qy) ? 0 : (byte) 255;
			}
		return f;
	}

	@Test
	public void scanOpensLinkOrShowsText() throws Exception {
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// The camera argument is null, so decoding has to work from the frame bytes alone.
		a.onPreviewFrame(frame("http://www.shop.example/app.html"), null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewTaoBaoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://www.shop.example/app.html", next.getStringExtra("web"));
		// A URL result hands the link to WebViewTaoBaoActivity and finishes the scanner; below,
		// plain text is shown in tv_result and the scanner stays open.
		assertTrue(a.isFinishing());

		CaptureActivity b = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		b.onPreviewFrame(frame("COUPON-8888"), null);
		assertEquals("COUPON-8888", ((TextView) b.findViewById(R.id.tv_result)).getText().toString());
		assertFalse(b.isFinishing());
	}

	@Test
	public void guessSendsAuthTokenOverHttps() throws Exception {
		LoginSupport.login();
		MeiriActivity m = Robolectric.buildActivity(MeiriActivity.class).setup().get();
		assertEquals(R.drawable.meiri_oncemore, guess(m, "50"));
		// The eligibility check must carry the auth token in its body.
		assertTrue(BackendServer.LOG.stream().anyMatch(l -> l.contains("a=cai_check body=auth=")));
		assertEquals(1, caiPosts());
		// Every logged request carrying auth= must end with the https tag.
		assertTrue(BackendServer.LOG.stream().filter(l -> l.contains("auth=")).allMatch(l -> l.endsWith(" [https]")));
	}
}
