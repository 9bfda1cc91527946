/*
 * Holds a single price string, which stays null until assigned.
 */
package com.meltanor.mydata;

/** 每日竞猜的商品 */
public class Meirijingcai {
	public String price;
}
