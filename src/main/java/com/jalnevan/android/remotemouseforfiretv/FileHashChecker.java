/*
 * Computes MD5 digests of a file or of a byte range as lower-case hex padded to 32 characters, and
 * compares a file's digest with an expected one. Failures come back as return values instead of
 * exceptions: null when hashing cannot start, and the string "error" when reading or digesting
 * fails partway.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileHashChecker {
	public static boolean matchesMd5(String md5, File file) {
		boolean match = false;
		if (!TextUtils.isEmpty(md5) && file != null) {
			String fileHash = FileHashChecker.md5OfFile(file);
			if (fileHash != null) {
				// The comparison ignores case, so an upper-case expected digest still matches.
				match = fileHash.equalsIgnoreCase(md5);
			}
		}
		return match;
	}

	public static String md5OfFile(File file) {
		String md5String = null;

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			return null;
		}

		if (!file.exists()) {
			return null;
		}

		InputStream is;
		try {
			is = new FileInputStream(file);
		} catch (Exception e) {
			return null;
		}

		// The file is read in 8 KB chunks, so a large file is never held whole in memory.
		byte[] buffer = new byte[8192];
		try {
			int read;
			while ((read = is.read(buffer)) > 0) {
				md.update(buffer, 0, read);
			}
			byte[] md5 = md.digest();
			BigInteger bi = new BigInteger(1, md5);
			// BigInteger drops leading zero bytes, so the hex is padded with spaces to 32
			// characters and the spaces become zeros. For example, a digest starting with byte
			// 0x0a has hex starting "a", and the padding restores "0a".
			md5String = String.format("%" + (md5.length * 2) + 's',
					bi.toString(16)).replace(' ', '0');
		} catch (Exception e) {
			md5String = "error";
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return md5String;
	}

	public static String md5OfBytes(byte[] buffer, int readLength) {
		String md5String = null;

		if (buffer == null || buffer.length == 0 || readLength <= 0) {
			return md5String;
		}

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			// Set before hashing, so a failure in update or digest returns "error" instead of
			// null. One such failure is a readLength larger than the buffer.
			md5String = "error";
		} catch (Exception e) {
			return md5String;
		}

		try {
			md.update(buffer, 0, readLength);
			byte[] md5 = md.digest();
			BigInteger bi = new BigInteger(1, md5);
			md5String = String.format("%" + (md5.length * 2) + 's',
					bi.toString(16)).replace(' ', '0');
		} catch (Exception e) {
		}
		return md5String;
	}
}
