/*
 * Extracts zip archives into a directory. The path-based overloads pass the work to
 * LuaState.unzip. The stream-based overloads read entries through a ZipInputStream, write each
 * file under the destination and create parent directories as needed. They reject any entry whose
 * canonical path falls outside the destination and close the stream in every case, including
 * failure.
 */
package com.hp.eos.android.utils;

import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public final class ZipUtil {

	private static final String TAG = ZipUtil.class.getName();

	private ZipUtil() {

	}

	/**
	 * <p>
	 * 解压文件
	 * </p>
	 */
	public static void unzip(String zipFile, String dstFile) throws IOException {
		LuaState.unzip(zipFile, dstFile);
	}

	public static void unzip(File zipFile, File dstFile) throws IOException {
		LuaState.unzip(zipFile.getAbsolutePath(), dstFile.getAbsolutePath());
	}

	public static void unzip(File zipFile, String dstPath) throws IOException {
		LuaState.unzip(zipFile.getAbsolutePath(), dstPath);
	}

	public static void unzip(InputStream in, File destFile) throws IOException {
		unzip(in, destFile.getAbsolutePath());
	}

	public static void unzip(InputStream in, String distPath) throws IOException {
		// A trailing slash is appended so that entry names join as child paths; "out" plus "a.txt"
		// would otherwise become "outa.txt".
		if (!distPath.endsWith("/")) {
			distPath += "/";
		}
		ZipInputStream zin;
		// A stream that is already a ZipInputStream is used directly instead of being wrapped a
		// second time.
		if (in instanceof ZipInputStream) {
			zin = (ZipInputStream) in;
		} else {
			zin = new ZipInputStream(in);
		}
		try {
			// Caches the directory paths already handled, so the exists/mkdirs check runs once per
			// directory.
			final Set<String> dirs = new HashSet<String>();
			final String basePath = new File(distPath).getCanonicalPath();
			ZipEntry entry;
			File file = null;
			FileOutputStream fos = null;
			while (null != (entry = zin.getNextEntry())) {
				String path = distPath + entry.getName();
				file = new File(path);
				// reject entries that would be written outside the target folder
				String canonicalPath = file.getCanonicalPath();
				// Appending the separator stops a sibling such as /data/outx from passing a prefix
				// check against /data/out. An entry named ../x resolves outside the destination
				// and throws, which ends extraction and leaves files already written in place.
				if (!canonicalPath.equals(basePath) && !canonicalPath.startsWith(basePath + File.separator)) {
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!dirs.contains(path)) {
						dirs.add(path);
						if (!file.exists()) {
							file.mkdirs();
						}
					}
				} else {
					String dPath = file.getParent();
					if (!dirs.contains(dPath)) {
						dirs.add(dPath);
						File dFile = file.getParentFile();
						if (!dFile.exists()) {
							dFile.mkdirs();
						}
					}
					try {
						fos = new FileOutputStream(file);
						// The copy reads zin only until the end of the current entry, not the
						// whole archive.
						IOUtils.copy(zin, fos);
					} finally {
						IOUtils.closeQuietly(fos);
						try {
							// A failure while closing an entry is ignored, and the loop goes on to
							// getNextEntry.
							zin.closeEntry();
						} catch (IOException e) {

						}
					}
				}
			}

		} finally {
			IOUtils.closeQuietly(zin);
		}

	}
}
