/*
 * A banner entry holding an image, a target url and a title, all set by the constructor.
 */
package com.meltanor.mydata;

/** 首页滚动 banner */
public class LamaTop1 {
	public String image;
	public String url;
	public String title;

	public LamaTop1(String image, String url, String title) {
		this.image = image;
		this.url = url;
		this.title = title;
	}
}
