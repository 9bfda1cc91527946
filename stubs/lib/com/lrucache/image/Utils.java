// Replacement for the LruCache image loader's com.lrucache.image.Utils (served by no registry).
package com.lrucache.image;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {

	/** 当前程序可用的内存大小（MB） */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
