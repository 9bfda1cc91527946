/*
 * Holds the brand detail header: brand name, brand image and sale text, all set by the
 * constructor.
 */
package com.meltanor.mydata;

/** 品牌详情顶部 */
public class BrandContentTop {
	public String brand;
	public String brandImage;
	public String saleContent;

	public BrandContentTop(String brand, String brandImage, String saleContent) {
		this.brand = brand;
		this.brandImage = brandImage;
		this.saleContent = saleContent;
	}
}
