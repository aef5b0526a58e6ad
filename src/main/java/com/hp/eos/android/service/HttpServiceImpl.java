/*
 * Wraps one shared OkHttp client to offer network-state checks, GET and form POST calls, and
 * resumable downloads to files or to in-memory cache entries. Both constructors build the client
 * through initOkhttp, and every request method sends through that field. The shorter overloads
 * pass null or default arguments to the fullest overload, and the AsString variants hand the
 * Response to getResponseBodyAsString. File downloads write into a ".part" sibling through
 * doDownload and then move it into place, while doDownloadImage gathers bytes in memory and
 * returns a DBCache. Both download loops resume with a Range header and read Content-Range when
 * the status is 206.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.ConfigurationException;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.ProgressMonitor;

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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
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
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpServiceImpl implements HttpService {

	private static final String TAG = HttpServiceImpl.class.getSimpleName();

	/**
	 * Matches a whole Content-Range value such as "bytes 100-199/1000": group 1 is the start
	 * (100), group 2 the end (199) and group 3 the total length (1000).
	 */
	private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");

	private static final int DEFAULT_BUFFER_SIZE = 8192;
	private static final String COOKIE_SPLIT = "|";



	/**
	 * Set only by the one-argument constructor; getTempFile places files under its temp root, so
	 * the download overloads that return a File need this constructor.
	 */
	private GlobalSandbox globalSandbox;


	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");


	/**
	 * Shared by every request; it stays unset when reading the default config throws
	 * ConfigurationException.
	 */
	OkHttpClient mOkHttpClient;

	/**
	 * The connect timeout comes from the config's HTTP timeout in milliseconds, or 24000 ms when
	 * no config exists; read and write timeouts are fixed at 60 s, and redirects are followed even
	 * between http and https.
	 */
	public void initOkhttp(){
		try {
			SystemConfig config = CAPManager.getDefaultConfig();
			if(config!=null){
				mOkHttpClient = new OkHttpClient.Builder()
						.connectTimeout(config.getHttpTimeout(), TimeUnit.MILLISECONDS)
						.sslSocketFactory(createSSLSocketFactory())
						.writeTimeout( 60, TimeUnit.SECONDS)
						.followRedirects(true)
						.followSslRedirects(true)
						.readTimeout(60,TimeUnit.SECONDS)
						.build();
			}else{
				mOkHttpClient = new OkHttpClient.Builder()
						.connectTimeout(24000, TimeUnit.MILLISECONDS)
						.sslSocketFactory(createSSLSocketFactory())
						.writeTimeout( 60, TimeUnit.SECONDS)
						.followRedirects(true)
						.followSslRedirects(true)
						.readTimeout(60,TimeUnit.SECONDS)
						.build();
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Passing null key and trust managers to init makes the TLS context use the platform defaults;
	 * null is returned if any step throws.
	 */
	private static SSLSocketFactory createSSLSocketFactory() {
		SSLSocketFactory sSLSocketFactory = null;
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			sSLSocketFactory = sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sSLSocketFactory;
	}
	/**
	 * Default constructor
	 */
	public HttpServiceImpl() {
		initOkhttp();
	}

	/**
	 * Construct a instance with {@link GlobalSandbox}
	 *
	 * @param globalSandbox
	 */
	public HttpServiceImpl(GlobalSandbox globalSandbox) {
		this.globalSandbox = globalSandbox;
		initOkhttp();
	}

	@Override
	public boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) CAPManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Uses the active network, so this is true for any connected transport.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if ((networkInfo != null) && networkInfo.isConnected())
			return true;
		return false;
	}

	@Override
	public boolean isWifi() {
		ConnectivityManager connectivityManager = (ConnectivityManager) CAPManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks the Wi-Fi network by type, whether or not it is the active one.
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((networkInfo != null) && networkInfo.isConnected())
			return true;
		return false;
	}

	@Override
	public boolean isMobile() {
		ConnectivityManager connectivityManager = (ConnectivityManager) CAPManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((networkInfo != null) && networkInfo.isConnected())
			return true;
		return false;
	}


	@Override
	public Response get(String url) {
		return get(url, null, null);
	}

	@Override
	public String getAsString(String url) {
		return getAsString(url, null, null);
	}

	@Override
	public Response get(String url, HashMap<String, Object> queryParams) {
		return get(url, queryParams, null);
	}

	@Override
	public String getAsString(String url, HashMap<String, Object> queryParams) {
		return getAsString(url, queryParams, null);
	}

	/**
	 * Returns the raw Response, whose body the caller must close; HTTP error statuses come back as
	 * ordinary responses, and only an IOException gives null.
	 */
	@Override
	public Response get(String url, HashMap<String, Object> queryParams, HashMap<String, String> headers) {
		if (url == null) {
			throw new NullArgumentException("url");
		}
		url = buildUrl(url, queryParams);
		Request.Builder builder = new Request.Builder().url(url);
		if (headers != null && headers.size() > 0) {
			// Headers.of replaces every header on the builder with the caller's map.
			builder.headers(Headers.of(headers));
		}
		try {
			SystemConfig config = CAPManager.getDefaultConfig();
			if(config!=null) {
				// Removing first means the configured User-Agent, suffixed with " (okhttp)", wins
				// over any User-Agent the caller passed.
				builder.removeHeader("User-Agent").addHeader("User-Agent", config.getHttpUserAgent() + " (okhttp)");
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		Request request = builder.build();
		try {
			Response response = mOkHttpClient.newCall(request).execute();
			return response;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	@Override
	public String getAsString(String url, HashMap<String, Object> queryParams, HashMap<String, String> headers) {
		// A null response means the call itself failed, so there is no body to read or close.
		Response response = get(url, queryParams, headers);
		if (response == null) {
			return null;
		}
		return getResponseBodyAsString(response);
	}

	@Override
	public Response post(String url, HashMap<String, Object> params) {
		return post(url, params, null, null);
	}

	@Override
	public String postAsString(String url, HashMap<String, Object> params) {
		return postAsString(url, params, null, null);
	}

	@Override
	public Response post(String url, HashMap<String, Object> params, HashMap<String, Object> queryParams) {
		return post(url, params, queryParams, null);
	}

	@Override
	public String postAsString(String url, HashMap<String, Object> params, HashMap<String, Object> queryParams) {
		return postAsString(url, params, queryParams, null);
	}

	@Override
	public Response post(String url, HashMap<String, Object> params, HashMap<String, Object> queryParams
			, HashMap<String, String> headers) {
		if (url == null) {
			throw new NullArgumentException("url");
		}
		url = buildUrl(url, queryParams);
		try {
			// Headers.of needs a non-null map, so an empty one stands in for "no headers".
			if (headers == null) {
				headers = new HashMap<String, String>();

			}
			// Always builds a form body here (jsonPost false); any exception, including
			// JSONException or a null params map, is caught below and yields null.
			Request req = buildPostRequest(url, params, Headers.of(headers), false);
			Response response = mOkHttpClient.newCall(req).execute();
			return response;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String postAsString(String url, HashMap<String, Object> params, HashMap<String, Object> queryParams, HashMap<String, String> headers) {
		Response response = post(url, params, queryParams, headers);
		if (response == null) {
			return null;
		}
		return getResponseBodyAsString(response);
	}

	/**
	 * With jsonPost the map is turned into a JSON object via JSONUtil; otherwise each value
	 * becomes a form field through string concatenation, so a null value is sent as the text
	 * "null".
	 */
	private Request buildPostRequest(String url, HashMap<String, Object> params, Headers headers, boolean jsonPost) throws JSONException {
		RequestBody body = null;
		if(jsonPost){
			JSONObject jsonObject = JSONUtil.fromJavaMap(params);
			body = RequestBody.create(JSON, jsonObject.toString());
		}else {
			FormBody.Builder formBuilder = new FormBody.Builder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				formBuilder.add(entry.getKey(), entry.getValue() + "");
			}
			body = formBuilder.build();
		}


		okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url(url);
		try {
			SystemConfig config = CAPManager.getDefaultConfig();
			if(config!=null) {
				requestBuilder.removeHeader("User-Agent").addHeader("User-Agent", config.getHttpUserAgent() + " (okhttp)");
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		// Request.Builder.headers replaces every header already set, including the User-Agent
		// added above; post always passes a non-null set.
		if (headers!=null){
			requestBuilder.headers(headers);
		}
		Request request = requestBuilder.post(body).build();
		return request;
	}

	/**
	 * Only status 200 yields text: any other status, other 2xx codes included, closes the body and
	 * returns null, and a failed read also returns null, with the body closed in each case.
	 */
	private String getResponseBodyAsString(Response response) {
		String responseBodyResult = null;
		int statusCode = response.code();
		if (statusCode != 200) {
			Log.d(TAG, "Get invalid status code " + statusCode + " " + response.message());
			IOUtils.closeQuietly(response.body());
		} else {
			ResponseBody responseEntry = response.body();
			if (responseEntry == null) {
				Log.d(TAG, "Unable to get the response entry.");
			} else {
				try {
					responseBodyResult = responseEntry.string();
				} catch (Exception ex) {
					Log.w(TAG, "Unable to get the response body as text.", ex);
				} finally {
					responseEntry.close();
				}
			}
		}
		return responseBodyResult;
	}

	private String buildUrl(String url, HashMap<String, Object> queryParams) {
		if (queryParams != null && !queryParams.isEmpty()) {
			StringBuilder sb = new StringBuilder(url);
			if (url.contains("?")) {
				sb.append('&');
			} else {
				sb.append('?');
			}

			for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
				sb.append(URLEncoder.encode(entry.getKey()));
				sb.append('=');
				if (entry.getValue() != null) {
					sb.append(URLEncoder.encode(entry.getValue() + ""));
				}
				sb.append('&');
			}
			// Drops the trailing '&' that the loop always leaves after the last pair.
			sb.setLength(sb.length() - 1);
			url = sb.toString();
		}
		return url;
	}

	@Override
	public File download(String url, ProgressMonitor monitor) {
		// One attempt, with the full URL, query included, hashed into the temp file name.
		return download(url, 1, true, monitor);
	}

	@Override
	public File download(String url, boolean hashWithQuery, ProgressMonitor monitor) {
		return download(url, 1, hashWithQuery, monitor);
	}

	@Override
	public File download(String url, int retryCount, ProgressMonitor monitor) {
		return download(url, retryCount, true, monitor);
	}

	@Override
	public File download(String url, int retryCount, boolean hashWithQuery, ProgressMonitor monitor) {
		if (url == null) {
			throw new NullArgumentException("url");
		}
		if (retryCount <= 0) {
			throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
		}

		// The same temp file is reused on every attempt, so a later attempt resumes from the bytes
		// an earlier one left in its ".part" sibling.
		File tempFile = getTempFile(url, hashWithQuery);
		// Each pass makes one file download with retryCount 1, so retryCount 3 gives at most three
		// tries.
		for (int i = 0; i < retryCount; i++) {
			if (download(url, tempFile, 1, monitor)) {
				return tempFile;
			}
		}

		tempFile.delete();
		return null;
	}

	@Override
	public boolean download(String url, File destFile, ProgressMonitor monitor) {
		return download(url, destFile, 1, monitor);
	}

	@Override
	public boolean download(String url, File destFile, int retryCount, ProgressMonitor monitor) {
		if (url == null) {
			throw new NullArgumentException("url");
		}
		if (destFile == null) {
			throw new NullArgumentException("destFile");
		}
		if (retryCount <= 0) {
			throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
		}

		boolean result = false;
		// Bytes are written to this sibling first, so destFile is only replaced once a download
		// finishes; doDownload resumes from the part file's current length.
		File partFile = new File(destFile.getAbsolutePath() + ".part");
		for (int i = 0; i < retryCount; i++) {
			if (doDownload(url, partFile, monitor)) {
				result = true;
				// An existing target is overwritten by copying and the part file is then deleted;
				// an IOException from the copy is ignored and result stays true.
				if (destFile.exists()) {
					try {
						FileUtils.copyFile(partFile, destFile);
					} catch (IOException ex) {
					} finally {
						partFile.delete();
					}
				} else {
					// With no existing target a rename is enough.
					partFile.renameTo(destFile);
				}

				break;
			}
		}
		return result;
	}

	@Override
	public DBCache download(String url, int retryCount, String etag,
	                        ProgressMonitor monitor, GlobalSandbox sandbox) {
		if (url == null) {
			throw new NullArgumentException("url");
		}
		if (retryCount <= 0) {
			throw new IllegalArgumentException(CAPManager.getString("hsi_error_retrycount"));
		}

		DBCache cache = null;
		// Retries until a pass returns an entry with non-empty data; a null or empty result counts
		// as a failed try.
		for (int i = 0; i < retryCount; i++) {
			cache = doDownloadImage(url, etag, monitor, sandbox);
			if (cache != null && cache.data.length > 0) {
				return cache;
			}
		}
		return null;

	}

	/**
	 * Each pass of the loop makes one request and appends its body to byteout. It only loops again
	 * when fewer than totalLength bytes have arrived, and then asks for the rest with a Range
	 * header starting at downloadedLength.
	 */
	private DBCache doDownloadImage(String url, String etag, ProgressMonitor monitor, GlobalSandbox sandbox) {
		ResponseBody responseEntry = null;
		// Key under which the entry is stored and looked up in the sandbox's image cache.
		String urlKey = OSUtils.getHash(url, sandbox);
		long downloadedLength = 0;
		ByteArrayOutputStream byteout = null;
		while (true) {
			InputStream inputStream = null;
			long totalLength = 0;
			String eTag = etag;
			String type = "image";
			short cacheable = 1;
			try {
				Request.Builder builder = new Request.Builder().url(url);
				if (downloadedLength != 0) {
					builder.addHeader("Range", "bytes=" + downloadedLength + "-");
				}
				builder.addHeader("User-Agent", "ua:"+System.getProperty("http.agent"));
				Request request = builder.build();
				Call call = mOkHttpClient.newCall(request);
				Response response = null;
				try {
					response = call.execute();
				} catch (IOException ex) {
					Log.d(TAG, "Unable to execute the HTTP request to access: " + url, ex);
					if (monitor != null) {
						monitor.cancel();
					}
					return null;
				}
				Headers headers = response.headers();
				Set<String> names = headers.names();
				// read header
				JSONObject headerObj = new JSONObject();
				long currentTime = System.currentTimeMillis();
				// expires after 30 days (in seconds) unless Last-Modified says otherwise
				long expired = currentTime / 1000 + 2592000L;
				for (String key : names) {
					String value = headers.get(key);
					headerObj.put(key, value);
					// Header names are compared in lower case, so any capitalisation matches.
					if ("cache-control".equals(key.toLowerCase())) {
						// Only a value of exactly "no-cache" marks the entry as not cacheable;
						// combined directives such as "no-cache, private" leave it cacheable.
						if (value != null && "no-cache".equals(value.toLowerCase())) {
							cacheable = 0;
						}
					} else if ("etag".equals(key.toLowerCase())) {
						eTag = value;
					} else if ("content-type".equals(key.toLowerCase())) {
						type = value;
					} else if ("last-modified".equals(key.toLowerCase())) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
						Date date = dateFormat.parse(value);
						// Expiry becomes now plus half the resource's age in seconds: the ms
						// difference divided by 2000. Example: modified 10 days ago (864000 s)
						// gives an expiry 432000 s (5 days) from now.
						expired = System.currentTimeMillis() / 1000 + Math.abs((currentTime - date.getTime()) / 2000);
					}
				}

				// Client-side cache strategy: if the eTag not changed, the cached data remains the same.
				if (etag != null && etag.equals(eTag)) {

					// Build cache data entity
					DBCache cache = sandbox.cacheImageDBService.load(urlKey);
					// eTag starts as the caller's etag, so this branch is also taken when the
					// response has no ETag header. The stored entry is reused with refreshed
					// metadata and the body is discarded.
					cache.cacheable = cacheable;
					cache.header = headerObj.toString();
					cache.etag = eTag;
					cache.expired = expired;
					cache.type = type;
					IOUtils.closeQuietly(response.body());
					return cache;
				}

				responseEntry = response.body();
				if (responseEntry == null) {
					Log.d(TAG, "Unable to get the response entry from: " + url);
					if (monitor != null) {
						monitor.cancel();
					}

					return null;
				}

				long startPos = 0;
				int statusCode = response.code();
				// contentLength is -1 when the length is unknown, and then the downloadedLength >=
				// totalLength check below passes after the first pass.
				if (statusCode == 200) {
					responseEntry.contentLength();
					totalLength = responseEntry.contentLength();
				} else if (statusCode == 206) {
					String contentRange = response.header("Content-Range");
					if (contentRange == null) {
						Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
						if (monitor != null) {
							monitor.cancel();
						}

						return null;
					}
					Matcher m = PATTERN_RANGE.matcher(contentRange);
					if (!m.matches()) {
						Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
						if (monitor != null) {
							monitor.cancel();
						}
						return null;
					}
					// Example: "bytes 4096-8191/8192" gives startPos 4096 and totalLength 8192.
					startPos = Long.parseLong(m.group(1));
					long endPos = Long.parseLong(m.group(2));
					totalLength = Long.parseLong(m.group(3));
					// A start beyond what is already held would leave a gap in the data, so the
					// download fails.
					if (startPos > downloadedLength) {
						Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
						if (monitor != null) {
							monitor.cancel();
						}

						return null;
					}
				} else {
					Log.d(TAG, "Get invalid status code " + statusCode + " from: " + url);
					if (monitor != null) {
						monitor.cancel();
					}

					return null;
				}

				if (monitor != null) {
					// The monitor is reset on every pass with the total and the offset this
					// response starts at.
					monitor.init(totalLength, startPos);
				}

				if (byteout == null || startPos == 0) {
					// A response starting at offset 0 carries the whole body, so earlier bytes are dropped.
					byteout = new ByteArrayOutputStream();
					downloadedLength = 0;
				}
				inputStream = responseEntry.byteStream();
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				int readed = -1;
				while ((readed = inputStream.read(buffer)) != -1) {
					byteout.write(buffer, 0, readed);
					// update monitor
					downloadedLength += readed;
					if (monitor != null) {
						monitor.perform(readed);
					}
				}
				// Build cache data entity
				DBCache cache = new DBCache();
				cache.cacheable = cacheable;
				cache.header = headerObj.toString();
				cache.etag = eTag;
				cache.url_key = urlKey;
				cache.expired = expired;
				cache.type = type;
				cache.data = byteout.toByteArray();
				// Closing a ByteArrayOutputStream has no effect, so a further pass can keep
				// appending to it.
				byteout.close();
				// When the body ended early the loop runs again and resumes from downloadedLength.
				if (downloadedLength >= totalLength) {
					// all http data had received
					if (monitor != null) {
						monitor.done();
					}

					return cache;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if (monitor != null) {
					monitor.cancel();
				}

				return null;
			}finally {
				// The body may still be null here if the request failed, so closing it is wrapped
				// and any exception ignored.
				IOUtils.closeQuietly(inputStream);
				try{
					responseEntry.close();
				}catch (Exception e){

				}



			}
		}

	}

	/**
	 * appendStartPos is the write offset and the next Range start; appendEndPos is the number of
	 * bytes known to be on disk, and a 206 reply may not start past it. Returns true only when the
	 * bytes written reach the total length.
	 */
	private boolean doDownload(String url, File destFile, ProgressMonitor monitor) {
		long appendStartPos = 0;//文件已存在大小
		long appendEndPos = 0;
		if (destFile.exists()) {
			appendStartPos = appendEndPos = destFile.length();
		} else {
			File parent = destFile.getParentFile();
			// Creates missing parent directories so the RandomAccessFile below can create the
			// file.
			if ((!parent.exists() || !parent.isDirectory())) {
				parent.mkdirs();
			}
		}

		while (true) {
			RandomAccessFile output = null;
			long totalLength = 0;
			ResponseBody responseEntry = null;
			try {
				// download one time
				Request.Builder builder = new Request.Builder().url(url);
				// A non-empty file is resumed by asking only for the bytes after its current
				// length.
				if (appendStartPos != 0) {
					builder.addHeader("Range", "bytes=" + appendStartPos + "-");
				}
				builder.addHeader("User-Agent", "ua:"+System.getProperty("http.agent"));
				Request request = builder.build();
				Call call = mOkHttpClient.newCall(request);
				Response response = null;
				try {
					response = call.execute();
				} catch (IOException ex) {
					Log.d(TAG, "Unable to execute the HTTP request to access: " + url, ex);
					if (monitor != null) {
						monitor.cancel();
					}

					return false;
				}

				responseEntry = response.body();
				if (responseEntry == null) {
					Log.d(TAG, "Unable to get the response entry from: " + url);
					if (monitor != null) {
						monitor.cancel();
					}

					return false;
				}

				int statusCode = response.code();
				if (statusCode == 200) {
					 responseEntry.contentLength();
					totalLength = responseEntry.contentLength();
					// A 200 reply carries the whole body, so writing restarts at offset 0 over the
					// old bytes.
					appendStartPos = 0;
				} else if (statusCode == 206) {
					// parse Content-Range
					String contentRange = response.header("Content-Range");
					if (contentRange == null) {
						Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
						if (monitor != null) {
							monitor.cancel();
						}

						return false;
					}
					Matcher m = PATTERN_RANGE.matcher(contentRange);
					if (!m.matches()) {
						Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
						if (monitor != null) {
							monitor.cancel();
						}
						return false;
					}
					appendStartPos = Long.parseLong(m.group(1));
					long endPos = Long.parseLong(m.group(2));
					totalLength = Long.parseLong(m.group(3));
					// Example: 1000 bytes on disk and "bytes 2000-2999/3000" would leave a gap
					// from 1000 to 1999, so the download fails.
					if (appendStartPos > appendEndPos) {
						Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
						if (monitor != null) {
							monitor.cancel();
						}

						return false;
					}
				} else {
					Log.d(TAG, "Get invalid status code " + statusCode + " from: " + url);
					// Any other status, such as 416 or 404, deletes the partial file, so the next
					// attempt starts from zero.
					if (destFile.exists()) {
						destFile.delete();
					}

					if (monitor != null) {
						monitor.cancel();
					}

					return false;
				}
				InputStream inputStream = null;
				try {
					output = new RandomAccessFile(destFile, "rw");
					// Seeking to the start offset overwrites from there and keeps the bytes before
					// it.
					output.seek(appendStartPos);
					if (monitor != null) {
						monitor.init(totalLength, appendStartPos);
					}
					try {
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					int readed = -1;
					inputStream = responseEntry.byteStream();
					while ((readed = inputStream.read(buffer)) != -1) {
						output.write(buffer, 0, readed);
						// update monitor

						appendStartPos += readed;
						if (monitor != null) {
							monitor.perform(readed);
						}
					}
					} catch (Exception e){
						e.printStackTrace();
						// 流中断
						if (monitor != null) {
							monitor.cancel();
						}
						return false;
					}finally {
						IOUtils.closeQuietly(inputStream);
						try{
							responseEntry.close();
						}catch (Exception e){

						}

					}

					try {
						output.close();
					}catch (IOException e){

					}


					// With an unknown length (-1 from a 200 reply) this passes at once; otherwise
					// a short body leaves the loop to send a new Range request.
					if (appendStartPos >= totalLength) {
						// all http data had received
						if (monitor != null) {
							monitor.done();
						}

						return true;
					}


					// Records the new on-disk length for the gap check on the next pass.
					appendEndPos = appendStartPos;
				} catch (Exception ex) {
					ex.printStackTrace();
					if (monitor != null) {
						monitor.cancel();
					}

					return false;
				}finally {
					try{
						if (output != null) {
							output.close();
						}
					}catch (IOException e){

					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if (monitor != null) {
					monitor.cancel();
				}

				return false;
			} finally {
				// Closes the body again on every exit from the pass.
				IOUtils.closeQuietly(responseEntry);
			}
		}
	}


	protected File getTempFile(String url, boolean hashWithQuery) {
		if (!hashWithQuery && url.contains("?")) {
			url = url.substring(0, url.indexOf("?"));
		}
		String fileName = new String(Hex.encodeHex(DigestUtils.md5(url)));
		return new File(globalSandbox.getTempRoot(), fileName);
	}
}
