/*
 * Shows the user's favorited goods in a pull-to-refresh grid, loaded page by page from a favorites
 * endpoint. FileAsynctask posts the auth token and mPageNum. Its result replaces listgv for page 1
 * and is appended for later pages, and MyAdapter renders listgv directly by position. mLoading is
 * shared between the task and onFooterRefresh so that no page is requested while a request runs,
 * after a failure or after an empty page. The edit toggle makes a click remove the favorite
 * instead of opening the detail screen, and a detail screen that returns RESULT_OK removes the
 * item at the position passed as its request code.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.mycustomer.MyHeaderGridView;
import com.handmark.pulltorefresh.library.mycustomer.MyPullToRefreshHeaderGridView;
import com.valvitia.AbstractAsyncTask;
import com.meltanor.JsonParseUtil;
import com.meltanor.R;
import com.meltanor.application.UILApplication;
import com.meltanor.cons.NetUtil;
import com.meltanor.mydata.DataGood;
import com.meltanor.pulltorefresh.PullToRefreshView;
import com.meltanor.pulltorefresh.PullToRefreshView.OnFooterRefreshListener;
import com.meltanor.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener;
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

public class CollectActivity extends Activity implements OnClickListener,
		OnHeaderRefreshListener, OnFooterRefreshListener {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ArrayList<DataGood> listgv = new ArrayList<DataGood>();
	private MyAdapter myAdapter;
	private MyPullToRefreshHeaderGridView mPullToRefreshGridView;
	/**
	 * Page number sent by FileAsynctask, which reads it when the request runs, so it must be set
	 * before the task starts. It is reset to 1 on header refresh, which makes the result replace
	 * the list.
	 */
	private int mPageNum = 1;
	private ProgressBar pro_load;
	private View img_replay;
	private DisplayImageOptions options;
	/**
	 * When true, cells show ivDelete and a click removes the favorite instead of opening it.
	 */
	private boolean mStateEdit = false;
	// 正在加载、加载失败（等重试）或已到最后一页时，滑到底不再翻页
	private boolean mLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent();
		initOptions();
		// pro_load is still null here because views are looked up after setContentView, which is
		// why onPreExecute null-checks it.
		initGvAsynctask();
		setContentView(R.layout.activity_banner_content);
		View tvEdit = findViewById(R.id.tvEdit);
		tvEdit.setVisibility(View.VISIBLE);
		tvEdit.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("我的收藏");
		initTitleFinish();

		mPullToRefreshGridView = (MyPullToRefreshHeaderGridView) findViewById(R.id.pull_refresh_grid);
		MyHeaderGridView gridView = mPullToRefreshGridView.getRefreshableView();

		mPullToRefreshGridView.setOnRefreshListener(new OnRefreshListener<MyHeaderGridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<MyHeaderGridView> refreshView) {
				// Both pull-to-refresh callbacks pass null because neither handler reads its view
				// argument.
				onHeaderRefresh(null);
			}
		});
		mPullToRefreshGridView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						onFooterRefresh(null);
					}
				});

		pro_load = (ProgressBar) findViewById(R.id.pro_load);
		img_replay = findViewById(R.id.img_replay);
		myAdapter = new MyAdapter();
		gridView.setAdapter(myAdapter);
		gridView.setOnItemClickListener(new GvItemListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode carries the position of the clicked item
		int listSize = listgv.size();
		// Ignores a position that no longer exists: a request code of 5 with only 3 items left
		// does nothing.
		if (requestCode >= 0 && requestCode < listSize) {
			if (RESULT_OK == resultCode) {
				listgv.remove(requestCode);
				myAdapter.notifyDataSetChanged();
			}
		}
	}

	private void initTitleFinish() {
		ImageView img = (ImageView) findViewById(R.id.imageView1);
		img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initGvAsynctask() {
		FileAsynctask fileAsynctask = new FileAsynctask();
		// FileAsynctask does not read this address. It always posts to the favorites endpoint with
		// whatever page mPageNum holds.
		fileAsynctask.execute("http://shop.example/fetch/app.php?a=favorite");
	}

	private void initOptions() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.banner_content, menu);
		return true;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (mLoading) {
			return;
		}
		// Incremented before the task starts because doInBackground reads mPageNum for the page
		// parameter, so starting from 1 the first scroll to the bottom requests page 2.
		mPageNum++;
		String addr = "http://shop.example/fetch/app.php?a=favorite" + "&" + "page" + "=" + mPageNum;
		FileAsynctask fileAsynctask = new FileAsynctask();
		fileAsynctask.execute(addr);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Header refresh does not check mLoading, so it also restarts paging after the last page
		// or a failure. Page 1 makes onPostExecute clear listgv before adding.
		mPageNum = 1;
		FileAsynctask fileAsynctask = new FileAsynctask();
		fileAsynctask.execute("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ImageLoader.getInstance() returns a shared singleton, so this empties the memory and
		// disk caches used by every screen that loads images through it.
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvEdit:
			TextView tv = (TextView) v;
			// The label names the action the next tap performs, and notifyDataSetChanged redraws
			// the cells so ivDelete follows the new mode.
			if (mStateEdit) {
				tv.setText("编辑");
			} else {
				tv.setText("完成");
			}
			mStateEdit = !mStateEdit;
			myAdapter.notifyDataSetChanged();
			break;
		}
	}

	private class GvItemListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			DataGood myData = listgv.get(pos);
			// The item leaves listgv right away without waiting for the reply. The toast later
			// shows the server's msg field, or a fallback text when the request or parsing failed.
			if(mStateEdit){
				// a=addfavorite 对已收藏的商品即取消收藏
				new AbstractAsyncTask() {
					@Override
					protected String doInBackground(String... addr) {
						ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						// Sends the stored auth token, or an empty string if none is stored,
						// together with the item's num_iid.
						params.add(new BasicNameValuePair("auth", UILApplication.Userinfo.getString("auth", "")));
						params.add(new BasicNameValuePair("num_iid", myData.num_iid));
						try {
							return new JSONObject(NetUtil.getResponseForPost(addr[0], params)).optString("msg");
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(String msg) {
						Toast.makeText(CollectActivity.this, msg != null ? msg : "取消收藏失败", Toast.LENGTH_SHORT).show();
					}
				}.execute("https://shop.example/fetch/app.php?a=addfavorite");
				listgv.remove(pos);
				myAdapter.notifyDataSetChanged();
			}else{
				Intent intent = new Intent(CollectActivity.this, WebviewActivity.class);
				intent.putExtra("collect", myData.addfavorite );
				intent.putExtra("num_iid", myData.num_iid);
				intent.putExtra("web", myData.url);
				intent.putExtra("newprice", myData.newprice);
				intent.putExtra("type", myData.type);
				intent.putExtra("image", myData.image);
				intent.putExtra("oldprice", myData.oldprice);
				// The grid position is the request code, so onActivityResult can remove the same
				// item.
				startActivityForResult(intent, pos);
			}
		}

	}

	private final class SimpleBitmapDisplayer implements BitmapDisplayer {
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware,
				LoadedFrom loadedFrom) {
			imageAware.setImageBitmap(bitmap);
		}
	}

	private class FileAsynctask extends AbstractAsyncTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stays true for the whole request. onPostExecute clears it only when a non-empty page
			// arrives, so after a failure paging stays blocked until a retry or header refresh
			// succeeds.
			mLoading = true;
			if(pro_load!=null) pro_load.setVisibility(View.VISIBLE);
		}

		protected String doInBackground(String... addr) {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// auth is sent only when logged in and non-empty; otherwise only the page goes out.
			boolean isLogin = UILApplication.Userinfo.getBoolean("isLogin", false);
			if(isLogin){
				String auth = UILApplication.Userinfo.getString("auth", "");
				if(!"".equals(auth)){
					params.add(new BasicNameValuePair("auth", auth));
				}
			}
			params.add(new BasicNameValuePair("page", String.valueOf(mPageNum)));
			try {
				return NetUtil.getResponseForPost("https://shop.example/fetch/app.php?a=favorite", params);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// null tells onPostExecute the request failed, and it then shows the retry view.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Stops the pull-to-refresh indicator whether or not the load succeeded.
			mPullToRefreshGridView.onRefreshComplete();
			if(pro_load!=null) pro_load.setVisibility(View.GONE);
			super.onPostExecute(result);
			if (result != null && !"".equals(result)) {
				Log.e("BannerContentActivity", "返回=" + result);
				try {
					// The goods array is read from the data key. A missing key throws
					// JSONException, which also ends in the retry view.
					String data = new JSONObject(result).getString("data");
					ArrayList<DataGood> list_all = JsonParseUtil
							.parseAdGoodsList(data);
					// Page 1 replaces the list and later pages append. For example, after a header
					// refresh, page 1 with 10 items leaves 10, and then page 2 with 10 more leaves
					// 20.
					if (mPageNum == 1) {
						listgv.clear();
					}
					listgv.addAll(list_all);
					// 空页即已到最后一页，下拉刷新再从头加载
					mLoading = list_all.isEmpty();
					myAdapter.notifyDataSetChanged();
					img_replay.setVisibility(View.GONE);
					pro_load.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
					// 解析失败同加载失败：显示重试
					onPostExecute(null);
				}
			} else {
				pro_load.setVisibility(View.GONE);
				img_replay.setVisibility(View.VISIBLE);
				// Retry goes through initGvAsynctask, which keeps the current mPageNum, so a
				// failed page 3 is requested again as page 3 and appended on success.
				img_replay.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						initGvAsynctask();
						pro_load.setVisibility(View.VISIBLE);
						img_replay.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * Holds a cell's subviews in its tag so recycled cells skip the findViewById lookups.
	 */
	private class ViewHolder {
		ImageView	img_image;
		ImageView	img_isnew;
		TextView	tv_desc;
		TextView	tv_oldprice;
		TextView	tv_leftnewprice;
		TextView	tv_rightnewprice;
		TextView	tv_discount;
		TextView	tv_isexpress;
		TextView	tv_qugouwu;
		View		item_bottom;
		View ivDelete;
	}

	private class MyAdapter extends BaseAdapter {
		public int getCount() {
			return listgv.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View view;
			// A null convertView means a new cell is inflated and its holder filled; otherwise the
			// recycled cell is rebound through its stored holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.universal_gv_item, null);
				viewHolder.ivDelete = view.findViewById(R.id.ivDelete);
				viewHolder.img_image = (ImageView) view.findViewById(R.id.imageView1);
				viewHolder.img_isnew = (ImageView) view.findViewById(R.id.imageView2);
				viewHolder.tv_desc = (TextView) view.findViewById(R.id.tvTitle);
				viewHolder.tv_oldprice = (TextView) view.findViewById(R.id.textView10);
				viewHolder.tv_leftnewprice = (TextView) view.findViewById(R.id.textView5);
				viewHolder.tv_rightnewprice = (TextView) view.findViewById(R.id.textView6);
				viewHolder.tv_discount = (TextView) view.findViewById(R.id.tvPriceBig);
				viewHolder.tv_isexpress = (TextView) view.findViewById(R.id.textView12);
				viewHolder.tv_qugouwu = (TextView) view.findViewById(R.id.tvPriceSmall);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
				imageLoader.clearMemoryCache();
			}
			if(mStateEdit){
				viewHolder.ivDelete.setVisibility(View.VISIBLE);
			}else{
				viewHolder.ivDelete.setVisibility(View.GONE);
			}
			DataGood myData = listgv.get(pos);
			// Flags arrive as strings: isnew must be exactly "true" and isexpress exactly "1". A
			// shop_type of "C" picks the first shop label and anything else picks the second.
			if("true".equals(myData.isnew)){
				viewHolder.img_isnew.setVisibility(View.VISIBLE);
			}else{
				viewHolder.img_isnew.setVisibility(View.GONE);
			}
			if("C".equals(myData.shop_type)){
				viewHolder.tv_qugouwu.setText("去淘宝抢购");
			}else{
				viewHolder.tv_qugouwu.setText("去天猫抢购");
			}
			if("1".equals(myData.isexpress)){
				viewHolder.tv_isexpress.setText("包邮");
			}else{
				viewHolder.tv_isexpress.setText("不包邮");
			}
			viewHolder.tv_desc.setText(myData.desc);
			viewHolder.tv_oldprice.setText(myData.oldprice);
			viewHolder.tv_discount.setText(myData.discount);
			// Splits at the dot so the integer part and the decimals show in separate views:
			// "19.90" gives "19" and ".90", and "25" gives "25" and an empty right part.
			String[] newprice = myData.newprice.split("\\.");
			viewHolder.tv_leftnewprice.setText(newprice[0]);
			viewHolder.tv_rightnewprice.setText(newprice.length > 1 ? "."+newprice[1] : "");
			imageLoader.displayImage(myData.image, viewHolder.img_image, options, null);
			return view;
		}
	}
}
