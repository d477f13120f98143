/*
 * Gives static entry points over the SM2, SM3 and SM4 helpers, each in a text form (hex or base64
 * strings, with text encoded by gmCharset) and a byte-array form. Any method that takes input
 * returns null when an input is blank or empty. The SM2 methods catch failures, print the stack
 * trace and return null, except the text SM2Encrypt, which returns "". Output of generatorSM2Key
 * feeds the SM2 methods directly: pubX and pubY go to SM2Encrypt, and the private key goes to
 * SM2Decrypt, which drops its first byte.
 */
package com.wellebex.jresplus.security.gm;

import com.wellebex.jresplus.security.gm.sm2.BCECUtil;
import com.wellebex.jresplus.security.gm.sm2.SM2KeyPair;
import com.wellebex.jresplus.security.gm.sm2.SM2Utils;
import com.wellebex.jresplus.security.gm.sm3.SM3Utils;
import com.wellebex.jresplus.security.gm.sm4.SM4Utils;
import com.wellebex.jresplus.security.gm.util.GmBase64Util;
import com.wellebex.jresplus.security.gm.util.GmBaseUtil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * @Description 国密算法入口 
 *
 */

public class GMCryptoUtil {
	/**
	 * Public and mutable, so a change alters the bytes that the text SM2Encrypt and SM3 work on
	 * for every caller; whoever decodes SM2Decrypt's hex result must use the same charset.
	 */
	public static String gmCharset = "GBK";
	
	public static final String GBK = "GBK";
	public static final String UTF_8 = "UTF-8";
	
	
	/**
	 * 
	 * @Description 用SM2的私钥解密Hex密文，私钥去掉前两个字符后按Hex解析，返回Hex明文
	 */
	public static String SM2Decrypt(String hexStr, String privateKey) {

		if (StringUtils.isBlank(hexStr) || StringUtils.isBlank(privateKey))
			return null;

		//解密出来的明文不是base64编码过的，直接就是二进制，所以直接转换
		String resultStr = null;
		try {
			// Cuts two hex characters, so 66 characters from generatorSM2Key become 64; a
			// one-character key throws here and, like a failed decryption, yields null.
			resultStr = Hex.toHexString(SM2Utils.decrypt(hexStr, Hex.decode(privateKey.substring(2))));
		} catch (Exception e) {
			//解密失败
			e.printStackTrace();
		}

		return resultStr;
	}
	
	/**
	 * 
	 * @Description 用SM2公钥加密明文，明文按gmCharset编码，返回Hex密文
	 */
	public static String SM2Encrypt(String pubX, String pubY, String data) {
		if (StringUtils.isBlank(pubX) || StringUtils.isBlank(pubY) || StringUtils.isBlank(data))
			return null;

		ECPublicKeyParameters pubkey = BCECUtil.createEcPublicKey(pubX, pubY, SM2Utils.CURVE, SM2Utils.DOMAIN_PARAMS);

		// Because the result starts as "", a failed encryption returns "" while blank input
		// returns null; createEcPublicKey sits above the try, so its failures propagate.
		String result = "";
		try {
			result = Hex.toHexString(SM2Utils.encrypt(pubkey, data.getBytes(gmCharset)));
		} catch (InvalidCipherTextException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * 
	 * @Description 求本串的摘要值，字符串按gmCharset编码
	 */ 
	public static String SM3(String s) {
		if (StringUtils.isBlank(s)) {
			return null;
		}
		byte[] result = null;
		try {
			result = SM3Utils.hash(s.getBytes(gmCharset));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Hex.encode gives lowercase hex, 64 characters for SM3's 32-byte digest.
		return new String(Hex.encode(result));
	}
	
	/**
	 * 
	 * @Description 用SM4的密钥对base64密文进行解密
	 */
	public static String SM4Decrypt(String cipherStr, String secretKey) {
		if (StringUtils.isBlank(cipherStr) || StringUtils.isBlank(secretKey))
			return null;

		SM4Utils sm4 = new SM4Utils();
		// The text key goes in as given with the hex flag off; the byte-array variants pass the
		// key as hex and turn the flag on.
		sm4.setSecretKey(secretKey);
		sm4.setHexString(false);
		String plainText = sm4.decryptData_ECB(cipherStr.trim());

		// SM4Encrypt trims before it encrypts and this trims after decryption, so whitespace at
		// either end of the original text is not kept.
		return plainText.trim();
	}

	/**
	 * 
	 * @Description 用SM4的密钥对Hex格式的密文进行解密
	 */
	public static String SM4DecryptHex(String cipherHex, String secretKey) {
		if (StringUtils.isBlank(cipherHex) || StringUtils.isBlank(secretKey))
			return null;

		// Turns the hex into base64 so the base64 path can be reused; malformed hex throws to the
		// caller because there is no try.
		String cipherBase64 = GmBase64Util.encode(Hex.decode(cipherHex));

		return SM4Decrypt(cipherBase64, secretKey);

	}

	/**
	 * 
	 * @Description 用SM4的密钥对明文进行加密，密文使用base64
	 */
	 public static String SM4Encrypt(String plainText, String secretKey) {
		 if (StringUtils.isBlank(plainText) || StringUtils.isBlank(secretKey))
				return null;
		
		SM4Utils sm4 = new SM4Utils();
		sm4.setSecretKey(secretKey);
		sm4.setHexString(false);
	    return sm4.encryptData_ECB(plainText.trim());
	 }
	 
	 /**
	  * 
	  * @Description 用SM4的密钥加密明文，密文使用Hex形式，而不是base64
	  */
	 public static String SM4EncryptHex(String plainText, String secretKey) {
		 if (StringUtils.isBlank(plainText) || StringUtils.isBlank(secretKey))
			 return null;
		 
		 String cipherBase64 = SM4Encrypt(plainText, secretKey);
		 // Starts as the base64 text, so if decoding fails the caller gets base64 instead of hex.
		 String cipherHex = cipherBase64;
		 try {
			 cipherHex = Hex.toHexString(GmBase64Util.decode(cipherBase64));
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 
		 return cipherHex;
	 }
	 
	 
	 /**
	  * 
	  * @Description 快速提供一对SM2的Key, 可直接使用
	  */
	 public static SM2KeyPair generatorSM2Key() {
		 //获得密钥对
		AsymmetricCipherKeyPair asymmetricCipherKeyPair = SM2Utils.generateKeyPair();
		//获得私钥
		ECPrivateKeyParameters ecPrivateKeyParameters = (ECPrivateKeyParameters) asymmetricCipherKeyPair.getPrivate();
		//获得公钥
		ECPublicKeyParameters ecPublicKeyParameters = (ECPublicKeyParameters) asymmetricCipherKeyPair.getPublic();

		//获得私钥：33字节，首字节恒为00，解密时去掉的正是它
		String priKey = Hex.toHexString(BigIntegers.asUnsignedByteArray(33, ecPrivateKeyParameters.getD())).toUpperCase();
		// 获得公钥的Hex字符串
		String pubX = Hex.toHexString(ecPublicKeyParameters.getQ().getAffineXCoord().getEncoded()).toUpperCase();
		String pubY = Hex.toHexString(ecPublicKeyParameters.getQ().getAffineYCoord().getEncoded()).toUpperCase();
		
		return new SM2KeyPair(pubX, pubY, priKey);
	 }
	 
	 /**
	  * 
	  * @Description 字节数组求SM3，应该用于摘要数据，如文件摘要
	  */
	 public static byte[] SM3(byte[] data) {
		if (GmBaseUtil.isArrayEmpty(data))
			return null;

		return SM3Utils.hash(data);
	 }
	 
	 /**
	  * 
	  * @Description 用私钥解密密文，返回明文
	  */
	 public static byte[] SM2Decrypt(byte[] cipherData, byte[] priKey) {
		byte[] result = null;
		if (GmBaseUtil.isArrayEmpty(cipherData) || GmBaseUtil.isArrayEmpty(priKey))
			return result;

		String priKeyHex = Hex.toHexString(priKey);
		try {
			// Drops the first key byte, so priKey should be the 33-byte form such as
			// SM2KeyPair.getPriK_b(); cipherData is passed as hex because the helper takes a hex
			// string.
			priKeyHex = priKeyHex.substring(2);
			result = SM2Utils.decrypt(Hex.toHexString(cipherData), Hex.decode(priKeyHex));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	 }
	 
	 public static byte[] SM4Encrypt(byte[] plainData, byte[] key) {
		if (GmBaseUtil.isArrayEmpty(plainData) || GmBaseUtil.isArrayEmpty(key))
			return null;

		SM4Utils sm4 = new SM4Utils();
		// For example, a 16-byte key becomes 32 hex characters.
		sm4.setSecretKey(Hex.toHexString(key));
		sm4.setHexString(true);

		return sm4.encryptData_ECB(plainData);
	 }
	 
	 public static byte[] SM2Encrypt(byte[] pubX, byte[] pubY, byte[] data) {
		byte[] result = null;
		if (GmBaseUtil.isArrayEmpty(pubX) || GmBaseUtil.isArrayEmpty(pubY) || GmBaseUtil.isArrayEmpty(data))
			return result;

		// Failures in building the point propagate, while a failed encryption leaves result null.
		ECPublicKeyParameters pubkey = BCECUtil.createEcPublicKey(Hex.toHexString(pubX), Hex.toHexString(pubY), SM2Utils.CURVE,
				SM2Utils.DOMAIN_PARAMS);
		
		
		try {
			result = SM2Utils.encrypt(pubkey, data);
		} catch (InvalidCipherTextException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	 }

	 public static byte[] SM4Decrypt(byte[] cipherData, byte[] key) {
		if (GmBaseUtil.isArrayEmpty(cipherData) || GmBaseUtil.isArrayEmpty(key))
			return null;

		SM4Utils sm4 = new SM4Utils();
		sm4.setSecretKey(Hex.toHexString(key));
		sm4.setHexString(true);

		return sm4.decryptData_ECB(cipherData);
	 }

}
