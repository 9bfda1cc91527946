// Stand-in for the LruCache image loader's com.lrucache.image.ImageCache (a copied library, served by no
// registry): only the parameters the app sets.
package com.lrucache.image;

public class ImageCache {

	/** 图片加载参数 */
	public static class ImageCacheParams {
		public int reqWidth;
		public int reqHeight;
		public int loadingResId;
		public int memCacheSize;
	}
}
