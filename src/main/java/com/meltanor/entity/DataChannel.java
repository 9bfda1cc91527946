/*
 * A channel with a name and fid, plus sub-entries of the same shape. DataManager fills it from
 * JSON and searches both levels by name.
 */
package com.meltanor.entity;

import java.util.ArrayList;

/** 频道（品类）及其子菜单 */
public class DataChannel {
	public String name;
	public String fid;
	/**
	 * Starts empty, so a channel with no sub array keeps an empty list rather than null.
	 */
	public ArrayList<DataChannelItemSub> sub = new ArrayList<DataChannelItemSub>();

	public DataChannel(String name, String fid) {
		this.name = name;
		this.fid = fid;
	}

	public static class DataChannelItemSub {
		public String name;
		public String fid;

		public DataChannelItemSub(String name, String fid) {
			this.name = name;
			this.fid = fid;
		}
	}
}
