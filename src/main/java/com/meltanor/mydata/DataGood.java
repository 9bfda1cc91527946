/*
 * Holds one product as built by JsonParseUtil.parseGoods. Every field is kept as the server's
 * string except over and addfavorite.
 */
package com.meltanor.mydata;

/** 商品 */
public class DataGood {
	public String image;
	public String isnew;
	public String desc;
	public String oldprice;
	public String newprice;
	public String discount;
	public String url;
	public String type;
	public String shop_type;
	public String isexpress;
	/**
	 * The parser sets num_iid, over and addfavorite right after construction; until then they are
	 * null and 0.
	 */
	public String num_iid;
	public int over;
	public int addfavorite;

	/**
	 * All parameters are Strings, so arguments passed in the wrong order still compile; the order
	 * must match JsonParseUtil's call.
	 */
	public DataGood(String image, String isnew, String desc, String oldprice,
			String newprice, String discount, String url, String type,
			String shop_type, String isexpress) {
		this.image = image;
		this.isnew = isnew;
		this.desc = desc;
		this.oldprice = oldprice;
		this.newprice = newprice;
		this.discount = discount;
		this.url = url;
		this.type = type;
		this.shop_type = shop_type;
		this.isexpress = isexpress;
	}
}
