// Replacement for the LruCache image loader's com.lrucache.image.ImageWorker (served by no registry):
// loadBitmap hands on to universal-image-loader, showing the params' loadingResId meanwhile.
package com.lrucache.image;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageWorker {
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();

	public static ImageWorker newInstance(Context context) {
		return new ImageWorker();
	}

	public void addParams(String tag, ImageCache.ImageCacheParams params) {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(params.loadingResId)
				.cacheInMemory(true)
				.build();
	}

	public void loadBitmap(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
