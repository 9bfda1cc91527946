/*
 * Builds the home tab: a pull-to-refresh list whose header holds an auto-scrolling banner
 * ViewPager and two promotion images, and whose rows each show two goods side by side.
 * onCreateView wires the views and starts FileAsynctask, which POSTs the page URL, parses the data
 * object's top1, top2 and bottom arrays into listTop1, listTop2 and listBottom, then refreshes
 * both adapters. Reaching the last row raises mPageNum and fetches again, appending to the same
 * lists. A single-thread scheduler advances currentItem every four seconds and hands the page
 * change to handler, while swipes write currentItem back through MyPageChangeListener. Taps open
 * category lists, search, scanning, login, collections or web pages; goods pages are started for a
 * result keyed by the item's index, so the favourite flag can be updated on return.
 */
package com.meltanor.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valvitia.AbstractAsyncTask;
import com.lrucache.image.ImageCache;
import com.lrucache.image.ImageWorker;
import com.lrucache.image.Utils;
import com.meltanor.R;
import com.meltanor.activity.linghongbao.LingHongBaoActivity;
import com.meltanor.activity.menud.UniversalGoodsListctivity;
import com.meltanor.activity.tab.BannerContentActivity;
import com.meltanor.activity.tab.CollectActivity;
import com.meltanor.activity.tab.LoginActivity;
import com.meltanor.activity.tab.MainActivity;
import com.meltanor.activity.tab.SearchActivity;
import com.meltanor.application.UILApplication;
import com.meltanor.cons.NetUtil;
import com.meltanor.cons.PriceUtil;
import com.meltanor.mydata.LamaBottom;
import com.meltanor.mydata.LamaTop1;
import com.meltanor.mydata.LamaTop2;
import com.meltanor.myzxing.CaptureActivity;
import com.meltanor.pulltorefresh.PullToRefreshView;
import com.meltanor.webviewcontent.WebViewInnerBrowseActivity;
import com.meltanor.webviewcontent.WebViewTaoBaoActivity;
import com.meltanor.webviewcontent.WebviewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页的GridView页签
 *
 */
public class BannerFragment extends Fragment implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {
    /**
     * List that hosts headView as its header and LvAdapter rows; its pull and last-item callbacks
     * drive onHeaderRefresh and onFooterRefresh.
     */
    private PullToRefreshListView mPullToRefreshListView;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Banner entries from the data.top1 array; MyPagerAdapter shows one page per entry plus a
	 * trailing fixed page, and the dot hiding in onPostExecute depends on this size.
	 */
	private ArrayList<LamaTop1> listTop1 = new ArrayList<LamaTop1>();
	/**
	 * Entries from data.top2; index 0 feeds mImg_left and index 1 feeds mImg_right, both for the
	 * image and for the link opened on tap.
	 */
	private ArrayList<LamaTop2> listTop2 = new ArrayList<LamaTop2>();
	/**
	 * Goods from data.bottom, shown two per row; an item's index here is the request code its
	 * detail page is started with, which onActivityResult uses to find it again.
	 */
	private ArrayList<LamaBottom> listBottom = new ArrayList<LamaBottom>();
	/**
	 * Page number appended to the fetch URL; starts at 1 and is raised by onFooterRefresh before
	 * each further fetch.
	 */
	private int mPageNum = 1;
	private LvAdapter lvAdapter;
	private ProgressBar pro_load;
	private View img_replay;
	private View headView;
	private ImageView mImg_left;
	private ImageView mImg_right;
	/**
	 * Built by initOptions: plain display through SimpleBitmapDisplayer.
	 */
	private DisplayImageOptions options;
	/**
	 * Built by initOptionHasCicle with rounded corners; used for the two top2 images.
	 */
	private DisplayImageOptions option;
	private ImageView[] tips;
	
	private View headLama;
	private View linearLayout4;
	/**
	 * Tracks whether linearLayout4 is shown; starts false, so the first tap on imageView14 makes
	 * it visible.
	 */
	boolean isopen;
	
	/**
	 * Loads banner images for MyPagerAdapter using the cache settings registered under TAG in
	 * initLruCache.
	 */
	private ImageWorker mImageWorker;
	private ViewGroup group;
/**
 	 * 使用ViewPager实现banner滚轮效果
 	 */
	private List<ImageView> imageViews;//滚动的图片视图
	/**
	 * Holds the five fixed dot views v_dot0 to v_dot4 from the header; banner positions beyond
	 * index 4 have no dot.
	 */
	private List<View> dots; // 图片标题正文的那些点
	
	/**
	 * Four stub drawables; initBanner makes one CENTER_CROP ImageView for each.
	 */
	private int[] imageResId = {//滚动的图片数组
			R.drawable.ic_stub,
			R.drawable.ic_stub,
			R.drawable.ic_stub,
			R.drawable.ic_stub,
		};
	
	private ViewPager viewPager;
	private MyPagerAdapter myPagerAdapter;
	/**
	 * Single-thread scheduler that runs ScrollTask; created in initBanner and shut down in
	 * onDestroyView.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	private ImageView imageView;
	/**
	 * Banner page to show next; written by ScrollTask on the scheduler thread and by
	 * MyPageChangeListener on swipes, both while holding viewPager's lock.
	 */
	private int currentItem  = 0;
	private static final String TAG = "ImageHead";
	
	/**
	 * Runs every four seconds on the scheduler thread: advances currentItem by one, wrapping at
	 * the adapter count, then posts an empty message so handler moves the pager on its own looper
	 * thread instead of touching the view from here. With three top1 entries the count is 4, so
	 * currentItem goes 0, 1, 2, 3, 0.
	 */
	private class ScrollTask implements Runnable{
		public void run() {
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				currentItem = (currentItem+1)%myPagerAdapter.getCount();
				handler.obtainMessage().sendToTarget();
				
			}
		}
	}
	
	 /**
	  * Order matters here: fb, mImageWorker and both option sets must exist before any adapter is
	  * bound, because getView uses fb and instantiateItem uses mImageWorker. The fetch starts
	  * before the views are looked up, so its first callback may find pro_load still null. The
	  * header is added before setAdapter, and initBanner runs after the header is inflated because
	  * it looks up the pager and the dots inside it.
	  */
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		 fb = FinalBitmap.create(getActivity());
			fb.configLoadingImage(R.drawable.ic_stub);
			initLruCache();
			initOptions();
			initOptionHasCicle();
			initGvAsynctask();
			View view = inflater.inflate(R.layout.fragment_banner, container, false);
			view.findViewById(R.id.ivTop).setOnClickListener(this);
			view.findViewById(R.id.ivCollect).setOnClickListener(this);
			
			pro_load = (ProgressBar) view.findViewById(R.id.pro_load);
			img_replay = view.findViewById(R.id.img_replay);
			Button ibSearch = (Button) view.findViewById(R.id.ibSearch);
			ibSearch.setOnClickListener(this);
			ImageView img_scanning = (ImageView) view.findViewById(R.id.img_scanning);
			img_scanning.setOnClickListener(this);
			mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
			ListView listView2 = mPullToRefreshListView.getRefreshableView();
			// Inflated without a parent; it becomes the list header at addHeaderView below.
			headView = getActivity().getLayoutInflater().inflate(R.layout.lama_header, null);
			/**
			 * viewGroupLama 图片的点
			 */
			group = (ViewGroup) headView.findViewById(R.id.viewGroup);//多少个图片 有多少个点
			// 该任务只创建，不执行
			AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					tips = new ImageView[listTop1.size()];
					for(int i=0; i<tips.length; i++){//多少个图片 有多少个点
						ImageView imageView = new ImageView(getActivity());
						imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
						tips[i] = imageView;
						if(i == 0){
							tips[i].setBackgroundResource(R.drawable.dot_focused);
						}else{
							tips[i].setBackgroundResource(R.drawable.dot_normal);
						}
						group.addView(imageView);//多少个点 添加到窗口
					}
					return null;
				}
			};
			
			headLama = headView.findViewById(R.id.headLama);
			listView2.addHeaderView(headView);
			lvAdapter = new LvAdapter();
			listView2.setAdapter(lvAdapter);
			initContentTop(view);
			initBanner(headView);
			
			
			// Any pull state change calls onHeaderRefresh, which only closes the refresh indicator
			// two seconds later and does not reload data.
			mPullToRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
	
				@Override
				public void onPullEvent(PullToRefreshBase<ListView> refreshView,
						PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
					onHeaderRefresh(null);
				}
			});
			// Reaching the last row loads the next page through onFooterRefresh; each callback
			// starts another request.
			mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

				@Override
				public void onLastItemVisible() {
					onFooterRefresh(null);
				}
			});
			return view;
		}

	/**
	 * Stops the scheduler so ScrollTask no longer posts page changes to a pager whose view is
	 * gone; initBanner makes a new executor when the view is created again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(scheduledExecutorService!=null)
			scheduledExecutorService.shutdown();
	}

	 /**
	  * 实例化一个ImageLoader的LruCache, 图片滚动图
	  */
	  private void initLruCache()
	    {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
			cacheParams.loadingResId = R.drawable.empty_photo;
	        // Half of getMemoryClass megabytes, in bytes: if it returns 64, the size is 1024 *
	        // 1024 * 64 / 2 = 33,554,432.
	        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 2;

	        // The ImageWorker takes care of loading images into our ImageView children asynchronously
	        mImageWorker = ImageWorker.newInstance(getActivity());
			// Registers these parameters under TAG; the same worker later loads banner images in
			// MyPagerAdapter.instantiateItem.
			mImageWorker.addParams(TAG,cacheParams);
	     }
	  
	 /**
	  * 初始化banner的ViewPager和自动滚动
	  * @param headView 
	  */
	 private void initBanner(View headView) {
		 // imageViews gets one view per entry in imageResId; the pager pages themselves are built
		 // by MyPagerAdapter from listTop1.
		 imageViews = new ArrayList<ImageView>();
			for(int i=0; i<imageResId.length; i++){
				imageView = new ImageView(getActivity());
				imageView.setImageResource(imageResId[i]);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageViews.add(imageView);
			}
			// The dot list is fixed at five views however many banner pages arrive; onPostExecute
			// hides the extra ones.
			dots = new ArrayList<View>();
			dots.add(headView.findViewById(R.id.v_dot0));
			dots.add(headView.findViewById(R.id.v_dot1));
			dots.add(headView.findViewById(R.id.v_dot2));
			dots.add(headView.findViewById(R.id.v_dot3));
			dots.add(headView.findViewById(R.id.v_dot4));
			
			viewPager = (ViewPager) headView.findViewById(R.id.vp);
			// The listener keeps currentItem and the dots in step with swipes.
			viewPager.setOnPageChangeListener(new MyPageChangeListener());
			myPagerAdapter = new MyPagerAdapter();
			viewPager.setAdapter(myPagerAdapter);
			if(!(viewPager==null)&&!("".equals(viewPager))){
				// First tick after 4 seconds, then every 4 seconds at a fixed rate.
				scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
				scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 4, 4,TimeUnit.SECONDS);
			}
		
	}

	/**
	 * Rounded-corner options, radius 10, with memory and disk caching and EXIF orientation; used
	 * for the top2 images in onPostExecute.
	 */
	private void initOptionHasCicle() {
		option = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub) // resource or drawable
			.showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
			.showImageOnFail(R.drawable.ic_error) // resource or drawable
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(10))
			.build();
	}
	
	/**
	 * Same placeholders and caching as option, but the bitmap is shown unchanged through
	 * SimpleBitmapDisplayer.
	 */
	private void initOptions() {
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub) // resource or drawable
			.showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
			.showImageOnFail(R.drawable.ic_error) // resource or drawable
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();
	}
	/**
	 * Starts a fresh FileAsynctask for the current page; after the first onFooterRefresh the URL
	 * ends in page=2.
	 */
	private void initGvAsynctask() {
		FileAsynctask fileAsynctask = new FileAsynctask();
		fileAsynctask.execute("https://meizhe.example/fetch/app.php?a=index&page="+mPageNum);
	}
	
	/**
	 * fragment_banner.xml 上边
	 */
	private void initContentTop(View view) {
		// Binds the category icons and the two top2 images to onClick; imageView14 toggles
		// linearLayout4 instead of opening a list.
		linearLayout4 = view.findViewById(R.id.linearLayout4);
		ImageView img_nvzhuang = (ImageView) view.findViewById(R.id.ivTag);
		ImageView img_nanzhuang = (ImageView) view.findViewById(R.id.imageView8);
		ImageView img_meizhuang_more = (ImageView) view.findViewById(R.id.imgUnUse);
		ImageView img_xiebao = (ImageView) view.findViewById(R.id.imageView10);
		ImageView img_muying = (ImageView) view.findViewById(R.id.imageView11);
		ImageView img_jujia = (ImageView) view.findViewById(R.id.imageView12);
		ImageView img_meizhuang = (ImageView) view.findViewById(R.id.imageView13);
		ImageView img_qita = (ImageView) view.findViewById(R.id.imageView14);
		ImageView img_shuma = (ImageView) view.findViewById(R.id.imageView6);
		ImageView img_meishi = (ImageView) view.findViewById(R.id.imageView15);
		ImageView img_jinrixindan = (ImageView) view.findViewById(R.id.imageView32);
		
		// mImg_left and mImg_right get their images in onPostExecute and their links from listTop2
		// in onClick.
		mImg_left = (ImageView) view.findViewById(R.id.imageView25);
		mImg_right = (ImageView) view.findViewById(R.id.imageView26);
		
		img_jinrixindan.setOnClickListener(this);
		mImg_left.setOnClickListener(this);
		mImg_right.setOnClickListener(this);
		img_nvzhuang.setOnClickListener(this);
		img_nanzhuang.setOnClickListener(this);
		img_meizhuang_more.setOnClickListener(this);
		img_xiebao.setOnClickListener(this);
		img_muying.setOnClickListener(this);
		img_jujia.setOnClickListener(this);
		img_meizhuang.setOnClickListener(this);
		img_qita.setOnClickListener(this);
		img_shuma.setOnClickListener(this);
		img_meishi.setOnClickListener(this);
	}
	
	/**
	 * Maps a finished goods page back to its item: the request code is the item's index in
	 * listBottom, as set by startActivityForResult in getView. Result code 1 sets addfavorite to 1
	 * and -1 sets it to 0; other codes and out-of-range indices leave the list as is, though the
	 * list is redrawn in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int size = listBottom.size();
		if(requestCode>=0 && requestCode<size){
			if(1 == resultCode){
				listBottom.get(requestCode).addfavorite = resultCode;
			}else if(-1 == resultCode){
				listBottom.get(requestCode).addfavorite = 0;
			}
		}
		lvAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v)  {


		// Category icons all go through startUniversalGoodsActivity with a category name; imgUnUse
		// and imageView13 both pass the same name.
		switch (v.getId()) {

		case R.id.imageView1:
			caidanlan();
			break;
		case R.id.imageView6:
			startUniversalGoodsActivity("数码");
			break;
		case R.id.ivTag:
			startUniversalGoodsActivity("女装");
			break;
		case R.id.imageView8:
			startUniversalGoodsActivity("男装");
			break;
		case R.id.ivTop:
			mPullToRefreshListView.getRefreshableView().setSelection(0);
			break;
		case R.id.ivCollect:
			// The isLogin flag picks the collection page or the login page.
			if (UILApplication.Userinfo.getBoolean("isLogin", false)) {
				startActivity(new Intent(getActivity(), CollectActivity.class));	
			}else{
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.img_scanning:
			scanning();
			break;
		case R.id.ibSearch:
			startActivity(new Intent(getActivity(), SearchActivity.class));
			break;
		case R.id.imageView25:
			// Left top2 slot: an empty list, a null url or an empty url shows the no-activity
			// dialog instead of opening a page.
			LamaTop2 d = null;
			if(listTop2.size()>0){
				d = listTop2.get(0);
			}
			if(d != null && d.url != null && !"".equals(d.url)){
				Intent intent = new Intent(getActivity(), WebViewInnerBrowseActivity.class);
				intent.putExtra("web", d.url);
				startActivity(intent);	
			}else{
				sendMsg("暂无活动哦", dialogMsg);
			}
			
			break;
		case R.id.imageView26:
			// The right slot needs at least two top2 entries; otherwise the same dialog is shown.
			LamaTop2 lamaTop2 = listTop2.size()>1 ? listTop2.get(1) : null;
			if(lamaTop2 != null && lamaTop2.url != null && !"".equals(lamaTop2.url)){
				Intent intent = new Intent(getActivity(), WebViewInnerBrowseActivity.class);
				intent.putExtra("web", lamaTop2.url);
				startActivity(intent);	
			}else{
				sendMsg("暂无活动哦", dialogMsg);
			}
			break;
			
		case R.id.imgUnUse:
			startUniversalGoodsActivity("美妆");
			break;
			
		case R.id.imageView10:
			startUniversalGoodsActivity("鞋包");
			break;
			
		case R.id.imageView11:
			startUniversalGoodsActivity("母婴");
			break;
			
		case R.id.imageView12:
			startUniversalGoodsActivity("居家");
			break;
			
		case R.id.imageView32:
			startUniversalGoodsActivity("今日新单");
			break;
			
		case R.id.imageView14:
			// Flips isopen and shows or hides linearLayout4 to match.
			isopen = !isopen;
			if(isopen){
				linearLayout4.setVisibility(View.VISIBLE);
			}else{
				linearLayout4.setVisibility(View.GONE);
			}
			break;
			
		case R.id.imageView15:
			startUniversalGoodsActivity("美食");
			break;
			
		case R.id.imageView13:
			startUniversalGoodsActivity("美妆");
			break;

		default:
			break;
		}
	}

	/**
	 * Opens the goods list with the category text as the data extra.
	 */
	private void startUniversalGoodsActivity(String category) {
		Intent intent = new Intent(getActivity(), UniversalGoodsListctivity.class);
				intent.putExtra("data",category);
		startActivity(intent);
	}
	

	

	private void scanning() {
		startActivity(new Intent(getActivity(), CaptureActivity.class));
	}



	/**
	 * Asks MainActivity to enable its pull-out menu drawer.
	 */
	private void caidanlan() {
		MainActivity.pullMenuDrawerEnable(true);	
	}



	/**
	 * Runs on the handler's looper thread and shows msg.obj, which must be a String, in a dialog
	 * with a single dismiss button; any exception while building or showing it is printed and
	 * dropped.
	 */
	Handler dialogMsg = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				new AlertDialog.Builder(getActivity())
				.setTitle("提示")
				.setMessage("\n"+(String)msg.obj+"\n")
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.show();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			
		}
	};



	/**
	 * Wraps the text in a Message and sends it to h, so the dialog is shown when h handles it
	 * rather than inside the click.
	 */
	private void sendMsg(String s, Handler h) {
		Message m = new Message();
		m.obj = s;
		h.sendMessage(m);
	}
	
	/**
	 * Made in onCreateView with ic_stub as its loading image; getView uses it for the goods
	 * images.
	 */
	private FinalBitmap fb;
	
	/**
	 * Each row shows a pair of listBottom items, left and right.
	 */
	private class LvAdapter extends BaseAdapter{

		private RelativeLayout.LayoutParams mParams;

	

		@Override
		public int getCount() {
			// Integer division: 7 items give 3 rows covering indices 0 to 5, and the seventh item
			// is not shown until an eighth arrives.
			return listBottom.size()/2;
		}

		/**
		 * getItem and getItemId carry no data; rows are located by position alone.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycles convertView through the ViewHolder in its tag, so every branch below must reset
		 * what a previous pair may have set: visibility, text and click listeners.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder vh;
				View v = null;
				if(convertView == null){
					vh = new ViewHolder();
					v = getActivity().getLayoutInflater().inflate(R.layout.lama_lv_item, null);
					View leftLayout = v.findViewById(R.id.leftLayout);
					View rightLayout = v.findViewById(R.id.rightLayout);
					
					vh.leftLayout = leftLayout;
					vh.rightLayout = rightLayout;
					vh.ivOverLeft = leftLayout.findViewById(R.id.ivOver);
					vh.ivOverRight = rightLayout.findViewById(R.id.ivOver);
					// imageView1 and img_image_left both resolve to the left ivMain, as do
					// imageView2 and img_image_right; one name is used for clicks and the other
					// for the image.
					vh.imageView1 = (ImageView)leftLayout.findViewById(R.id.ivMain);
					vh.imageView2 = (ImageView)rightLayout.findViewById(R.id.ivMain);
					
					//left的出售种类--淘宝天猫
					vh.tv_left_biaoqian = (TextView) leftLayout.findViewById(R.id.tvBiaoQianTaoBao);
					vh.tv_right_biaoqian = (TextView) rightLayout.findViewById(R.id.tvBiaoQianTaoBao);
					vh.tv_left_isexpress = (TextView) leftLayout.findViewById(R.id.tvBaoYou);
					vh.tv_right_isexpress = (TextView) rightLayout.findViewById(R.id.tvBaoYou);
					
					//左边的gridview1
					vh.img_news_left = (ImageView) leftLayout.findViewById(R.id.ivTag);
					vh.img_image_left = (ImageView) leftLayout.findViewById(R.id.ivMain);
					vh.tv_desc_left = (TextView) leftLayout.findViewById(R.id.tvTitle);
					vh.tv_oldprice_left = (TextView) leftLayout.findViewById(R.id.tvPriceBefore);
					vh.tv_leftnewprice_left = (TextView) leftLayout.findViewById(R.id.tvPriceBig);
					vh.tv_rightnewprice_left = (TextView) leftLayout.findViewById(R.id.tvPriceSmall);
					vh.tv_discount_left = (TextView) leftLayout.findViewById(R.id.tvZheKou);
					// The strike-through is applied once when the row is inflated; recycled rows
					// keep it.
					PriceUtil.setUnderLine(vh.tv_oldprice_left);//设置删除线
					
					//右边的gridview2
					vh.img_news_right = (ImageView) rightLayout.findViewById(R.id.ivTag);
					vh.img_image_right = (ImageView) rightLayout.findViewById(R.id.ivMain);
					vh.tv_desc_right = (TextView) rightLayout.findViewById(R.id.tvTitle);
					vh.tv_oldprice_right = (TextView) rightLayout.findViewById(R.id.tvPriceBefore);
					vh.tv_leftnewprice_right = (TextView) rightLayout.findViewById(R.id.tvPriceBig);
					vh.tv_rightnewprice_right = (TextView) rightLayout.findViewById(R.id.tvPriceSmall);
					vh.tv_discount_right = (TextView) rightLayout.findViewById(R.id.tvZheKou);
					PriceUtil.setUnderLine(vh.tv_oldprice_right);//设置删除线
					
					
					v.setTag(vh);
				}else{
					v = convertView;
					vh = (ViewHolder) v.getTag();
				}
				// The header's headLama part becomes visible as soon as any row is drawn, that is,
				// once listBottom holds at least two items.
				headLama.setVisibility(View.VISIBLE);
				
				// Row p shows items 2p and 2p+1, e.g. row 3 shows indices 6 and 7; these indices
				// also serve as request codes.
				final int num = position+position;
				final LamaBottom dataLeft = listBottom.get(num);
				final LamaBottom dataRight = listBottom.get(num+1);
				
				/**
				 * 新品标记
				 */
				if("true".equals(dataLeft.isnew)){
					// isnew must equal the text true; anything else hides the badge.
					vh.img_news_left.setVisibility(View.VISIBLE);
				}else{
					vh.img_news_left.setVisibility(View.GONE);
				}
				
				
				/**
				 * 包邮的用法
				 */
				if("1".equals(dataLeft.isexpress)){
					// isexpress equal to the text 1 shows the free-shipping label; otherwise the
					// label is cleared rather than hidden.
					vh.tv_left_isexpress.setText("包邮");
				}else{
					vh.tv_left_isexpress.setText("");
				}
				if("1".equals(dataRight.isexpress)){
					vh.tv_right_isexpress.setText("包邮");
				}else{
					vh.tv_right_isexpress.setText("");
				}
				
				/**
				 * 卖完的图片
				 */
				if(1==dataLeft.over){
					// A sold-out item shows the overlay and loses its click listener; the null
					// listener matters because a recycled row may still hold one for another item.
					vh.ivOverLeft.setVisibility(View.VISIBLE);
					vh.imageView1.setOnClickListener(null);
				}else{
					vh.ivOverLeft.setVisibility(View.GONE);
					vh.imageView1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), WebviewActivity.class );
							intent.putExtra("collect", dataLeft.addfavorite);
							intent.putExtra("num_iid", dataLeft.num_iid);
							intent.putExtra("web", dataLeft.url);
							intent.putExtra("newprice", dataLeft.newprice);
							intent.putExtra("type", dataLeft.type);
							intent.putExtra("image", dataLeft.image);
							intent.putExtra("oldprice", dataLeft.oldprice);
							// Request code num lets onActivityResult update this item's
							// addfavorite.
							startActivityForResult(intent, num);
						}
					});
				}
				if(1==dataRight.over){
					vh.imageView2.setOnClickListener(null);
					vh.ivOverRight.setVisibility(View.VISIBLE);
				}else{
					vh.ivOverRight.setVisibility(View.GONE);
					vh.imageView2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), WebviewActivity.class );
							intent.putExtra("collect", dataRight.addfavorite);
							intent.putExtra("num_iid", dataRight.num_iid);
							intent.putExtra("web", dataRight.url);
							intent.putExtra("newprice", dataRight.newprice);
							intent.putExtra("type", dataRight.type);
							intent.putExtra("image", dataRight.image);
							intent.putExtra("oldprice", dataRight.oldprice);
							startActivityForResult(intent, num+1);
						}
					});
				}
				
				/**
				 * 左右出售种类
				 */
				if("C".equals(dataLeft.shop_type)){
					// shop_type C and B choose the store label; other values make the label
					// INVISIBLE, keeping its space in the layout.
					vh.tv_left_biaoqian.setText("去淘宝抢购");
					vh.tv_left_biaoqian.setVisibility(View.VISIBLE);
				}else if("B".equals(dataLeft.shop_type)){
					vh.tv_left_biaoqian.setText("去天猫抢购");
					vh.tv_left_biaoqian.setVisibility(View.VISIBLE);
				}else{
					vh.tv_left_biaoqian.setVisibility(View.INVISIBLE);
				}
				if("C".equals(dataRight.shop_type)){
					vh.tv_right_biaoqian.setText("去淘宝抢购");
					vh.tv_right_biaoqian.setVisibility(View.VISIBLE);
				}else if("B".equals(dataRight.shop_type)){
					vh.tv_right_biaoqian.setText("去天猫抢购");
					vh.tv_right_biaoqian.setVisibility(View.VISIBLE);
				}else{
					vh.tv_right_biaoqian.setVisibility(View.INVISIBLE);
				}
				vh.tv_desc_left.setText(dataLeft.desc);
				vh.tv_oldprice_left.setText(dataLeft.oldprice);
				vh.tv_discount_left.setText(dataLeft.discount);
				// newprice is split at the dot: 12.5 shows 12 in the large view and .5 in the
				// small one, while 12.0 or 12 leave the small view empty. A price with more than
				// one dot shows only its first two parts, e.g. 1.2.3 gives 1 and .2.
				String[] split1 = dataLeft.newprice.split("\\.");
				if(split1!=null && split1.length>0){
					vh.tv_leftnewprice_left.setText(split1[0]);
				}
				if(dataLeft.newprice.endsWith(".0") || split1.length<2){
					vh.tv_rightnewprice_left.setText("");
				}else if(split1!=null && split1.length>1){
					vh.tv_rightnewprice_left.setText("."+split1[1]);
				}
				
				// fb loads the image into the view asynchronously, showing the loading image set
				// in onCreateView meanwhile.
				fb.display(vh.img_image_left, dataLeft.image);
				
				if("true".equals(dataRight.isnew)){
					vh.img_news_right.setVisibility(View.VISIBLE);
				}else{
					vh.img_news_right.setVisibility(View.GONE);
				}
				vh.tv_desc_right.setText(dataRight.desc);
				vh.tv_oldprice_right.setText(dataRight.oldprice);
				vh.tv_discount_right.setText(dataRight.discount);
				
				String[] split2 = dataRight.newprice.split("\\.");
				if(split2.length>0){
					vh.tv_leftnewprice_right.setText(split2[0]);
				}
				if(dataRight.newprice.endsWith(".0") || split2.length<2){
					vh.tv_rightnewprice_right.setText("");
				}else if(split2.length>1){
					vh.tv_rightnewprice_right.setText("."+split2[1]);
				}
				
				fb.display(vh.img_image_right, dataRight.image);
				
				return v;
		}
		
		
		
		
		
	}
	
	/**
	 * Caches a row's views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		View leftLayout;
		View rightLayout;
		ImageView imageView1;
		ImageView imageView2;
		
		/**
		 * 出售种类，包邮
		 */
		TextView tv_left_biaoqian;
		TextView tv_right_biaoqian;
		TextView tv_left_isexpress;
		TextView tv_right_isexpress;
		
		/**
		 * 卖完的图片
		 */
		View ivOverLeft,ivOverRight;
		
		
		/**
		 * gridview1
		 */
		ImageView img_news_left;
		ImageView img_image_left;
		TextView tv_desc_left;
		TextView tv_oldprice_left;
		TextView tv_leftnewprice_left;
		TextView tv_rightnewprice_left;
		TextView tv_discount_left;
		
		/**
		 * gridview2
		 */
		ImageView img_news_right;
		ImageView img_image_right;
		TextView tv_desc_right;
		TextView tv_oldprice_right;
		TextView tv_leftnewprice_right;
		TextView tv_rightnewprice_right;
		TextView tv_discount_right;

		
	}


	 
	/**
	 * 切换banner到currentItem
	 */
    private Handler handler = new Handler() {
        // Moves the banner to currentItem; it runs on the handler's looper thread after ScrollTask
        // posts.
        public void handleMessage(android.os.Message msg) {
        		if (!(viewPager==null)&&!("".equals(viewPager))) {
        			viewPager.setCurrentItem(currentItem);
				}
        		
        };
    };
    
    /**
     * Sets the loaded bitmap as is, with no fade or rounding.
     */
    private final class SimpleBitmapDisplayer implements BitmapDisplayer {

		@Override
		public void display(Bitmap bitmap, ImageAware imageAware,
				LoadedFrom loadedFrom) {
			imageAware.setImageBitmap(bitmap);
		}
	}
    
	/**
	 * Pages are the listTop1 entries followed by one fixed page, so the count is never below 1:
	 * before any data arrives only the fixed page exists.
	 */
	private class MyPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return listTop1.size() + 1;
		}

		/**
		 * For positions within listTop1 the entry's image loads through mImageWorker; position 1
		 * switches MainActivity to tab 0, while other entries open BannerContentActivity when
		 * their url contains fetch/app.php? and WebViewTaoBaoActivity otherwise. The last position
		 * shows the bannerfragment_linghongbao drawable and opens LingHongBaoActivity. With no
		 * attached activity nothing is added and null is returned.
		 */
		@Override
		public Object instantiateItem(View view, final int position) {
			View imagelayout = null;
			if(!(getActivity()==null)&&!"".equals(getActivity())){
				imagelayout = getActivity().getLayoutInflater().inflate(R.layout.image_litem, null);
				final ImageView image = (ImageView)imagelayout.findViewById(R.id.imageView1);
	            
				
				final int size = listTop1.size();
				if(position<size){
					final String imgURL = listTop1.get(position).image;
					Log.e("",imgURL);
					mImageWorker.loadBitmap(imgURL,image);
					if(1 == position){
						image.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								MainActivity.intentTab(0);
							}
						});
					}else{
						image.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Reads the entry again at tap time by position, so listTop1 is
								// expected to still hold it.
								LamaTop1 myData = listTop1.get(position);
								String url = myData.url;
								if(url.contains("fetch/app.php?")){
									Intent intent = new Intent(getActivity(), BannerContentActivity.class);
									intent.putExtra("url", url);
									intent.putExtra("title", myData.title);
									intent.putExtra("imgURL", imgURL);
									startActivity(intent);	
								}else{
									Intent intent = new Intent(getActivity(), WebViewTaoBaoActivity.class);
									intent.putExtra("web", url);
									startActivity(intent);	
								}
								
							}

							
						});
					}
				

				}else{
				image.setImageResource(R.drawable.bannerfragment_linghongbao);
						image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(getActivity(),LingHongBaoActivity.class));
							}
						});	
				}
		      
	            ((ViewPager)view).addView(imagelayout);
			}
            return imagelayout;
		}

		/**
		 * Removes the view returned by instantiateItem; isViewFromObject relies on that view being
		 * the key object.
		 */
		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewGroup)view).removeView((View)object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public void startUpdate(View arg0) {
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

	}
	
	/**
	 * Keeps currentItem and the dots in step with the visible page.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener{

		/**
		 * Page whose dot was last focused; starts at 0, matching the first page.
		 */
		private int oldPosition = 0;
		
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageSelected(int position) {
			// Swipes reset currentItem under the same lock as ScrollTask, so the next auto-scroll
			// continues from the page the user chose.
			synchronized (viewPager) {
				currentItem = position;
			}
			// Bounds checks skip pages past the fifth, which have no dot.
			if(oldPosition<dots.size())
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			if(!(position==oldPosition) && position<dots.size()){
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			}
			oldPosition = position;
		}
	}


	/**
	 * Fetches one page of home data and fills the three lists; a null or empty response, or a
	 * parse error, shows the retry view.
	 */
	private class FileAsynctask extends AbstractAsyncTask{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(pro_load!=null)
				pro_load.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// Adds an auth parameter only when logged in with a non-empty stored auth value;
			// otherwise the POST carries no parameters.
			ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
			if(UILApplication.Userinfo.getBoolean("isLogin", false)){
				String auth = UILApplication.Userinfo.getString("auth", "");
				if(!"".equals(auth))
					parms.add(new BasicNameValuePair("auth", auth));
			}
			try {
				// Network errors are printed and null returned, which onPostExecute treats as a
				// failed load.
				return NetUtil.getResponseForPost(params[0], parms);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Entries are appended to the existing lists, so later pages add rows after
				// earlier ones.
				if(!(result == null) && !"".equals(result)){
					JSONObject jo = new JSONObject(result);//结果
					JSONObject jsonObject = jo.getJSONObject("data");
					// Only the keys top1, top2 and bottom are read; other keys in data are
					// ignored, and a missing string field inside any entry throws and ends
					// parsing.
					JSONArray names = jsonObject.names();//上边top1，top2，bottom
					for(int s=0;s<names.length();s++){
						String key = (String) names.get(s);						
						/**
						 * "top1"--imageURL、url
						 */
						if("top1".equals(key)){
							
							String top1 = jsonObject.getString("top1");
							JSONArray jsonArrayTop1 = new JSONArray(top1);
							for(int i=0;i<jsonArrayTop1.length();i++){
								JSONObject jsonObjectTop1 = jsonArrayTop1.getJSONObject(i);
								String image = jsonObjectTop1.getString("image");
								String url = jsonObjectTop1.getString("url");
								String title = jsonObjectTop1.getString("title");
								LamaTop1 lamaTop1 = new LamaTop1(image,url,title);
								listTop1.add(lamaTop1);
							}
						}
						
						/**
						 * "top2"--left(0)，right(1)
						 */
						if("top2".equals(key)){
							String top2 = jsonObject.getString("top2");
							JSONArray jsonArrayTop2 = new JSONArray(top2);
							for(int i=0;i<jsonArrayTop2.length();i++){
								JSONObject jsonObjectTop2 = jsonArrayTop2.getJSONObject(i);
								String image = jsonObjectTop2.getString("image");
								String url = jsonObjectTop2.getString("url");
								LamaTop2 lamaTop2 = new LamaTop2(image, url);
								listTop2.add(lamaTop2);
							}
						}
						
						/**
						 * bottom 下边的条目
						 */
						if("bottom".equals(key)){
							String bottom = jsonObject.getString("bottom");
							JSONArray jsonArrayBottom = new JSONArray(bottom);
							for(int i=0;i<jsonArrayBottom.length();i++){
								JSONObject jsonObjectBottom = jsonArrayBottom.getJSONObject(i);
								
								String image = jsonObjectBottom.getString("image");
								String isnew = jsonObjectBottom.getString("isnew");
								String desc = jsonObjectBottom.getString("desc");
								String oldprice = jsonObjectBottom.getString("oldprice");
								String newprice = jsonObjectBottom.getString("newprice");
								String discount = jsonObjectBottom.getString("discount");
								String url = jsonObjectBottom.getString("url");
								String shop_type = jsonObjectBottom.getString("shop_type");
								String type = jsonObjectBottom.getString("type");
								String isexpress = jsonObjectBottom.getString("isexpress");
								
								String num_iid = jsonObjectBottom.getString("num_iid");
								// addfavorite and over default to 0 when absent, unlike the string
								// fields, whose absence throws.
								int addfavorite = jsonObjectBottom.optInt("addfavorite");
								int over = jsonObjectBottom.optInt("over");
								
								LamaBottom data = new LamaBottom(image, isnew, desc, oldprice, newprice, discount, url, shop_type, type, isexpress);
								data.addfavorite = addfavorite;
								data.num_iid = num_iid;
								data.over = over;
								listBottom.add(data);
								
								// The list is notified after every added item and again once
								// parsing is done.
								lvAdapter.notifyDataSetChanged();
							}
						}
						
					}
					
					
					// 所有列表解析完后执行
					if(!(listTop2.size()==0)){
						
						// Top2 images load only for entries that exist: a single entry fills just
						// the left image.
						LamaTop2 lamaTopLeft = listTop2.get(0);
						imageLoader.displayImage(lamaTopLeft.image, mImg_left, option, null);
					}
					if(listTop2.size()>1){
						LamaTop2 lamaTopRight = listTop2.get(1);
						imageLoader.displayImage(lamaTopRight.image, mImg_right, option, null);
					}
						/*
						 * 在这设置上边图片下边的点的个数---0,1,2,3,4 5个
						 */
						if(listTop1.size()==0){
							// Dots are hidden so the visible ones match the page count for 1 to 3
							// entries: one entry gives two pages and keeps v_dot0 and v_dot1. With
							// no entries all five are hidden; with four or more all five stay.
							headView.findViewById(R.id.v_dot0).setVisibility(View.GONE);
							headView.findViewById(R.id.v_dot1).setVisibility(View.GONE);
							headView.findViewById(R.id.v_dot2).setVisibility(View.GONE);
							headView.findViewById(R.id.v_dot3).setVisibility(View.GONE);
							headView.findViewById(R.id.v_dot4).setVisibility(View.GONE);
						}
						if(listTop1.size()==1){
							headView.findViewById(R.id.v_dot2).setVisibility(View.GONE);
							headView.findViewById(R.id.v_dot3).setVisibility(View.GONE);
							headView.findViewById(R.id.v_dot4).setVisibility(View.GONE);
						}
						if(listTop1.size()==2){
							headView.findViewById(R.id.v_dot3).setVisibility(View.GONE);
							headView.findViewById(R.id.v_dot4).setVisibility(View.GONE);
						}
						if(listTop1.size()==3){
							headView.findViewById(R.id.v_dot4).setVisibility(View.GONE);
						}
						
						// Redraws both adapters and leaves the loading state.
						myPagerAdapter.notifyDataSetChanged();
						lvAdapter.notifyDataSetChanged();
						img_replay.setVisibility(View.GONE);
						pro_load.setVisibility(View.GONE);

				}else{
					// Failure path: the retry view reruns the fetch for the current mPageNum, so a
					// failed later page is requested again with the same number.
					pro_load.setVisibility(View.GONE);
					img_replay.setVisibility(View.VISIBLE);
					img_replay.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							initGvAsynctask();
							pro_load.setVisibility(View.VISIBLE);
							img_replay.setVisibility(View.GONE);
						}
					});
				}
			
				
			} catch (JSONException e) {
				// The lists keep whatever entries were parsed before the failing one.
				e.printStackTrace();
				// 解析失败同加载失败：显示重试
				onPostExecute(null);
			}
		}
	}

	/**
	 * Raises the page before fetching, so the first footer refresh requests page 2.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPageNum++;
		initGvAsynctask();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		
		// Only ends the refresh indicator after 2000 ms; the data already loaded stays as is.
		mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshListView.onRefreshComplete();
			}
		}, 2000);
	}
	
/**
 * Only writes a log line; the ivTop and ivCollect taps registered in onCreateView are handled by
 * onClick.
 */
public void onTopClick(View v){
	Log.e("", "msg");
	}

public void onCollectClick(View v){
	Log.e("", "msg");
}
	
	
	
}
