/*
 * Shows a paged grid of goods for the category title passed in the "data" intent extra, loading
 * each page as JSON over HTTP POST and opening a web view when an item is tapped. onCreate binds
 * views and listeners, initSubMenu resolves the category id and starts the first FileAsynctask,
 * and reaching the last grid item asks onFooterRefresh for the next page. The task, the adapter
 * and the click handlers share listgv, mPageNum, mRefreshDatas and mLoading. A category switch
 * resets the page to 1 and marks the list for clearing, and the loading flag blocks further paging
 * until a load succeeds. Results from the web view come back keyed by grid position and update
 * that item's favorite state.
 */
package com.meltanor.activity.menud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.meltanor.entity.DataManager;
import com.meltanor.mydata.DataGood;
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

public class UniversalGoodsListctivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {
    /**
     * Replaced in onCreate by the intent extra; it serves as the title text, the key for the
     * category id lookup and the name handed to the sub menu.
     */
    public  String                     TAG             = "女装";
    private PullToRefreshGridView      mpPullToRefreshGridView;
    private MyAdapter                  myAdapter;
    private View                       img_replay;
    private ProgressBar                pro_load;
    private PopComSubMenu              mSubMenu;
    private TextView                   mTvTitle;
    private String                     mFid;
    private ImageLoader                imageLoader     = ImageLoader.getInstance();
    private DisplayImageOptions        options;
    private ArrayList<DataGood>        listgv          = new ArrayList<DataGood>();
    /**
     * One-based page sent in the request URL; it rises by one per footer load and returns to 1
     * when a new category is picked.
     */
    private int                        mPageNum        = 1;
    /**
     * While true, the next successful response replaces listgv instead of appending to it;
     * onPostExecute sets it back to false after clearing.
     */
    private boolean                    mRefreshDatas   = true;
    // 正在加载或加载失败（等重试）时，滑到底不再翻页
    private boolean                    mLoading        = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initoptions();
        setContentView(R.layout.act_universal_goods_list);
        // When the extra is missing or empty, none of the views below get bound and no data is
        // loaded, leaving an empty screen.
        TAG = getIntent().getStringExtra("data");
        if (!TextUtils.isEmpty(TAG)) {

            mTvTitle = (TextView) findViewById(R.id.tvTitle);
            mTvTitle.setText(TAG);
            Log.e("", TAG);
            initSubMenu();
            initTitleFinish();

            // initSubMenu above has already started the first request before pro_load is looked up
            // here, so onPreExecute relies on its null check for that first load.
            mpPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
            GridView mgGridView = mpPullToRefreshGridView.getRefreshableView();
            pro_load = (ProgressBar) findViewById(R.id.pro_load);
            img_replay = findViewById(R.id.img_replay);
            myAdapter = new MyAdapter();
            mgGridView.setAdapter(myAdapter);
            mgGridView.setOnItemClickListener(new GvItemListener());
            // Pull-down only runs onHeaderRefresh, which closes the refresh indicator after a
            // delay without reloading data.
            mpPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
                @Override
                public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                    UniversalGoodsListctivity.this.onHeaderRefresh(null);
                }
            });

            // Reaching the last visible item is what drives paging; onFooterRefresh ignores it
            // while a load is pending or has failed.
            mpPullToRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                @Override
                public void onLastItemVisible() {
                    UniversalGoodsListctivity.this.onFooterRefresh(null);
                }
            });

        }

    }

    private void initSubMenu() {
        // A null id means no request is made unless the title is the one that loads today's list.
        mFid = DataManager.getGoodsFid(TAG);
        initGvAsynctask();
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is created on the first tap and reused afterwards; its callback
                // switches category by resetting the page, marking the list for replacement and
                // loading page 1.
                if (mSubMenu == null) {
                    mSubMenu = new PopComSubMenu(UniversalGoodsListctivity.this, TAG) {
                        @Override
                        public void onPopCallBack(String name, String fId) {
                            mFid = fId;
                            TextView tv = (TextView) findViewById(R.id.tvTitle);
                            tv.setText(name);
                            mPageNum = 1;
                            mRefreshDatas = true;
                            initGvAsynctask();
                        }
                    };
                }
                mSubMenu.showPopupWindow();
            }
        };
        mTvTitle.setOnClickListener(listener);
        findViewById(R.id.ivTitlebarMenu).setOnClickListener(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is the grid position passed to startActivityForResult, so it is
        // range-checked against the current list before use.
        int size = listgv.size();

        if (requestCode >= 0 && requestCode < size) {
            // A result of 1 marks the item as a favorite and -1 clears it; any other code leaves
            // the item unchanged, though the grid is redrawn either way.
            if (1 == resultCode) {
                listgv.get(requestCode).addfavorite = resultCode;
            } else if (-1 == resultCode) {
                listgv.get(requestCode).addfavorite = 0;
            }
        }
        myAdapter.notifyDataSetChanged();

    }

    private void initoptions() {
        // Images are cached in memory and on disk, with placeholder drawables for loading, empty
        // and failed URLs.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
            .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
            .cacheOnDisc(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();
    }

    private void initGvAsynctask() {
        String url = null;
        // This title loads the "today" list without a category id; every other title needs mFid,
        // and with a null mFid nothing is requested.
        if ("今日新单".equals(TAG)) {
            FileAsynctask fileAsynctask = new FileAsynctask();
            url = "https://goods.example//fetch/app.php?a=get_goods&today=1&page=" + mPageNum;
            Log.e("UniversalGoodsListctivity", "url=" + url);
            fileAsynctask.execute(url);
        } else if (mFid != null) {
            FileAsynctask fileAsynctask = new FileAsynctask();
            url = "https://goods.example/fetch/app.php?a=get_goods&fid=" + mFid + "&page=" + mPageNum;
            Log.e("UniversalGoodsListctivity", "url=" + url);
            fileAsynctask.execute(url);
        }
    }

    private class FileAsynctask extends AbstractAsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays true until a response parses; a failed or unparsable load keeps it set so
            // scrolling cannot skip past the missing page.
            mLoading = true;

            if (pro_load != null) {
                pro_load.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected String doInBackground(String... params) {

            ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
            // The auth value is posted only when the stored login flag is set and the value is
            // non-empty; otherwise the request carries no parameters.
            if (UILApplication.Userinfo.getBoolean("isLogin", false)) {
                String auth = UILApplication.Userinfo.getString("auth", "");
                if (!"".equals(auth)) {
                    list.add(new BasicNameValuePair("auth", auth));
                }
            }
            try {
                return NetUtil.getResponseForPost(params[0], list);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null result after a network error sends onPostExecute to the retry branch.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pro_load != null) {
                pro_load.setVisibility(View.GONE);
            }
            super.onPostExecute(result);
            Log.e(getClass().getName(), "" + result);
            if (result != null && !"".equals(result)) {
                try {
                    ArrayList<DataGood> list = JsonParseUtil.parseGoodsList(result);
                    // 切换品类后先清空旧数据
                    if (mRefreshDatas) {
                        listgv.clear();
                        mRefreshDatas = !mRefreshDatas ? true : false;
                    }
                    // An empty page only shows a toast; mPageNum stays advanced, so each later
                    // footer load asks for the next higher page.
                    if (list != null && list.size() != 0) {
                        listgv.addAll(list);
                    } else {
                        Toast.makeText(UniversalGoodsListctivity.this, "没有更多...", Toast.LENGTH_SHORT).show();
                    }
                    myAdapter.notifyDataSetChanged();
                    pro_load.setVisibility(View.GONE);
                    img_replay.setVisibility(View.GONE);
                    mLoading = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 解析失败同加载失败：显示重试
                    onPostExecute(null);
                }

            } else {
                pro_load.setVisibility(View.GONE);
                img_replay.setVisibility(View.VISIBLE);
                // Retry reloads the same mPageNum, since the page number was already advanced
                // before the failed request.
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

    private final class SimpleBitmapDisplayer implements BitmapDisplayer {

        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {

            // Sets the bitmap directly with no display animation.
            imageAware.setImageBitmap(bitmap);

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
        public boolean isEnabled(int position) {
            // Items whose over field is 1 are disabled, so tapping them does not open the detail
            // page.
            return (1 == listgv.get(position).over ? false : super.isEnabled(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New rows inflate the layout once and keep their child views in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.universal_gv_item, null);
                holder.ivOver = convertView.findViewById(R.id.ivOver);
                holder.img_image = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.img_isnew = (ImageView) convertView.findViewById(R.id.imageView2);
                holder.tv_desc = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.tv_oldprice = (TextView) convertView.findViewById(R.id.textView10);
                holder.tv_leftnewprice = (TextView) convertView.findViewById(R.id.textView5);
                holder.tv_rightnewprice = (TextView) convertView.findViewById(R.id.textView6);
                holder.tv_discount = (TextView) convertView.findViewById(R.id.tvPriceBig);
                holder.tv_isexpress = (TextView) convertView.findViewById(R.id.textView12);
                holder.tv_qugouwu = (TextView) convertView.findViewById(R.id.tvPriceSmall);
                convertView.setTag(holder);
                // 原价文字添加中间横线
                PriceUtil.setUnderLine(holder.tv_oldprice);
            } else {
                holder = (ViewHolder) convertView.getTag();
                imageLoader.clearMemoryCache();
            }

            DataGood myData = listgv.get(position);
            // Each visibility and text is set on both branches so a recycled row does not keep the
            // previous item's state.
            if (1 == myData.over) {
                holder.ivOver.setVisibility(View.VISIBLE);
            } else {
                holder.ivOver.setVisibility(View.GONE);
            }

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
            // The price is split at the dot into integer and fraction parts: "39.9" shows "39" and
            // ".9", "39.0" shows "39" and an empty fraction, and "39" sets only the integer part.
            String[] split = myData.newprice.split("\\.");
            if (split != null && split.length > 0) {
                holder.tv_leftnewprice.setText(split[0]);
            }
            if (myData.newprice.endsWith(".0")) {
                holder.tv_rightnewprice.setText("");
            } else {
                if (split != null && split.length > 1) {
                    holder.tv_rightnewprice.setText("." + split[1]);
                }
            }

            // No listener is passed, so loading progress and failures are shown only through the
            // placeholder images in options.
            imageLoader.displayImage(myData.image, holder.img_image, options, null);
            return convertView;
        }

    }

    private class GvItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            DataGood myData = listgv.get(position);
            Intent intent = new Intent(UniversalGoodsListctivity.this, WebviewActivity.class);
            intent.putExtra("collect", myData.addfavorite);
            intent.putExtra("num_iid", myData.num_iid);
            intent.putExtra("web", myData.url);
            intent.putExtra("newprice", myData.newprice);
            intent.putExtra("type", myData.type);
            intent.putExtra("image", myData.image);
            intent.putExtra("oldprice", myData.oldprice);
            // Using the position as request code lets onActivityResult find the same item when the
            // web view returns.
            startActivityForResult(intent, position);
        }
    }

    private class ViewHolder {
        /**
         * Overlay shown when the item's over field is 1.
         */
        View      ivOver;
        ImageView img_image;
        ImageView img_isnew;
        TextView  tv_desc;
        TextView  tv_oldprice;
        // 左边的价格整数
        TextView  tv_leftnewprice;
        // 右边的价格小数
        TextView  tv_rightnewprice;
        // 折扣
        TextView  tv_discount;
        // 是否包邮
        TextView  tv_isexpress;
        // 去购物
        TextView  tv_qugouwu;
    }

    private void initTitleFinish() {
        // Looks up imageView1 in the activity layout, not in a grid row; tapping it closes the
        // screen.
        ImageView img = (ImageView) findViewById(R.id.imageView1);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalGoodsListctivity.this.finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nvzhuangctivity, menu);
        return true;
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Blocks paging while a request is running or after a failure, until a later load
        // succeeds.
        if (mLoading) {
            return;
        }
        // The page is advanced before the request, so the page number counts pages requested, not
        // pages received.
        mPageNum++;
        initGvAsynctask();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Waits one second and then ends the pull-to-refresh animation; the list and page number
        // stay as they are.
        mpPullToRefreshGridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("下拉更新");
                mpPullToRefreshGridView.onRefreshComplete();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the memory and disk caches of the shared loader are emptied when this screen is
        // destroyed.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }

}
