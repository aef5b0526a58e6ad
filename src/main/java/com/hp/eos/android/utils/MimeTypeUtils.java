/*
 * Maps a file path to a MIME type by its extension. A fixed table, filled once in the static
 * initializer, is checked first with the lower-cased extension, and Android's MimeTypeMap answers
 * for anything not in it. The result can be null when neither knows the extension.
 */
package com.hp.eos.android.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public final class MimeTypeUtils {
	/**
	 * Keys are lower-case extensions without the dot.
	 */
	private static final Map<String, String> mimeTypes = new HashMap<String, String>();

	/**
	 * Maps each extension to the type. A later registration of the same extension replaces an
	 * earlier one.
	 */
	private static void registerMimeType(String type, String... exts) {
		for (String ext : exts) {
			mimeTypes.put(ext, type);
		}
	}

	/**
	 * FilenameUtils takes the text after the last dot of the final path segment, so
	 * "a/b/Photo.JPG" gives "JPG", which matches "jpg" here and yields image/jpeg.
	 */
	public static String getMimeType(String path) {
		String ext = FilenameUtils.getExtension(path);

		String mimeType = mimeTypes.get(ext.toLowerCase());
		if (mimeType == null) {
			// The fallback receives the extension in its original case. A path without an
			// extension passes an empty string to both lookups.
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}

		return mimeType;
	}

	static {
		MimeTypeUtils.registerMimeType("text/html", "htm", "html");
		MimeTypeUtils.registerMimeType("text/xml", "xml");
		MimeTypeUtils.registerMimeType("text/plain", "txt");

		MimeTypeUtils.registerMimeType("image/gif", "gif");
		MimeTypeUtils.registerMimeType("image/jpeg", "jpeg", "jpg");
		MimeTypeUtils.registerMimeType("image/png", "png");
		MimeTypeUtils.registerMimeType("image/tiff", "tif", "tiff");
		MimeTypeUtils.registerMimeType("image/x-ms-bmp", "bmp");
		MimeTypeUtils.registerMimeType("image/svg+xml", "svg", "svgz");

		MimeTypeUtils.registerMimeType("application/atom+xml", "atom");
		MimeTypeUtils.registerMimeType("application/rss+xml", "rss");
		MimeTypeUtils.registerMimeType("application/msword", "doc");
		MimeTypeUtils.registerMimeType("application/pdf", "pdf");
		MimeTypeUtils.registerMimeType("application/rtf", "rtf");
		MimeTypeUtils.registerMimeType("application/vnd.ms-excel", "xls");
		MimeTypeUtils.registerMimeType("application/vnd.ms-powerpoint", "ppt");
		MimeTypeUtils.registerMimeType("application/x-shockwave-flash", "swf");

		MimeTypeUtils.registerMimeType("audio/midi", "mid", "midi", "kar");
		MimeTypeUtils.registerMimeType("audio/mpeg", "mp3");
		MimeTypeUtils.registerMimeType("audio/ogg", "ogg");
		MimeTypeUtils.registerMimeType("audio/x-m4a", "m4a");
		MimeTypeUtils.registerMimeType("audio/x-realaudio", "ra");

		MimeTypeUtils.registerMimeType("video/3gpp", "3gpp", "3gp");
		MimeTypeUtils.registerMimeType("video/mp4", "mp4");
		MimeTypeUtils.registerMimeType("video/mpeg", "mpeg", "mpg");
		MimeTypeUtils.registerMimeType("video/quicktime", "mov");
		MimeTypeUtils.registerMimeType("video/webm", "webm");
		MimeTypeUtils.registerMimeType("video/x-flv", "flv");
		MimeTypeUtils.registerMimeType("video/x-m4v", "m4v");
		MimeTypeUtils.registerMimeType("video/x-mng", "mng");
		MimeTypeUtils.registerMimeType("video/x-ms-asf", "asx", "asf");
		MimeTypeUtils.registerMimeType("video/x-ms-wmv", "wmv");
		MimeTypeUtils.registerMimeType("video/x-msvideo", "avi");
	}
}
