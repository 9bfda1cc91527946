/*
 * Holds a brand store's sale text, shop type and start time, plus three products stored as
 * numbered field groups 1 to 3 rather than a list.
 */
package com.meltanor.mydata;

/** 品牌店铺及其三件商品 */
public class PinpaiBottom {
	public String store;
	public String saleContent;
	public String shop_type;
	public String starttime;
	/**
	 * Each group's num_iid, over and addfavorite are not constructor parameters; they stay null
	 * and 0 until assigned.
	 */
	public String image1, desc1, oldprice1, newprice1, url1, type1, num_iid1;
	public String image2, desc2, oldprice2, newprice2, url2, type2, num_iid2;
	public String image3, desc3, oldprice3, newprice3, url3, type3, num_iid3;
	public int over1, over2, over3;
	public int addfavorite1, addfavorite2, addfavorite3;

	/**
	 * Takes 22 Strings in a fixed order: store, saleContent, shop_type and starttime, then image,
	 * desc, oldprice, newprice, url and type for products 1, 2 and 3. Because all are Strings,
	 * arguments in the wrong order still compile.
	 */
	public PinpaiBottom(String store, String saleContent, String shop_type,
			String starttime, String image1, String desc1, String oldprice1,
			String newprice1, String url1, String type1, String image2,
			String desc2, String oldprice2, String newprice2, String url2,
			String type2, String image3, String desc3, String oldprice3,
			String newprice3, String url3, String type3) {
		this.store = store;
		this.saleContent = saleContent;
		this.shop_type = shop_type;
		this.starttime = starttime;
		this.image1 = image1;
		this.desc1 = desc1;
		this.oldprice1 = oldprice1;
		this.newprice1 = newprice1;
		this.url1 = url1;
		this.type1 = type1;
		this.image2 = image2;
		this.desc2 = desc2;
		this.oldprice2 = oldprice2;
		this.newprice2 = newprice2;
		this.url2 = url2;
		this.type2 = type2;
		this.image3 = image3;
		this.desc3 = desc3;
		this.oldprice3 = oldprice3;
		this.newprice3 = newprice3;
		this.url3 = url3;
		this.type3 = type3;
	}
}
