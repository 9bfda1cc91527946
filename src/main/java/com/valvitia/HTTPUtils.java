/*
 * Small HttpURLConnection helpers: a GET that returns the body, or null on IOException, and a
 * UTF-8 form POST that throws instead. Both read the reply through readBody, which decodes the
 * whole body as UTF-8 and always closes the stream and disconnects.
 */
package com.valvitia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public final class HTTPUtils {

	/** GET params[0]，返回响应体，失败返回 null */
	public static String HTTPGet(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0])
					.openConnection();
			return readBody(conn);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 表单 POST，返回响应体 */
	public static String doPost(List<? extends NameValuePair> params,
			String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		// A null list posts an empty body.
		String body = null == params ? "" : URLEncodedUtils.format(params,
				"UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return readBody(conn);
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		InputStream in = null;
		try {
			in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			return new String(bytes.toByteArray(), "UTF-8");
		} finally {
			if (null != in) {
				in.close();
			}
			conn.disconnect();
		}
	}

	private HTTPUtils() {

	}
}
