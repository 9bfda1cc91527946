/*
 * Lets the user pick an image, shows it scaled down, and uploads it as a Base64 PNG together with
 * the username extra and the stored auth token. The picked bitmap is kept in myBitmap between
 * onActivityResult and the upload task, and upload refuses to start without it. On a success
 * status the returned head address is saved to Userinfo and returned with result code 3 before the
 * screen closes; any other answer only shows a toast.
 */
package com.meltanor.activity.tab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvitia.AbstractAsyncTask;
import com.meltanor.R;
import com.meltanor.application.UILApplication;
import com.meltanor.cons.NetUtil;
import com.meltanor.register.Loading;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传头像：选图、缩小、以base64的PNG上传。结果码 3 带回新头像地址 head
 */
public class UpImageActivity extends Activity implements View.OnClickListener {
	private static final int REQUEST_PICK = 1;
	// 头像边长，选中的图片缩到不小于这个尺寸
	private static final int HEAD_SIZE = 200;
	private ImageView img_head;
	/**
	 * Set only by a pick; a failed decode sets it to null, so the earlier picture can no longer be
	 * uploaded.
	 */
	private Bitmap myBitmap;
	private Loading load;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_image);
		img_head = (ImageView) findViewById(R.id.img_head);
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.tv_choose).setOnClickListener(this);
		findViewById(R.id.tv_upload).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_choose:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK);
			break;
		case R.id.tv_upload:
			upload();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result with no content Uri, leaves the current image as it is.
		if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
			myBitmap = decodeBitmap(data.getData());
			if (myBitmap == null)
				Toast.makeText(this, "无法读取这张图片", Toast.LENGTH_SHORT).show();
			else
				img_head.setImageBitmap(myBitmap);
		}
	}

	/** 读取图片并按2的倍数缩小 */
	private Bitmap decodeBitmap(Uri uri) {
		// The whole stream is read into memory once, so the same bytes can be decoded twice: first
		// for the size, then for the pixels.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				bStream.write(buf, 0, len);
			}
			byte[] bytes = bStream.toByteArray();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass fills only outWidth and outHeight and decodes no pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			opts.inSampleSize = 1;
			// Doubles the sample size while one more halving still leaves both sides at least
			// HEAD_SIZE. For 1600x1200 it goes 1, 2, 4 and stops, because 1600/8 is 200 but 1200/8
			// is 150, so the image decodes at 400x300. An image under 400 on either side stays at
			// 1.
			while (opts.outWidth / (opts.inSampleSize * 2) >= HEAD_SIZE
					&& opts.outHeight / (opts.inSampleSize * 2) >= HEAD_SIZE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			// Data that BitmapFactory cannot decode gives null, and any exception also gives null;
			// onActivityResult turns null into a toast.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void upload() {
		if (myBitmap == null) {
			Toast.makeText(this, "请先选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		load = new Loading(this, "正在上传中");
		// The loading toast stays up until onPostExecute cancels it.
		load.showToastAlong();
		new UpLoadTask().execute("https://shop.example/fetch/app.php?a=upload_head");
	}

	private String bitmaptoString(Bitmap bitmap) {
		// 将Bitmap转换成字符串
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
		byte[] bytes = bStream.toByteArray();
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	private class UpLoadTask extends AbstractAsyncTask {
		@Override
		protected String doInBackground(String... params) {
			ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			// The username comes from the extra that started this screen; auth comes from the
			// stored preferences, or is empty when absent.
			nvps.add(new BasicNameValuePair("username", getIntent().getStringExtra("username")));
			nvps.add(new BasicNameValuePair("auth", UILApplication.Userinfo.getString("auth", "")));
			nvps.add(new BasicNameValuePair("image", bitmaptoString(myBitmap)));
			try {
				return NetUtil.getResponseForPost(params[0], nvps);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The loading view is dismissed first, on every outcome.
			load.cancel();
			if (result == null || "".equals(result)) {
				Toast.makeText(UpImageActivity.this, "上传失败，请检查网络", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject jo = new JSONObject(result);
				// optString gives an empty toast when msg is missing, but a missing status or head
				// throws and lands in the JSONException branch.
				String msg = jo.optString("msg");
				if ("success".equals(jo.getString("status"))) {
					String head = jo.getString("head");
					SharedPreferences.Editor e = UILApplication.Userinfo.edit();
					e.putString("head", head);
					e.commit();
					Intent data = new Intent();
					data.putExtra("head", head);
					setResult(3, data);
					Toast.makeText(UpImageActivity.this, msg, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(UpImageActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(UpImageActivity.this, "上传未成功，错误代码：101 \n请联系管理员", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
