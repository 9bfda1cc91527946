/*
 * Holds one home page product, with the same fields as DataGood.
 */
package com.meltanor.mydata;

/** 首页下边的商品 */
public class LamaBottom {
	public String image;
	public String isnew;
	public String desc;
	public String oldprice;
	public String newprice;
	public String discount;
	public String url;
	public String shop_type;
	public String type;
	public String isexpress;
	public String num_iid;
	public int over;
	public int addfavorite;

	/**
	 * shop_type comes before type here, the reverse of DataGood's constructor. Both are Strings,
	 * so a call copied from DataGood swaps them silently.
	 */
	public LamaBottom(String image, String isnew, String desc,
			String oldprice, String newprice, String discount, String url,
			String shop_type, String type, String isexpress) {
		this.image = image;
		this.isnew = isnew;
		this.desc = desc;
		this.oldprice = oldprice;
		this.newprice = newprice;
		this.discount = discount;
		this.url = url;
		this.shop_type = shop_type;
		this.type = type;
		this.isexpress = isexpress;
	}
}
