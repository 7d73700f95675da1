/*
 * Creates requests that share the engine's settings: a URL connection with connect and read
 * timeouts, and Apache GET and POST requests, all of which ask for gzip-compressed replies.
 */
package com.norveza.refactoring.http;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Builds the engine's requests with its timeouts and headers. */
public class HttpManager {
	/**
	 * In milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;

	public static HttpURLConnection getHttpURLConnectionFromURL(URL url, Context context) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		// Because this header is set by hand, the reply body may arrive gzip-compressed and the
		// caller must unpack it.
		con.setRequestProperty("Accept-Encoding", "gzip");
		return con;
	}

	public static HttpGet getHttpGetFromUrlStr(String url, Context context) {
		HttpGet get = new HttpGet(url);
		get.addHeader("Accept-Encoding", "gzip");
		return get;
	}

	public static HttpPost getHttpPostFromUrlStr(String url, Context context) {
		HttpPost post = new HttpPost(url);
		post.addHeader("Accept-Encoding", "gzip");
		return post;
	}
}
