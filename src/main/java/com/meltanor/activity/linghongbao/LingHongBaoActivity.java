/*
 * Shows a promotional screen whose animated GIF opens a centred popup for entering a payment
 * account, but only for a logged-in user; submitting it posts the account and the stored auth
 * value on a background task and reports the server's message in a toast. A text view opens a
 * share dialog filled with fixed promotional text and links, and an image view closes the screen.
 * The popup is kept in mPopup so that the background task's completion can dismiss it.
 */
package com.meltanor.activity.linghongbao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ant.liao.GifView;
import com.valvitia.HTTPUtils;
import com.meltanor.R;
import com.meltanor.activity.tab.LoginActivity;
import com.meltanor.application.UILApplication;
import com.meltanor.demo.wxapi.OneKeyShareCallback;
import com.meltanor.demo.wxapi.ShareContentCustomizeDemo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LingHongBaoActivity extends Activity implements OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ling_hong_bao);
        init();
    }

    /**
     * The activity itself is the click listener for all three views, so onClick tells them apart
     * by view id.
     */
    private void init()
    {
        GifView gifView1 = (GifView) findViewById(R.id.gif1);
        gifView1.setGifImage(R.drawable.gif_hongbao);
        gifView1.setOnClickListener(this);
        findViewById(R.id.textView1).setOnClickListener(this);
        findViewById(R.id.imageView1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.imageView1:
                finish();
                break;
            case R.id.gif1:
                // The user counts as logged in if either the in-memory flag or the persisted
                // "isLogin" preference is true; only when both are false is the login screen
                // opened instead of the popup.
                if(!LoginActivity.sHaveLogin && !UILApplication.Userinfo.getBoolean("isLogin", false))
                {
                    startActivity(new Intent(this, LoginActivity.class));
                }else
                {
                    View contentView = getLayoutInflater().inflate(
                            R.layout.linghongbao_popup, null);
                    // A fresh popup is built on every tap of the GIF; the final true makes it
                    // focusable so that the EditText inside can take keyboard input.
                    mPopup = new PopupWindow(contentView,
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                    mPopup.setTouchable(true);
                    // A background drawable is needed for the popup to react to outside touches
                    // and the back key on older platform versions; a transparent one keeps it
                    // visually invisible.
                    Drawable d = getResources().getDrawable(
                            android.R.color.transparent);
                    mPopup.setBackgroundDrawable(d);
                    View parent = findViewById(R.id.layoutLingHongBao);
                    contentView.findViewById(R.id.tvPost).setOnClickListener(
                            new OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    EditText et = (EditText) contentView
                                            .findViewById(R.id.editText1);
                                    String alipayAcount = et.getText().toString();
                                    // Empty input only shows a prompt toast and leaves the popup
                                    // open; no request is sent.
                                    if (TextUtils.isEmpty(alipayAcount))
                                    {
                                        Toast.makeText(LingHongBaoActivity.this,
                                                "请输入支付宝账号", Toast.LENGTH_SHORT).show();
                                    } else
                                    {
                                        netPostAlipay(alipayAcount);
                                    }
                                }
                            });
                    mPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.textView1:
                showShare(false, null);
                break;
            default:
                break;
        }
    }

    /**
     * Builds form parameters from the entered account and the "auth" preference, then posts them
     * off the main thread; onPostExecute runs back on the main thread, where the toast and the
     * popup can be touched.
     */
    private void netPostAlipay(String alipayAcount)
    {
        String auth = UILApplication.Userinfo.getString("auth", "123");
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("alipay", alipayAcount));
        params.add(new BasicNameValuePair("auth", auth));
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            private String strJson;

            @Override
            protected Void doInBackground(Void... arg0)
            {
                try
                {
                    // Any network exception is only printed and leaves strJson null, so parsing in
                    // onPostExecute throws and the failure toast is shown instead.
                    strJson = HTTPUtils.doPost(params,
                            "https://deals.example/fetch/app.php?a=hongbao");
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                try
                {
                    JSONObject jo = new JSONObject(strJson);
                    // getString throws when "status" is missing, so a reply without it takes the
                    // failure path even though its value is never used.
                    jo.getString("status");
                    String msg = jo.getString("msg");
                    Log.e("linghongbao", msg);
                    Toast toast = Toast.makeText(LingHongBaoActivity.this, ""
                            + msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // The popup closes only after a reply with both "status" and "msg" has parsed;
                    // on any failure it stays open so the user can submit again.
                    mPopup.dismiss();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(LingHongBaoActivity.this, "红包领取未成功，请稍后再试",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    /**
     * The platform is set only when non-null; the one caller here passes false and null, so the
     * dialog opens with no preset platform.
     */
    private void showShare(boolean silent, String platform)
    {
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle("我已经摇中5元红包了，100%中奖，大家快来抢啊！");
        oks.setTitleUrl("http://www.deals.example/app.html");
        oks.setUrl("http://www.deals.example/app.html");
        oks.setText("我已经摇中5元红包了，100%中奖，大家快来抢啊！我正在“惠购”玩免费摇红包活动，5元-1000元的红包，快来抢啊~~@惠购，下载客户端即可参与！http://www.deals.example/app.html");
        oks.setSiteUrl("http://www.deals.example/app.html");
        oks.setImageUrl("http://deals.example/images/linghongbao.png");

        oks.setSilent(silent);
        if (platform != null)
        {
            oks.setPlatform(platform);
        }
        oks.setCallback(new OneKeyShareCallback());
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
        oks.show(this);
    }

    /**
     * Assigned on each GIF tap and read by the post task; it stays null until the first popup is
     * created.
     */
    private PopupWindow mPopup;
}
