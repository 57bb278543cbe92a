/*
 * Sends one HTTP request and reads its reply. The constructor opens the connection, sets headers,
 * timeouts and the User-Agent, and for a POST writes the body, gzip-compressed when it has 8 bytes
 * or more. Callers then use readResponse to get the status and choose the body stream, readText to
 * turn that stream into text, and close to release both, in that order.
 */
package com.norbelix.mobile.lbs.location.net;

import android.os.Build;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP连接类，完成与服务器的连接通信
 * 
 */
final class HttpConnection {
	private HttpURLConnection connection = null;
	private InputStream stream = null;

	/**
	 * @param url
	 * @param isPost true:POST，false:GET
	 * @param body true:POST时需要传入该参数值
	 * @param connectTimeout 连接请求超时时间，单位为毫秒
	 * @throws IOException
	 */
	public HttpConnection(String url, boolean isPost, byte[] body,
			HashMap<String, String> headers, int connectTimeout)
			throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		do {
			if (null == connection) {
				break;
			}
			try {
				for (String key : headers.keySet()) {
					connection.setRequestProperty(key, headers.get(key));
				}
				// Only API levels 14 to 18 (above HONEYCOMB_MR2, below KITKAT) send Connection:
				// Close, which turns keep-alive off on those versions.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					connection.setRequestProperty("Connection", "Close");
				}
				connection.setRequestProperty("User-Agent", "haosou_loc_"
						+ QHUtil.getVersion());
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(connectTimeout);

				if (isPost) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setDoInput(true);
					if (null != body) {
						// Bodies under 8 bytes go out raw, because the gzip header and trailer
						// alone take 18 bytes and a 5-byte body would grow.
						if (body.length < 8) {// 进行Gzip压缩节省的数据很小,甚至不如原始的数据,
							connection.setFixedLengthStreamingMode(body.length);
							OutputStream os = connection.getOutputStream();
							if (null != os) {
								os.write(body);
								os.flush();
							}

						} else {
							// 进行Gzip压缩
							byte[] writeBytes = gzip(body);
							// The fixed length must equal the bytes actually written, so it is the
							// compressed size here.
							connection
									.setFixedLengthStreamingMode(writeBytes.length);
							OutputStream os = connection.getOutputStream();
							if (null != os) {
								os.write(writeBytes);
								os.flush();
							}
							if (QHUtil.sDebug) {
								// Example: a 200-byte body compressed to 50 bytes gives rate 25
								// and logs a saving of 75.
								Double rate = Math.floor(100f
										* writeBytes.length / body.length);
								QHUtil.dump("qhLocation", "rate:" + writeBytes.length + "," + body.length + "=" + (100-rate.intValue()));
							}

						}
					}
				}
			} catch (Throwable e) {
				// Setup failures, a null headers map among them, are only printed, so the
				// constructor still returns; only errors from building the URL or opening the
				// connection reach the caller.
				e.printStackTrace();
			}
			return;
		} while (false);
	}

	/**
	 * @param v 未使用
	 * @return HTTP响应码
	 * @throws IOException
	 */
	public final int readResponse(StringBuffer v) throws IOException {
		int responseCode = 0;
		try {
			stream = new BufferedInputStream(connection.getInputStream());
		} catch (IOException e) {
			// A failing getInputStream is rethrown only for statuses below 400; for 4xx and 5xx
			// the error body is used instead.
			if (connection.getResponseCode() < 400) {
				throw e;
			}
		} finally {
			responseCode = connection.getResponseCode();
		}
		// getErrorStream can return null when there is no error body, and readText then returns 0.
		if (responseCode >= 400) {
			stream = connection.getErrorStream();
		} else {
			stream = connection.getInputStream();
		}
		return responseCode;
	}

	public final void close() throws IOException {
		try {
			if (null != stream) {
				stream.close();
				stream = null;
			}
		} finally {
			if (null != connection) {
				connection.disconnect();
				connection = null;
			}
		}
	}

	public final int readText(StringBuilder txt) throws IOException {
		if (null == stream)
			return 0;

		txt.setLength(0);
		InputStreamReader inputStreamReader = new InputStreamReader(
				stream);
		BufferedReader reader = new BufferedReader(inputStreamReader);
		String line;
		// readLine drops line breaks, so lines are joined directly: "a\nb" becomes "ab".
		while ((line = reader.readLine()) != null) {
			txt.append(line);
		}
		// Closing the reader also closes stream, so the body can be read only once.
		reader.close();
		inputStreamReader.close();
		return txt.length();
	}

	private byte[] gzip(byte[] input) throws IOException {
		byte[] bts = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		@SuppressWarnings("resource")
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(buffer);
			gzip.write(input);
			// finish writes the gzip trailer; without it buffer would hold an incomplete stream.
			gzip.finish();
			bts = buffer.toByteArray();
		} finally {
			buffer.close();
			if (null != gzip) {
				gzip.close();
			}
		}
		// The header can be set here only because gzip runs before getOutputStream connects;
		// request properties cannot be set after that.
		connection.setRequestProperty("Content-Encoding", "gzip");
		return bts;
	}

}
