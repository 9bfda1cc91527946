/*
 * Holds one tomorrow-preview product, built by JsonParseUtil.parseTomorrowGoodsList. It is like
 * DataGood without discount, shop_type and isexpress.
 */
package com.meltanor.mydata;

/** 明日预告的商品 */
public class MingRi {
	public String image;
	public String isnew;
	public String desc;
	public String oldprice;
	public String newprice;
	public String url;
	public String type;
	/**
	 * Assigned by the parser after construction, along with over and addfavorite.
	 */
	public String num_iid;
	public int over;
	public int addfavorite;

	public MingRi(String image, String isnew, String desc, String oldprice,
			String newprice, String url, String type) {
		this.image = image;
		this.isnew = isnew;
		this.desc = desc;
		this.oldprice = oldprice;
		this.newprice = newprice;
		this.url = url;
		this.type = type;
	}
}
