/*
 * Holds the channel tree loaded from the server. netGetChannel fetches and parses on a new thread
 * and replaces sChannels only after a full parse. Until then readers see the old list, which is
 * empty at start. A failed fetch or parse leaves the list as it was. The lookups match names
 * exactly and return null when nothing matches, including before loading finishes.
 */
package com.meltanor.entity;

import com.meltanor.entity.DataChannel.DataChannelItemSub;
import com.valvitia.HTTPUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 频道数据：启动时从网络获取 */
public class DataManager {
	private static final String URL_CHANNEL = "http://shop.example/fetch/app.php?a=channel";
	/**
	 * volatile makes the list assigned on the background thread visible to readers on other
	 * threads. The list is not changed here after it is assigned.
	 */
	private static volatile ArrayList<DataChannel> sChannels = new ArrayList<DataChannel>();

	/** 后台获取频道名称及 fid */
	public static void netGetChannel() {
		// Each call starts a new thread; if calls overlap, the last parse to finish wins.
		new Thread() {
			@Override
			public void run() {
				String result = HTTPUtils.HTTPGet(URL_CHANNEL);
				if (null == result || "".equals(result)) {
					return;
				}
				try {
					JSONArray data = new JSONObject(result).getJSONArray("data");
					ArrayList<DataChannel> list = new ArrayList<DataChannel>();
					for (int i = 0; i < data.length(); i++) {
						JSONObject jo = data.getJSONObject(i);
						DataChannel channel = new DataChannel(jo.getString("name"),
								jo.getString("fid"));
						// optJSONArray gives null for a missing "sub", and the channel then keeps
						// its empty list.
						JSONArray sub = jo.optJSONArray("sub");
						if (null != sub) {
							for (int j = 0; j < sub.length(); j++) {
								JSONObject js = sub.getJSONObject(j);
								channel.sub.add(new DataChannelItemSub(js
										.getString("name"), js.getString("fid")));
							}
						}
						list.add(channel);
					}
					// Assigned only after the whole loop, so a JSONException partway through keeps
					// the previous list.
					sChannels = list;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** 频道的子菜单，未找到返回 null */
	public static ArrayList<DataChannelItemSub> getSubMenuList(String name) {
		for (DataChannel channel : sChannels) {
			if (channel.name.equals(name)) {
				return channel.sub;
			}
		}
		return null;
	}

	/** 频道或子菜单的 fid，未找到返回 null */
	public static String getGoodsFid(String name) {
		// Each channel's own name is checked before its sub-entries, then the next channel; the
		// first match wins. Example: if a sub-entry of the first channel and the second channel
		// share a name, the sub-entry's fid is returned.
		for (DataChannel channel : sChannels) {
			if (channel.name.equals(name)) {
				return channel.fid;
			}
			for (DataChannelItemSub sub : channel.sub) {
				if (sub.name.equals(name)) {
					return sub.fid;
				}
			}
		}
		return null;
	}
}
