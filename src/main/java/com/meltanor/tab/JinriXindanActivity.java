/*
 * Shows a paged grid of goods for one category, loaded from a web endpoint, and opens a tapped
 * item in a web view. onCreate wires the grid, its adapter and its listeners, reads the category
 * id through initSubMenu, then starts the first download. FileAsynctask parses each reply into
 * listgv, which both the adapter and the click listener read by grid position. A submenu pick
 * swaps the category and restarts at page one, and reaching the last cell requests the next page.
 * mRefreshDatas decides whether the next reply replaces or extends the list.
 */
package com.meltanor.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.valvitia.AbstractAsyncTask;
import com.meltanor.JsonParseUtil;
import com.meltanor.R;
import com.meltanor.activity.menud.PopComSubMenu;
import com.meltanor.cons.PriceUtil;
import com.meltanor.entity.DataManager;
import com.meltanor.mydata.DataGood;
import com.meltanor.pulltorefresh.PullToRefreshView;
import com.meltanor.webviewcontent.WebviewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.ArrayList;

import org.json.JSONException;

public class JinriXindanActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private static final String TAG = "今日新单";
	private ProgressBar pro_load;
	private View img_replay;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private PullToRefreshGridView mpPullToRefreshGridView;
	/**
	 * Filled only in FileAsynctask.onPostExecute; the adapter and item clicks index into it by
	 * grid position.
	 */
	private ArrayList<DataGood> listgv = new ArrayList<DataGood>();
	private ImageView img_prompt;
	private MyAdapter myAdapter;

	/**
	 * One-based page sent with each request; the footer handler raises it and a submenu pick
	 * resets it to 1.
	 */
	private int mPageNum = 1;

	/**
	 * While this is null, initGvAsynctask sends no request at all.
	 */
	private String mFid;
	/**
	 * When true, the next parsed reply clears listgv before adding, so it replaces the grid; it
	 * then drops to false, so later pages append.
	 */
	private boolean mRefreshDatas = true; // refresh from net flag

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Options are built before any row can be drawn, since getView passes them to every image
		// load.
		initOptions();
		setContentView(R.layout.activity_jinri_xindan);
		// Must run before initGvAsynctask below: it sets mFid, and without it the first download
		// is skipped.
		initSubMenu();
		initTitleFinish();

		mpPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		GridView mGridView = mpPullToRefreshGridView.getRefreshableView();

		pro_load = (ProgressBar) findViewById(R.id.pro_load);
		img_replay = findViewById(R.id.img_replay);
		img_prompt = (ImageView) findViewById(R.id.imageView2);

		myAdapter = new MyAdapter();
		mGridView.setAdapter(myAdapter);
		/** 上拉下拉执行的事件 ***/

		mpPullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

					public void onRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Pull-down goes through onHeaderRefresh, which only closes the refresh
						// indicator after a second and reloads nothing.
						onHeaderRefresh(null);
					}
				});
		mpPullToRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			public void onLastItemVisible() {
				// Fires each time the last cell comes into view, so every such event asks for one
				// more page.
				onFooterRefresh(null);
			}
		});
		/** 条目点击事件 **/
		mGridView.setOnItemClickListener(new GvItemListener());
		initGvAsynctask();
	}

	private void initTitleFinish() {
		ImageView img = (ImageView) findViewById(R.id.imageView1);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JinriXindanActivity.this.finish();
			}
		});
	}

	/** 访问网络获取条目信息 ***/
	private void initGvAsynctask() {
		FileAsynctask fileAsynctask = new FileAsynctask();
		// Category and page go into the query string, e.g. fid 5 on page 2 ends the URL with
		// fid=5&page=2.
		if (mFid != null) {
			fileAsynctask.execute(new String[] { "http://shop.example/fetch/app.php?a=get_goods&fid="
					+ mFid + "&page=" + mPageNum });
		}
	}

	private void initOptions() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	/** 访问网络，下载数据 **/
	private class FileAsynctask extends AbstractAsyncTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pro_load != null) {
				pro_load.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pro_load != null) {
				pro_load.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
			// Null or empty text counts as a failed download and falls to the retry branch.
			if (null != result && !"".equals(result)) {
				try {
					ArrayList<DataGood> parseGoodsList = JsonParseUtil
							.parseGoodsList(result);
					if (mRefreshDatas) {
						listgv.clear();
						// Always sets false here, since this line runs only while the flag is
						// true.
						mRefreshDatas = mRefreshDatas ? false : true;
					}
					listgv.addAll(parseGoodsList);
					// The prompt image shows only when the whole list, not just this page, is
					// empty.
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
					// 解析失败同加载失败：显示重试
					onPostExecute(null);
				}
			} else {
				pro_load.setVisibility(View.GONE);
				img_replay.setVisibility(View.VISIBLE);
				// Retry repeats the request with the current mFid and mPageNum, so a failed page
				// is asked for again rather than skipped.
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

	/** gridview 的条目点击事件 **/
	private class GvItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads listgv directly because the adapter's getItem returns null.
			DataGood myData = listgv.get(position);
			Intent intent = new Intent(JinriXindanActivity.this,
					WebviewActivity.class);
			intent.putExtra("web", myData.url);
			intent.putExtra("newprice", myData.newprice);
			intent.putExtra("type", myData.type);
			intent.putExtra("image", myData.image);
			intent.putExtra("oldprice", myData.oldprice);
			startActivity(intent);
		}
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listgv.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder = null;
			// First use of a cell inflates it and keeps its views in a ViewHolder tag; the
			// strike-through on the old price is set once here and kept when the cell is reused.
			if (itemView == null) {
				holder = new ViewHolder();
				itemView = getLayoutInflater().inflate(
						R.layout.universal_gv_item, null);
				holder.img_image = (ImageView) itemView
						.findViewById(R.id.imageView1);
				holder.img_isnew = (ImageView) itemView
						.findViewById(R.id.imageView2);
				holder.tv_desc = (TextView) itemView.findViewById(R.id.tvTitle);
				holder.tv_oldprice = (TextView) itemView
						.findViewById(R.id.textView10);
				holder.tv_leftnewprice = (TextView) itemView
						.findViewById(R.id.textView5);
				holder.tv_rightnewprice = (TextView) itemView
						.findViewById(R.id.textView6);
				holder.tv_discount = (TextView) itemView.findViewById(R.id.tvPriceBig);
				holder.tv_isexpress = (TextView) itemView
						.findViewById(R.id.textView12);
				holder.tv_qugouwu = (TextView) itemView.findViewById(R.id.tvPriceSmall);
				itemView.setTag(holder);
				// 设置下划线
				PriceUtil.setUnderLine(holder.tv_oldprice);
			} else {
				holder = (ViewHolder) itemView.getTag();
				// Each reuse of a cell empties the image loader's memory cache, so later images
				// are fetched again from disk or network.
				imageLoader.clearMemoryCache();
			}
			DataGood myData = listgv.get(position);
			// Flags arrive as strings: only the exact text "true" shows the new badge, only "C"
			// picks the first shop label and only "1" marks free shipping; anything else, null
			// included, takes the other branch.
			if ("true".equals(myData.isnew)) {
				holder.img_isnew.setVisibility(View.VISIBLE);
			} else {
				holder.img_isnew.setVisibility(View.GONE);
			}
			if ("C".equals(myData.shop_type)) {
				holder.tv_qugouwu.setText("去淘宝抢购");
			} else {
				holder.tv_qugouwu.setText("去天猫抢购");
			}
			if ("1".equals(myData.isexpress)) {
				holder.tv_isexpress.setText("包邮");
			} else {
				holder.tv_isexpress.setText("不包邮");
			}
			holder.tv_desc.setText(myData.desc);
			holder.tv_oldprice.setText(myData.oldprice);
			holder.tv_discount.setText(myData.discount);
			// The new price is split at the dot into integer and decimal parts, e.g. "19.90" gives
			// "19" and ".90", while "25" gives "25" and an empty decimal part.
			String[] split = myData.newprice.split("\\.");
			holder.tv_leftnewprice.setText(split[0]);
			if (split.length > 1) {
				holder.tv_rightnewprice.setText("." + split[1]);
			} else {
				// clear the decimal part left over from a recycled view
				holder.tv_rightnewprice.setText("");
			}
			// Passing options applies the stub, empty and error drawables and the displayer set up
			// in initOptions.
			imageLoader.displayImage(myData.image, holder.img_image, options,
					null);
			return itemView;
		}

		class ViewHolder {
			ImageView img_image;
			ImageView img_isnew;
			TextView tv_desc;
			TextView tv_oldprice;
			TextView tv_leftnewprice;
			TextView tv_rightnewprice;
			TextView tv_discount;
			View item_bottom;
			TextView tv_isexpress;
			TextView tv_qugouwu;
		}
	}

	/**
	 * Puts the decoded bitmap straight into the view with no animation.
	 */
	private final class SimpleBitmapDisplayer implements BitmapDisplayer {
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware,
				LoadedFrom loadedFrom) {
			imageAware.setImageBitmap(bitmap);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both caches are emptied when the screen closes, so its images are downloaded again next
		// time.
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.jinri_xindan, menu);
		return true;
	}

	/**
	 * Created on the first menu tap and reused for later taps.
	 */
	private PopComSubMenu mSubMenu;

	private void initSubMenu() {
		// The category id is looked up under this screen's TAG title.
		mFid = DataManager.getGoodsFid(TAG);
		findViewById(R.id.ivTitlebarMenu).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (mSubMenu == null) {
							mSubMenu = new PopComSubMenu(
									JinriXindanActivity.this, TAG) {
								@Override
								public void onPopCallBack(String name, String fid) {
									mFid = fid;
									TextView tv = (TextView) JinriXindanActivity.this.findViewById(R.id.tvTitle);
									tv.setText(name);
									// A new category starts at page one, and its first reply
									// replaces the old grid.
									mPageNum = 1;
									mRefreshDatas = true;
									initGvAsynctask();
								}
							};
						}
						mSubMenu.showPopupWindow();
					}
				});
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page is raised before the request, so the call asks for the next page; it is not
		// lowered if that request fails.
		mPageNum++;
		initGvAsynctask();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Ends the pull-down indicator after 1000 ms, posted on the grid's own message queue.
		mpPullToRefreshGridView.postDelayed(new Runnable() {
			public void run() {
				System.out.println("下拉更新");
				mpPullToRefreshGridView.onRefreshComplete();
			}
		}, 1000);
	}
}
