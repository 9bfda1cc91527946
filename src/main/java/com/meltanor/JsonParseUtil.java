/*
 * Turns server JSON into goods lists. The two DataGood entry points differ only in where the array
 * sits: under data.goods in a full response, or as a bare array string. Both share parseGoods. The
 * tomorrow list reads the same envelope into MingRi, which has no discount, shop_type or
 * isexpress. A missing required key throws JSONException and no partial list comes back.
 */
package com.meltanor;

import com.meltanor.mydata.DataGood;
import com.meltanor.mydata.MingRi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 商品列表解析 */
public class JsonParseUtil {

	/** {"data":{"goods":[...]}} */
	public static ArrayList<DataGood> parseGoodsList(String result)
			throws JSONException {
		// A missing "data" or "goods" key, or a body that is not an object, throws JSONException
		// to the caller.
		JSONArray goods = new JSONObject(result).getJSONObject("data")
				.getJSONArray("goods");
		return parseGoods(goods);
	}

	/** data 即商品数组 */
	public static ArrayList<DataGood> parseAdGoodsList(String dataArray)
			throws JSONException {
		// The string must itself be a JSON array such as "[{...}]"; an object throws
		// JSONException.
		return parseGoods(new JSONArray(dataArray));
	}

	/** 明日预告 {"data":{"goods":[...]}} */
	public static ArrayList<MingRi> parseTomorrowGoodsList(String result)
			throws JSONException {
		JSONArray goods = new JSONObject(result).getJSONObject("data")
				.getJSONArray("goods");
		ArrayList<MingRi> list = new ArrayList<MingRi>();
		for (int i = 0; i < goods.length(); i++) {
			JSONObject jo = goods.getJSONObject(i);
			// Android's org.json getString also accepts numbers and returns their text, so numeric
			// prices still parse.
			MingRi good = new MingRi(jo.getString("image"),
					jo.getString("isnew"), jo.getString("desc"),
					jo.getString("oldprice"), jo.getString("newprice"),
					jo.getString("url"), jo.getString("type"));
			good.num_iid = jo.getString("num_iid");
			// optInt gives 0 when the key is missing or not numeric, and it also parses numeric
			// strings such as "1".
			good.over = jo.optInt("over");
			good.addfavorite = jo.optInt("addfavorite");
			list.add(good);
		}
		return list;
	}

	/**
	 * List order follows the array; an empty array gives an empty list.
	 */
	private static ArrayList<DataGood> parseGoods(JSONArray goods)
			throws JSONException {
		ArrayList<DataGood> list = new ArrayList<DataGood>();
		for (int i = 0; i < goods.length(); i++) {
			JSONObject jo = goods.getJSONObject(i);
			DataGood good = new DataGood(jo.getString("image"),
					jo.getString("isnew"), jo.getString("desc"),
					jo.getString("oldprice"), jo.getString("newprice"),
					jo.getString("discount"), jo.getString("url"),
					jo.getString("type"), jo.getString("shop_type"),
					jo.getString("isexpress"));
			good.num_iid = jo.getString("num_iid");
			good.over = jo.optInt("over");
			good.addfavorite = jo.optInt("addfavorite");
			list.add(good);
		}
		return list;
	}
}
