/*
 * A product search screen. Typing in the input box fetches keyword suggestions from the server
 * into a list overlay, and clearing the box shows the local search history instead. Running a
 * search saves the word and starts requestService on a worker thread, which replaces listgv for
 * the result grid. Reaching the last grid cell calls netSearchMore, which appends the next page.
 * Worker threads reach the UI through runOnUiThread or the dialogMsg handler. Opening a result
 * starts WebviewActivity with the item's index as request code, so onActivityResult can update
 * that item's favorite flag.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.valvitia.AbstractAsyncTask;
import com.meltanor.JsonParseUtil;
import com.meltanor.R;
import com.meltanor.application.UILApplication;
import com.meltanor.cons.NetUtil;
import com.meltanor.mydata.DataGood;
import com.meltanor.pulltorefresh.PullToRefreshView;
import com.meltanor.pulltorefresh.PullToRefreshView.OnFooterRefreshListener;
import com.meltanor.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener;
import com.meltanor.register.Loading;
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

public class SearchActivity extends Activity implements OnHeaderRefreshListener, OnFooterRefreshListener, OnClickListener {

	/**
	 * Pulling down calls onHeaderRefresh, which only ends the refresh animation. Scrolling to the
	 * last item calls netSearchMore.
	 */
	private PullToRefreshGridView mPullToRefreshGridView;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private DisplayImageOptions options;

	private ImageView img_noFind;
	private ProgressBar pro_load;
	private MyAdapter myAdapter;
	private String mKeyWord;
	private View img_replay;
	/**
	 * Page of the current search. It is reset to 1 before a new search, and incremented by
	 * netSearchMore and onFooterRefresh before their request is built.
	 */
	private int mPageNum = 1;
	/**
	 * Items shown by MyAdapter. requestService replaces them, while netSearchMore and
	 * FileAsynctask append to them. An item's index is also its request code for WebviewActivity.
	 */
	private ArrayList<DataGood> listgv = new ArrayList<DataGood>();
	private EditText mEtInput;
	private SearchListAdapter mSearchAdapter;
	private View mSearchView;
	private View mHeaderView;
	private View mFooterView;
	private SharedPreferences mSpRecord;
	/**
	 * Search history, newest first, capped at ten by saveLocalRecord and mirrored as JSON in
	 * preferences under "data".
	 */
	private ArrayList<String> mRecordWords = new ArrayList<String>();

	/**
	 * Created by search(); the request threads call cancel on it in each outcome branch.
	 */
	private Loading load;

	private View mTitlebar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initOptions();
		setContentView(R.layout.activity_search);
		// getPreferences stores the history in a file private to this activity.
		mSpRecord = getPreferences(MODE_PRIVATE);
		// Runs before the history adapter is filled below, so saved words show as soon as the
		// screen opens.
		getLocalRecord();
		initTitleFinish();

		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		GridView mGridView = mPullToRefreshGridView.getRefreshableView();
		mPullToRefreshGridView.setOnRefreshListener(new OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// The view argument is unused by onHeaderRefresh, so null is passed.
				onHeaderRefresh(null);
			}
		});
		mPullToRefreshGridView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				netSearchMore();
			}
		});

		pro_load = (ProgressBar) findViewById(R.id.pro_load);
		img_replay = findViewById(R.id.img_replay);

		mEtInput = (EditText) findViewById(R.id.editText1);
		// Tapping the input box opens the history/suggestion overlay through onClick.
		mEtInput.setOnClickListener(this);
		mSearchView = findViewById(R.id.laySearch);
		ListView searchListView = (ListView) findViewById(R.id.lvSearch);
		mSearchAdapter = new SearchListAdapter();

		mHeaderView = findViewById(R.id.laySearchHistory);
		mFooterView = findViewById(R.id.laySearchClear);
		View btnClear = findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null key clears the history and writes an empty JSON array to preferences.
				saveLocalRecord(null);

				if (mRecordWords.size() == 0) {
					mHeaderView.setVisibility(View.GONE);
					mFooterView.setVisibility(View.GONE);
				} else {
					mHeaderView.setVisibility(View.VISIBLE);
					mFooterView.setVisibility(View.VISIBLE);
				}

				mSearchAdapter.refreshData(mRecordWords);
			}
		});
		searchListView.setOnItemClickListener(mSearchAdapter);
		searchListView.setAdapter(mSearchAdapter);

		// The "history" header and the "clear" footer are shown only when there are saved words.
		if (mRecordWords.size() == 0) {
			mHeaderView.setVisibility(View.GONE);
			mFooterView.setVisibility(View.GONE);
		} else {
			mHeaderView.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
		}
		mSearchAdapter.refreshData(mRecordWords);

		mTitlebar = findViewById(R.id.layTitlebar);
		mEtInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text brings back the saved history; any other text asks the server for
				// suggestions.
				String word = mEtInput.getText().toString().trim();
				if (TextUtils.isEmpty(word)) {
					getLocalRecord();
					// The history refresh is posted on the UI thread and runs 100 ms after the
					// text change.
					mHeaderView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mSearchAdapter.refreshData(mRecordWords);
							if (mRecordWords.size() == 0) {
								mHeaderView.setVisibility(View.GONE);
								mFooterView.setVisibility(View.GONE);
							} else {
								mHeaderView.setVisibility(View.VISIBLE);
								mFooterView.setVisibility(View.VISIBLE);
							}
						}
					}, 100);
				} else {
					// Each edit with non-empty text starts a new suggestion task. The header and
					// footer are hidden because the list now holds suggestions rather than
					// history.
					postGetKeys();
					mHeaderView.setVisibility(View.GONE);
					mFooterView.setVisibility(View.GONE);
				}
			}
		});

		TextView img_search = (TextView) findViewById(R.id.ivMain);
		img_noFind = (ImageView) findViewById(R.id.imageView4);

		myAdapter = new MyAdapter();
		mGridView.setAdapter(myAdapter);
		mGridView.setOnItemClickListener(new GvItemListener());
		img_search.setOnClickListener(this);
	}

	/**
	 * When nothing is stored, the empty default leaves mRecordWords unchanged. Gson is given the
	 * raw ArrayList class, so a JSON array of strings comes back as a list of Strings.
	 */
	private void getLocalRecord() {
		String json = mSpRecord.getString("data", "");
		if (!"".equals(json)) {
			Gson gson = new Gson();
			ArrayList<String> list = gson.fromJson(json, ArrayList.class);
			mRecordWords.clear();
			mRecordWords.addAll(list);
		}
	}

	/**
	 * Moves key to the front of the history and persists it. For example, with ten words [a..j]
	 * and key "c", the last word "j" is dropped first, then "c" is removed and re-inserted at the
	 * front, giving nine words [c,a,b,d..i]. A new key with ten stored words drops "j" and keeps
	 * the count at ten.
	 */
	private void saveLocalRecord(String key) {
		if (key == null) {
			mRecordWords.clear();
		} else {
			int size = mRecordWords.size();
			if (size >= 10) {
				mRecordWords.remove(size - 1);
			}
			if (mRecordWords.contains(key)) {
				mRecordWords.remove(key);
			}
			mRecordWords.add(0, key);
		}
		Gson gson = new Gson();
		String json = gson.toJson(mRecordWords);
		// commit() writes to preferences synchronously on the calling thread.
		mSpRecord.edit().putString("data", json).commit();
	}

	// requestCode is the position of the opened item in listgv
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int size = listgv.size();
		// The range check ignores request codes that are not indices of the current list. Result 1
		// marks the item as a favorite, -1 clears the flag, and any other result leaves it
		// unchanged.
		if (requestCode >= 0 && requestCode < size) {
			if (1 == resultCode) {
				listgv.get(requestCode).addfavorite = resultCode;
			} else if (-1 == resultCode) {
				listgv.get(requestCode).addfavorite = 0;
			}
		}
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * The title-bar back image closes the activity.
	 */
	private void initTitleFinish() {
		ImageView img = (ImageView) findViewById(R.id.imageView1);
		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Shows placeholder images while loading, for an empty URI and on failure. Images are cached
	 * in memory and on disk, Exif orientation is applied, and bitmaps are set directly through
	 * SimpleBitmapDisplayer.
	 */
	private void initOptions() {
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();
	}

	/**
	 * Does nothing when there is no keyword. The URL is the fixed address with the keyword and the
	 * "&page=" value appended. This is the retry path of FileAsynctask.
	 */
	private void initGvAsynctask() {
		if (!TextUtils.isEmpty(mKeyWord)) {
			pro_load.setVisibility(View.VISIBLE);
			FileAsynctask fileAsynctask = new FileAsynctask();
			fileAsynctask.execute("https://shop.example/fetch/app.php" + mKeyWord + "&page=" + mPageNum);
		}

	}

	/**
	 * Passes the tapped item's fields to WebviewActivity. The position is the request code, so
	 * onActivityResult can find the item again.
	 */
	private class GvItemListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DataGood myData = listgv.get(position);
			Intent intent = new Intent(SearchActivity.this, WebviewActivity.class);
			intent.putExtra("collect", myData.addfavorite);
			intent.putExtra("num_iid", myData.num_iid);
			intent.putExtra("web", myData.url);
			intent.putExtra("newprice", myData.newprice);
			intent.putExtra("type", myData.type);
			intent.putExtra("image", myData.image);
			intent.putExtra("oldprice", myData.oldprice);
			startActivityForResult(intent, position);
		}
	}

	/**
	 * POSTs to the URL in params[0], adding "auth" only when the user is logged in with a
	 * non-empty token. It returns the response body, or null after a protocol or IO error.
	 */
	private class FileAsynctask extends AbstractAsyncTask {

		@Override
		protected String doInBackground(String... params) {

			ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

			if (UILApplication.Userinfo.getBoolean("isLogin", false)) {
				String auth = UILApplication.Userinfo.getString("auth", "");
				if (!"".equals(auth)) {
					list.add(new BasicNameValuePair("auth", auth));
				}
			}

			try {
				return NetUtil.getResponseForPost(params[0], list);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A code of 0 shows a no-results toast; any other code parses the goods and appends
			// them. A missing "code" or "content" key throws JSONException and skips all the view
			// updates below.
			if (result != null && !"".equals(result)) {
				JSONObject jsonObjectS;
				try {
					jsonObjectS = new JSONObject(result);
					int code = jsonObjectS.getInt("code");
					jsonObjectS.getString("content");

					if (code == 0) {
						Toast.makeText(SearchActivity.this, "没有找到您想要的内容哦！", Toast.LENGTH_SHORT).show();
					} else {
						ArrayList<DataGood> list = JsonParseUtil.parseGoodsList(result);
						listgv.addAll(list);
					}
					myAdapter.notifyDataSetChanged();
					img_replay.setVisibility(View.GONE);
					pro_load.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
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
			}
		}

	}

	/**
	 * Renders listgv into the grid. getItem and getItemId return placeholders (null and 0).
	 */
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
		public boolean isEnabled(int position) {
			// Items with over == 1 are disabled, so grid clicks on them are ignored; getView shows
			// ivOver for them.
			if (1 == listgv.get(position).over) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.universal_gv_item, null);
				viewHolder.img_image = (ImageView) convertView.findViewById(R.id.imageView1);
				viewHolder.img_isnew = (ImageView) convertView.findViewById(R.id.imageView2);
				viewHolder.tv_desc = (TextView) convertView.findViewById(R.id.tvTitle);
				viewHolder.tv_oldprice = (TextView) convertView.findViewById(R.id.textView10);
				viewHolder.tv_leftnewprice = (TextView) convertView.findViewById(R.id.textView5);
				viewHolder.tv_rightnewprice = (TextView) convertView.findViewById(R.id.textView6);
				viewHolder.tv_discount = (TextView) convertView.findViewById(R.id.tvPriceBig);
				viewHolder.tv_isexpress = (TextView) convertView.findViewById(R.id.textView12);
				viewHolder.tv_qugouwu = (TextView) convertView.findViewById(R.id.tvPriceSmall);
				viewHolder.ivOver = convertView.findViewById(R.id.ivOver);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				// Each time a row is recycled, the whole in-memory image cache is cleared, so
				// images must come back from the disk cache or the network.
				imageLoader.clearMemoryCache();
			}

			DataGood myData = listgv.get(position);

			if ("true".equals(myData.isnew)) {
				viewHolder.img_isnew.setVisibility(View.VISIBLE);
			} else {
				viewHolder.img_isnew.setVisibility(View.GONE);
			}

			if ("1".equals(myData.isexpress)) {
				viewHolder.tv_isexpress.setText("包邮");
			} else {
				viewHolder.tv_isexpress.setText("不包邮");
			}

			if (1 == myData.over) {
				viewHolder.ivOver.setVisibility(View.VISIBLE);
			} else {
				viewHolder.ivOver.setVisibility(View.GONE);
			}

			if ("C".equals(myData.shop_type)) {
				viewHolder.tv_qugouwu.setText("去淘宝抢购");
			} else {
				viewHolder.tv_qugouwu.setText("去天猫抢购");
			}

			viewHolder.tv_desc.setText(myData.desc);
			viewHolder.tv_oldprice.setText(myData.oldprice);

			viewHolder.tv_discount.setText(myData.discount);
			// The price is split at the decimal point into a large integer part and a fractional
			// part, e.g. "12.50" becomes "12" and ".50". A price without a dot has no split[1].
			String[] split = myData.newprice.split("\\.");
			viewHolder.tv_leftnewprice.setText(split[0]);
			viewHolder.tv_rightnewprice.setText("." + split[1]);

			imageLoader.displayImage(myData.image, viewHolder.img_image, options, null);

			return convertView;
		}

	}

	/**
	 * Shared by both adapters; SearchListAdapter uses only tv_desc.
	 */
	private class ViewHolder {
		ImageView img_image;
		ImageView img_isnew;
		TextView tv_desc;
		TextView tv_oldprice;
		TextView tv_leftnewprice;
		TextView tv_rightnewprice;
		TextView tv_isexpress;
		TextView tv_qugouwu;
		TextView tv_discount;
		View item_bottom;
		public View ivOver;

	}

	/**
	 * Sets the bitmap at once, with no display animation.
	 */
	private final class SimpleBitmapDisplayer implements BitmapDisplayer {
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			imageAware.setImageBitmap(bitmap);
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread. It hides the spinner and
	 * shows msg.obj in an alert with a single button that only closes it. Any exception from
	 * building or showing the dialog is caught and printed.
	 */
	private Handler dialogMsg = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pro_load.setVisibility(View.GONE);
			try {
				new AlertDialog.Builder(SearchActivity.this).setTitle("提示").setMessage("\n" + (String) msg.obj + "\n")
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Lets the worker threads hand an error text to a handler without touching views.
	 */
	private void sendMsg(String msgStr, Handler handler) {
		Message msg = new Message();
		msg.obj = msgStr;
		handler.sendMessage(msg);
	}

	/**
	 * Increments the page and calls requestService, which replaces listgv rather than appending to
	 * it.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPageNum++;
		requestService();

	}

	/**
	 * Does not reload anything; it only ends the pull-to-refresh animation after 1000 ms.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshGridView.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("下拉更新");
				mPullToRefreshGridView.onRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivMain:
			// The search button always starts again from page 1.
			mPageNum = 1;
			search();
			break;
		case R.id.editText1:
			showSearchView();
			break;
		case R.id.laySearch:
			hideSearchView();
			break;
		default:
			break;
		}
	}

	private void showSearchView() {
		if (mSearchView.getVisibility() == View.GONE) {
			mSearchView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the overlay, then the soft keyboard, using the window token of the currently focused
	 * view.
	 */
	private void hideSearchView() {
		if (mSearchView.getVisibility() == View.VISIBLE) {
			mSearchView.setVisibility(View.GONE);
		}

		InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * The saved word is the untrimmed text, while requestService trims the text again on its own
	 * thread. Empty text only shows a toast.
	 */
	private void search() {
		hideSearchView();
		mKeyWord = mEtInput.getText().toString();
		if (!"".equals(mKeyWord) && mKeyWord != null) {
			saveLocalRecord(mKeyWord);
			load = new Loading(SearchActivity.this, "");
			img_noFind.setVisibility(View.GONE);
			pro_load.setVisibility(View.VISIBLE);
			requestService();
		} else {
			Toast.makeText(SearchActivity.this, "搜索内容不能为空！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On a worker thread, GETs goods with a=get_goods, kw and page, then replaces listgv on the UI
	 * thread. An empty list clears the grid and shows the not-found image. A null or empty body,
	 * or any exception, sends a network-failure text to dialogMsg, and a JSONException sends a
	 * separate error-code text. load is cancelled in every branch.
	 */
	private void requestService() {
		try {
			Thread thread = new Thread() {
				public void run() {

					String urls = "http://shop.example/fetch/app.php";
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					// Re-reads and trims the input on the worker thread, overwriting mKeyWord.
					mKeyWord = mEtInput.getText().toString().trim();
					params.add(new BasicNameValuePair("a", "get_goods"));
					params.add(new BasicNameValuePair("kw", mKeyWord));
					params.add(new BasicNameValuePair("page", String.valueOf(mPageNum)));
					try {
						String result = NetUtil.getResponseForGet(urls, params);
						Log.e("searchActivity", "result=" + result);
						if (result != null && !"".equals(result)) {
							ArrayList<DataGood> list = JsonParseUtil.parseGoodsList(result);
							// list is effectively final, so the Runnable below can capture it.
							final int size = list.size();
							if (size == 0) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										listgv.clear();
										myAdapter.notifyDataSetChanged();
										img_noFind.setVisibility(View.VISIBLE);
										pro_load.setVisibility(View.GONE);
									}
								});
							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										listgv.clear();
										listgv.addAll(list);
										myAdapter.notifyDataSetChanged();
										img_noFind.setVisibility(View.GONE);
										img_replay.setVisibility(View.GONE);
										pro_load.setVisibility(View.GONE);
									}
								});

							}
							load.cancel();
						} else {
							sendMsg("加载失败，请检查网络", dialogMsg);
							load.cancel();
						}
					} catch (JSONException e) {
						sendMsg("错误代码：101 \n请联系管理员", dialogMsg);
						load.cancel();
					} catch (Exception e) {
						e.printStackTrace();
						sendMsg("加载失败，请检查网络", dialogMsg);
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
	 * The page is incremented on the UI thread and captured as a string, so later changes to
	 * mPageNum do not affect this request. An empty page shows a toast and leaves mPageNum
	 * incremented; a non-empty page is appended to listgv.
	 */
	private void netSearchMore() {
		pro_load.setVisibility(View.VISIBLE);
		final String page = String.valueOf(++mPageNum);
		try {
			Thread thread = new Thread() {
				public void run() {
					String urls = "http://shop.example/fetch/app.php";
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					mKeyWord = mEtInput.getText().toString().trim();
					params.add(new BasicNameValuePair("a", "get_goods"));
					params.add(new BasicNameValuePair("kw", mKeyWord));
					params.add(new BasicNameValuePair("page", page));
					try {
						String result = NetUtil.getResponseForGet(urls, params);
						Log.e("searchActivity", "result=" + result);
						if (result != null && !"".equals(result)) {
							ArrayList<DataGood> list = JsonParseUtil.parseGoodsList(result);
							int size = list.size();
							if (size == 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(SearchActivity.this, "没有更多", Toast.LENGTH_SHORT).show();
										pro_load.setVisibility(View.GONE);
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listgv.addAll(list);
										myAdapter.notifyDataSetChanged();
										img_noFind.setVisibility(View.GONE);
										img_replay.setVisibility(View.GONE);
										pro_load.setVisibility(View.GONE);
									}
								});
							}
							load.cancel();
						} else {
							sendMsg("加载失败，请检查网络", dialogMsg);
							load.cancel();
						}
					} catch (JSONException e) {
						sendMsg("错误代码：101 \n请联系管理员", dialogMsg);
						load.cancel();
					} catch (Exception e) {
						e.printStackTrace();
						sendMsg("加载失败，请检查网络", dialogMsg);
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
	 * Holds its own copy of the words shown, either history or suggestions, and also handles taps
	 * on them.
	 */
	private class SearchListAdapter extends BaseAdapter implements OnItemClickListener {

		private ArrayList<String> list = new ArrayList<String>();

		@Override
		public int getCount() {
			return list.size();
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.search_activity_list_item, null);
				holder = new ViewHolder();
				holder.tv_desc = (TextView) convertView.findViewById(R.id.tvWord);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_desc.setText(list.get(position));
			return convertView;
		}

		/**
		 * A null result clears the list; postGetKeys passes null after a network or JSON error.
		 */
		public void refreshData(ArrayList<String> result) {
			list.clear();
			if (result != null) {
				list.addAll(result);
			}
			notifyDataSetChanged();
		}

		/**
		 * Setting the text fires afterTextChanged, which also starts a suggestion fetch, before
		 * the search at page 1 runs.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mEtInput.setText(list.get(position));
			mPageNum = 1;
			search();
		}

		public ArrayList<String> getData() {
			return list;
		}

	}

	/**
	 * POSTs kw to the keywords endpoint and reads "data" as a comma-separated string. For example,
	 * "a,b" gives [a, b], "a" gives [a], and an empty or missing value gives an empty list.
	 */
	private void postGetKeys() {
		AsyncTask<String, Void, ArrayList<String>> task = new AsyncTask<String, Void, ArrayList<String>>() {

			@Override
			protected ArrayList<String> doInBackground(String... params) {
				String url = params[0];
				// Stays null when the text was cleared before the task ran; the request then
				// carries no kw.
				ArrayList<BasicNameValuePair> postParams = null;
				String word = mEtInput.getText().toString().trim();
				if (!TextUtils.isEmpty(word)) {
					postParams = new ArrayList<BasicNameValuePair>();
					postParams.add(new BasicNameValuePair("kw", word));
				}
				try {
					String json = NetUtil.getResponseForPost(url, postParams);
					Log.e("serach view ", json);
					JSONObject jsonObject = new JSONObject(json);
					ArrayList<String> list = new ArrayList<String>();
					String strKeys = jsonObject.optString("data");
					if (!TextUtils.isEmpty(strKeys)) {
						if (strKeys.contains(",")) {
							String[] strings = strKeys.split(",");
							for (String string : strings) {
								list.add(string);
							}
						} else {
							list.add(strKeys);
						}
					}
					return list;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(ArrayList<String> result) {
				super.onPostExecute(result);
				mSearchAdapter.refreshData(result);
			};
		};
		// Each call starts a new task, and onPostExecute refreshes the overlay with whatever
		// result finishes.
		task.execute("http://shop.example/fetch/app.php?a=keywords");
	}

	/**
	 * ImageLoader is a process-wide singleton, so clearing its memory and disk caches also affects
	 * every other screen that uses it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}

	/**
	 * With the overlay open, Back closes the overlay and keyboard instead of the activity.
	 */
	@Override
	public void onBackPressed() {
		if (mSearchView.getVisibility() == View.VISIBLE) {
			hideSearchView();
		} else {
			super.onBackPressed();
		}
	}
}
