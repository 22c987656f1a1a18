/*
 * STAND-IN. The licence issuer's cipher and secret are not part of this source. This class takes
 * its place so that the project builds and starts: it decrypts nothing and refuses every key.
 */
package com.belvinia.base.util;

public class WisdomCloud {

	public String decrypt(String s) throws Exception {
		throw new Exception("密钥无法解密.");
	}
}
