/*
 * Runs a daily price-guessing screen. On creation it loads the day's item from the server: the
 * image, the old price, the description text and a rule image. Tapping the guess image with a
 * non-empty price first asks the server whether guessing is allowed. If it is, netGuess applies a
 * limit of two guesses per calendar day, stored in this activity's preferences, and posts the
 * price. dealResult then shows a popup image chosen by the server's result code. The invite image
 * and the share images in the custom dialogs open the one-key share sheet, and the Back key
 * switches MainActivity to tab 2.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lrucache.image.ImageWorker;
import com.meltanor.R;
import com.meltanor.application.UILApplication;
import com.meltanor.cons.NetUtil;
import com.meltanor.demo.wxapi.ShareContentCustomizeDemo;
import com.meltanor.mydata.Meirijingcai;
import com.meltanor.register.Loading;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the begin-guess and invite images both go through the switch on
 * view id in onClick.
 */
public class MeiriActivity extends Activity implements OnClickListener {
	
	private static final String TAG = "ImageHead";
	private ImageLoader mImgLoader = ImageLoader.getInstance();
	private ImageView img_showImage, img_priceTag, img_gameDesc;
	private TextView tv_oldprice, tv_desc;
	private EditText et_inputPrice;
     
	/**
	 * isRightPrice and isSecondGuess read the correct price from element 0 of this list.
	 */
	private ArrayList<Meirijingcai> listMr = new ArrayList<Meirijingcai>();
    
	/**
	 * Set to true by GuessRightToast.
	 */
	private boolean mHaveBingo = false;//猜中了
	
	private Dialog dialog;
	private DisplayImageOptions options;
	
	/**
	 * Activity-private preferences. "date" holds the yyyy-MM-dd day of the last counted guess and
	 * "count" holds how many guesses were counted that day; netGuess reads and writes both keys.
	 */
	private SharedPreferences mPreDateRecord;
	private String str_json;
    private String word;
   
    /**
     * Raw text from the price box, captured in onClick before the permission check. netGuess sends
     * it unparsed as the "price" parameter.
     */
    private String mGuessPrice;
    
	private Loading load;
	
	private ImageWorker mImageWorker;
	
	
	/**
	 * Created as a field initializer on the UI thread, so its messages are handled on the main
	 * looper. Confirming the dialog writes guessRight and NoGuess as true into the isGuessRight
	 * preferences, then switches to tab 4.
	 */
	private Handler guessRight = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// The catch keeps a failed dialog show, for example after the activity's window is
				// gone, from propagating out of the handler.
				new AlertDialog.Builder(MeiriActivity.this).setTitle("提示")
						.setMessage("\n"+(String)msg.obj+"\n")
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences.Editor e = UILApplication.isGuessRight.edit();
								e.putBoolean("guessRight", true);
								e.putBoolean("NoGuess",true);
								e.commit();
								MainActivity.intentTab(4);
							}
						})
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows msg.obj as a plain notice. The button's empty listener only lets the dialog close.
	 */
	private Handler dialogMsg = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{
			new AlertDialog.Builder(MeiriActivity.this).setTitle("提示")
					.setMessage("\n"+(String)msg.obj+"\n")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.show();
			}catch(Exception e){e.printStackTrace();}
		};
	};
	/**
	 * Ignores the message content. It shows the custom_oncemore layout in a new dialog, which is
	 * kept in the dialog field so the dismiss image can close it.
	 */
	private Handler customOnceMoreLayout = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			View layout = getLayoutInflater().inflate(R.layout.custom_oncemore, null);
			 
			 dialog = new AlertDialog.Builder(MeiriActivity.this).create();
			 dialog.show();
			 // The layout is set on the window after show() because the dialog installs its own
			 // content the first time it is shown, which would replace a layout set earlier.
			 dialog.getWindow().setContentView(layout);
			 ImageView img_dismiss = (ImageView) layout.findViewById(R.id.imageView2);
			 ImageView img_share = (ImageView) layout.findViewById(R.id.ivMain);
			 img_share.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showShare(false, null);
				}
			});
			 img_dismiss.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	}
};
			/**
			 * Today's guess count after netGuess's bookkeeping, so it is 1 or 2 whenever a request
			 * goes out. dealResult's code 3 branch uses it to choose the popup image, and a failed
			 * response decrements it.
			 */
			private int mGuessCount;

    /**
     * Same as customOnceMoreLayout, but it inflates custom_twonoguess.
     */
    private Handler customTwoNoGuessLayout = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		View layout = getLayoutInflater().inflate(R.layout.custom_twonoguess, null);
    		 
    		 dialog = new AlertDialog.Builder(MeiriActivity.this).create();
    		 dialog.show();
    		 dialog.getWindow().setContentView(layout);
    		 ImageView img_dismiss = (ImageView) layout.findViewById(R.id.imageView2);
    		 ImageView img_share = (ImageView) layout.findViewById(R.id.ivMain);
    		 img_share.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				showShare(false, null);
    			}
    		});
    		 img_dismiss.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
    			}
    		});
    };
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meiri);
		init();
	}
	/**
	 * Views are bound before netGetInitData starts, so the onPostExecute that fills them finds
	 * them ready.
	 */
	private void init() {
		mPreDateRecord = getPreferences(MODE_PRIVATE);
		img_showImage = (ImageView)findViewById(R.id.imageView2);
		
		tv_oldprice = (TextView)findViewById(R.id.textView4);
		
		tv_desc = (TextView)findViewById(R.id.textView10);
		
		img_priceTag = (ImageView)findViewById(R.id.imageView6);
		
		et_inputPrice = (EditText)findViewById(R.id.editText1);
		
		ImageView img_beginGuess = (ImageView)findViewById(R.id.ivTag);
		ImageView img_inviteFrient = (ImageView)findViewById(R.id.imageView8);
		
		img_gameDesc = (ImageView)findViewById(R.id.ivMain);
		
		img_beginGuess.setOnClickListener(this);
		img_inviteFrient.setOnClickListener(this);
		netGetInitData();
	}
	
	/**
	 * Fetches the day's item without parameters. If the request throws, json stays null, the
	 * JSONObject parse in onPostExecute throws, and the network-failure toast is shown. A
	 * non-success status shows nothing.
	 */
	private void netGetInitData() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			private String json;

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					json = NetUtil.getResponseForPost("http://discount.example/fetch/app.php?a=cai_get", null);
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				try {
					JSONObject jo = new JSONObject(json);
					String status = jo.getString("status");
					String msg = jo.getString("msg");
					if ("success".equals(status)) {
						JSONObject jd = jo.getJSONObject("data");
						String imgUrl = jd.getString("img");
						String oldprice = jd.getString("oldprice");
						String price = jd.getString("price");
						// The correct price is only logged here, not stored in any field.
						Log.e("guess", "正确价格：" + price);
						String rule = jd.getString("rule");
						// This local variable hides the field of the same name, so the field is
						// not set here.
						String word = jd.getString("word");
						
						ImageView iv = (ImageView)findViewById(R.id.imageView2);
						mImgLoader.displayImage(imgUrl, iv);
						
						// The rule value is treated as an image URL and shown in the
						// game-description image.
						mImgLoader.displayImage(rule, img_gameDesc);
						
						TextView tv = (TextView)findViewById(R.id.textView4);
						tv.setText(oldprice);
						
						TextView tvTitle = (TextView)findViewById(R.id.textView10);
						tvTitle.setText(word);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MeiriActivity.this, "加载失败，请检查网络", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		};
		task.execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTag:
			// The EditText is read through its TextView superclass. An empty entry stops here with
			// a toast and sends no request.
			TextView tv = (TextView)findViewById(R.id.editText1);
			mGuessPrice = tv.getText().toString();
			if (TextUtils.isEmpty(mGuessPrice)) {
				Toast.makeText(this, "亲，请先输入竞猜价格", Toast.LENGTH_SHORT).show();
				return;
			}
			// The server-side check runs first; the local per-day count is only touched after the
			// server answers "success".
			netCheckCanGuess();
			break;
		case R.id.imageView8://分享
			showShare(false, null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 网络请求，看是否可以猜
	 */
	private void netCheckCanGuess() {
		// Sends auth only when the stored value is non-empty. A non-success status shows a
		// centered, long image toast instead of guessing.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			private String json;

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					String auth = UILApplication.Userinfo.getString("auth", "");
					if (!"".equals(auth)) {
						params.add(new BasicNameValuePair("auth", auth));
					}
					
					json = NetUtil.getResponseForPost("https://discount.example/fetch/app.php?a=cai_check", params);
					Log.e("guest", json);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				try {
					// A null json, left when the request threw, makes this parse throw, and the
					// catch shows the failure toast.
					JSONObject jo = new JSONObject(json);
					String status = jo.getString("status");
					String msg = jo.getString("msg");
					Log.e("请求是否可以猜", msg);
					if ("success".equals(status)) {//可以猜
						netGuess();
					} else {
						Toast toastNoMore = new Toast(MeiriActivity.this);
						ImageView imageView = new ImageView(MeiriActivity.this);
						imageView
								.setImageResource(R.drawable.toast_image);
						toastNoMore.setView(imageView);
						toastNoMore.setDuration(Toast.LENGTH_LONG);
						toastNoMore.setGravity(Gravity.CENTER, 0, 0);
						toastNoMore.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MeiriActivity.this, "竞猜失败，请检查网络", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		};
		task.execute();
	}
	
	/**
	 * 提交猜的数据
	 */
	private void netGuess() {
		/*
		 * 检查日期记录，如果是今天的，检查次数是否为2次，
		 * 如果是前一天 的，把计数重置
		 */
		String date = mPreDateRecord.getString("date", "");
		// Formats today with the device's default time zone. The stored date and this value must
		// use the same yyyy-MM-dd pattern for the equality check to detect a new day.
		Date today = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		String format = simpleDateFormat.format(today);
		if (date.equals(format)) {// same date, same day
			mGuessCount = mPreDateRecord.getInt("count", 0);
			// For example, if the stored date is today and the count is 2, a third tap only shows
			// the toast and returns without any request.
			if (mGuessCount >= 2) {
				String text = "您今天已经猜两次了，请明天再来哦";
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				return;
			} else if (mGuessCount == 1) {
				SharedPreferences.Editor editor = mPreDateRecord.edit();
				editor.putInt("count", ++mGuessCount);
				editor.commit();				
			} else {
				SharedPreferences.Editor editor = mPreDateRecord.edit();
				editor.putInt("count", ++mGuessCount);
				editor.commit();
			}
		} else {// not same day
			// On a new day, or with no stored date, the record restarts as today with count 1, so
			// this request counts as the first guess.
			SharedPreferences.Editor edit = mPreDateRecord.edit();
			edit.putString("date", format);
			edit.putInt("count", 1);
			edit.commit();
			mGuessCount = 1;
		}
		
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			private String json;

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					// The price goes as typed text; the server does any parsing.
					params.add(new BasicNameValuePair("price", mGuessPrice));
					SharedPreferences sp = UILApplication.Userinfo;
					boolean isLogin = sp.getBoolean("isLogin", false);
					if (isLogin) {
						// If isLogin is true but no auth is stored, the literal "auth" is sent.
						String auth = sp.getString("auth", "auth");
						params.add(new BasicNameValuePair("auth", auth));
						Log.e("netGuess", "auth set");
					}
					
					json = NetUtil.getResponseForPost("https://discount.example/fetch/app.php?a=cai", params);
					Log.e("netGuess", json);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				try {
					JSONObject jo = new JSONObject(json);
					// dealResult throws if "code" or "msg" is missing, which lands in the catch
					// below just like a failed request.
					dealResult(jo);
				} catch (Exception e) {
					e.printStackTrace();
					// 没猜成，退回这次计数
					mPreDateRecord.edit().putInt("count", --mGuessCount).commit();
					Toast.makeText(MeiriActivity.this, "竞猜失败，请检查网络", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

		};
		task.execute();
	
	}

	/**
	 * Needs "code" (int) and "msg" in the response. It builds a focusable popup whose image
	 * depends on the code and shows it centered on layoutMain.
	 */
	private void dealResult(JSONObject jo) throws Exception {
		int code = jo.getInt("code");
		String msg = jo.getString("msg");
		View view = getLayoutInflater().inflate(R.layout.pop_meiri_guess_result, null);
		ImageView iv = (ImageView)view.findViewById(R.id.imageView1);
		View btn1 = view.findViewById(R.id.button1);
		// button1 gets an empty listener, so taps on it do nothing.
		btn1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		final PopupWindow popup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// Tapping the result image is how the popup is closed from inside its layout.
		iv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.setTouchable(true);
		// A background drawable is set so the focusable popup can also be dismissed by an outside
		// touch or Back on older Android versions.
		Drawable background = getResources().getDrawable(android.R.color.transparent);
		popup.setBackgroundDrawable(background);
		View parent = findViewById(R.id.layoutMain);
		// Code 0 shows the guessed image. Codes 1, 2, 4 and 5 share toast_image, and any other
		// code keeps the layout's default image.
		switch (code) {
		case 0:
			iv.setImageResource(R.drawable.guessed);
			break;
		case 1:
			iv.setImageResource(R.drawable.toast_image);
			break;
		case 2:
			iv.setImageResource(R.drawable.toast_image);
			break;
		case 3:
			//猜价格并显示结果
			if (mGuessCount == 1) {
				iv.setImageResource(R.drawable.meiri_oncemore);
			} else {
				iv.setImageResource(R.drawable.meiri_twonoguess);
			}
			break;
		case 4:
			iv.setImageResource(R.drawable.toast_image);
			break;
		case 5:
			iv.setImageResource(R.drawable.toast_image);
			break;
		default:
			break;
		}
		Log.e("guestt", msg);
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
	/**
	 * 根据已猜次数处理猜价格规则
	 * 
	 * @param nums
	 */
	private void showInfor(int nums) {
		// Writes the next value (1 or 2) into the guessnumber preferences before evaluating the
		// guess. nums 2 shows only the limit notice, and other values do nothing.
		if (nums == 0) {
			SharedPreferences.Editor e = UILApplication.guessnumber.edit();
			e.putInt("number", 1);
			e.commit();
			isRightPrice();
		}

		else if (nums == 1) {
			SharedPreferences.Editor e = UILApplication.guessnumber.edit();
			e.putInt("number", 2);
			e.commit();
			// When NoGuess is already set, a second guess is not evaluated. A user who is not
			// logged in gets the image toast and a logged-in user gets the notice dialog.
			if (UILApplication.isGuessRight.getBoolean("NoGuess", false)) {
					if (!UILApplication.Userinfo.getBoolean("isLogin", false)) {
						GuessRightToast();	
					}else {
						sendMsg("您今天已经猜中了，请明天再来哦！", dialogMsg);
					}	
			} else{
				isSecondGuess();
			}
		} 
		
		else if (nums == 2) {
			sendMsg("您今天已经猜两次了，请明天再来哦",dialogMsg);
		}
	}
	
	/**
	 * 提示框字样
	 */
	private void GuessRightToast(){
		// Records the hit, then shows a centered, long toast whose whole view is the guess-right
		// image.
		mHaveBingo = true;
		Toast imageToast = new Toast(this);
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.toast_image_guess_right);
		imageToast.setView(imageView);
		imageToast.setDuration(Toast.LENGTH_LONG);
		imageToast.setGravity(Gravity.CENTER, 0, 0);
		imageToast.show();
	}
	
	/**
	 * 第二次猜价格
	 */
	private void isSecondGuess() {
		// Requires listMr to have an element. Double.valueOf throws NumberFormatException on
		// non-numeric input on either side.
		String inputPrice = et_inputPrice.getText().toString().trim();

		Meirijingcai myData = listMr.get(0);
		String value = myData.price.trim();
		double inputValue = Double.valueOf(inputPrice);
		double correctValue = Double.valueOf(value);

		// The comparison is exact. For example, 99.5 against 100 is lower, so the tag shows
		// guess_6fen2 and the two-no-guess dialog opens. A NaN input matches none of the branches
		// and changes nothing.
		if (inputValue == correctValue) {
			img_priceTag.setImageDrawable(getResources().getDrawable(
					R.drawable.guess_6fen3));
			GuessRightToast();
		} else if (inputValue < correctValue) {
			img_priceTag.setImageDrawable(getResources().getDrawable(
					R.drawable.guess_6fen2));
			sendMsg("", customTwoNoGuessLayout);
			
		} else if (inputValue > correctValue) {
			img_priceTag.setImageDrawable(getResources().getDrawable(
					R.drawable.guess_6fen4));
			sendMsg("", customTwoNoGuessLayout);
		}
		

	}
	
	/**
	 * 第一次猜价格
	 */
	private void isRightPrice() {

		// Same parsing rules and preconditions as isSecondGuess. A miss opens the once-more dialog
		// instead, because this is the first attempt.
		String inputPrice = et_inputPrice.getText().toString().trim();

		Meirijingcai myData = listMr.get(0);

		String value = myData.price.trim();

		double inputValue = Double.valueOf(inputPrice);
		double correctValue = Double.valueOf(value);

		if (inputValue == correctValue) {
			img_priceTag.setImageDrawable(getResources().getDrawable(
					R.drawable.guess_6fen3));
			GuessRightToast();
		} else if (inputValue < correctValue) {
			img_priceTag.setImageDrawable(getResources().getDrawable(
					R.drawable.guess_6fen2));
			sendMsg("", customOnceMoreLayout);
		} else if (inputValue > correctValue) {
			img_priceTag.setImageDrawable(getResources().getDrawable(
					R.drawable.guess_6fen4));
			sendMsg("", customOnceMoreLayout);

		}

	}
	
	/**
	 * Routes the text through a handler created on the UI thread, so the dialog it triggers is
	 * built on the main looper.
	 */
	private void sendMsg(String s, Handler h) {
		Message m = new Message();
		m.obj = s;
		h.sendMessage(m);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("MeiriActivity", "onDestroy");
		// Stops the share SDK together with the activity.
		ShareSDK.stopSDK(this);
	}

	// 调用ShareSDK执行分享
		private void showShare(boolean silent, String platform) {
			OnekeyShare oks = new OnekeyShare();
			
			oks.setNotification(R.drawable.ic_launcher, "惠购商城");
			// 设置要分享的一些基本参数
			oks.setAddress("12345678901");
			oks.setTitle("#惠购商城# 我在玩每日竞猜赢免单的游戏，中奖率很高，挺好玩的~");
			oks.setTitleUrl("http://www.discount.example/app.html");
			// text是分享文本，所有平台都需要这个字段
			oks.setText("我正在 #惠购#这边玩“每日竞猜”赢免单的游戏，中奖率很高哦，挺好玩的；还有很多淘宝、天猫优质商品，全场1折起包邮，太值了，强烈推荐哦~~http://www.discount.example/app.html");
			oks.setUrl("http://www.discount.example/app.html");
			
			oks.setComment("惠购商城");
			// site是分享此内容的网站名称，仅在QQ空间使用
			oks.setSite("cloudCamera");
			oks.setSiteUrl("http://www.discount.example/app.html");

			// imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
			oks.setImageUrl("http://www.discount.example/shareimg.jpg");

			// venueName仅在QQ空间使用
			oks.setVenueName("惠购商城");
			// venueDescription仅在QQ空间使用
			oks.setVenueDescription("This is a beautiful place!");

			// 是否直接分享（true则直接分享）
			oks.setSilent(silent);

			if (platform != null) {
				oks.setPlatform(platform);
			}
			
			// A successful share shows a toast, errors are only printed, and a cancel is ignored.
			oks.setCallback(new OneKeyShareCallback1());
			// 定制化不同平台的分享内容
			oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());

			oks.show(MeiriActivity.this);
		}

		/**
		 * Share result listener used by showShare.
		 */
		public class OneKeyShareCallback1 implements PlatformActionListener {
			public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
				Log.d(OneKeyShareCallback1.this.getClass().getSimpleName(), res.toString());
				Toast.makeText(MeiriActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
			}

			public void onError(Platform plat, int action, Throwable t) {
				t.printStackTrace();
			}

			public void onCancel(Platform plat, int action) {
			}
		}

	/**
	 * Set by Back and cleared by a runnable 3 seconds later. Both branches switch to tab 2, so the
	 * flag does not change what Back does.
	 */
	private boolean hasPressedBack;
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			 boolean result = true;
	         // Back is consumed because result stays true, so this activity is not finished by it.
	         // Other keys go to the default handling.
	         if ((KeyEvent.KEYCODE_BACK == keyCode)) {
	         	if (hasPressedBack) {
	         		MainActivity.intentTab(2);
				}else {
					hasPressedBack = true;
					MainActivity.intentTab(2);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							hasPressedBack = false;
						}
					}, 3000);
				}
	         
	        } else {
	         result = super.onKeyDown(keyCode, event);
	        }
	        return result;
		}
}
