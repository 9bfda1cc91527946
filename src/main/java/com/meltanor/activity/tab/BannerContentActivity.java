/*
 * Shows a banner's goods in a pull-to-refresh grid below a header image, loading them page by page
 * from the address in the "url" extra. Each load is a FileAsynctask that posts the page number,
 * plus the auth token when logged in. When it returns, it replaces the list on page 1, appends on
 * later pages, or shows a retry view. mPageNum and mLoading are shared between the grid's
 * listeners and the task. Tapping a good opens WebviewActivity, and the result it sends back
 * updates that good's favorite flag.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.meltanor.cons.PriceUtil;
import com.meltanor.mydata.DataGood;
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

/**
 * 首页banner的商品列表(extras: url, title, imgURL).
 */
public class BannerContentActivity extends Activity {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Goods in grid order, read directly by the adapter. It is changed only in onPostExecute and
	 * onActivityResult, and each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<DataGood> listgv = new ArrayList<DataGood>();
	private MyAdapter myAdapter;
	private MyPullToRefreshHeaderGridView mPullToRefreshGridView;
	/**
	 * Next page to request, starting at 1. A pull-down resets it to 1, and reaching the last item
	 * raises it by one before a new task reads it.
	 */
	private int mPageNum = 1;
	private ProgressBar pro_load;
	private View img_replay;
	private DisplayImageOptions options;
	/**
	 * Every page is posted to this same address; only the posted page number changes.
	 */
	private String mUrl;
	// 正在加载或加载失败（等重试）时，滑到底不再翻页
	private boolean mLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mUrl = intent.getStringExtra("url");
		// The options must exist before the header image below is displayed with them.
		initOptions();
		setContentView(R.layout.activity_banner_content);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(intent.getStringExtra("title"));
		// Runs before the header is inflated and attached, so findViewById here finds the layout's
		// own imageView1, not the header's.
		initTitleFinish();

		mPullToRefreshGridView = (MyPullToRefreshHeaderGridView) findViewById(R.id.pull_refresh_grid);
		MyHeaderGridView gridView = mPullToRefreshGridView.getRefreshableView();
		View headerView = getLayoutInflater().inflate(R.layout.bannercontentactivity_gridview_header, null);
		ImageView iv = (ImageView) headerView.findViewById(R.id.imageView1);
		imageLoader.displayImage(intent.getStringExtra("imgURL"), iv, options, null);
		// The header occupies the front of the grid, which is why item clicks subtract 2 from the
		// position.
		gridView.addHeaderView(headerView);

		mPullToRefreshGridView.setOnRefreshListener(new OnRefreshListener<MyHeaderGridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<MyHeaderGridView> refreshView) {
				// A pull-down starts again from page 1, and the task then clears listgv before
				// adding, so the grid is replaced rather than extended.
				mPageNum = 1;
				initGvAsynctask();
			}
		});
		mPullToRefreshGridView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (mLoading) {
					return;
				}
				// Raised before the task is built, because the task copies mPageNum when it is
				// constructed; from page 2 this requests page 3.
				mPageNum++;
				initGvAsynctask();
			}
		});

		pro_load = (ProgressBar) findViewById(R.id.pro_load);
		img_replay = findViewById(R.id.img_replay);
		myAdapter = new MyAdapter();
		gridView.setAdapter(myAdapter);
		gridView.setOnItemClickListener(new GvItemListener());
		// First load, of page 1, when the screen opens.
		initGvAsynctask();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode 是点击的条目位置
		if (requestCode >= 0 && requestCode < listgv.size()) {
			// A result of 1 marks the good collected and -1 uncollected; any other code leaves the
			// flag unchanged.
			if (1 == resultCode) {
				listgv.get(requestCode).addfavorite = 1;
			} else if (-1 == resultCode) {
				listgv.get(requestCode).addfavorite = 0;
			}
		}
		myAdapter.notifyDataSetChanged();
	}

	private void initTitleFinish() {
		ImageView img = (ImageView) findViewById(R.id.imageView1);
		img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Each call starts a new task. Its page field is set from mPageNum in the constructor, so
	 * later changes to mPageNum don't affect a request already running.
	 */
	private void initGvAsynctask() {
		FileAsynctask fileAsynctask = new FileAsynctask();
		fileAsynctask.execute(mUrl);
	}

	private void initOptions() {
		// Stub, empty and error drawables cover loading, an empty address and a failed load.
		// Images are cached in memory and on disk, and SimpleBitmapDisplayer sets them.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	private class GvItemListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// 头部占第一行的两格
			if (pos < 2) {
				return;
			}
			// Position 2 maps to listgv[0]. The same index is used as the request code, so
			// onActivityResult can find this good again.
			DataGood myData = listgv.get(pos - 2);
			Intent intent = new Intent(BannerContentActivity.this, WebviewActivity.class);
			intent.putExtra("collect", myData.addfavorite);
			intent.putExtra("num_iid", myData.num_iid);
			intent.putExtra("web", myData.url);
			intent.putExtra("newprice", myData.newprice);
			intent.putExtra("type", myData.type);
			intent.putExtra("image", myData.image);
			intent.putExtra("oldprice", myData.oldprice);
			startActivityForResult(intent, pos - 2);
		}
	}

	private final class SimpleBitmapDisplayer implements BitmapDisplayer {
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware,
				LoadedFrom loadedFrom) {
			// Puts the decoded bitmap straight into the view, with no animation or reshaping.
			imageAware.setImageBitmap(bitmap);
		}
	}

	private class FileAsynctask extends AbstractAsyncTask {
		// 本次加载的页，不随 mPageNum 变
		private int page = mPageNum;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before the request starts, so last-item events during the load don't raise the
			// page again.
			mLoading = true;
			if(pro_load!=null) pro_load.setVisibility(View.VISIBLE);
		}

		protected String doInBackground(String... addr) {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Auth is sent only when the stored login flag is set and the token is non-empty;
			// otherwise only page is posted.
			if (UILApplication.Userinfo.getBoolean("isLogin", false)) {
				String auth = UILApplication.Userinfo.getString("auth", "");
				if (!"".equals(auth)) {
					params.add(new BasicNameValuePair("auth", auth));
				}
			}
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			try {
				// Protocol and I/O failures end in null, which onPostExecute treats as a failed
				// load.
				return NetUtil.getResponseForPost(addr[0], params);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Stops the pull-down spinner whether the load worked or not.
			mPullToRefreshGridView.onRefreshComplete();
			pro_load.setVisibility(View.GONE);
			super.onPostExecute(result);
			// An empty body counts as a failure, just like null.
			if (result != null && !"".equals(result)) {
				Log.e("BannerContentActivity", "返回=" + result);
				try {
					String data = new JSONObject(result).getString("data");
					ArrayList<DataGood> list_all = JsonParseUtil.parseAdGoodsList(data);
					// Page 1 replaces the list (first load, pull-down or retry of page 1); later
					// pages append, e.g. 10 goods plus 10 from page 2 gives 20.
					if (page == 1) {
						listgv.clear();
					}
					listgv.addAll(list_all);
					myAdapter.notifyDataSetChanged();
					img_replay.setVisibility(View.GONE);
					// Cleared only on success, so after a failure paging stays blocked until the
					// retry view reloads.
					mLoading = false;
				} catch (JSONException e) {
					e.printStackTrace();
					// 解析失败同加载失败：显示重试
					onPostExecute(null);
				}
			} else {
				// The retry reloads the current mPageNum, not page 1, so a failed page 3 is
				// requested again; each failure sets a new click listener.
				img_replay.setVisibility(View.VISIBLE);
				img_replay.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						initGvAsynctask();
						img_replay.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * Views of one grid cell, looked up once per inflated cell and kept in the cell's tag.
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
	}

	private class MyAdapter extends BaseAdapter {
		public int getCount() {
			return listgv.size();
		}

		/**
		 * Item and id are never used; the click listener reads listgv by position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View view;
			// New cells are inflated and styled once, while recycled cells reuse their holder.
			// Every field below is therefore set on each call, so nothing is left over from the
			// cell's previous good.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.universal_gv_item, null);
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
				// Styling for the old price is applied only when a cell is inflated and stays on
				// the view when it is recycled.
				PriceUtil.setUnderLine(viewHolder.tv_oldprice);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			DataGood myData = listgv.get(pos);
			// These flags are compared as strings, so any other value, including null, takes the
			// else branch; e.g. a null isexpress shows 不包邮.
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
			// The new price is split at its dot into two text views: "19.90" gives "19" and ".90",
			// and "9" gives "9" and an empty right part.
			String[] newprice = myData.newprice.split("\\.");
			viewHolder.tv_leftnewprice.setText(newprice[0]);
			viewHolder.tv_rightnewprice.setText(newprice.length > 1 ? "."+newprice[1] : "");
			imageLoader.displayImage(myData.image, viewHolder.img_image, options, null);
			return view;
		}
	}
}
