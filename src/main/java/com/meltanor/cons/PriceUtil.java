/*
 * Strikes through a TextView's text to mark the original price.
 */
package com.meltanor.cons;

import android.graphics.Paint;
import android.widget.TextView;

public class PriceUtil {

	/** 原价加删除线 */
	public static void setUnderLine(TextView tv) {
		// ORing the flag keeps the paint flags already set.
		tv.getPaint().setFlags(
				tv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}
}
