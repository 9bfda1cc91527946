/*
 * Holds one brand entry: a name, an image and an id string, set by the constructor.
 */
package com.meltanor.mydata;

/** 品牌 */
public class PinPaiTop {
	public String brand;
	public String brandImage;
	public String id;

	public PinPaiTop(String brand, String brandImage, String id) {
		this.brand = brand;
		this.brandImage = brandImage;
		this.id = id;
	}
}
