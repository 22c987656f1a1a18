/*
 * Decodes Base64 with the MIME decoder, which skips line breaks inside the input.
 */
package com.belvinia.base.util.core;

import java.util.Base64;

/**
 * 编码工具
 */
public class Coder {

	/**
	 * BASE64解码
	 */
	public static byte[] decryptBASE64(String key) {
		return Base64.getMimeDecoder().decode(key);
	}
}
