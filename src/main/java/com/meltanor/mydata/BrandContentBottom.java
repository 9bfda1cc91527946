/*
 * Holds one product on the brand detail page. The constructor sets the display fields, while
 * num_iid, over and addfavorite are assigned separately.
 */
package com.meltanor.mydata;

/** 品牌详情的商品 */
public class BrandContentBottom {
	public String image;
	public String desc;
	public String oldprice;
	public String newprice;
	public String url;
	public String type;
	/**
	 * Not set by the constructor: null, and 0 for the ints below, until assigned.
	 */
	public String num_iid;
	public int over;
	public int addfavorite;

	public BrandContentBottom(String image, String desc, String oldprice,
			String newprice, String url, String type) {
		this.image = image;
		this.desc = desc;
		this.oldprice = oldprice;
		this.newprice = newprice;
		this.url = url;
		this.type = type;
	}
}
