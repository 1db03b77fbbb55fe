/*
 * Downloads a page over HTTP as one String, following 301 and 302 redirects itself, optionally
 * through an HTTP proxy. The shorter overloads supply 8000 ms timeouts, no line breaks and no
 * proxy, then call the six-argument method that does the work.
 */
package com.valsano.perfectplayer.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

public class PageDownloader {
	public static String downloadPage(String url, String pageEncoding) throws IOException {
		return downloadPage(url, pageEncoding, 8000, 8000, false, null);
	}
	
	public static String downloadPage(String url, String pageEncoding, int connectTimeout, int readTimeout) throws IOException {
		return downloadPage(url, pageEncoding, connectTimeout, readTimeout, false, null);
	}

	public static String downloadPage(String url, String pageEncoding, int connectTimeout, int readTimeout, boolean newLineChar) throws IOException {
		return downloadPage(url, pageEncoding, connectTimeout, readTimeout, newLineChar, null);
	}

	public static String downloadPage(String url, String pageEncoding, int connectTimeout, int readTimeout, boolean newLineChar, String proxy) throws IOException {
		String html = null;
		BufferedReader in = null;
		try {
			Proxy conProxy = null;
			if (proxy != null && proxy.length() > 0) {
				// The proxy string is "host:port". A missing colon or a port that fails to parse
				// falls back to 8080, so both "myproxy" and "myproxy:abc" become myproxy on port
				// 8080.
				int hostSeparatorPos = proxy.indexOf(':');
				String proxyHost;
				int proxyPort;
				if (hostSeparatorPos >= 0) {
					proxyHost = proxy.substring(0, hostSeparatorPos);
					try {
						proxyPort = Integer.parseInt(proxy.substring(hostSeparatorPos + 1));
					} catch (Exception e) {
						proxyPort = 8080;
					}
				} else {
					proxyHost = proxy;
					proxyPort = 8080;
				}
				conProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			}
			
			// Each pass makes one request, and redirects counts the hops already followed, so
			// twenty are followed and a twenty-first throws.
			for (int redirects = 0; ; redirects++) {
				// As Java's own redirect following, which gives up after 20.
				if (redirects > 20) {
					throw new IOException("Too many redirects: " + url);
				}
				URL myurl = new URL(url);
				URLConnection conn;
				if (conProxy == null) {
					conn = myurl.openConnection();
				} else {
					conn = myurl.openConnection(conProxy);
				}

				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
				
				((HttpURLConnection) conn).setInstanceFollowRedirects(false);
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");

				int responseCode = ((HttpURLConnection) conn).getResponseCode();
			    switch (responseCode)
			    {
			        // Any code other than 301 or 302 reads the body, and for error codes
			        // getInputStream() throws IOException to the caller. A null pageEncoding uses
			        // the platform default charset.
			        default:
						if (pageEncoding == null) {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						} else {
							in = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName(pageEncoding)));
						}
						
						String inputLine;
						StringBuilder htmlBuilder = new StringBuilder();
						while ((inputLine = in.readLine()) != null) {
							// With newLineChar set, lines are joined by "\n" with none at the
							// start or end; without it the breaks are dropped, so "a" and "b"
							// become "ab".
							if (newLineChar && (htmlBuilder.length() > 0)) {
								htmlBuilder.append("\n");
							}
							htmlBuilder.append(inputLine);
						}
						html = htmlBuilder.toString();
			            
				        return html;
			        case 301:
			        case 302:
		                // The Location header is resolved against the current URL, so a relative
		                // target such as "/next" keeps the scheme and host.
		                url = new URL(new URL(url), conn.getHeaderField("Location")).toExternalForm();
		                ((HttpURLConnection) conn).disconnect();
			            break;
			    }
			}
		} finally {
			// Only the final response opens a reader, so closing it here covers every exit.
			if (in != null) {
				in.close();
			}
		}
	}
	
	public static String downloadPage(String url, String pageEncoding, String proxy) throws IOException {
		return downloadPage(url, pageEncoding, 8000, 8000, false, proxy);
	}
}
