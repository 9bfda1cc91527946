/*
 * Shows one image in a fragment. onCreateView displays the URL from UserGuideFragment.sImg1 at
 * once and hides the progress and retry views. FileAsynctask parses a JSON reply, reads the string
 * field "newbie" as a nested JSON object and shows its "img1". A null or empty reply shows the
 * retry view, and its click starts the task again.
 */
package com.meltanor.activity.tab;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valvitia.AbstractAsyncTask;
import com.meltanor.R;
import com.meltanor.mydata.UserGuideImg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第二个Fragment.
 * 
 */
public class SecondFragment extends Fragment {

	private ProgressBar pro_load;
	private View img_replay;
	private ImageView image;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ArrayList<UserGuideImg> listImg = new ArrayList<UserGuideImg>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initOptions();
		View inflate = inflater.inflate(R.layout.fragment_second, null);
		image = (ImageView) inflate.findViewById(R.id.imageView1);
		pro_load = (ProgressBar) inflate.findViewById(R.id.pro_load);
		img_replay = inflate.findViewById(R.id.img_replay);
		// Uses options built just above by initOptions, so initOptions must run first.
		imageLoader.displayImage(UserGuideFragment.sImg1, image,options,null);
		img_replay.setVisibility(View.GONE);
		pro_load.setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
		return inflate;
	}

	private void initAsynctask() {
		FileAsynctask FileAsynctask = new FileAsynctask();
		FileAsynctask.execute(new String[] { 
				"http://www.shop.example/json/indeximg.php"
		});
	}

	private void initOptions() {
		// The lucency drawable is shown while the image loads, and ic_empty and ic_error cover
		// empty and failed URLs.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.lucency)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	private class FileAsynctask extends AbstractAsyncTask {
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && !("").equals(result)) {
				try {
					// "newbie" holds JSON as text, so it is parsed a second time to reach img1.
					JSONObject JSONObject = new JSONObject(result);
					String newbie = JSONObject.getString("newbie");

					JSONObject = new JSONObject(newbie);
					String img1 = JSONObject.getString("img1");

					imageLoader.displayImage(img1, image, options, null);
					img_replay.setVisibility(View.GONE);
					pro_load.setVisibility(View.GONE);
					image.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				pro_load.setVisibility(View.GONE);
				img_replay.setVisibility(View.VISIBLE);
				img_replay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						initAsynctask();
						pro_load.setVisibility(View.VISIBLE);
						img_replay.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	public final class SimpleBitmapDisplayer implements BitmapDisplayer {

		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			imageAware.setImageBitmap(bitmap);
		}
	}
}
