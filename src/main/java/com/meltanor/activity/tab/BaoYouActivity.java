/*
 * Shows a paged grid of goods fetched as JSON from a shop endpoint, with a banner image above it.
 * The grid's pull-to-refresh, the refresh button and a manual retry all reset to page one, and
 * reaching the last item requests the next page. Each load runs through FileAsynctask, which posts
 * the page number and, when logged in, an auth token, then either replaces or appends to listgv.
 * The adapter renders listgv. A tapped item opens a web view for a result, and the result's
 * request code is the item's list index, so the favourite flag can be written back to that entry.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.mycustomer.MyHeaderGridView;
import com.handmark.pulltorefresh.library.mycustomer.MyPullToRefreshHeaderGridView;
import com.valvitia.AbstractAsyncTask;
import com.meltanor.R;
import com.meltanor.application.UILApplication;
import com.meltanor.cons.NetUtil;
import com.meltanor.cons.PriceUtil;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaoYouActivity extends Activity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener
{
    private MyPullToRefreshHeaderGridView mpPullToRefreshGridView;
    /**
     * Banner URL from the last successful response's data.ad.image. It is shown in the header
     * image view iv.
     */
    private String mHeadImgUrl;
    private ImageView iv;
    /**
     * When true, the next successful load clears listgv before adding its goods, then flips back
     * to false. It starts true, so the first load replaces the list.
     */
    private boolean mRefreshDatas=true;
    private ProgressBar pro_load;
    private View img_replay;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baoyou_act);
        init();
    }

    /**
     * Must run after setContentView, because it looks up views in the inflated layout. It ends by
     * starting the first page load.
     */
    private void init()
    {
        findViewById(R.id.ivTop).setOnClickListener(this);
        findViewById(R.id.ivCollect).setOnClickListener(this);
        findViewById(R.id.ivRefresh).setOnClickListener(this);
        mpPullToRefreshGridView = (MyPullToRefreshHeaderGridView) findViewById(R.id.pull_refresh_grid);
        final GridView mgGridView = mpPullToRefreshGridView.getRefreshableView();
        pro_load = (ProgressBar) findViewById(R.id.pro_load);
        img_replay = findViewById(R.id.img_replay);
        MyHeaderGridView headerGridView = mpPullToRefreshGridView.getRefreshableView();
        View headerView = getLayoutInflater().inflate(R.layout.bannercontentactivity_gridview_header, null);
        iv = (ImageView) headerView.findViewById(R.id.imageView1);
        // The header becomes part of the grid's positions, so item clicks in GvItemListener shift
        // positions by two to reach list indexes.
        headerGridView.addHeaderView(headerView);
        myAdapter = new MyAdapter();
        mgGridView.setAdapter(myAdapter);
        mgGridView.setOnItemClickListener(new GvItemListener());
        // A pull gesture on the grid goes through the same path as the refresh button: page 1 and
        // replace mode.
        mpPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<MyHeaderGridView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<MyHeaderGridView> refreshView)
            {
                BaoYouActivity.this.onHeaderRefresh(null);
            }
        });
        // Reaching the end of the grid asks for the next page. onFooterRefresh ignores the request
        // while a load is running or has failed.
        mpPullToRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
        {

            @Override
            public void onLastItemVisible()
            {
                BaoYouActivity.this.onFooterRefresh(null);

            }
        });
        initGvAsynctask();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ivTop:
                mpPullToRefreshGridView.getRefreshableView().setSelection(0);
                break;
            case R.id.ivCollect:
                // Reads the login flag from the shared UILApplication.Userinfo store, defaulting
                // to false. When the user is not logged in, the login screen opens instead of the
                // collection screen.
                if (UILApplication.Userinfo.getBoolean("isLogin", false))
                {
                    startActivity(new Intent(this, CollectActivity.class));
                }
                else
                {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.ivRefresh:
                onHeaderRefresh(null);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        int size = listgv.size();
        // requestCode is the list index given to startActivityForResult in GvItemListener. The
        // range check skips codes that no longer fit, for example after a refresh has shortened
        // the list.
        if (requestCode >= 0 && requestCode < size)
        {
            // Result 1 marks the item as favourited and result -1 clears it. Any other code leaves
            // addfavorite unchanged, but the grid is still redrawn.
            if (1 == resultCode)
            {
                listgv.get(requestCode).addfavorite = resultCode;
            }
            else if (-1 == resultCode)
            {
                listgv.get(requestCode).addfavorite = 0;
            }
        }
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Caches an item view's child views via setTag, so recycled views skip findViewById.
     */
    private class ViewHolder
    {
        ImageView img_image, img_isnew;
        TextView tv_desc, tv_oldprice,tv_leftnewprice,tv_rightnewprice, tv_discount, tv_isexpress, tv_qugouwu;
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view)
    {
        if (mLoading)
        {
            return;
        }
        // The page number is raised before the load starts. If that load fails, retrying from
        // img_replay asks for this same page again rather than skipping it.
        mPageNum++;
        initGvAsynctask();
    }

    private int mPageNum = 1;
    // 正在加载或加载失败（等重试）时，滑到底不再翻页
    private boolean mLoading = false;

    /**
     * Each call creates a new task, because an AsyncTask instance can run only once.
     */
    private void initGvAsynctask()
    {
        FileAsynctask fileAsynctask = new FileAsynctask();
        fileAsynctask.execute("https://shop.example/fetch/app.php?a=get_goods&update=1&price=10&page=" + mPageNum);
    }

    /**
     * Carries one page load. onPreExecute sets the busy state on the UI thread, doInBackground
     * performs the POST off it, and onPostExecute parses the response and updates the list on the
     * UI thread.
     */
    private class FileAsynctask extends AbstractAsyncTask
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mLoading = true;
            if (null != pro_load)
                pro_load.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params)
        {
            // The form fields repeat the query of the execute URL, with the page taken from the
            // current mPageNum when the background work runs.
            ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
            list.add(new BasicNameValuePair("a", "get_goods"));
            list.add(new BasicNameValuePair("update", "1"));
            list.add(new BasicNameValuePair("price", "10"));
            list.add(new BasicNameValuePair("page", String.valueOf(mPageNum)));
            // The auth field is only sent when the user is logged in and the stored token is
            // non-empty.
            if (UILApplication.Userinfo.getBoolean("isLogin", false))
            {
                String auth = UILApplication.Userinfo.getString("auth", "");
                if (!"".equals(auth))
                {
                    list.add(new BasicNameValuePair("auth", auth));
                }
            }

            try
            {
                return NetUtil.getResponseForPost("https://www.shop.example/fetch/app.php", list);
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Null is returned when either network exception is caught. onPostExecute treats null
            // the same as an empty body: it shows the retry view.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // This runs before the result is checked, so the pull indicator stops on success and
            // on failure alike.
            mpPullToRefreshGridView.onRefreshComplete();
            if (null != pro_load)
                pro_load.setVisibility(View.GONE);
            super.onPostExecute(result);
            if ((null != result) && (!"".equals(result)))
            {
                try
                {
                    JSONObject oneObj = new JSONObject(result);
                    // Expects {"data":{"ad":{"image":…},"goods":[…]}}. A missing key throws
                    // JSONException, which the catch below routes to the failure branch.
                    JSONObject jsonData = oneObj.getJSONObject("data");
                    JSONObject o = jsonData.getJSONObject("ad");
                    mHeadImgUrl = o.getString("image");
                    JSONArray jsonArray = jsonData.getJSONArray("goods");
                    ArrayList<DataGood> list = new ArrayList<DataGood>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String image = jsonObject.getString("image");
                        String isnew = jsonObject.getString("isnew");
                        String desc = jsonObject.getString("desc");
                        String oldprice = jsonObject.getString("oldprice");
                        String newprice = jsonObject.getString("newprice");
                        String discount = jsonObject.getString("discount");
                        String url = jsonObject.getString("url");
                        String type = jsonObject.getString("type");
                        String shop_type = jsonObject.getString("shop_type");
                        String isexpress = jsonObject.getString("isexpress");
                        String num_iid = jsonObject.getString("num_iid");
                        // optInt yields 0 when "over" or "addfavorite" is absent. The string
                        // fields instead use getString, which throws, so one incomplete item fails
                        // the whole page.
                        int over = jsonObject.optInt("over");
                        int addfavorite = jsonObject.optInt("addfavorite");
                        DataGood good = new DataGood(image, isnew, desc, oldprice, newprice, discount, url, type,
                                shop_type, isexpress);
                        good.over = over;
                        good.addfavorite = addfavorite;
                        good.num_iid = num_iid;
                        list.add(good);
                    }
                    // Clearing happens only after the whole page parsed. A failed refresh
                    // therefore keeps the old items on screen.
                    if (mRefreshDatas)
                    {
                        listgv.clear();
                        mRefreshDatas = !mRefreshDatas;
                    }
                    imageLoader.displayImage(mHeadImgUrl, iv);
                    listgv.addAll(list);
                    myAdapter.notifyDataSetChanged();
                    pro_load.setVisibility(View.GONE);
                    img_replay.setVisibility(View.GONE);
                    // The busy flag is cleared only on this success path. After a failure, further
                    // paging stays blocked until a retry or refresh succeeds.
                    mLoading = false;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // 解析失败同加载失败：显示重试
                    onPostExecute(null);
                }
            }
            else
            {
                // Failure branch, reached on null or empty output and from the JSONException
                // handler.
                pro_load.setVisibility(View.GONE);
                img_replay.setVisibility(View.VISIBLE);
                // The retry listener is set again on each failure. It reruns the load with the
                // unchanged mPageNum and mRefreshDatas.
                img_replay.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        initGvAsynctask();
                        pro_load.setVisibility(View.VISIBLE);
                        img_replay.setVisibility(View.GONE);
                    }
                });
            }
        }

    }

    /**
     * Serves the refresh button, the pull gesture and the header callback. It resets paging to
     * page 1 in replace mode, so the response swaps out the whole list.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view)
    {
        mPageNum = 1;
        mRefreshDatas = true;
        initGvAsynctask();
    }

    /**
     * Sets the bitmap on the target view directly. It is used in options for grid item images
     * only; the banner load uses the loader's default options.
     */
    private static final class SimpleBitmapDisplayer implements BitmapDisplayer
    {
        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom)
        {
            imageAware.setImageBitmap(bitmap);
        }

    }

    /**
     * Backing list shared by the adapter, the click listener and onActivityResult. Index i here is
     * adapter position i and grid position i+2.
     */
    private ArrayList<DataGood> listgv = new ArrayList<DataGood>();
    private MyAdapter myAdapter;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    // display the image with options
    private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
            .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
            .cacheOnDisc(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();

    /**
     * Renders listgv directly. getItem and getItemId are not used by the click path, which reads
     * listgv itself.
     */
    private class MyAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return listgv.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Items with over == 1 are reported as disabled, which stops the grid from delivering
         * their clicks.
         */
        @Override
        public boolean isEnabled(int position)
        {
            int over = listgv.get(position).over;
            if (1 == over) return false;
            else
                return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View inflate = null;
            ViewHolder viewHolder = null;
            // A new view is inflated only when there is none to recycle. The old-price underline
            // is applied once, at creation, because the holder keeps the same TextView.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                inflate = getLayoutInflater().inflate(R.layout.universal_gv_item, null);
                viewHolder.img_image = (ImageView) inflate.findViewById(R.id.imageView1);
                viewHolder.img_isnew = (ImageView) inflate.findViewById(R.id.imageView2);
                viewHolder.tv_desc = (TextView) inflate.findViewById(R.id.tvTitle);
                viewHolder.tv_oldprice = (TextView) inflate.findViewById(R.id.textView10);
                viewHolder.tv_leftnewprice = (TextView) inflate.findViewById(R.id.textView5);
                viewHolder.tv_rightnewprice = (TextView) inflate.findViewById(R.id.textView6);
                viewHolder.tv_discount = (TextView) inflate.findViewById(R.id.tvPriceBig);
                viewHolder.tv_isexpress = (TextView) inflate.findViewById(R.id.textView12);
                viewHolder.tv_qugouwu = (TextView) inflate.findViewById(R.id.tvPriceSmall);
                inflate.setTag(viewHolder);
                PriceUtil.setUnderLine(viewHolder.tv_oldprice);
            }
            else
            {
                inflate = convertView;
                viewHolder = (ViewHolder) inflate.getTag();
                imageLoader.clearMemoryCache();
            }
            // Flags arrive as strings and are compared literally: isnew "true", isexpress "1" and
            // shop_type "C" each pick between two fixed texts or visibilities.
            DataGood myData = listgv.get(position);
            if ("true".equals(myData.isnew))
            {
                viewHolder.img_isnew.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.img_isnew.setVisibility(View.GONE);
            }
            if ("C".equals(myData.shop_type))
            {
                viewHolder.tv_qugouwu.setText("去淘宝抢购");
            }
            else
            {
                viewHolder.tv_qugouwu.setText("去天猫抢购");
            }
            if ("1".equals(myData.isexpress))
            {
                viewHolder.tv_isexpress.setText("包邮");
            }
            else
            {
                viewHolder.tv_isexpress.setText("不包邮");
            }
            if (1 == myData.over)
            {
                inflate.findViewById(R.id.ivOver).setVisibility(View.VISIBLE);
            }
            else
            {
                inflate.findViewById(R.id.ivOver).setVisibility(View.GONE);
            }

            viewHolder.tv_desc.setText(myData.desc);
            viewHolder.tv_oldprice.setText(myData.oldprice);
            viewHolder.tv_discount.setText(myData.discount);
            // Splits the price at the dot so the whole part and the decimals can be styled apart.
            // For example, "19.90" gives left "19" and right ".90", while "20.0" gives left "20"
            // and an empty right.
            String[] split = myData.newprice.split("\\.");
            if(split!=null&&split.length>0)
            {
                viewHolder.tv_leftnewprice.setText(split[0]);
            }
            if(myData.newprice.endsWith(".0"))
            {
                viewHolder.tv_rightnewprice.setText("");
            }
            else if(split!=null&&split.length>1)
            {
                viewHolder.tv_rightnewprice.setText("."+split[1]);
            }
            // Loads the item image asynchronously using options: a stub is shown while loading,
            // and a fallback image on an empty URI or an error.
            imageLoader.displayImage(myData.image, viewHolder.img_image, options, null);
            return inflate;

        }

    }

    private class GvItemListener implements android.widget.AdapterView.OnItemClickListener
    {

        /**
         * Grid positions below 2 are the header row and are ignored.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // the header row takes the first two grid positions
            if (position >= 2)
            {
                DataGood myData = listgv.get(position-2);
                Intent intent = new Intent(BaoYouActivity.this, WebviewActivity.class);
                intent.putExtra("collect", myData.addfavorite);
                intent.putExtra("num_iid", myData.num_iid);
                intent.putExtra("web", myData.url);
                intent.putExtra("newprice", myData.newprice);
                intent.putExtra("type", myData.type);
                intent.putExtra("image", myData.image);
                intent.putExtra("oldprice", myData.oldprice);
                // The request code is the item's list index. onActivityResult uses it to update
                // that item's addfavorite.
                startActivityForResult(intent, position-2);
            }
        }

    }

    /**
     * Does not call super, so this handler itself does not finish the activity. It only calls
     * MainActivity.intentTab(2).
     */
    @Override
    public void onBackPressed()
    {
        MainActivity.intentTab(2);
    }

}
