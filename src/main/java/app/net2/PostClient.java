/*
 * Posts a byte array over HTTP and returns the response body as text. post parses a URL string and
 * calls postBytes with an octet-stream content type. postBytes writes the bytes, then reads the
 * reply as UTF-8 lines joined without separators. It turns a non-200 status into a JSON text
 * holding the code, and returns an empty string on any exception.
 */
package app.net2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class PostClient {
	// 是否啟用tls
	public static boolean tlsEnabled = false;
	
	// 使用位元組數組post
	public static String post(String urlstr, byte[] buf) {
		URL url = null;
		try {
			// A malformed URL leaves url null; postBytes then throws inside its try block and
			// returns an empty string.
			url = new URL(urlstr);
		} catch (Throwable e) {}
		return postBytes(url, buf, "application/octet-stream");
	}
	// 使用url和位元組數組post
	public static String postBytes(URL url, byte[] buf, String contentType) {
		HttpURLConnection connection = null;
		OutputStream out = null;
		InputStream i_stream = null;
		try {
			if ("https".equals(url.getProtocol().toLowerCase()) && tlsEnabled) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, null);
				// This replaces the process-wide default HTTPS socket factory, not only this
				// connection's.
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
				connection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
			} else {
				connection = (HttpURLConnection)url.openConnection();
			}
			connection.setRequestProperty("Content-Type", contentType); // application/json application/octet-stream
			connection.setConnectTimeout(10*1000);
			connection.setReadTimeout(5*1000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			out = connection.getOutputStream();
			out.write(buf);
			out.flush();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Example: a 404 reply returns {"code":404} without reading the body.
				return String.format("{\"code\":%d}", code);
			}
			i_stream = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(i_stream, "utf-8"));
			StringBuilder sb = new StringBuilder();
			String temp = null;
			while ((temp=br.readLine()) != null) {
				sb.append(temp);
			}
			i_stream.close();
			out.close();
			return sb.toString();
		} catch (Throwable e) {
			return "";
		}
	}
}
