// Replacement for afinal's net.tsz.afinal.FinalBitmap (afinal is served by no registry): hands the
// image on to universal-image-loader, showing the loading image meanwhile.
package net.tsz.afinal;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FinalBitmap {
	private int loadingResId;

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	public FinalBitmap configLoadingImage(int resId) {
		loadingResId = resId;
		return this;
	}

	public void display(ImageView imageView, String uri) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingResId)
				.cacheInMemory(true)
				.build();
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}
}
