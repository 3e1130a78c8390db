/*
 * Performs one blocking HTTP GET with redirects followed, a 5 s connect timeout and a 10 s read
 * timeout. The body bytes, status code and declared length are kept in fields that the getters
 * read afterwards. fetch returns this so calls can be chained, and it swallows every failure,
 * leaving whatever fields were set before the error. Callers therefore judge success by
 * getResponseCode and getBytesRead. The instance has no locking.
 */
package com.jalnevan.android.remotemouseforfiretv;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {

	private byte[] body = null;
	private String urlString = null;
	private URL url = null;
	private String userAgent = "Mozilla/5.0";
	private HttpURLConnection connection = null;
	private int connectTimeout = 5000;

	private int contentLength = 0;
	private int bytesRead = 0;
	private int responseCode = 0;

	public HttpFetcher fetch(String urlString) {
		int totalBytesRead = 0;
		this.bytesRead = 0;
		this.urlString = urlString;
		InputStream is = null;
		try {
			this.url = new URL(this.urlString);
			this.connection = (HttpURLConnection) url.openConnection();
			this.connection.setInstanceFollowRedirects(true);
			this.connection.setRequestMethod("GET");
			this.connection.setRequestProperty("User-Agent", this.userAgent);
			this.connection.setRequestProperty("Accept-Charset", "UTF-8");
			this.connection.setReadTimeout(10000);
			this.connection.setConnectTimeout(this.connectTimeout);
			this.connection.connect();
			// Read before getInputStream, which throws on error statuses, so a 404 still records
			// its code while the body stays unread.
			this.responseCode = this.connection.getResponseCode();
			is = new BufferedInputStream(connection.getInputStream());
			this.contentLength = this.connection.getContentLength();
			if (this.contentLength == -1) {
				// size not provided
			}
			int maxBodySize = 1024 * 1024;
			if (this.contentLength > 0) {
				// The buffer is the declared length plus 1024 spare bytes, or 1 MB when the length
				// is -1 or 0. For example, a declared 5000 gives 6024.
				maxBodySize = this.contentLength + 1024;
			}

			this.body = new byte[maxBodySize];
			int numBytesRead;
			// Each read asks for at most 1024 bytes at the current offset, and the loop stops once
			// fewer than 1024 bytes of room remain, so a read never runs past the array. A body
			// larger than the buffer is cut short without an error.
			while ((numBytesRead = is.read(this.body, totalBytesRead, 1024)) != -1) {
				totalBytesRead += numBytesRead;
				this.bytesRead += numBytesRead;
				if (totalBytesRead > this.body.length - 1024) {
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (this.connection != null) {
				try {
					this.connection.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return this;
	}

	public String getBodyText() {
		try {
			if (this.bytesRead > 0) {
				// Decodes only the bytes actually read, so the unused tail of the buffer is left
				// out, and then trims whitespace.
				return (new String(this.body, 0, this.bytesRead, "UTF-8"))
						.trim();
			}
		} catch (Exception e) {
			// do nothing
		}
		return "";
	}

	public byte[] getBody() {
		// Returns the whole buffer, which is larger than the content; getBytesRead gives the valid
		// length. It is null until a fetch gets as far as allocating.
		return this.body;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public int getContentLength() {
		return this.contentLength;
	}

	public int getBytesRead() {
		return this.bytesRead;
	}

	@Override
	public String toString() {
		return "ResponseCode()=" + this.getResponseCode()
				+ ", ContentLength()=" + this.getContentLength()
				+ ", NumBytesRead()=" + this.getBytesRead();
	}

}
