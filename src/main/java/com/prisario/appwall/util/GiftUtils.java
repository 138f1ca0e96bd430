/*
 * Helpers for the image disk cache: mapping a URL to its cache file path, and closing streams
 * without throwing.
 */
package com.prisario.appwall.util;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GiftUtils {

	// The disk-cache file of an image: the MD5 of its URL in the library's own folder.
	public static String getImagePath(String imageUrl) {
		// A null URL is hashed like the empty string, so both map to the same file.
		String url = imageUrl == null ? "" : imageUrl;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
			// Padding to 32 hex digits keeps the name length fixed even when the digest starts
			// with zero bytes, which BigInteger would otherwise drop.
			String name = String.format("%032x", new BigInteger(1, digest));
			return new File(Environment.getExternalStorageDirectory(), "appwall/image/" + name).getPath();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected in practice.
			throw new IllegalStateException(e);
		}
	}

	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// A failed close is only printed, so callers can use this in cleanup without
				// handling IOException.
				e.printStackTrace();
			}
		}
	}
}
