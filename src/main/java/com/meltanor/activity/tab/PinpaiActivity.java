/*
 * Shows a brand screen: a list header with two grids of brand tiles (a short grid and a full grid,
 * swapped by a button cell), followed by a pull-to-refresh list where each row is a store with
 * three products. Data arrives one page at a time through FileAsynctask, which posts to the shop
 * URL and, in onPostExecute, parses the "data" object's "top" and "bottom" arrays into three
 * shared lists before notifying the adapters. Page 1 replaces the lists and later pages append to
 * them. Scrolling to the last item loads the next page unless a load is running or the retry
 * button is showing. Product taps open WebviewActivity with a request code that encodes row and
 * slot, which onActivityResult decodes to update that product's favorite flag.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valvitia.AbstractAsyncTask;
import com.meltanor.R;
import com.meltanor.application.UILApplication;
import com.meltanor.cons.NetUtil;
import com.meltanor.cons.PriceUtil;
import com.meltanor.mydata.PinPaiTop;
import com.meltanor.mydata.PinpaiBottom;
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
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the header and footer listeners of the project's PullToRefreshView, but the screen
 * uses a PullToRefreshListView whose own callbacks forward to these methods with a null view.
 */
public class PinpaiActivity extends Activity implements
		OnHeaderRefreshListener, OnFooterRefreshListener {
	/**
	 * Set to true only in onPostExecute, once a "top" entry is parsed; until then the grid
	 * adapters return their inflated cells without binding any brand or button.
	 */
	private boolean isSixData, isAllData;
	/**
	 * Set on a back press and cleared by a Handler 3000 ms later.
	 */
	private boolean hasPressedBack;
	private ProgressBar pro_load;
	private GridView gridViewSix, gridViewAll;
	private GvSixAdapter gvSixAdapter;
	private GvAllAdapter gvAllAdapter;
	private LvAdapter lvAdapter;
	/**
	 * Retry button shown after a failed load; onFooterRefresh also reads its visibility to stop
	 * paging while a retry is pending.
	 */
	private View img_replay;
	/**
	 * Holds at most the first five brands of each parsed "top" array (indexes 0 to 4), shown by
	 * the short grid.
	 */
	private ArrayList<PinPaiTop> listgvSix = new ArrayList<PinPaiTop>();
	/**
	 * Holds every brand of each parsed "top" array, shown by the full grid.
	 */
	private ArrayList<PinPaiTop> listgvAll = new ArrayList<PinPaiTop>();
	/**
	 * One entry per "bottom" element, one list row each; positions here are the request codes that
	 * onActivityResult decodes.
	 */
	private ArrayList<PinpaiBottom> listlvStore = new ArrayList<PinpaiBottom>();
	private ImageLoader imageLoader = ImageLoader.getInstance();;
	private DisplayImageOptions options;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Page number sent in the URL; starts at 1, only increases in onFooterRefresh, and a value
	 * below 2 makes onPostExecute clear all three lists before parsing.
	 */
	private int mPageNum = 1;
	/**
	 * True between onPreExecute and onPostExecute of the current fetch, so scrolling cannot start
	 * a second page load meanwhile.
	 */
	private boolean mLoading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Options must exist before any adapter calls displayImage.
		initOptions();
		// Starts loading page 1 before setContentView and before pro_load is looked up, which is
		// why onPreExecute checks pro_load for null.
		initGvAsynctask();
		// 将内容和标题添加到主界面
		setContentView(R.layout.activity_pinpai);
		pro_load = (ProgressBar) findViewById(R.id.pro_load);
		img_replay = findViewById(R.id.img_replay);
		mPullToRefreshListView = ((PullToRefreshListView) findViewById(R.id.pull_refresh_list));
		ListView localListView = mPullToRefreshListView
				.getRefreshableView();
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down is routed to onHeaderRefresh, which ignores its argument, so
						// null is passed.
						onHeaderRefresh(null);
					}
				});
		mPullToRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					public void onLastItemVisible() {
						// Reaching the last visible row asks for the next page; onFooterRefresh
						// decides whether to fetch.
						onFooterRefresh(null);
					}
				});
		// 顶部
		View headview = getLayoutInflater().inflate(R.layout.pinpai_lv_header,
				null);
		// The short grid starts visible; the "more" cell hides it and shows gridViewAll, and the
		// full grid's "retract" cell reverses that.
		gridViewSix = (GridView) headview.findViewById(R.id.gridView1);
		gvSixAdapter = new GvSixAdapter();
		gridViewSix.setAdapter(gvSixAdapter);
		gridViewSix.setOnItemClickListener(new GvSixItemListener());

		gridViewAll = (GridView) headview.findViewById(R.id.gridView2);
		gvAllAdapter = new GvAllAdapter();
		gridViewAll.setAdapter(gvAllAdapter);
		gridViewAll.setOnItemClickListener(new GvAllItemListener());

		// Both grids sit in a list header so they scroll with the store rows; the header is added
		// before setAdapter, which older Android versions require.
		localListView.addHeaderView(headview);

		lvAdapter = new LvAdapter();
		localListView.setAdapter(lvAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initOptions() {
		// Placeholders cover loading, an empty URI and a failed load; images are cached in memory
		// and on disk, and the custom displayer sets the bitmap directly with no animation.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	private void initGvAsynctask() {
		// A new task is made per request, since an AsyncTask instance can be executed only once.
		FileAsynctask mTask = new FileAsynctask();
		// The page is appended to the query, e.g. mPageNum 2 gives "...&page=2"; a retry calls
		// this again and so refetches the same page.
		String url = "https://shop.example/fetch/app.php?a=shop_list&page="
				+ mPageNum;
		Log.e("pinpai", "url=" + url);
		mTask.execute(new String[] { url });

	}

	/**
	 * One row per listlvStore entry. getItem returns null and getItemId 0, so product taps are
	 * handled by per-product listeners bound in getView rather than by row clicks.
	 */
	private class LvAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listlvStore.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderLv viewHolderLv = null;
			View v = convertView;
			// Views are looked up and cached in the holder only when a row is inflated; recycled
			// rows reuse the tagged holder.
			if (convertView == null) {
				viewHolderLv = new ViewHolderLv();
				v = getLayoutInflater().inflate(R.layout.pinpai_lv_item, null);
				viewHolderLv.tv_oneGood = (TextView) v
						.findViewById(R.id.tvBiaoQianGaiJia);
				viewHolderLv.tv_twoGood = (TextView) v
						.findViewById(R.id.textView4);
				viewHolderLv.tv_threeGood = (TextView) v
						.findViewById(R.id.textView5);
				viewHolderLv.tv_store = (TextView) v
						.findViewById(R.id.textview1);
				viewHolderLv.tv_saleContent = (TextView) v
						.findViewById(R.id.TextView01);
				viewHolderLv.tv_saleContent.setMaxLines(1);
				viewHolderLv.tv_saleContent.setMaxEms(20);
				viewHolderLv.img_image1 = (ImageView) v
						.findViewById(R.id.imageView1);
				LayoutParams layoutParams = viewHolderLv.img_image1
						.getLayoutParams();
				// Copies the layout height into the width so the image is square; if the height is
				// a mode constant such as WRAP_CONTENT, the width takes the same mode.
				layoutParams.width = layoutParams.height;
				viewHolderLv.img_image1.setLayoutParams(layoutParams);

				viewHolderLv.tv_desc1 = (TextView) v.findViewById(R.id.textView6);
				viewHolderLv.tv_oldprice1 = (TextView) v
						.findViewById(R.id.tvPriceSmall);
				viewHolderLv.tv_newprice1 = (TextView) v
						.findViewById(R.id.textView8);
				viewHolderLv.tv_qugouwu1 = (TextView) v
						.findViewById(R.id.textView11);
				viewHolderLv.img_image2 = (ImageView) v
						.findViewById(R.id.imageView2);
				LayoutParams layoutParams2 = viewHolderLv.img_image2
						.getLayoutParams();
				layoutParams2.width = layoutParams2.height;
				viewHolderLv.img_image2.setLayoutParams(layoutParams2);

				viewHolderLv.tv_desc2 = (TextView) v
						.findViewById(R.id.textView12);
				viewHolderLv.tv_oldprice2 = (TextView) v
						.findViewById(R.id.textView16);
				viewHolderLv.tv_newprice2 = (TextView) v
						.findViewById(R.id.textView14);
				viewHolderLv.tv_qugouwu2 = (TextView) v
						.findViewById(R.id.tvBiaoQianTaoBao);
				viewHolderLv.img_image3 = (ImageView) v
						.findViewById(R.id.ivMain);
				LayoutParams layoutParams3 = viewHolderLv.img_image3
						.getLayoutParams();
				layoutParams3.width = layoutParams3.height;
				viewHolderLv.img_image3.setLayoutParams(layoutParams3);

				viewHolderLv.tv_desc3 = (TextView) v
						.findViewById(R.id.textView18);
				viewHolderLv.tv_oldprice3 = (TextView) v
						.findViewById(R.id.textView22);
				viewHolderLv.tv_newprice3 = (TextView) v
						.findViewById(R.id.tvBaoYou);
				viewHolderLv.tv_qugouwu3 = (TextView) v
						.findViewById(R.id.textView23);
				PriceUtil.setUnderLine(viewHolderLv.tv_oldprice1);
				PriceUtil.setUnderLine(viewHolderLv.tv_oldprice2);
				PriceUtil.setUnderLine(viewHolderLv.tv_oldprice3);

				v.setTag(viewHolderLv);
			} else {
				viewHolderLv = (ViewHolderLv) v.getTag();
				// Each reuse of a recycled row empties ImageLoader's memory cache, so images shown
				// afterwards come from the disk cache or the network.
				imageLoader.clearMemoryCache();
			}
			// Final so the click listeners below capture this row's data, not whatever the view
			// shows after recycling.
			final PinpaiBottom myData = listlvStore.get(position);
			viewHolderLv.tv_store.setText(myData.store);
			viewHolderLv.tv_saleContent.setText(myData.saleContent);

			viewHolderLv.tv_desc1.setText(myData.desc1);
			viewHolderLv.tv_oldprice1.setText(myData.oldprice1);
			viewHolderLv.tv_newprice1.setText(myData.newprice1);

			viewHolderLv.tv_desc2.setText(myData.desc2);
			viewHolderLv.tv_oldprice2.setText(myData.oldprice2);
			viewHolderLv.tv_newprice2.setText(myData.newprice2);

			viewHolderLv.tv_desc3.setText(myData.desc3);
			viewHolderLv.tv_oldprice3.setText(myData.oldprice3);
			viewHolderLv.tv_newprice3.setText(myData.newprice3);

			imageLoader.displayImage(myData.image1, viewHolderLv.img_image1,
					options, null);
			imageLoader.displayImage(myData.image2, viewHolderLv.img_image2,
					options, null);
			imageLoader.displayImage(myData.image3, viewHolderLv.img_image3,
					options, null);
			// An over flag of 1 shows the ivOver1 overlay and removes the tap handler. Every other
			// value, including the -1 default, makes the product tappable. The listener is set
			// again on each bind because the view may be recycled.
			if (myData.over1 == 1) {
				viewHolderLv.tv_oneGood.setOnClickListener(null);
				v.findViewById(R.id.ivOver1).setVisibility(View.VISIBLE);
			} else {
				viewHolderLv.tv_oneGood.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PinpaiActivity.this,
								WebviewActivity.class);
						intent.putExtra("collect", myData.addfavorite1);
						intent.putExtra("num_iid", myData.num_iid1);
						intent.putExtra("web", myData.url1);
						intent.putExtra("newprice", myData.newprice1);
						intent.putExtra("type", myData.type1);
						intent.putExtra("image", myData.image1);
						intent.putExtra("oldprice", myData.oldprice1);
						// The request code is the row position, e.g. row 7's first product uses 7,
						// and onActivityResult maps it back to addfavorite1.
						startActivityForResult(intent, position);
					}
				});
				v.findViewById(R.id.ivOver1).setVisibility(View.INVISIBLE);
			}

			if (myData.over2 == 1) {
				v.findViewById(R.id.ivOver2).setVisibility(View.VISIBLE);
				viewHolderLv.tv_twoGood.setOnClickListener(null);
			} else {
				viewHolderLv.tv_twoGood.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PinpaiActivity.this,
								WebviewActivity.class);
						intent.putExtra("collect", myData.addfavorite2);
						intent.putExtra("num_iid", myData.num_iid2);
						intent.putExtra("web", myData.url2);
						intent.putExtra("newprice", myData.newprice2);
						intent.putExtra("type", myData.type2);
						intent.putExtra("image", myData.image2);
						intent.putExtra("oldprice", myData.oldprice2);
						// The second product offsets the position by 100000, e.g. row 7 gives
						// 100007.
						startActivityForResult(intent, position + 100000);
					}
				});
				v.findViewById(R.id.ivOver2).setVisibility(View.INVISIBLE);
			}

			if (myData.over3 == 1) {
				viewHolderLv.tv_threeGood.setOnClickListener(null);
				v.findViewById(R.id.ivOver3).setVisibility(View.VISIBLE);
			} else {
				viewHolderLv.tv_threeGood.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PinpaiActivity.this,
								WebviewActivity.class);
						intent.putExtra("collect", myData.addfavorite3);
						intent.putExtra("num_iid", myData.num_iid3);
						intent.putExtra("web", myData.url3);
						intent.putExtra("newprice", myData.newprice3);
						intent.putExtra("type", myData.type3);
						intent.putExtra("image", myData.image3);
						intent.putExtra("oldprice", myData.oldprice3);
						// The third product offsets the position by 200000, e.g. row 7 gives
						// 200007.
						startActivityForResult(intent, position + 200000);
					}
				});
				v.findViewById(R.id.ivOver3).setVisibility(View.INVISIBLE);
			}

			return v;
		}

	}

	// request code = list position, plus 100000 for the second item or 200000 for the third
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int listlvSize = listlvStore.size();
		// Ranges are checked in order. With 20 rows, code 100007 fails 0..19, then 100007 - 100000
		// = 7 selects row 7's second product. Decoding stays unambiguous while the list has at
		// most 100000 rows.
		if (requestCode >= 0 && requestCode < listlvSize) {
			// Result 1 stores 1 and result -1 stores 0. Any other result, including 0, leaves the
			// flag as it was.
			if (1 == resultCode) {
				listlvStore.get(requestCode).addfavorite1 = resultCode;
			} else if (-1 == resultCode) {
				listlvStore.get(requestCode).addfavorite1 = 0;
			}
		} else if ((requestCode - 100000) >= 0
				&& (requestCode - 100000) < listlvSize) {
			if (1 == resultCode) {
				listlvStore.get(requestCode - 100000).addfavorite2 = resultCode;
			} else if (-1 == resultCode) {
				listlvStore.get(requestCode - 100000).addfavorite2 = 0;
			}
		} else if ((requestCode - 200000) >= 0
				&& (requestCode - 200000) < listlvSize) {
			if (1 == resultCode) {
				listlvStore.get(requestCode - 200000).addfavorite3 = resultCode;
			} else if (-1 == resultCode) {
				listlvStore.get(requestCode - 200000).addfavorite3 = 0;
			}
		}
		// Redraws rows so the updated flag is what the next tap sends as the "collect" extra.
		lvAdapter.notifyDataSetChanged();
	}
	/**
	 * Caches the row's views found at inflation so getView does not search the layout again on
	 * recycled rows.
	 */
	private class ViewHolderLv {
		TextView tv_store, tv_saleContent, tv_oneGood, tv_twoGood, tv_threeGood;
		TextView tv_desc1, tv_newprice1, tv_oldprice1, tv_qugouwu1;
		TextView tv_desc2, tv_newprice2, tv_oldprice2, tv_qugouwu2;
		TextView tv_desc3, tv_newprice3, tv_oldprice3, tv_qugouwu3;
		ImageView img_image1, img_image2, img_image3;
	}

	/**
	 * Reports one cell more than the brand count. The extra last cell is the "more" button, so
	 * before data arrives the grid still has one blank cell.
	 */
	private class GvSixAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listgvSix.size() + 1;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderGv viewHolderGv = null;
			View view = convertView;
			if (convertView == null) {
				viewHolderGv = new ViewHolderGv();
				view = getLayoutInflater().inflate(
						R.layout.header_pinpai_gv_item, null);
				viewHolderGv.relativeLayout1 = view.findViewById(R.id.relativeLayout1);
				viewHolderGv.img_top = (ImageView) view
						.findViewById(R.id.imageView1);
				viewHolderGv.tv_top = (TextView) view
						.findViewById(R.id.tvTitle);
				viewHolderGv.img_more = (ImageView) view
						.findViewById(R.id.imageView2);
				viewHolderGv.img_retract = (ImageView) view
						.findViewById(R.id.ivMain);
				view.setTag(viewHolderGv);
			} else {
				viewHolderGv = (ViewHolderGv) view.getTag();
				imageLoader.clearMemoryCache();
			}
			// Until "top" data has been parsed, the cell is returned as inflated, with no brand or
			// button bound.
			if (isSixData) {
				viewHolderGv.relativeLayout1.setVisibility(View.VISIBLE);
				viewHolderGv.img_top.setVisibility(View.VISIBLE);
				viewHolderGv.tv_top.setVisibility(View.VISIBLE);
				// Positions 0 to size-1 bind a brand name and image; position size is the button
				// cell.
				if (position >= 0 && position <= listgvSix.size() - 1) {
					PinPaiTop pinPai = listgvSix.get(position);
					viewHolderGv.tv_top.setText(pinPai.brand);
					imageLoader.displayImage(pinPai.brandImage,
							viewHolderGv.img_top, options, null);
				} else if (position == listgvSix.size()) {
					// The "more" button swaps the grids: the short grid is hidden and the full
					// grid shown.
					viewHolderGv.img_more.setVisibility(View.VISIBLE);
					viewHolderGv.img_more.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							gridViewSix.setVisibility(View.GONE);
							gridViewAll.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			return view;
		}

	}

	private class ViewHolderGv {
		ImageView img_top, img_more, img_retract;
		View relativeLayout1;
		TextView tv_top;
	}

	/**
	 * Opens BrandContentActiviy for the tapped brand, passing the brand's id under the key
	 * "storeContentUrl".
	 */
	private class GvSixItemListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the extra last cell is the "more" button, not a brand
			if (position >= listgvSix.size())
				return;

			PinPaiTop myData = listgvSix.get(position);
			Intent intent = new Intent(PinpaiActivity.this,
					BrandContentActiviy.class);
			intent.putExtra("storeContentUrl", myData.id);
			startActivity(intent);
		}
	}

	/**
	 * Same layout and cell scheme as GvSixAdapter over listgvAll, with a "retract" button as the
	 * extra last cell instead of "more".
	 */
	private class GvAllAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listgvAll.size() + 1;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderGv viewHolderGv = null;
			View view = convertView;
			if (convertView == null) {
				viewHolderGv = new ViewHolderGv();
				view = getLayoutInflater().inflate(
						R.layout.header_pinpai_gv_item, null);
				viewHolderGv.relativeLayout1 = view.findViewById(R.id.relativeLayout1);
				viewHolderGv.img_top = (ImageView) view
						.findViewById(R.id.imageView1);
				viewHolderGv.tv_top = (TextView) view
						.findViewById(R.id.tvTitle);
				viewHolderGv.img_more = (ImageView) view
						.findViewById(R.id.imageView2);
				viewHolderGv.img_retract = (ImageView) view
						.findViewById(R.id.ivMain);
				view.setTag(viewHolderGv);
			} else {
				viewHolderGv = (ViewHolderGv) view.getTag();
				imageLoader.clearMemoryCache();
			}
			if (isAllData) {
				viewHolderGv.relativeLayout1.setVisibility(View.VISIBLE);
				viewHolderGv.img_top.setVisibility(View.VISIBLE);
				viewHolderGv.tv_top.setVisibility(View.VISIBLE);
				if (position >= 0 && position <= listgvAll.size() - 1) {
					PinPaiTop pinPai = listgvAll.get(position);
					viewHolderGv.tv_top.setText(pinPai.brand);
					imageLoader.displayImage(pinPai.brandImage,
							viewHolderGv.img_top, options, null);
				} else if (position == listgvAll.size()) {
					// The button cell hides the brand image and title and shows only the retract
					// image, which swaps back to the short grid.
					viewHolderGv.img_top.setVisibility(View.GONE);
					viewHolderGv.tv_top.setVisibility(View.GONE);
					viewHolderGv.img_retract.setVisibility(View.VISIBLE);
					viewHolderGv.img_retract.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							gridViewSix.setVisibility(View.VISIBLE);
							gridViewAll.setVisibility(View.GONE);
						}
					});
				}
			}
			return view;
		}
	}

	/**
	 * Same as GvSixItemListener but reads listgvAll, so it can open any brand of the full grid.
	 */
	private class GvAllItemListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the extra last cell is the "retract" button, not a brand
			if (position >= listgvAll.size())
				return;

			PinPaiTop myData = listgvAll.get(position);
			Intent intent = new Intent(PinpaiActivity.this,
					BrandContentActiviy.class);
			intent.putExtra("storeContentUrl", myData.id);
			startActivity(intent);

		}
	}

	// 网络连接
	private class FileAsynctask extends AbstractAsyncTask {

		/**
		 * Marks a load as running, which blocks onFooterRefresh, and shows the progress bar when
		 * it exists.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoading = true;
			if (pro_load != null)
				pro_load.setVisibility(View.VISIBLE);
		}

		/**
		 * Posts to params[0], adding an "auth" pair only when the user is logged in and the stored
		 * auth is not empty. Protocol and IO errors are printed and give null, which onPostExecute
		 * treats as a failed load.
		 */
		@Override
		protected String doInBackground(String... params) {
			ArrayList<BasicNameValuePair> lsParam = new ArrayList<BasicNameValuePair>();
			if (UILApplication.Userinfo.getBoolean("isLogin", false)) {
				String auth = UILApplication.Userinfo.getString("auth", "");
				if (!"".equals(auth)) {
					lsParam.add(new BasicNameValuePair("auth", auth));
				}
			}
			try {
				return NetUtil.getResponseForPost(params[0],lsParam);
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
			if (pro_load != null)
				pro_load.setVisibility(View.GONE);
			super.onPostExecute(result);
			// A null or empty response shows the retry button. Tapping it reruns initGvAsynctask
			// with the current mPageNum, so a failed page 3 is fetched again as page 3.
			if (result != null && !"".equals(result)) {
			} else {
				// 加载失败,显示提示按钮
				pro_load.setVisibility(View.GONE);
				img_replay.setVisibility(View.VISIBLE);
				img_replay.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						initGvAsynctask();
						pro_load.setVisibility(View.VISIBLE);
						img_replay.setVisibility(View.GONE);
					}
				});
				return;
			}
			// Only page 1 replaces the content. Later pages append to all three lists, including
			// both brand lists whenever a response carries "top".
			if (mPageNum < 2) {
				listgvSix.clear();
				listgvAll.clear();
				listlvStore.clear();
			}
			try {
				JSONObject jo = new JSONObject(result);
				JSONObject jsonObject = jo.getJSONObject("data");
				// Walks the keys of "data", so "top" and "bottom" are handled in whatever order
				// they appear; other keys are ignored.
				JSONArray names = jsonObject.names();

				for (int s = 0; s < names.length(); s++) {
					String key = (String) names.get(s);
					if ("top".equals(key)) {
						String strTop = jsonObject.getString("top");
						// getString on an array value returns its JSON text, so "top" is parsed
						// whether the server sends an array or a string holding one.
						JSONArray jsonArrayTop = new JSONArray(strTop);
						for (int i = 0; i < jsonArrayTop.length(); i++) {
							JSONObject objectTop = jsonArrayTop
									.getJSONObject(i);// 每个大括号里面的内容
							String brand = objectTop.getString("brand");
							String brandImage = objectTop
									.getString("brandImage");
							String id = objectTop.getString("id");
							PinPaiTop pinPaiTop = new PinPaiTop(brand,
									brandImage, id);
							// Indexes 0 to 4 go to the short grid, e.g. 8 brands put 5 there; the
							// next condition holds for every i, so all 8 go to the full grid.
							if (i >= 0 && i <= 4) {
								listgvSix.add(pinPaiTop);
								isSixData = true;
							}

							if (i >= 0 && i < jsonArrayTop.length()) {
								listgvAll.add(pinPaiTop);
								isAllData = true;
							}
						}
					}

					if ("bottom".equals(key)) {
						String strBottom = jsonObject.getString("bottom");
						JSONArray jsonArrayBottom = new JSONArray(strBottom);
						for (int i = 0; i < jsonArrayBottom.length(); i++) {
							JSONObject objectBottom = jsonArrayBottom
									.getJSONObject(i);// 每个大括号里面的内容

							// Defaults apply when a dataN key is missing: null text, and -1 flags,
							// which leave the product tappable because only 1 disables it.
							String store = null, saleContent = null, desc1 = null, desc2 = null, desc3 = null, image1 = null, image2 = null, image3 = null, oldprice1 = null, oldprice2 = null, oldprice3 = null, newprice1 = null, newprice2 = null, newprice3 = null, url1 = null, url2 = null, url3 = null, type1 = null, type2 = null, type3 = null, shop_type = null;
							int over1 = -1;
							int over2 = -1;
							int over3 = -1;
							int addfavorite1 = -1;
							int addfavorite2 = -1;
							int addfavorite3 = -1;
							String num_iid1 = null, num_iid2 = null, num_iid3 = null;
							Iterator<String> keys = objectBottom.keys();
							String starttime = null;
							// Each bottom element holds "data0" with store information and "data1"
							// to "data3" with the three products.
							while (keys.hasNext()) {
								String dataKey = keys.next();
								if ("data0".equals(dataKey)) {
									String dataValue = objectBottom
											.getString("data0");
									if (dataValue != null) {
										JSONObject jsonData = new JSONObject(
												dataValue);
										store = jsonData.getString("store");
										saleContent = jsonData
												.getString("saleContent");
										shop_type = jsonData
												.getString("shop_type");
										starttime = jsonData
												.getString("starttime");
									}
								}
								if ("data1".equals(dataKey)) {
									String dataValue = objectBottom
											.getString("data1");
									if (dataValue != null) {
										JSONObject jsonData = new JSONObject(
												dataValue);
										// data1 must also carry isnew, discount, shop_type and
										// isexpress; getString throws JSONException when any of
										// them is absent, ending the whole parse.
										String isnew = jsonData
												.getString("isnew");
										image1 = jsonData.getString("image");
										desc1 = jsonData.getString("desc");
										oldprice1 = jsonData
												.getString("oldprice");
										newprice1 = jsonData
												.getString("newprice");
										String discount = jsonData
												.getString("discount");
										url1 = jsonData.getString("url");
										jsonData.getString("shop_type");
										type1 = jsonData.getString("type");
										String isexpress = jsonData
												.getString("isexpress");
										num_iid1 = jsonData
												.getString("num_iid");
										// optInt gives 0 when "over" or "addfavorite" is missing
										// or not numeric.
										over1 = jsonData.optInt("over");
										addfavorite1 = jsonData
												.optInt("addfavorite");
									}
								}
								if ("data2".equals(dataKey)) {
									String dataValue = objectBottom
											.getString("data2");
									if (dataValue != null) {
										JSONObject jsonData = new JSONObject(
												dataValue);
										image2 = jsonData.getString("image");
										desc2 = jsonData.getString("desc");
										oldprice2 = jsonData
												.getString("oldprice");
										newprice2 = jsonData
												.getString("newprice");
										url2 = jsonData.getString("url");
										type2 = jsonData.getString("type");
										num_iid2 = jsonData
												.getString("num_iid");
										over2 = jsonData.optInt("over");
										addfavorite2 = jsonData
												.optInt("addfavorite");
									}
								}
								if ("data3".equals(dataKey)) {
									String dataValue = objectBottom
											.getString("data3");
									if (dataValue != null) {
										JSONObject jsonData = new JSONObject(
												dataValue);
										image3 = jsonData.getString("image");
										desc3 = jsonData.getString("desc");
										oldprice3 = jsonData
												.getString("oldprice");
										newprice3 = jsonData
												.getString("newprice");
										url3 = jsonData.getString("url");
										type3 = jsonData.getString("type");
										num_iid3 = jsonData
												.getString("num_iid");
										over3 = jsonData.optInt("over");
										addfavorite3 = jsonData
												.optInt("addfavorite");
									}
								}
							}

							// The constructor takes the text fields; the flags and item ids are
							// set on the instance afterwards.
							PinpaiBottom pinpaiBottom = new PinpaiBottom(store,
									saleContent, shop_type, starttime, image1,
									desc1, oldprice1, newprice1, url1, type1,
									image2, desc2, oldprice2, newprice2, url2,
									type2, image3, desc3, oldprice3, newprice3,
									url3, type3);
							pinpaiBottom.addfavorite1 = addfavorite1;
							pinpaiBottom.addfavorite2 = addfavorite2;
							pinpaiBottom.addfavorite3 = addfavorite3;

							pinpaiBottom.over1 = over1;
							pinpaiBottom.over2 = over2;
							pinpaiBottom.over3 = over3;
							pinpaiBottom.num_iid1 = num_iid1;
							pinpaiBottom.num_iid2 = num_iid2;
							pinpaiBottom.num_iid3 = num_iid3;

							listlvStore.add(pinpaiBottom);
						}
					}
				}
				// Refreshes both grids and the list, then hides the retry button and the progress
				// bar.
				gvSixAdapter.notifyDataSetChanged();
				gvAllAdapter.notifyDataSetChanged();
				lvAdapter.notifyDataSetChanged();
				img_replay.setVisibility(View.GONE);
				pro_load.setVisibility(View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
				// 列表可能已清空或只加了一部分，通知列表后同加载失败一样显示重试按钮
				gvSixAdapter.notifyDataSetChanged();
				gvAllAdapter.notifyDataSetChanged();
				lvAdapter.notifyDataSetChanged();
				// Calling again with null reuses the failure branch above, showing the retry
				// button.
				onPostExecute(null);
			}
		}
	}

	/**
	 * Sets the loaded bitmap immediately, with no fade or other effect.
	 */
	private final class SimpleBitmapDisplayer implements BitmapDisplayer {

		@Override
		public void display(Bitmap bitmap, ImageAware imageAware,
				LoadedFrom loadedFrom) {
			imageAware.setImageBitmap(bitmap);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the R.menu.pinpai menu and returns true so it is shown.
		getMenuInflater().inflate(R.menu.pinpai, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (true is returned) so this activity is not finished; both branches
		// switch to tab 2 through MainActivity.intentTab. Other keys keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hasPressedBack) {
				MainActivity.intentTab(2);
			} else {
				this.hasPressedBack = true;
				MainActivity.intentTab(2);
				// Clears the flag 3000 ms after the first press.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						hasPressedBack = false;
					}
				}, 3000);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 上一页还在加载，或加载失败等着点重试时，不翻页
		if (mLoading || img_replay.getVisibility() == View.VISIBLE)
			return;
		// Increments before fetching, e.g. page 1 becomes 2, so the response is appended; if that
		// load fails, a retry requests page 2 again.
		mPageNum++;
		initGvAsynctask();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Only hides the refresh indicator after 1000 ms; nothing is refetched and mPageNum is not
		// reset.
		this.mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("下拉更新");
				mPullToRefreshListView.onRefreshComplete();
			}
		}, 1000L);
	}
}
