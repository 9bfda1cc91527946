/*
 * Shows a brand's detail screen. On creation it reads a store id from the launching intent and
 * posts a request for it in the background, then parses the JSON reply into one header record and
 * a list of item records. The header record fills views inflated into the list header. The item
 * list backs the adapter, so the two ArrayLists are state shared by the task, the click handler
 * and the adapter. Tapping an item opens a web view screen with the item's index as request code,
 * and the returned result code updates that item's favourite flag; when the request yields
 * nothing, a retry view restarts it.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvitia.AbstractAsyncTask;
import com.meltanor.R;
import com.meltanor.application.UILApplication;
import com.meltanor.cons.NetUtil;
import com.meltanor.cons.PriceUtil;
import com.meltanor.mydata.BrandContentBottom;
import com.meltanor.mydata.BrandContentTop;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 品牌详情
 * 
 */
public class BrandContentActiviy extends Activity {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private MyAdapter myAdapter;
	private ProgressBar pro_load;
	private View img_replay;
	/**
	 * After a successful parse this holds exactly one record, and only index 0 is ever read.
	 */
	private ArrayList<BrandContentTop> listTop = new ArrayList<BrandContentTop>();
	/**
	 * Indices here match adapter positions and the request codes passed to startActivityForResult;
	 * the list is cleared at the start of every non-empty response.
	 */
	private ArrayList<BrandContentBottom> listBottom = new ArrayList<BrandContentBottom>();
	private TextView tv_store;
	private TextView tv_saleContent;
	private ImageView img_saleImage;
	private View headpinpai;
	/**
	 * Filled from the intent only while empty, so every retry reuses the same id.
	 */
	private String mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand_content_activiy);

		initOptions();
		initLvAsynctask();
		initTitleFinish();

		ListView listView = (ListView) findViewById(R.id.listView1);
		pro_load = (ProgressBar) findViewById(R.id.pro_load);

		img_replay = findViewById(R.id.img_replay);
		// Added as a list header, this view takes position 0 and shifts every item's ListView
		// position up by one.
		View headView = getLayoutInflater().inflate(R.layout.header_brandcontent_lv, null);
		headpinpai = headView.findViewById(R.id.headpinpai);
		tv_store = (TextView) headView.findViewById(R.id.tvTitle);
		tv_saleContent = (TextView) headView.findViewById(R.id.textView2);
		img_saleImage = (ImageView) headView.findViewById(R.id.imageView1);
		listView.addHeaderView(headView);

		myAdapter = new MyAdapter();
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new LvItemListener());

	}

	class LvItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 位置0为列表头
			if (position < 1) {
				return;
			}
			// Undoes the header offset: tapping ListView position 3 reads listBottom index 2.
			BrandContentBottom myData = listBottom.get(position - 1);
			Intent intent = new Intent(BrandContentActiviy.this, WebviewActivity.class);
			intent.putExtra("collect", myData.addfavorite);
			intent.putExtra("num_iid", myData.num_iid);
			intent.putExtra("web", myData.url);
			intent.putExtra("newprice", myData.newprice);
			intent.putExtra("type", myData.type);
			intent.putExtra("image", myData.image);

			intent.putExtra("oldprice", myData.oldprice);
			// The request code is the item index, so onActivityResult can find the row again;
			// position 3 sends code 2.
			startActivityForResult(intent, position - 1);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 当requestCode区间在[0,listBottom.size()-1]时，表示为收藏状态更新
		if (requestCode >= 0 && requestCode < listBottom.size()) {
			// Result code 1 sets the flag to 1 and -1 sets it to 0; any other code leaves it
			// unchanged, though the list is redrawn for every request code.
			if (1 == resultCode) {
				listBottom.get(requestCode).addfavorite = 1;
			} else if (-1 == resultCode) {
				listBottom.get(requestCode).addfavorite = 0;
			}
		}
		myAdapter.notifyDataSetChanged();

	}

	private void initOptions() {
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();
	}

	/**
	 * Sets the decoded bitmap directly on the target view, with no transition effect.
	 */
	private final class SimpleBitmapDisplayer implements BitmapDisplayer {
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			imageAware.setImageBitmap(bitmap);
		}
	}

	private void initTitleFinish() {
		// This is the activity layout's imageView1, not the header's view of the same id; tapping
		// it closes the screen.
		ImageView img = (ImageView) findViewById(R.id.imageView1);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initLvAsynctask() {
		// If neither the field nor the intent supplies an id, no request is made and the progress
		// bar keeps its layout state.
		if (TextUtils.isEmpty(mId)) {
			mId = getIntent().getStringExtra("storeContentUrl");
		}
		if (!TextUtils.isEmpty(mId)) {
			FileAsynctask fileAsynctask = new FileAsynctask();
			fileAsynctask.execute("https://shop-api.example/fetch/app.php?a=shop&id=" + mId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.brand_content_activiy, menu);
		return true;
	}

	private class FileAsynctask extends AbstractAsyncTask {
		@Override
		protected String doInBackground(String... params) {
			ArrayList<BasicNameValuePair> net_nvps = new ArrayList<BasicNameValuePair>();
			// The auth token is posted only when the user is logged in and the token is non-empty;
			// otherwise an empty parameter list is sent.
			if (UILApplication.Userinfo.getBoolean("isLogin", false)) {
				String auth = UILApplication.Userinfo.getString("auth", "");
				if (!"".equals(auth)) {
					net_nvps.add(new BasicNameValuePair("auth", auth));
				}
			}
			try {
				return NetUtil.getResponseForPost(params[0], net_nvps);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Both network exceptions end here, and onPostExecute treats the null as a failed
			// connection.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty reply is handled the same as null, through the retry branch below.
			if (result != null && !"".equals(result)) {
				listTop.clear();
				listBottom.clear();
				try {
					JSONObject jo = new JSONObject(result);
					JSONObject jsonObject = jo.getJSONObject("data");
					JSONObject jTop = jsonObject.getJSONObject("top");
					String brand = jTop.getString("brand");
					String brandImage = jTop.getString("brandImage");
					String saleContent = jTop.getString("saleContent");
					BrandContentTop brandContentTop = new BrandContentTop(brand, brandImage, saleContent);

					listTop.add(brandContentTop);
					// Always true here, since one record was just added.
					if (listTop.size()!=0) {
						// 顶部
						BrandContentTop myData = listTop.get(0);
						tv_store.setText(myData.brand);
						tv_saleContent.setText(myData.saleContent);
						imageLoader.displayImage(myData.brandImage, img_saleImage, options, null);

						// 底部
						String bottom = jsonObject.getString("bottom");
						JSONArray jsonArrayBottom = new JSONArray(bottom);
						for (int i = 0; i < jsonArrayBottom.length(); i++) {
							JSONObject jsonObjectBottom = jsonArrayBottom.getJSONObject(i);
							String image = jsonObjectBottom.getString("image");
							String desc = jsonObjectBottom.getString("desc");
							String oldprice = jsonObjectBottom.getString("oldprice");
							String newprice = jsonObjectBottom.getString("newprice");
							String url = jsonObjectBottom.getString("url");
							String type = jsonObjectBottom.getString("type");
							BrandContentBottom brandContentBottom = new BrandContentBottom(image, desc, oldprice, newprice, url,type);
							// optInt yields 0 when the key is absent, so such a row counts as not
							// favourited, stays enabled and hides its ivOver mark.
							brandContentBottom.addfavorite = jsonObjectBottom.optInt("addfavorite");
							brandContentBottom.over = jsonObjectBottom.optInt("over");
							// num_iid is required; if it is missing, getString throws and the
							// whole response goes to the catch path.
							brandContentBottom.num_iid = jsonObjectBottom.getString("num_iid");
							listBottom.add(brandContentBottom);
						}
						myAdapter.notifyDataSetChanged();

						img_replay.setVisibility(View.GONE);
						pro_load.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// 列表可能已清空或只加了一部分，通知列表后同链接不上一样显示重试按钮
					myAdapter.notifyDataSetChanged();
					// Passing null reuses the branch that hides the progress bar and shows the
					// retry view.
					onPostExecute(null);
				}
			} else {// 链接不上
				pro_load.setVisibility(View.GONE);
				img_replay.setVisibility(View.VISIBLE);
				img_replay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resubmits the request with the stored mId, then swaps the retry view
						// back to the progress bar.
						initLvAsynctask();
						pro_load.setVisibility(View.VISIBLE);
						img_replay.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both caches belong to the shared loader instance, so images cached for any screen are
		// dropped too.
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}

	/**
	 * Holds a row's subviews and is stored as that row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		TextView tv_desc;
		ImageView img_image;
		TextView tv_newprice;
		TextView tv_oldprice;

	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts items only; the ListView accounts for the header row itself.
			return listBottom.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null and id 0; the click handler reads listBottom directly instead of using
			// these.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			boolean enabled;
			// Rows with over == 1 are disabled, so the ListView ignores taps on them and
			// onItemClick never runs for them. The ListView strips the header offset before
			// calling this, so position indexes listBottom directly.
			if (listBottom.get(position).over == 1) {
				enabled = false;
			} else {
				enabled = super.isEnabled(position);
			}
			return enabled;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.item_brandcontent_lv, null);
				viewHolder.img_image = (ImageView) view.findViewById(R.id.imageView1);
				viewHolder.tv_desc = (TextView) view.findViewById(R.id.textView6);
				viewHolder.tv_newprice = (TextView) view.findViewById(R.id.textView8);
				viewHolder.tv_oldprice = (TextView) view.findViewById(R.id.tvPriceSmall);
				// The underline is applied only when a row is created; recycled rows keep it.
				PriceUtil.setUnderLine(viewHolder.tv_oldprice);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
				imageLoader.clearMemoryCache();
			}
			// 数据更新
			BrandContentBottom myData = listBottom.get(position);

			// Both branches are needed because a recycled row may still show the mark from its
			// previous item.
			if (1 == myData.over) {
				view.findViewById(R.id.ivOver).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.ivOver).setVisibility(View.GONE);
			}

			viewHolder.tv_desc.setText(myData.desc);
			viewHolder.tv_newprice.setText(myData.newprice);
			viewHolder.tv_oldprice.setText(myData.oldprice);
			// Makes the header's headpinpai view visible once any item row is drawn.
			headpinpai.setVisibility(View.VISIBLE);
			// The loader shows the stub image while loading and the empty or error images as
			// configured in options.
			imageLoader.displayImage(myData.image, viewHolder.img_image, options, null);

			return view;
		}

	}

}
