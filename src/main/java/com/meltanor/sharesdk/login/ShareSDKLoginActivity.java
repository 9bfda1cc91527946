/*
 * Handles third-party login through QQ or Weibo. The static btnLogin methods create a LoginUtils
 * subclass whose onComplete reads the platform's local account store, saves nickname and avatar
 * URL to the shared user preferences, publishes the nickname to WoActivity, then calls
 * netDiSanFangLogin. That method posts login type, nickname, openid and token to the server on an
 * AsyncTask. Back on the main thread it stores auth, uid and the login flag on success and toasts
 * the server message. The activity itself only sets a layout, and the static methods work without
 * an instance.
 */
package com.meltanor.sharesdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.valvitia.HTTPUtils;
import com.meltanor.R;
import com.meltanor.activity.tab.LoginActivity;
import com.meltanor.activity.tab.WoActivity;
import com.meltanor.application.UILApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 第三方登陆（qq 或 weibo）
 */
public class ShareSDKLoginActivity extends Activity{

	private static final int WEIBO=0;
	private static final int QQ_2=1;
	private int witchLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
	}

	private void initView() {

	}
	//	qq 登陆
	public static void btnLoginQQ(final Context applicationContext){
		// Constructing the subclass starts authorization at once, so the variable only triggers
		// the flow; onComplete runs later, when ShareSDK reports success.
		LoginUtils loginUtils = new LoginUtils(applicationContext, QQ.NAME) {
			@Override
			public void onComplete(Platform plat, int action,
					HashMap<String, Object> res) {
				super.onComplete(plat, action, res);
				// PlatformDb holds the account data ShareSDK saved after authorization.
				PlatformDb db = plat.getDb();//获取数据库对象
				LoginData data = new LoginData();
				data.id = db.getUserId();	//获取用户id
				String headIconUrl=db.getUserIcon();
				data.name = db.getUserName();	//获取登录用户名称
				WoActivity.sUserName=data.name;
				data.token = db.getToken();	//获取Token信息
				data.tokenSecret = db.getTokenSecret();//获取凭证密钥
				
				//使用SharedPreferences保存数据
				SharedPreferences.Editor e= UILApplication.Userinfo.edit();
				e.putString("head", headIconUrl);
				e.putString("username", data.name);
				e.commit();
				
				//调用网络登录接口
				netDiSanFangLogin(applicationContext,"qq", data.name, data.id, data.token, headIconUrl);
			}
		};
	}
	/**
	 * 
	 * 调用第三方登陆接口
	 * 请求参数
	 *      login_type 登录类型，qq 或 weibo
	 *      username  用户名
	 *      openid  第三方平台的用户id
	 *      token  第三方平台的Token
	 * 返回数据
	 *      status   "success"表示成功
	 *      msg  提示信息
	 *      data   auth, uid 用户id 
	 * @param login_type	qq或weibo
	 * @param nickName		用户名
	 * @param openId		第三方平台的用户id
	 * @param token		第三方平台的Token
	 */
	private static void netDiSanFangLogin(final Context context,final String login_type,final String nickName,final String openId,final String token,final String headIcon){
		//封装请求内容
		final List<NameValuePair> params=new ArrayList<NameValuePair>();
		// The server receives exactly four form fields; a QQ login, for example, sends
		// login_type=qq with the QQ user id as openid.
		params.add(new BasicNameValuePair("login_type", login_type));
		params.add(new BasicNameValuePair("username",  nickName));
		params.add(new BasicNameValuePair("openid", openId));
		params.add(new BasicNameValuePair("token", token));
		Log.e("ShareSDKLoginActivity","nickName="+nickName);
		// doInBackground runs the request off the main thread, and onPostExecute runs on the main
		// thread, so its Toast calls are allowed.
		AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>(){
			private String strJson;
			@Override
			protected Void doInBackground(Void... params1) {
				try {
					// If the request throws, strJson stays null; parsing in onPostExecute then
					// fails and shows the network-error toast.
					strJson = HTTPUtils.doPost(params, "https://shop.example/fetch/app.php?a=open_login");  
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try {
					JSONObject jo = new JSONObject(strJson);
					String status = jo.getString("status");
					String msg = jo.getString("msg");
					if("success".equals(status)){
						// Auth is read from "data" and uid from the top level, both with
						// getString, so a missing key throws before anything is saved.
						String auth = jo.getString("data");
						String uid = jo.getString("uid");
						//使用SharedPreferences保存数据
						SharedPreferences.Editor e= UILApplication.Userinfo.edit();
						e.putString("auth", auth);	
						e.putString("uid", uid);	
						e.putBoolean("isLogin", true);
						e.commit();
						// This static flag is set together with the stored isLogin flag.
						LoginActivity.sHaveLogin=true;
					}
					// Shown for both success and failure, with the server's own msg text.
					Toast.makeText(context,""+msg,Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context,"登录未成功，请检查网络",Toast.LENGTH_SHORT).show();
				}	
			}
		};
		// The background work takes no arguments, so an empty array is passed.
		task.execute(new Void [] {});
	}

	//	微博登陆
	public static void btnLoginWeiBo(final Context applicationContext){
		// Same flow as the QQ login but with login_type "weibo"; the onCancel override only calls
		// the empty base method.
		LoginUtils loginUtils = new LoginUtils(applicationContext, SinaWeibo.NAME) {
			@Override
			public void onComplete(Platform plat, int action,
					HashMap<String, Object> res) {
				super.onComplete(plat, action, res);
				PlatformDb db = plat.getDb();
				LoginData data = new LoginData();
				data.id = db.getUserId();
				data.name = db.getUserName();
				String headIconUrl=db.getUserIcon();
				WoActivity.sUserName=data.name;
				data.token = db.getToken();
				data.tokenSecret = db.getTokenSecret();
				
				//使用SharedPreferences保存数据
				SharedPreferences.Editor eWeiBo= UILApplication.Userinfo.edit();
				eWeiBo.putString("head", headIconUrl);
				eWeiBo.putString("username", data.name);
				eWeiBo.commit();
				
				//调用网络登录接口
				netDiSanFangLogin(applicationContext,"weibo", data.name, data.id, data.token, headIconUrl);
			}

			@Override
			public void onCancel(Platform plat, int action) {
				super.onCancel(plat, action);
			}
		};
	}

	}
