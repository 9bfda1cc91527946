// Stand-in for com.ant.liao.GifView (a GIF view library, served by no registry): shows the GIF resource
// given to setGifImage, decoded from its raw stream (the first frame).
package com.ant.liao;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		setImageBitmap(BitmapFactory.decodeStream(getResources().openRawResource(resId)));
	}
}
