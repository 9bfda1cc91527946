/*
 * Shows the sign-in screen, with account and password fields, links to registration and password
 * recovery, and three buttons that hand off to external sign-in flows. Login and recovery each
 * show a Loading indicator, post a form on a new worker thread, and parse the JSON reply. They
 * report every outcome by passing a string through sendMsg to dialogMsg, which shows it as an
 * alert on the main thread. A successful login saves the account, avatar URL, auth token and uid
 * in UILApplication.Userinfo, sets them as the activity result and closes the screen.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitia.HTTPUtils;
import com.meltanor.R;
import com.meltanor.application.UILApplication;
import com.meltanor.register.Loading;
import com.meltanor.register.Register1Activity;
import com.meltanor.sharesdk.login.ShareSDKLoginActivity;
import com.meltanor.webviewcontent.WebViewTaoBaoActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText	et_account;
	private EditText	et_password;
	/**
	 * Replaced on each login or recovery attempt, and cancelled from the worker thread on every
	 * exit path of that attempt.
	 */
	private Loading		load;
	/**
	 * Assigned from the account field on the worker thread before the server answers, so it holds
	 * the last name tried even when login fails.
	 */
	public static String	sUserName;
	/**
	 * Set only by the web sign-in button below; no other path here changes it.
	 */
	public static boolean	sHaveLogin	= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ImageView img_back = (ImageView) findViewById(R.id.imageView2);
		img_back.setOnClickListener(this);
		et_account = (EditText) findViewById(R.id.editText1);
		et_password = (EditText) findViewById(R.id.editText2);
		TextView tv_login = (TextView) findViewById(R.id.tvBiaoQianGaiJia);
		TextView tv_register = (TextView) findViewById(R.id.textView4);
		TextView tv_forgetPassword = (TextView) findViewById(R.id.textView5);

		tv_register.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		tv_forgetPassword.setOnClickListener(this);

		findViewById(R.id.ivLoginQQ).setOnClickListener(this);
		findViewById(R.id.ivLoginTaobao).setOnClickListener(this);
		findViewById(R.id.ivLoginWeibo).setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView2:
			finish();
			break;
		case R.id.tvBiaoQianGaiJia:
			login();
			break;
		case R.id.textView4:
			register();
			break;
		case R.id.textView5:
			forgetPassword();
			break;
		case R.id.ivLoginQQ:
			ShareSDKLoginActivity.btnLoginQQ(getApplicationContext());
			finish();
			break;
		case R.id.ivLoginWeibo:
			ShareSDKLoginActivity.btnLoginWeiBo(getApplicationContext());
			finish();
			break;
		case R.id.ivLoginTaobao:
			// Opens a fixed web page in a web-view activity, marks sHaveLogin true as soon as the
			// page is launched, then closes.
			Intent intent = new Intent(this, WebViewTaoBaoActivity.class);
			final String url = "http://h5.m.taobao.com/awp/mtb/mtb.htm?spm=0.0.0.0&sprefer=p23590#!/awp/mtb/mtb.htm";
			intent.putExtra("web", url);
			startActivity(intent);
			sHaveLogin = true;
			finish();
			break;
		default:
			break;
		}

	}

	/** 忘记密码 */
	private void forgetPassword() {
		// An empty account shows the enter-username prompt; otherwise only the length is checked,
		// e.g. 11 characters starts the request while 10 or 12 shows the phone-number prompt.
		if ("".equals(et_account.getText().toString()))
			Toast.makeText(this, "请先输入您要找回的用户名", Toast.LENGTH_SHORT).show();
		else if (11 == et_account.getText().toString().length()) {
			load = new Loading(this, "正在请求中");
			load.showToastAlong();
			retrievePassword();
		} else
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
	}

	/** 找回密码 */
	private void retrievePassword() {
		try {
			new Thread() {
				@Override
				public void run() {
					// The account text is the only form field sent.
					String url = "http://meizhe.example/fetch/app.php?a=get_password";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("username", et_account.getText().toString()));
					String result;
					try {
						result = HTTPUtils.doPost(params, url);

						// A null or empty body counts as a failed request; otherwise both status
						// and msg must be present, or getString throws JSONException and the
						// error-101 message is shown.
						if (result != null && !"".equals(result)) {
							JSONObject jo = new JSONObject(result);
							String status = jo.getString("status");
							String msg = jo.getString("msg");
							// Both branches show the server's msg; the success branch also pauses
							// the worker one second before the indicator is cancelled.
							if ("success".equals(status)) {
								sendMsg(msg, dialogMsg);
								Thread.sleep(1000);
							} else
								sendMsg(msg, dialogMsg);
						} else
							sendMsg("请求未成功，请稍后再试", dialogMsg);
						load.cancel();
					} catch (JSONException e) {
						sendMsg("错误代码：101 \n请联系管理员", dialogMsg);
						load.cancel();
					} catch (Exception e) {
						e.printStackTrace();
						sendMsg("请求未成功，请检查网络", dialogMsg);
						load.cancel();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			load.cancel();
		}
	}

	private void register() {
		startActivity(new Intent(this, Register1Activity.class));
	}

	private void login() {
		String account = et_account.getText().toString();
		String password = et_password.getText().toString();
		// Fields are checked in order, account then password, for emptiness only; the first empty
		// one gets its prompt, and when both are filled completeLogin runs.
		if ("".equals(account))
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
		else if ("".equals(password))
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		else
			completeLogin();
	}

	/** 登录 */
	private void completeLogin() {
		// The indicator is shown on the main thread before the worker starts.
		load = new Loading(this, "正在登录中");
		load.showToastAlong();
		try {
			new Thread() {
				@Override
				public void run() {
					String url = "https://meizhe.example/fetch/app.php?a=login";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					sUserName = et_account.getText().toString();
					params.add(new BasicNameValuePair("username", sUserName));
					params.add(new BasicNameValuePair("password", et_password.getText().toString()));
					String result;
					try {
						result = HTTPUtils.doPost(params, url);
						JSONObject jsonObject = new JSONObject(result);
						String status = jsonObject.getString("status");
						// Only the literal status error is treated as failure. Any other status
						// counts as success and must carry data, uid and picurl, or JSONException
						// leads to the error-101 dialog.
						if ("error".equals(status)) {
							String msg = jsonObject.getString("msg");
							sendMsg(msg, dialogMsg);
						} else {
							String auth = jsonObject.getString("data");
							String uid = jsonObject.getString("uid");
							String picurl = jsonObject.getString("picurl");
							Intent data = new Intent();
							data.putExtra("username", sUserName);
							data.putExtra("head", picurl);
							// Result code 0 with username and head extras is set before finish, so
							// a caller that started this screen for a result receives them.
							setResult(0, data);
							// The reply's data field is stored under auth, and isLogin is set
							// true; commit writes before the success dialog is queued.
							SharedPreferences.Editor e = UILApplication.Userinfo.edit();
							e.putString("username", sUserName);
							e.putString("head", picurl);
							e.putString("auth", auth);
							e.putString("uid", uid);
							e.putBoolean("isLogin", true);
							e.commit();
							sendMsg("登录成功", dialogMsg);
							// The success dialog is queued first, then the worker waits one second
							// before finish closes the screen.
							Thread.sleep(1000);
							finish();
						}
						load.cancel();
					} catch (JSONException e) {
						sendMsg("登陆未成功，错误代码：101 \n请联系管理员", dialogMsg);
						load.cancel();
					} catch (Exception e) {
						e.printStackTrace();
						sendMsg("登陆未成功，请检查网络", dialogMsg);
						load.cancel();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			load.cancel();
		}
	}

	/**
	 * Wraps the text as obj, with what left at 0, and queues it on h; dialogMsg is the only
	 * handler passed here.
	 */
	private void sendMsg(String s, Handler h) {
		Message m = new Message();
		m.obj = s;
		h.sendMessage(m);
	}

	/**
	 * Created during field initialization on the main thread, so it is bound to the main looper,
	 * and alerts requested from the worker threads are built and shown there.
	 */
	private Handler	dialogMsg	= new Handler() {
									public void handleMessage(android.os.Message msg) {
										super.handleMessage(msg);
										try {
											// Pads obj with a blank line above and below, with one
											// confirm button whose listener adds nothing to the
											// default dismissal; any exception while building or
											// showing the alert is printed and dropped.
											new AlertDialog.Builder(LoginActivity.this).setTitle("提示").setMessage(
													"\n" + (String) msg.obj + "\n").setNegativeButton("确定",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
														}
													}).show();
										} catch (Exception e) {
											e.printStackTrace();
										}
									};
								};
}
