/*
 * Shows a fixed message as a toast through ToastUtils, and cancel hides it through the same
 * helper.
 */
package com.meltanor.register;

import android.content.Context;

import com.valvitia.ToastUtils;

/** 请求进行中的提示 */
public class Loading {
	private Context mContext;
	private String mMsg;

	public Loading(Context context, String msg) {
		mContext = context;
		mMsg = msg;
	}

	public void showToastAlong() {
		ToastUtils.showToast(mContext, mMsg);
	}

	public void cancel() {
		ToastUtils.cancelToast();
	}
}
