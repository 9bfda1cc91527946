/*
 * Shows a short toast with a custom inflated layout. One Toast is kept in a static field, so each
 * new message cancels the one before it, and cancelToast dismisses whichever toast is current.
 */
package com.valvitia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastUtils {
	private static Toast toast;

	public static void showToast(Context context, String msg) {
		showToast(context, msg, R.layout.custom_toast, R.id.textView1);
	}

	public static void showToast(Context context, String msg, int layoutId,
			int textviewId) {
		if (null != toast) {
			toast.cancel();
		}

		toast = new Toast(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(layoutId, null);

		// textviewId must name a TextView inside the layoutId layout, otherwise the cast or
		// setText fails.
		TextView tv = (TextView) layout.findViewById(textviewId);
		tv.setText(msg);

		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void cancelToast() {
		if (null != toast) {
			toast.cancel();
		}
	}
}
