/*
 * Shows a single guide image, taken from UserGuideFragment.sImg0 as soon as the view is created,
 * with the progress bar and retry view hidden. FileAsynctask can instead read the image address
 * from a JSON endpoint, and when the request fails it shows a retry view whose click runs
 * initAsynctask again.
 */
package com.meltanor.activity.tab;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class FirstFragment extends Fragment {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ArrayList<UserGuideImg> listImg = new ArrayList<UserGuideImg>();
	private ProgressBar pro_load;
	private View img_replay;
	private DisplayImageOptions options;
	private ImageView image;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		initOptions();
		// Inflated with a null root, so layout attributes on the layout's root view are ignored.
		View view = inflater.inflate(R.layout.fragment_first, null);
		image = (ImageView) view.findViewById(R.id.imageView1);
		pro_load = (ProgressBar) view.findViewById(R.id.pro_load);
		img_replay = view.findViewById(R.id.img_replay);
		// options shows the lucency drawable while the image loads and ic_error if loading fails.
		imageLoader.displayImage(UserGuideFragment.sImg0, image, options, null);
		img_replay.setVisibility(View.GONE);
		pro_load.setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
		return view;
	}
	
	private void initAsynctask() {
		FileAsynctask fileAsynctask = new FileAsynctask();
		fileAsynctask.execute("http://www.shop.example/json/indeximg.php");
	}
	
	private void initOptions() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.lucency)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	/**
	 * Sets the bitmap directly, with no animation.
	 */
	private final class SimpleBitmapDisplayer implements BitmapDisplayer {
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware,
				LoadedFrom loadedFrom) {
			imageAware.setImageBitmap(bitmap);
		}
	}
	
	private class FileAsynctask extends AbstractAsyncTask {
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && !"".equals(result)) {
				try {
					// newbie holds a nested object; getString returns its JSON text, which is
					// parsed again to read img0.
					String data = new JSONObject(result).getString("newbie");
					String img = new JSONObject(data).getString("img0");
					imageLoader.displayImage(img, image, options, null);
					img_replay.setVisibility(View.GONE);
					pro_load.setVisibility(View.GONE);
					image.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				pro_load.setVisibility(View.GONE);
				img_replay.setVisibility(View.VISIBLE);
				img_replay.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						initAsynctask();
						pro_load.setVisibility(View.VISIBLE);
						img_replay.setVisibility(View.GONE);
					}
				});
			}
		}
	}
}
