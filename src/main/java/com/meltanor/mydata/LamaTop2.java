/*
 * Holds one home page activity image and its link.
 */
package com.meltanor.mydata;

/** 首页左右两个活动图 */
public class LamaTop2 {
	public String image;
	public String url;

	public LamaTop2(String image, String url) {
		this.image = image;
		this.url = url;
	}
}
