/*
 * Wraps one OkHttp client to send GET, POST, PUT and DELETE requests and to download URLs into
 * files or into in-memory image cache records. buildUrl adds query parameters, and the
 * build*Request helpers turn a map into a form or JSON body. The synchronous methods return the
 * Response itself, or the body text of a 200 reply via getResponseBodyAsString. The async methods
 * hand the call to parseNetData, which enqueues it and gives the listener a Gson-parsed or
 * raw-text result. File downloads go through layered download overloads into doDownload, which
 * resumes a .part file with Range requests; doDownloadImage does the same into a byte buffer and
 * builds a DBCache whose expiry and etag come from the response headers.
 */
package com.lanrerio.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.ConfigurationException;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.HttpServiceImpl;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.ProgressMonitor;
import com.lanrerio.http.HttpResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpUtils {
	/**
	 * Log tag taken from HttpServiceImpl's simple name, so entries from this class appear under
	 * that tag.
	 */
	private static final String TAG = HttpServiceImpl.class.getSimpleName();
	/**
	 * Matches a Content-Range value such as "bytes 100-199/1000", capturing start 100, end 199 and
	 * total 1000; matches() is used, so the whole header must fit this form.
	 */
	private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");

	private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

	/**
	 * Built once in the constructor; every request, sync or async, goes through it, so the
	 * timeouts and TLS settings apply to all of them.
	 */
	OkHttpClient mOkHttpClient;

	private static final String COOKIE_SPLIT = "|";

	/**
	 * Content type for the bodies built with isjson true, which every async method requests.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	public OkHttpUtils() {
		initOkhttp();
	}

	/**
	 * Connect, write and read timeouts are each 60 seconds, and redirects are followed, including
	 * between http and https.
	 */
	public void initOkhttp() {
		mOkHttpClient = new OkHttpClient.Builder().connectTimeout(60000, TimeUnit.MILLISECONDS)
				.sslSocketFactory(createSSLSocketFactory()).writeTimeout(60, TimeUnit.SECONDS).followRedirects(true)
				.followSslRedirects(true).readTimeout(60, TimeUnit.SECONDS).build();
	}

	/**
	 * Passing null key and trust managers makes the platform defaults apply; if initialisation
	 * throws, the trace is printed and null is returned.
	 */
	private static SSLSocketFactory createSSLSocketFactory() {
		SSLSocketFactory ssfFactory = null;

		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());

			ssfFactory = sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ssfFactory;
	}

	public Response get(String url) {
		return get(url, null, null);
	}

	public String getAsString(String url) {
		return getAsString(url, null, null);
	}

	public Response get(String url, HashMap<String, Object> params) {
		return get(url, params, null);
	}

	public String getAsString(String url, HashMap<String, Object> params) {
		return getAsString(url, params, null);
	}

	/**
	 * Executes synchronously on the calling thread. An IOException yields null, while a reply with
	 * any status code is returned as is, and the caller owns and must close its body.
	 */
	public Response get(String url, HashMap<String, Object> params, HashMap<String, String> requestProperty) {
		if (url == null) throw new NullArgumentException("url");

		url = buildUrl(url, params);

		Request.Builder builder = new Request.Builder().url(url);

		// headers() replaces every header already on the builder, so it must run before the
		// User-Agent step or that header would be lost.
		if (requestProperty != null && requestProperty.size() > 0) builder.headers(Headers.of(requestProperty));

		// A configuration error only skips the agent override; the request still goes out.
		try {
			SystemConfig config = CAPManager.getDefaultConfig();
			if (config != null) {
				builder.removeHeader("User-Agent").addHeader("User-Agent", config.getHttpUserAgent() + " (okhttp)");
			}
		} catch (ConfigurationException ex) {
			ex.printStackTrace();
		}

		Request request = builder.build();

		Response response = null;
		try {
			response = mOkHttpClient.newCall(request).execute();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return response;
	}

	/**
	 * Returns null both when the request fails and when the status is not 200, so callers cannot
	 * tell those cases apart.
	 */
	public String getAsString(String url, HashMap<String, Object> params, HashMap<String, String> requestProperty) {
		Response response = get(url, params, requestProperty);
		if (response == null) return null;

		return getResponseBodyAsString(response);
	}

	public Response post(String url, HashMap<String, Object> params) {
		return post(url, params, null, null);
	}

	public Response put(String url, HashMap<String, Object> params) {
		return put(url, params, null, null);
	}

	public String postAsString(String url, HashMap<String, Object> params) {
		return postAsString(url, params, null, null);
	}

	public Response post(String url, HashMap<String, Object> params, HashMap<String, Object> params1) {
		return post(url, params, params1, null);
	}

	public String postAsString(String url, HashMap<String, Object> params, HashMap<String, Object> params1) {
		return postAsString(url, params, params1, null);
	}

	/**
	 * params1 goes into the query string and params into the form body.
	 */
	public Response post(String url, HashMap<String, Object> params, HashMap<String, Object> params1,
			HashMap<String, String> requestProperty) {
		// Null values in params1 are allowed, but a null params map makes the form loop throw, and
		// the catch below turns that into a null return.
		if (url == null) throw new NullArgumentException("url");

		url = buildUrl(url, params1);

		Request request;
		try {
			// Headers.of throws on a null header name or value, which also ends in a null return.
			request = buildPostRequest(url, params, requestProperty != null ? Headers.of(requestProperty) : null,
					false);
			return mOkHttpClient.newCall(request).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public Response put(String url, HashMap<String, Object> params, HashMap<String, Object> params1,
			HashMap<String, String> requestProperty) {
		if (url == null) throw new NullArgumentException("url");

		url = buildUrl(url, params1);

		Request request;
		try {
			request = buildPutRequest(url, params, requestProperty != null ? Headers.of(requestProperty) : null,
					false);
			return mOkHttpClient.newCall(request).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public String postAsString(String url, HashMap<String, Object> params, HashMap<String, Object> params1,
			HashMap<String, String> requestProperty) {
		// Status checking happens in getResponseBodyAsString, so a 201 reply gives null here too.
		Response response = post(url, params, params1, requestProperty);
		if (response == null) return null;
		return getResponseBodyAsString(response);
	}

	/**
	 * With isjson the map becomes one JSON object body; otherwise each entry becomes a form field
	 * whose value is string concatenation of the object, so 5 is sent as "5" and null as "null".
	 * Field order follows the HashMap and is not fixed.
	 */
	private Request buildPostRequest(String url, HashMap<String, Object> params, Headers requestProperty, boolean isjson)
			throws JSONException {
		RequestBody body = null;
		if (isjson) {
			JSONObject jsonobj = JSONUtil.fromJavaMap(params);
			body = RequestBody.create(JSON, jsonobj.toString());
		} else {
			FormBody.Builder builder = new FormBody.Builder();
			for (Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, Object> kv = iter.next();
				builder.add(kv.getKey(), "" + kv.getValue());
			}
			body = builder.build();
		}

		Request.Builder builder = new Request.Builder().url(url);

		// Only the URL is set on this builder so far, so headers() here replaces nothing else.
		if (requestProperty != null) builder.headers(requestProperty);

		return builder.post(body).build();
	}

	private Request buildPutRequest(String url, HashMap<String, Object> params, Headers requestProperty, boolean isjson)
			throws JSONException {

		RequestBody body = null;
		if (isjson) {
			JSONObject jsonobj = JSONUtil.fromJavaMap(params);
			body = RequestBody.create(JSON, jsonobj.toString());
		} else {
			FormBody.Builder builder = new FormBody.Builder();
			for (Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, Object> kv = iter.next();
				builder.add(kv.getKey(), "" + kv.getValue());
			}
			body = builder.build();
		}

		Request.Builder builder = new Request.Builder().url(url);

		if (requestProperty != null) builder.headers(requestProperty);

		return builder.put(body).build();
	}

	/**
	 * Builds a DELETE that carries a body, using the same body rules as buildPostRequest; only
	 * delAsync calls it, always with JSON.
	 */
	private Request buildDelRequest(String url, HashMap<String, Object> params, Headers requestProperty,
			boolean isjson) throws JSONException {

		RequestBody body = null;
		if (isjson) {
			JSONObject jsonobj = JSONUtil.fromJavaMap(params);
			body = RequestBody.create(JSON, jsonobj.toString());
		} else {
			FormBody.Builder builder = new FormBody.Builder();
			for (Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, Object> kv = iter.next();
				builder.add(kv.getKey(), "" + kv.getValue());
			}
			body = builder.build();
		}

		Request.Builder builder = new Request.Builder().url(url);

		if (requestProperty != null) builder.headers(requestProperty);
		return builder.delete(body).build();
	}

	/**
	 * Only 200 counts as success; every other code, including other 2xx codes, is logged and gives
	 * null.
	 */
	private String getResponseBodyAsString(final Response response) {
		int statusCode = response.code();
		if (statusCode != 200) {
			Log.d(TAG, "Get invalid status code " + statusCode + " " + response.message());
			return null;
		}

		ResponseBody entry = response.body();
		if (entry == null) {
			Log.d(TAG, "Unable to get the response entry.");
			return null;
		}
		// string() reads the whole body into memory; the finally block closes it whether decoding
		// succeeds or not.
		try {
			return entry.string();
		} catch (Exception e) {
			Log.w(TAG, "Unable to get the response body as text.", e);
			return null;
		} finally {
			entry.close();
		}
	}

	private String buildUrl(String url, HashMap<String, Object> params) {
		if (params != null && !params.isEmpty()) {
			StringBuilder urlBuilder = new StringBuilder(url);
			if (url.contains("?")) {
				urlBuilder.append('&');
			} else {
				urlBuilder.append('?');
			}
			for (Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, Object> kv = iter.next();
				urlBuilder.append(URLEncoder.encode(kv.getKey()));
				urlBuilder.append('=');
				Object v = kv.getValue();
				if (v != null) {
					urlBuilder.append(URLEncoder.encode("" + v));
				}
				urlBuilder.append('&');
			}

			// Drops the trailing '&' left after the last entry; params is non-empty here, so at
			// least one entry was written.
			urlBuilder.setLength(urlBuilder.length() - 1);
			return urlBuilder.toString();
		}

		return url;
	}

	/**
	 * Defaults are one attempt and suspend true, which keeps the query string in the temp file
	 * name.
	 */
	public File download(String url, ProgressMonitor progress) {
		return download(url, 1, true, progress);
	}

	public File download(String url, boolean suspend, ProgressMonitor progress) {
		return download(url, 1, suspend, progress);
	}

	public File download(String url, int retry, ProgressMonitor progress) {
		return download(url, retry, true, progress);
	}

	/**
	 * Each attempt calls the file overload with a single try. The .part file stays between
	 * attempts, so a later attempt resumes where the last one stopped. Once every attempt has
	 * failed, the target file is deleted and null is returned.
	 */
	public File download(String url, int retry, boolean suspend, ProgressMonitor progress) {
		if (url == null) throw new NullArgumentException("url");

		// retry must be at least 1; zero or a negative value throws with a localised message.
		if (retry <= 0) {
			throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
		}

		File destFile = getTempFile(url, suspend);

		for (int i = 0; i < retry; i++) {
			if (download(url, destFile, 1, progress)) return destFile;
		}

		destFile.delete();
		return null;
	}

	public boolean download(String url, File destFile, ProgressMonitor progress) {
		return download(url, destFile, 1, progress);
	}

	public boolean download(String url, File destFile, int retry, ProgressMonitor progress) {
		if (url == null) throw new NullArgumentException("url");

		if (destFile == null) throw new NullArgumentException("destFile");

		if (retry <= 0) {
			throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
		}

		// Data lands first in a sibling ".part" file, so destFile changes only after the body is
		// complete; doDownload resumes from that file's length.
		File tempFile = new File(destFile.getAbsolutePath() + ".part");

		for (int i = 0; i < retry; i++) {
			if (doDownload(url, tempFile, progress)) {
				// An existing target is overwritten by copying, then the part file is removed. A
				// copy failure returns false and leaves the part file for a later resume; with no
				// target, the part file is renamed into place.
				if (destFile.exists()) {
					try {
						org.apache.commons.io.FileUtils.copyFile(tempFile, destFile);
						tempFile.delete();
					} catch (IOException e) {
						return false;
					}
				}
				else {
					tempFile.renameTo(destFile);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches into memory up to retry times and keeps the first result whose data is non-empty,
	 * otherwise null. etag is the value the caller already holds and is passed on for the
	 * unchanged check.
	 */
	public DBCache download(String url, int retry, String etag, ProgressMonitor progress, GlobalSandbox sandbox) {
		if (url == null) throw new NullArgumentException("url");

		if (retry <= 0) {
			throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
		}

		DBCache cache1 = null;
		for (int i = 0; i < retry; i++) {
			DBCache cache = doDownloadImage(url, etag, progress, sandbox);
			if (cache != null && cache.data.length > 0) {
				cache1 = cache;
				break;
			}
		}
		return cache1;
	}

	/**
	 * Returns a DBCache keyed by the sandbox hash of the URL. Each failure path cancels progress
	 * and returns null, and a completed body calls progress.done().
	 */
	private DBCache doDownloadImage(String url, String etag1, ProgressMonitor progress, GlobalSandbox sandbox) {
		String etag = etag1;
		DBCache cache = null;

		String url_key = OSUtils.getHash(url, sandbox);
		long downloadContentLength = 0;
		// The buffer and downloadContentLength live across loop rounds, so a Range round appends
		// to the bytes already held.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		while (true) {
			try {
				Request.Builder builder = new Request.Builder().url(url);
				if (downloadContentLength != 0) {
					builder.addHeader("Range", "bytes=" + downloadContentLength + "-");
				}

				// The agent is the JVM http.agent property prefixed with "ua:"; an unset property
				// gives "ua:null".
				builder.addHeader("User-Agent", "ua:" + System.getProperty("http.agent"));

				Request request = builder.build();

				final Call call = mOkHttpClient.newCall(request);

				Response response = null;
				try {
					response = call.execute();
				} catch (final IOException e) {
					Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
					if (progress != null) {
						progress.cancel();
					}
					return null;
				}

				Headers headers = response.headers();
				Set<String> headerNames = headers.names();
				JSONObject headerjs = new JSONObject();
				long time = System.currentTimeMillis();
				// Default expiry, in seconds since the epoch, is now plus 30 days (2,592,000
				// seconds); a Last-Modified header overrides it below.
				long takeTime = time / 1000 + 60 * 60 * 24 * 30;
				String type = "image";
				boolean cacheable = true;
				// Every header is copied into headerjs. Names are compared case-insensitively, but
				// only the exact value "no-cache" marks the reply uncacheable, so "no-cache,
				// no-store" does not.
				for (Iterator<String> iterator = headerNames.iterator(); iterator.hasNext();) {
					String key = iterator.next();
					String value = headers.get(key);
					headerjs.put(key, value);
					if ("cache-control".equals(key.toLowerCase())) {
						if (value != null) {
							if ("no-cache".equals(value.toLowerCase())) {
								cacheable = false;
							}
						}
					} else if ("etag".equals(key.toLowerCase())) {
						etag = value;
					} else if ("content-type".equals(key.toLowerCase()))
						type = value;
					else if ("last-modified".equals(key.toLowerCase()
							)) {
						// Sets expiry to now plus half the resource's age: modified 10 days ago
						// gives 864,000,000 ms, divided by 2000 is 432,000 seconds, so 5 days. A
						// parse failure reaches the outer catch and returns null.
						SimpleDateFormat f = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
						Date d = f.parse(value);
						takeTime = System.currentTimeMillis() / 1000 + Math.abs((time - d.getTime()) / 2000);
					}
				}

				if (etag1 != null && etag1.equals(etag)) // 已经取过，只更新缓存信息
				{
					// If no record is stored under url_key, the null dereference is caught by the
					// outer handler and the method returns null.
					cache = sandbox.cacheImageDBService.load(url_key);
					cache.cacheable = (short) (cacheable ? 1 : 0);
					cache.header = headerjs.toString();
					cache.etag = etag;
					cache.expired = takeTime;
					cache.type = type;
					return cache;
				}

				long contentLength;

				final ResponseBody entry = response.body();
				if (entry == null) {
					Log.d(TAG, "Unable to get the response entry from: " + url);
					if (progress != null) {
						progress.cancel();
					}
					return null;
				}

				int statusCode = response.code();
				long downloaded;

				// A 200 carries the whole body, so buffered bytes and the resume offset are
				// cleared. contentLength is -1 when the length is unknown, which lets the
				// completion check pass after this round.
				if (statusCode == 200) {
					long len = entry.contentLength();
					contentLength = entry.contentLength();
					downloaded = 0;
					bos.reset();
					downloadContentLength = 0;
				} else if (statusCode == 206) {
					String rangeString = response.header("Content-Range");
					if (rangeString == null) {
						Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
						if (progress != null) {
							progress.cancel();
						}
						return null;
					}

					final Matcher matcher = PATTERN_RANGE.matcher(rangeString);
					if (!matcher.matches()) {
						Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
						if (progress != null) {
							progress.cancel();
						}
						return null;
					}

					downloaded = Long.parseLong(matcher.group(1));
					long end = Long.parseLong(matcher.group(2));
					contentLength = Long.parseLong(matcher.group(3));

					// A range starting past the bytes already held would leave a gap, so it is
					// rejected.
					if (downloaded > downloadContentLength) {
						Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
						if (progress != null) {
							progress.cancel();
						}
						return null;
					}
				} else {
					Log.d(TAG, "Get invalid status code " + statusCode + " from: " + url);
					if (progress != null) {
						progress.cancel();
					}
					return null;
				}

				// progress gets the total and the amount already present before this round's bytes
				// are read.
				if (progress != null) progress.init(contentLength, downloaded);

				InputStream input = null;
				try {
					input = entry.byteStream();

					int nRead;
					byte[] data = new byte[DEFAULT_BUFFER_SIZE];

					while ((nRead = input.read(data)) != -1) {
						bos.write(data, 0, nRead);
						downloadContentLength += nRead;

						if (progress != null) progress.perform(nRead);
					}
					// The record holds every byte buffered so far, earlier rounds included.
					// ByteArrayOutputStream.close has no effect, so the buffer still accepts
					// writes in a later round.
					cache = new DBCache();
					cache.cacheable = (short) (cacheable ? 1 : 0);
					cache.header = headerjs.toString();
					cache.etag = etag;
					cache.url_key = url_key;
					cache.expired = takeTime;
					cache.type = type;
					cache.data = bos.toByteArray();
					bos.close();

				} catch (Exception ex) {
					ex.printStackTrace();
					if (progress != null) {
						progress.cancel();
					}
					return null;
				} finally {
					IOUtils.closeQuietly(input);
					try {
						entry.close();
					} catch (Exception ex1) {
					}
				}

				// Complete once the held byte count reaches the total; otherwise the loop requests
				// again from downloadContentLength.
				if (downloadContentLength >= contentLength) {
					if (progress != null) {
						progress.done();
					}

					return cache;
				}

				// 未下载完，下一轮重新与原 etag 比较
				etag = etag1;
			} catch (Exception ex1) {
				ex1.printStackTrace();
				if (progress != null) {
					progress.cancel();
				}
				return null;
			}
		}
	}

	/**
	 * Loops with Range requests until the written position reaches the reported total, returning
	 * true on completion. A failure cancels progress and returns false, leaving the file in place
	 * for a resume except after an unexpected status code.
	 */
	private boolean doDownload(String url, File tempFile, ProgressMonitor progress) {
		long downloadContentLength = 0;

		if (tempFile.exists()) {
			downloadContentLength = tempFile.length();
		} else {
			File parentFile = tempFile.getParentFile();
			// Missing parent directories are created so the RandomAccessFile below can open the
			// file.
			if (!parentFile.exists() || !parentFile.isDirectory()) parentFile.mkdirs();
		}

		while (true) {
			RandomAccessFile file = null;
			try {
				Request.Builder builder = new Request.Builder().url(url);
				// Example: a 4096-byte part file sends "bytes=4096-". A reply of "bytes
				// 4096-9999/10000" seeks to 4096, and the method finishes when downloaded reaches
				// 10000.
				if (downloadContentLength != 0) {
					builder.addHeader("Range", "bytes=" + downloadContentLength + "-");
				}

				builder.addHeader("User-Agent", "ua:" + System.getProperty("http.agent"));

				Request request = builder.build();

				Call call = mOkHttpClient.newCall(request);

				Response response = null;
				try {
					response = call.execute();
				} catch (IOException e) {
					Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
					if (progress != null) {
						progress.cancel();
					}
					return false;
				}

				long contentLength;

				ResponseBody entry = response.body();
				if (entry == null) {
					Log.d(TAG, "Unable to get the response entry from: " + url);
					if (progress != null) {
						progress.cancel();
					}
					return false;
				}

				int statusCode = response.code();
				long downloaded;

				// A 200 restarts at offset 0, so existing bytes are overwritten from the start.
				if (statusCode == 200) {
					long len = entry.contentLength();
					contentLength = entry.contentLength();

					downloaded = 0;
				} else if (statusCode == 206) {
					String rangeString = response.header("Content-Range");
					if (rangeString == null) {
						Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
						if (progress != null) {
							progress.cancel();
						}
						return false;
					}

					Matcher matcher = PATTERN_RANGE.matcher(rangeString);
					if (!matcher.matches()) {
						Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
						if (progress != null) {
							progress.cancel();
						}
						return false;
					}

					downloaded = Long.parseLong(matcher.group(1));
					long end = Long.parseLong(matcher.group(2));
					contentLength = Long.parseLong(matcher.group(3));

					if (downloaded > downloadContentLength) {
						Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
						if (progress != null) {
							progress.cancel();
						}
						return false;
					}
				} else {
					// Any other status deletes the part file, so the next attempt starts from
					// nothing rather than resuming.
					Log.d(TAG, "Get invalid status code " + statusCode + " from: " + url);
					if (tempFile.exists()) {
						tempFile.delete();
					}
					if (progress != null) {
						progress.cancel();
					}
					return false;
				}

				// Writing starts at the server's range start, which is at or below the local
				// length, never above it.
				file = new RandomAccessFile(tempFile, "rw");
				file.seek(downloaded);
				if (progress != null) progress.init(contentLength, downloaded);

				InputStream input = null;
				try {
					input = entry.byteStream();

					int nRead;
					byte[] data = new byte[DEFAULT_BUFFER_SIZE];

					while ((nRead = input.read(data)) != -1) {
						file.write(data, 0, nRead);
						downloaded += nRead;

						if (progress != null) progress.perform(nRead);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (progress != null) {
						progress.cancel();
					}
					return false;
				} finally {
					IOUtils.closeQuietly(input);
					try {
						entry.close();
					} catch (Exception ex1) {
					}
				}

				try {
					// Closed here and again in finally; a second close of a RandomAccessFile has
					// no effect.
					file.close();
				} catch (IOException ex2) {
				}

				if (downloaded >= contentLength) {
					if (progress != null) progress.done();
					return true;
				}

				downloadContentLength = downloaded;
			} catch (Exception ex1) {
				ex1.printStackTrace();
				if (progress != null) {
					progress.cancel();
				}
				return false;
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (IOException ex) {
					}
				}
			}
		}
	}

	/**
	 * With suspend false, the query string is dropped, so URLs that differ only in their query
	 * share one file. The name is the 32-character hex MD5 of the URL, inside the temporary
	 * directory.
	 */
	protected File getTempFile(String url, boolean suspend) {
		if (!suspend && url.contains("?")) {
			url = url.substring(0, url.indexOf("?"));
		}

		// md5 yields 16 bytes, which encodeHex turns into 32 lowercase hex characters.
		return new File(System.getProperty("java.io.tmpdir"), new String(Hex.encodeHex(DigestUtils.md5(url))));
	}

	// 异步操作
	public <T> void postAsync(String url, HashMap<String, Object> params, HashMap<String, Object> params1,
			HashMap<String, String> requestProperty, final HttpResponseListener<T> httpResponseListener) {
		// Returns at once; the result reaches the listener through parseNetData. Errors while
		// building the request are only printed, and the listener is not called for them.
		if (url == null) throw new NullArgumentException("url");

		url = buildUrl(url, params1);

		Request request;
		try {
			request = buildPostRequest(url, params, requestProperty != null ? Headers.of(requestProperty) : null,
					true);
			parseNetData(mOkHttpClient.newCall(request), httpResponseListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public <T> void putAsync(String url, HashMap<String, Object> params, HashMap<String, Object> params1,
			HashMap<String, String> requestProperty, final HttpResponseListener<T> httpResponseListener) {
		// Same flow as postAsync, with the JSON body sent by PUT.
		if (url == null) throw new NullArgumentException("url");

		url = buildUrl(url, params1);

		Request request;
		try {

			request = buildPutRequest(url, params, requestProperty != null ? Headers.of(requestProperty) : null,
					true);
			parseNetData(mOkHttpClient.newCall(request), httpResponseListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public <T> void delAsync(String url, HashMap<String, Object> params, HashMap<String, Object> params1,
			HashMap<String, String> requestProperty, final HttpResponseListener<T> httpResponseListener) {
		// Same flow as postAsync with a DELETE carrying a JSON body; the final URL is also printed
		// to standard output.
		if (url == null) throw new NullArgumentException("url");

		url = buildUrl(url, params1);

		Request request;
		try {
			request = buildDelRequest(url, params, requestProperty != null ? Headers.of(requestProperty) : null,
					true);
			Call call = mOkHttpClient.newCall(request);
			System.out.println(url);
			parseNetData(call, httpResponseListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * OkHttp runs the call on its dispatcher thread and calls the listener from there, not from
	 * the caller's thread. The status code is not checked: any reply body is read as text and
	 * passed on.
	 */
	private static <T> void parseNetData(Call call, final HttpResponseListener<T> httpResponseListener) {
		call.enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
				// Transport failures such as timeouts or refused connections arrive here.
				httpResponseListener.onFailure(call, e);
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call callx, Response response)
			{
				try {
					String text = response.body().string();
					CLog.d("response data:", text);
					T treeMap;
					// getType picks the path: String.class passes the raw text through an
					// unchecked cast, and any other type is parsed by Gson; a read or parse error
					// reaches onFailure with the same call.
					if (!String.class.equals(httpResponseListener.getType())) {
						treeMap = new Gson().fromJson(text, httpResponseListener.getType());

						httpResponseListener.onResponse(treeMap, response.headers());
					} else {
						httpResponseListener.onResponse((T) text, response.headers());
					}
				} catch (Exception ex) {
					CLog.d("Http Exception:", ex.getMessage());
					ex.printStackTrace();
					httpResponseListener.onFailure(callx, ex);
				}
			}
		});
	}

}
