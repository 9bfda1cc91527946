/*
 * Collects a password and its confirmation, checks them locally, then posts the password with the
 * phone number from the launching intent to a registration endpoint on a worker thread. Results
 * come back as text messages to a main-thread Handler, which shows them in an alert dialog. On
 * success the username, avatar and login flag are written to the shared user preferences and the
 * screen closes after a one-second pause. The Loading indicator created before the request is
 * cancelled when the worker ends, including after errors.
 */
package com.meltanor.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvitia.HTTPUtils;
import com.meltanor.R;
import com.meltanor.application.UILApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the back image and the finish text use this one onClick, which tells them apart by view id.
 */
public class Register3Activity extends Activity implements View.OnClickListener{
	//设置密码
	private EditText et_password;
	//重复密码
	private EditText et_rePassword;
	/**
	 * Set only in completeRegister once validation passes, and before register starts the worker,
	 * because the worker and its catch blocks call cancel on it.
	 */
	private Loading load;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register3);

		//完成注册按钮
		View tv_completeRegister= findViewById(R.id.textView12);
		//设置密码和重复密码的输入框
		et_password= (EditText) findViewById(R.id.editText1);
		et_rePassword= (EditText) findViewById(R.id.editText2);
		//后退键
		ImageView img_back=(ImageView) findViewById(R.id.imageView1);
		img_back.setOnClickListener(this);
		//完成注册绑定监听
		tv_completeRegister.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register3, menu);
		return true;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView1:
			finish();
			break;
		case R.id.textView12:
			completeRegister();
			break;
		default:
			break;
		}

	}

	/**
	 * 完成注册
	 */
	private void  completeRegister(){
		String password=et_password.getText().toString();
		String rePassword=et_rePassword.getText().toString();
		// Checks run in order (empty password, empty repeat, mismatch) and only the first failure
		// shows a toast; for example "abc" and "abd" pass both empty checks and get the mismatch
		// toast.
		if("".equals(password)){
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		}else if("".equals(rePassword)){
			Toast.makeText(this, "重复密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(!password.equals(rePassword)){
			Toast.makeText(this, "输入的密码不一致,请重新输入", Toast.LENGTH_SHORT).show();
		}else {
			 load = new Loading(this, "提交请求中...");
				load.showToastAlong();
			register();
		}
	}
	/**
	 * 注册操作开始
	 */
	private void register(){
		try {
			Thread thread=new Thread(){
				public void run(){
					//获取手机号
					String tel=getIntent().getStringExtra("tel");
					Log.v("getData", getName() + " is running");
					String url="https://shop.example/fetch/app.php?a=reg";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					String password=et_password.getText().toString();
					params.add(new BasicNameValuePair("password", password));
					params.add(new BasicNameValuePair("username", tel));	
					try {
						String result=HTTPUtils.doPost(params, url);
						// A null or empty reply counts as failure before parsing, so it never
						// reaches the JSONException path.
						if (result==null||"".equals(result)) {
							sendMsg("注册未成功，请稍后再试", dialogMsg);
							load.cancel();
							return;
						}
						JSONObject jo = new JSONObject(result);
						// getString throws if status or msg is missing, which leads to the
						// error-code 101 toast instead of a dialog.
						String status = jo.getString("status");
						String msg = jo.getString("msg");
						if("success".equals(status)){
							sendMsg(msg,dialogMsg);
							//使用SharedPreferences保存数据
							SharedPreferences.Editor e= UILApplication.Userinfo.edit();
							e.putString("username", tel);	//用户名
							e.putString("head", jo.optString("head"));	//头像
							e.putBoolean("isLogin", true);
							e.commit();
							//进入之前延时
							Thread.sleep(1000);
							Register3Activity.this.finish();
						}else{
							sendMsg(msg, dialogMsg);
						}
						load.cancel();
					} catch (JSONException e) {
						//Toast只能在主线程显示
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(Register3Activity.this, "注册未成功，错误代码：101 \n请联系管理员", Toast.LENGTH_SHORT).show();
							}
						});
						load.cancel();
					} catch (Exception e){
						e.printStackTrace();
						sendMsg("注册未成功，请检查网络", dialogMsg);
						load.cancel();
					}	
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
			load.cancel();
		}

	}

	/**
	 * 发送信息
	 * @param msgText
	 * @param handler
	 */
	private void sendMsg(String msgText,Handler handler){
		// The text travels in obj, and the handler casts it back to String.
		Message message = new Message();
		message.obj = msgText;
		handler.sendMessage(message);
	}

	//显示对话框消息
	private Handler dialogMsg=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			AlertDialog.Builder builder;
			try {
				builder = new AlertDialog.Builder(Register3Activity.this);
				// The message is padded with blank lines; the single button has an empty listener
				// and only closes the dialog.
				builder.setTitle("提示").setMessage("\n" + (String) msg.obj + "\n")
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					//取消按钮监听
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			} catch (Exception e) {
				// Failures while building or showing the dialog are only logged.
				e.printStackTrace();
			}
		};
	};
}
