/*
 * Drives the login, forgotten-password, registration and QQ/Weibo sign-in screens under
 * Robolectric against BackendServer and checks what the user sees and what gets stored. Each test
 * opens activities with open(), fills fields with type() and clicks views. It then reads the
 * outcome from dialog(), ShadowToast, started intents, the UILApplication.Userinfo preferences and
 * the request lines in BackendServer.LOG. The server runs for the whole class, while the log and
 * ShareSDK accounts are cleared before every test, so log checks see only the current test's
 * requests.
 */
package com.meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import cn.sharesdk.framework.ShareSDK;

import com.meltanor.activity.tab.LoginActivity;
import com.meltanor.application.UILApplication;
import com.meltanor.backend.BackendServer;
import com.meltanor.register.Register1Activity;
import com.meltanor.register.Register3Activity;
import com.meltanor.webviewcontent.WebViewTaoBaoActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, forgotten password, Taobao; registration; QQ / Weibo sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	@BeforeClass
	public static void up() throws Exception {
		// One server serves every test in the class; forgottenPasswordEmptyAnswerShowsMessage
		// stops it and must start it again before it returns.
		BackendServer.start();
	}

	@AfterClass
	public static void down() {
		BackendServer.stop();
	}

	@Before
	public void reset() {
		// Without this clear, refusedInputsSendNothing could not assert an empty log, and logged()
		// could match a request from an earlier test.
		BackendServer.LOG.clear();
		ShareSDK.reset();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits for the activity's prompt dialog and returns its message. */
	private static String dialog() {
		// The dialog appears only once the background request answers, so the test polls for the
		// latest dialog instead of reading it at once.
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Clearing the record makes the next dialog() call wait for a new dialog; without it, a
		// second call would return this message again at once.
		ShadowAlertDialog.reset();
		// Trimmed because messages may carry blank lines around the text, as the search failure
		// message checked in SearchFavJobsTest does.
		return shadowOf(d).getMessage().toString().trim();
	}

	/**
	 * Builds a fresh LoginActivity on each call, puts the user in editText1 and the password in
	 * editText2, and clicks tvBiaoQianGaiJia. It returns without waiting, so callers choose
	 * whether to await a dialog or check a toast.
	 */
	private static LoginActivity login(String user, String password) {
		LoginActivity a = open(LoginActivity.class, null);
		type(a, R.id.editText1, user);
		type(a, R.id.editText2, password);
		a.findViewById(R.id.tvBiaoQianGaiJia).performClick();
		return a;
	}

	private static boolean logged(String action) {
		// This is a substring match on "a=" plus the action, so an action is also found inside a
		// longer one with the same start; passwordsAndTokensTravelOverHttps adds "?a=" and a
		// trailing space where an exact action is needed.
		return BackendServer.LOG.stream().anyMatch(l -> l.contains("a=" + action));
	}

	@Test
	public void loginForgottenPasswordTaobao() {
		LoginActivity a = login(LoginSupport.USER, LoginSupport.PASSWORD);
		assertEquals("登录成功", dialog());
		// Userinfo and the result are read only after the activity has finished.
		Wait.until(a::isFinishing);
		assertEquals(LoginSupport.USER, UILApplication.Userinfo.getString("username", null));
		assertTrue(UILApplication.Userinfo.getBoolean("isLogin", false));
		assertEquals(BackendServer.user(LoginSupport.USER).uid, UILApplication.Userinfo.getString("uid", null));
		assertFalse(UILApplication.Userinfo.getString("auth", "").isEmpty());
		// The expected code is 0, the value of Activity.RESULT_CANCELED, while the result intent
		// still carries the username.
		assertEquals(0, shadowOf(a).getResultCode());
		assertEquals(LoginSupport.USER, shadowOf(a).getResultIntent().getStringExtra("username"));

		a = open(LoginActivity.class, null);
		type(a, R.id.editText1, LoginSupport.USER);
		a.findViewById(R.id.textView5).performClick();
		assertEquals("密码已通过短信发送到您的手机", dialog());
		assertTrue(BackendServer.LOG.stream().anyMatch(l -> l.contains("a=get_password") && l.contains("username=13800138000")));

		// The same activity is reused after the recovery dialog; ivLoginTaobao must both start
		// WebViewTaoBaoActivity with the page address in the "web" extra and finish the login
		// screen.
		a.findViewById(R.id.ivLoginTaobao).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewTaoBaoActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("web").startsWith("http://h5.m.taobao.com/"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		// "654321" differs from LoginSupport.PASSWORD, so the server refuses and its message is
		// shown; the screen stays open and isLogin stays false.
		LoginActivity a = login(LoginSupport.USER, "654321");
		assertEquals("用户名或密码错误", dialog());
		assertFalse(a.isFinishing());
		assertFalse(UILApplication.Userinfo.getBoolean("isLogin", false));
	}

	@Test
	public void refusedInputsSendNothing() {
		login("", "123456");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		login(LoginSupport.USER, "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		LoginActivity a = open(LoginActivity.class, null);
		a.findViewById(R.id.textView5).performClick();
		assertEquals("请先输入您要找回的用户名", ShadowToast.getTextOfLatestToast());
		// Seven digits are not empty, so the phone-number check is reached, and it rejects them.
		type(a, R.id.editText1, "1380013");
		a.findViewById(R.id.textView5).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

		Register1Activity r1 = open(Register1Activity.class, null);
		r1.findViewById(R.id.tv_next).performClick();
		assertEquals("请先输入您的手机号码", ShadowToast.getTextOfLatestToast());
		// Three digits pass the empty check but fail the phone-number check, so no next screen is
		// started.
		type(r1, R.id.et_tel, "139");
		r1.findViewById(R.id.tv_next).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(r1).getNextStartedActivity());

		// Register3Activity takes the number from the "tel" extra; abc123 and abc124 differ only
		// in the last character, so the mismatch toast is expected.
		Register3Activity r3 = open(Register3Activity.class, new Intent().putExtra("tel", "13900000002"));
		type(r3, R.id.editText1, "abc123");
		type(r3, R.id.editText2, "abc124");
		r3.findViewById(R.id.textView12).performClick();
		assertEquals("输入的密码不一致,请重新输入", ShadowToast.getTextOfLatestToast());

		// Gives any request that a refused input might still have started time to reach the log
		// before the test asserts that the log stayed empty.
		Wait.idle(300);
		assertTrue(BackendServer.LOG.isEmpty());
	}

	@Test
	public void registerThenLogin() {
		LoginActivity a = open(LoginActivity.class, null);
		// textView4 opens registration; each next screen is built from the intent the previous one
		// started, so the extras travel as they do in the app.
		a.findViewById(R.id.textView4).performClick();
		Register1Activity r1 = open(Register1Activity.class, shadowOf(a).getNextStartedActivity());
		type(r1, R.id.et_tel, "13900000001");
		r1.findViewById(R.id.tv_next).performClick();
		Register3Activity r3 = open(Register3Activity.class, shadowOf(r1).getNextStartedActivity());
		type(r3, R.id.editText1, "abc123");
		type(r3, R.id.editText2, "abc123");
		r3.findViewById(R.id.textView12).performClick();
		assertEquals("注册成功", dialog());
		assertEquals("abc123", BackendServer.user("13900000001").password);
		Wait.until(r3::isFinishing);

		login("13900000001", "abc123");
		assertEquals("登录成功", dialog());
		assertEquals("13900000001", UILApplication.Userinfo.getString("username", null));

		// The same number is registered again with another password: the server refuses, and the
		// stored password stays abc123.
		r3 = open(Register3Activity.class, new Intent().putExtra("tel", "13900000001"));
		type(r3, R.id.editText1, "other1");
		type(r3, R.id.editText2, "other1");
		r3.findViewById(R.id.textView12).performClick();
		assertEquals("该手机号已注册", dialog());
		assertEquals("abc123", BackendServer.user("13900000001").password);
	}

	@Test
	public void qqAndWeiboSignIn() {
		// The arguments are a platform, an account id, a nickname and a picture URL; the nickname
		// becomes both the stored username and the backend user's key.
		ShareSDK.setAccount("QQ", "q1", "qq小明", "http://qq.example/q1.png");
		open(LoginActivity.class, null).findViewById(R.id.ivLoginQQ).performClick();
		Wait.until(() -> !UILApplication.Userinfo.getString("auth", "").isEmpty());
		assertEquals("qq小明", UILApplication.Userinfo.getString("username", null));
		String uid = BackendServer.user("qq小明").uid;
		assertEquals(uid, UILApplication.Userinfo.getString("uid", null));
		assertTrue(BackendServer.LOG.stream().anyMatch(l -> l.contains("a=open_login") && l.contains("login_type=qq")));
		Wait.until(() -> ShadowToast.shownToastCount() == 2); // showUser and authorize both sign in: let the second end

		// logout clears every Userinfo key, so the next wait for a non-empty auth passes only
		// after the new sign-in.
		LoginSupport.logout();
		ShareSDK.setAccount("SinaWeibo", "w1", "微博小红", "http://weibo.example/w1.png");
		open(LoginActivity.class, null).findViewById(R.id.ivLoginWeibo).performClick();
		Wait.until(() -> !UILApplication.Userinfo.getString("auth", "").isEmpty());
		assertEquals("微博小红", UILApplication.Userinfo.getString("username", null));
		assertNotNull(BackendServer.user("微博小红"));
		// Toast counts add up across the test at two per sign-in: 2 after QQ, 4 after Weibo and 6
		// after the second QQ account.
		Wait.until(() -> ShadowToast.shownToastCount() == 4);

		LoginSupport.logout(); // another QQ account under the same nickname is another user
		ShareSDK.setAccount("QQ", "q9", "qq小明", "http://qq.example/q9.png");
		open(LoginActivity.class, null).findViewById(R.id.ivLoginQQ).performClick();
		Wait.until(() -> ShadowToast.shownToastCount() == 6);
		// The default is uid itself, so an absent uid would equal the first account's uid and fail
		// this check, just as a reused one would.
		assertNotEquals(uid, UILApplication.Userinfo.getString("uid", uid));
	}

	@Test
	public void signInWithoutAccountStoresNothing() {
		LoginActivity a = open(LoginActivity.class, null);
		// No account was set since ShareSDK.reset, so the click only closes the screen; the idle
		// wait gives any stray sign-in time to store or log something before the test checks that
		// nothing happened.
		a.findViewById(R.id.ivLoginQQ).performClick();
		assertTrue(a.isFinishing());
		Wait.idle(500);
		assertFalse(UILApplication.Userinfo.getBoolean("isLogin", false));
		assertFalse(logged("open_login"));
	}

	@Test
	public void passwordsAndTokensTravelOverHttps() {
		login(LoginSupport.USER, LoginSupport.PASSWORD);
		assertEquals("登录成功", dialog());
		Register3Activity r3 = open(Register3Activity.class, new Intent().putExtra("tel", "13900000003"));
		type(r3, R.id.editText1, "abc123");
		type(r3, R.id.editText2, "abc123");
		r3.findViewById(R.id.textView12).performClick();
		assertEquals("注册成功", dialog());
		LoginSupport.logout();
		ShareSDK.setAccount("QQ", "q2", "qq小刚", "http://qq.example/q2.png");
		open(LoginActivity.class, null).findViewById(R.id.ivLoginQQ).performClick();
		Wait.until(() -> !UILApplication.Userinfo.getString("auth", "").isEmpty());
		// The "?a=" prefix and the trailing space pin each action exactly, so "login" cannot be
		// satisfied by the open_login line; the action name serves as the failure message.
		for (String a : new String[] { "login", "reg", "open_login" })
			assertTrue(a, BackendServer.LOG.stream().anyMatch(l -> l.contains("?a=" + a + " ") && l.endsWith(" [https]")));
	}

	@Test
	public void forgottenPasswordEmptyAnswerShowsMessage() throws Exception {
		// The backend hands its port to a server that answers 200 with an empty body, which the
		// recovery flow must report as a failed request.
		BackendServer.stop();
		com.sun.net.httpserver.HttpServer empty = com.sun.net.httpserver.HttpServer.create();
		Wait.until(() -> { // once the stopped backend has let the port go
			try {
				empty.bind(new java.net.InetSocketAddress("127.0.0.1", 80), 0);
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		empty.createContext("/", x -> {
			// A length of -1 tells HttpExchange that there is no response body.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		empty.start();
		try {
			LoginActivity a = open(LoginActivity.class, null);
			type(a, R.id.editText1, LoginSupport.USER);
			a.findViewById(R.id.textView5).performClick();
			assertEquals("请求未成功，请稍后再试", dialog());
		} finally {
			// The finally block brings the usual backend back even when the assertion fails,
			// because later tests in the class expect it.
			empty.stop(0);
			BackendServer.start();
		}
	}
}
