/*
 * Thin wrappers over HTTPUtils. POST hands the parameter list through; GET appends the parameters
 * to the URL as an encoded query string.
 */
package com.meltanor.cons;

import com.valvitia.HTTPUtils;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/** 网络请求，params 可为 null */
public class NetUtil {

	public static String getResponseForPost(String url,
			List<BasicNameValuePair> params) throws ClientProtocolException,
			IOException {
		return HTTPUtils.doPost(params, url);
	}

	public static String getResponseForGet(String url,
			List<BasicNameValuePair> params) throws ClientProtocolException,
			IOException {
		if (null != params && params.size() > 0) {
			// Example: "a/b?x=1" with k=v gives "a/b?x=1&k=v", while "a/b" gives "a/b?k=v".
			// Encoding is UTF-8, with spaces as "+". A null or empty list leaves the URL
			// unchanged.
			url += (url.contains("?") ? "&" : "?")
					+ URLEncodedUtils.format(params, "UTF-8");
		}
		return HTTPUtils.HTTPGet(url);
	}
}
