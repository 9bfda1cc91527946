/*
 * Shows a paged grid of goods loaded by POST from a server, parsed into MingRi items in listgv and
 * bound to cells by MyAdapter. The page number mPageNum and the mLoading flag are shared by the
 * refresh listeners and FileAsynctask. Pull-down resets to page 1, and the task then replaces the
 * list; reaching the last item raises the page and the task appends. Tapping an item opens a web
 * view for result with its position as request code, so onActivityResult can update that item's
 * favorite flag. Each cell's collect icon toggles the favorite on the server and then in the list.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.valvitia.AbstractAsyncTask;
import com.meltanor.JsonParseUtil;
import com.meltanor.R;
import com.meltanor.application.UILApplication;
import com.meltanor.cons.NetUtil;
import com.meltanor.cons.PriceUtil;
import com.meltanor.mydata.MingRi;
import com.meltanor.pulltorefresh.PullToRefreshView;
import com.meltanor.webviewcontent.WebviewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MingriActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, View.OnClickListener {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ArrayList<MingRi> listgv = new ArrayList<MingRi>();
	private MyAdapter myAdapter;
	private String mAuth;
	/**
	 * Page sent with each list request; 1 means the list is replaced, higher values append.
	 */
	private int mPageNum = 1;
	/**
	 * True between onPreExecute and onPostExecute of a list task; blocks paging while a page is in
	 * flight.
	 */
	private boolean mLoading;
	private PullToRefreshGridView mPullToRefreshGridView;
	private ImageView img_prompt;
	/**
	 * Visible only after a failed load; while shown, scrolling to the end does not request another
	 * page.
	 */
	private View img_replay;
	private ProgressBar pro_load;
	/**
	 * Set on a back press and reset 3000 ms later by a posted Runnable.
	 */
	private boolean hasPressedBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkLogin();
		initOptions();
		// The first request starts before setContentView, so pro_load can still be null here,
		// which is why onPreExecute checks it.
		initGvAsynctask();
		setContentView(R.layout.activity_mingri);
		
		findViewById(R.id.ivTop).setOnClickListener(this);
		findViewById(R.id.ivCollect).setOnClickListener(this);
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);

		GridView mGridView = mPullToRefreshGridView.getRefreshableView();
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				onHeaderRefresh(null);
			}
		});
		mPullToRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// 上一页还在加载，或加载失败等着点重试时，不翻页
				if (mLoading || img_replay.getVisibility() == View.VISIBLE) {
					return;
				}
				// mPageNum is now above 1, so onPostExecute appends this page instead of clearing
				// the list.
				mPageNum++;
				initGvAsynctask();
			}
		});
		img_prompt = (ImageView) findViewById(R.id.imageView2);
		pro_load = (ProgressBar) findViewById(R.id.pro_load);
		img_replay = findViewById(R.id.img_replay);
		ImageView img_clock = (ImageView) findViewById(R.id.ivMain);
		img_clock.setOnClickListener(this);
		myAdapter = new MyAdapter();
		mGridView.setAdapter(myAdapter);
		mGridView.setOnItemClickListener(new GvItemListener());
	}
	private void checkLogin() {
		// Without a login mAuth stays null, and the list request then omits the auth pair.
		boolean isLogin = UILApplication.Userinfo.getBoolean("isLogin", false);
		if (isLogin) {
			mAuth = UILApplication.Userinfo.getString("auth", "");
		}
	}
	private void initOptions() {
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
						.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
						.displayer(new SimpleBitmapDisplayer()).build();
	}

	private void initGvAsynctask() {
		FileAsynctask fileAsynctask = new FileAsynctask();
		fileAsynctask.execute(new String[]{
			"https://shop.example/fetch/app.php?a=tomorrow"
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int size = listgv.size();
		// requestCode is the grid position passed by onItemClick; result 1 marks the item as
		// favorite, -1 clears it, any other code leaves it unchanged.
		if (requestCode >= 0 && requestCode < size) {
			if (1 == resultCode) {
				listgv.get(requestCode).addfavorite = resultCode;
			} else if (-1 == resultCode) {
				listgv.get(requestCode).addfavorite = 0;
			}
		}
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.mingri, menu);
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Both branches switch to tab 2 and return true, so back never finishes this activity
		// here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 捕获返回键
            if (hasPressedBack) {
            	MainActivity.intentTab(2);
            } else {
            	hasPressedBack = true;
            	MainActivity.intentTab(2);
                  new Handler().postDelayed(new Runnable() {
						public void run() {
							hasPressedBack = false;
						}
					}, 3000);
            }
            return true;
        }
		else{
			 flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	private class GvItemListener implements AdapterView.OnItemClickListener {
		/**
		 * 点击表项时启动显示网页的activity
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items with over == 1 are disabled by MyAdapter.isEnabled and never reach this
			// listener.
			MingRi myData = listgv.get(position);
			Intent intent = new Intent(MingriActivity.this, WebviewActivity.class);
			intent.putExtra("collect", myData.addfavorite);
			intent.putExtra("num_iid", myData.num_iid);
			intent.putExtra("web", myData.url);
			intent.putExtra("newprice", myData.newprice);
			intent.putExtra("type", myData.type);
			intent.putExtra("image", myData.image);
			intent.putExtra("oldprice", myData.oldprice);
			// The position doubles as request code so onActivityResult knows which item to update.
			startActivityForResult(intent, position);
		}
	}

	/**
	 * 异步加载商品列表的Asynctask
	 * 
	 */
	private class FileAsynctask extends AbstractAsyncTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoading = true;
			if (pro_load != null) {
				pro_load.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			if (mAuth != null && !("").equals(mAuth)) {
				list.add(new BasicNameValuePair("auth", mAuth));
			}
			// The page goes as a form field; on network errors null is returned, which leads
			// onPostExecute into the retry branch.
			list.add(new BasicNameValuePair("page", String.valueOf(mPageNum)));
			try {
				return NetUtil.getResponseForPost(params[0],list);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mLoading = false;
			if (pro_load != null) {
				pro_load.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
			if (result != null && !("").equals(result)) {
				try {
					ArrayList<MingRi> list = JsonParseUtil.parseTomorrowGoodsList(result);
					// Example: page 1 returns 10 items, giving 10 in listgv; page 2 returns 10
					// more, giving 20.
					if (mPageNum == 1) {
						listgv.clear();
					}
					listgv.addAll(list);

					// The prompt depends on the whole list, not on this page, so an empty later
					// page keeps earlier items shown.
					if (listgv.size() == 0) {
						img_prompt.setVisibility(View.VISIBLE);
					} else {
						img_prompt.setVisibility(View.GONE);
					}

					myAdapter.notifyDataSetChanged();
					img_replay.setVisibility(View.GONE);
					pro_load.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
					// 解析失败同加载失败，显示重试按钮
					onPostExecute(null);
				}
			} else {
				pro_load.setVisibility(View.GONE);
				img_replay.setVisibility(View.VISIBLE);
				// Retry reloads the current mPageNum, so a failed later page is asked for again
				// rather than skipped.
				img_replay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						initGvAsynctask();
						pro_load.setVisibility(View.VISIBLE);
						img_replay.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Unlike initGvAsynctask, the page is also put in the URL query, and it is still sent as a
		// form field.
		mPageNum++;
		FileAsynctask fileAsynctask = new FileAsynctask();
		fileAsynctask.execute(new String[]{
				"https://www.shop.example/json/mryg.php?page="+mPageNum
		});
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPageNum = 1;
		initGvAsynctask();
		// The pull indicator closes after a fixed 1000 ms, whether or not the load has finished.
		mPullToRefreshGridView.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("下拉更新");
				mPullToRefreshGridView.onRefreshComplete();
			}
		}, 1000);
	}

	private class MyAdapter extends BaseAdapter implements View.OnClickListener {
		private ViewGroup.LayoutParams mParams;

		@Override
		public boolean isEnabled(int position) {
			// Disables cells for items whose over flag is 1.
			if (1 == listgv.get(position).over) {
				return false;
			} else
				return super.isEnabled(position);
		}

		@Override
		public int getCount() {
			return listgv.size();
		}

		@Override
		public Object getItem(int position) {
			// Callers read items straight from listgv by position, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v;
			// A new cell gets its holder and its collect click listener once; reused cells keep
			// both and only get rebound below.
			if (convertView == null) {
				holder = new ViewHolder();
				v = getLayoutInflater().inflate(R.layout.mingri_item, null);
				holder.ivOver = v.findViewById(R.id.ivOver);
				holder.img_image = (ImageView) v.findViewById(R.id.imageView1);
				holder.img_isnew = (ImageView) v.findViewById(R.id.imageView2);
				holder.ivCollect = (ImageView) v.findViewById(R.id.ivCollect);
				holder.ivCollect.setOnClickListener(this);
				holder.tv_desc = (TextView) v.findViewById(R.id.tvTitle);
				holder.tv_oldprice = (TextView) v.findViewById(R.id.textView10);
				PriceUtil.setUnderLine(holder.tv_oldprice);
				holder.tv_leftnewprice = (TextView) v.findViewById(R.id.textView5);
				holder.tv_rightnewprice = (TextView) v.findViewById(R.id.textView6);
				holder.tv_time = (TextView) v.findViewById(R.id.textView2);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
				// The image loader's memory cache is cleared each time a cell is reused.
				imageLoader.clearMemoryCache();
			}
			MingRi myData = listgv.get(position);
			// The position stored here is read back by onClick to find the item to toggle.
			holder.ivCollect.setTag(position);
			if(1 == myData.over){
				holder.ivOver.setVisibility(View.VISIBLE);
			}else{
				holder.ivOver.setVisibility(View.GONE);
			}
			if (myData.addfavorite == 1) {
				holder.ivCollect.setImageResource(R.drawable.ic_collect_sel);
			} else {
				holder.ivCollect.setImageResource(R.drawable.ic_collect_un);
			}
			holder.tv_time.setText(("10点开始"));
			if (("true").equals(myData.isnew)) {
				holder.img_isnew.setVisibility(View.VISIBLE);
			} else {
				holder.img_isnew.setVisibility(View.GONE);
			}
			holder.tv_desc.setText(myData.desc);
			holder.tv_oldprice.setText(myData.oldprice);
			// Example: "12.90" shows "12" and ".90"; "15" splits into one part and shows "15" and
			// "".
			String[] split = myData.newprice.split("\\.");
			holder.tv_leftnewprice.setText(split[0]);
			// 整数价格没有小数部分
			holder.tv_rightnewprice.setText(split.length > 1 ? "."+split[1] : "");
			imageLoader.displayImage(myData.image, holder.img_image, options, null);

			return v;
		}

		private class ViewHolder {
			/** 商品图片 */
			ImageView img_image;

			/** 是否是新品 */
			ImageView img_isnew;

			/** 商品描述 */
			TextView tv_desc;
			/** 改变之前的价格价格 */
			TextView tv_oldprice;
			/** 改变价格后的价格 */
			TextView tv_leftnewprice;
			TextView tv_rightnewprice;
			
			TextView tv_time;
			ImageView ivCollect;
			View ivOver;
		}

		@Override
		public void onClick(final View v) {
			// Login state is read again on each tap, so a login made after onCreate is picked up.
			boolean isLogin = UILApplication.Userinfo.getBoolean("isLogin", false);
			if (isLogin) {
				mAuth = UILApplication.Userinfo.getString("auth", "");
			} 
			if(mAuth == null || "".equals(mAuth)){
				startActivity(new Intent(MingriActivity.this,LoginActivity.class));
				return;
			}
			// Position set as the tag in getView for this cell.
			final Integer position = (Integer) v.getTag();
			final AsyncTask<String, Integer, String> collectTask = new AsyncTask<String, Integer, String>() {
				private String status;
				// Shown as is when the request or parse fails; status then stays null and the
				// favorite is not toggled.
				private String msg = "操作失败，请检查网络";
				@Override
				protected String doInBackground(String... params) {
					try {
						ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
						list.add(new BasicNameValuePair("auth", mAuth));
						list.add(new BasicNameValuePair("num_iid", listgv.get(position).num_iid));
						String response = NetUtil.getResponseForPost(params[0], list);
						Log.e("", response);
						JSONObject jo = new JSONObject(response);
						status = jo.optString("status");
						msg = jo.optString("msg");
						
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// On success the flag flips 0→1 or otherwise to 0, and the icon of the tapped
					// view is set directly without notifyDataSetChanged.
					if("success".equals(status)){
						ImageView iv = (ImageView) v;
						if (listgv.get(position).addfavorite == 0) {
							listgv.get(position).addfavorite = 1;
							iv.setImageResource(R.drawable.ic_collect_sel);
						} else {
							listgv.get(position).addfavorite = 0;
							iv.setImageResource(R.drawable.ic_collect_un);
						}
					}
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}

				
			};
			collectTask.execute(new String[]{"https://shop.example//fetch/app.php?a=addfavorite"});
		}
	}

	/**
	 * 直接把图片设置到ImageView上的显示方案
	 */
	private final class SimpleBitmapDisplayer implements BitmapDisplayer {

		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			imageAware.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivMain:
			clock();
			break;
			
		case R.id.ivTop:
			// Scrolls the grid back to the first item.
			mPullToRefreshGridView.getRefreshableView().setSelection(0);
			break;
			
		case R.id.ivCollect:// 已登录跳转到收藏界面，否则去登录
			boolean isLogin = UILApplication.Userinfo.getBoolean("isLogin", false);
			if(isLogin){
				startActivity(new Intent(MingriActivity.this,CollectActivity.class));
			}else{
				startActivity(new Intent(MingriActivity.this,LoginActivity.class));
			}
			break;

		default:
			break;
		}
	}
	/**
	 * 响应时钟类型图标的selector的点击事件
	 */
	private void clock() {
		try {
			startActivity(new Intent(AlarmClock.ACTION_SET_ALARM));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(MingriActivity.this, "系统闹钟不存在!", Toast.LENGTH_SHORT).show();
		}
	}

}
