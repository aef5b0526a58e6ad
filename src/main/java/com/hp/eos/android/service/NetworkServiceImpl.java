/*
 * URL-encodes and decodes strings with Apache Commons Codec URLCodec. If the codec throws,
 * encoding returns null and decoding returns its input unchanged.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.GlobalSandbox;

import org.apache.commons.codec.net.URLCodec;

public class NetworkServiceImpl implements NetworkService {
	private final String STATUS_ERROR = "{\"status\":0}";
	private GlobalSandbox globalSandbox;
	private String TAG = getClass().getSimpleName();

	public NetworkServiceImpl(GlobalSandbox globalSandbox) {
		this.globalSandbox = globalSandbox;
	}

	/**
	 * 对URL字符串进行编码 如果字符串编码时舞输入码，默认UTF_8编码
	 * @param str
	 *            需要编码的字符串
	 * @return 编码后的字符串
	 */
	@Override
	public String urlencode(String str) {
		String aa = null;
		try {
			// URLCodec uses form encoding, so "a b&c" becomes "a+b%26c".
			aa = new URLCodec().encode(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aa;
	}

	/**
	 * 对urlencode过的字符串进行反编码
	 * @param str
	 *            被编过的字符串
	 * @return 未经过编码的字符串
	 */
	@Override
	public String urldecode(String str) {
		try {
			// '+' decodes back to a space; a malformed escape throws and is caught, leaving str
			// unchanged.
			str = new URLCodec().decode(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

}
