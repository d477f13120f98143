/*
 * Encrypts and decrypts with SM4 under a key that is set beforehand through setSecretKey and
 * setHexString. The byte methods return raw results. The string methods encode the plaintext in
 * gmCharset and carry the cipher as Base64. Every path goes through process, which reads the key
 * fields afresh on each call.
 */
package com.wellebex.jresplus.security.gm.sm4;

import com.wellebex.jresplus.security.gm.GMCryptoUtil;
import com.wellebex.jresplus.security.gm.util.GmBase64Util;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * @Description SM4 ECB 加解密（PKCS7 填充）；密钥为文本，或 hexString 为 true 时为 Hex
 */
public class SM4Utils {
	private String secretKey = "";
	private boolean hexString = false;

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public void setHexString(boolean hexString) {
		this.hexString = hexString;
	}

	public byte[] encryptData_ECB(byte[] data) {
		return process(true, data);
	}

	public byte[] decryptData_ECB(byte[] data) {
		return process(false, data);
	}

	public String encryptData_ECB(String plainText) {
		try {
			return GmBase64Util.encode(process(true, plainText.getBytes(GMCryptoUtil.gmCharset)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String decryptData_ECB(String cipherText) {
		try {
			return new String(process(false, GmBase64Util.decode(cipherText)), GMCryptoUtil.gmCharset);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private byte[] process(boolean encrypt, byte[] data) {
		try {
			// A text key becomes its gmCharset bytes, and a hex key its decoded bytes. SM4 needs
			// 16 bytes, so a 16-character ASCII key fits; other lengths fail in init, and process
			// then returns null.
			byte[] key = hexString ? Hex.decode(secretKey) : secretKey.getBytes(GMCryptoUtil.gmCharset);
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
			cipher.init(encrypt, new KeyParameter(key));
			// getOutputSize leaves room for the padding: encrypting 5 bytes reserves 16. When
			// decrypting, the reserved room can exceed what is produced.
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int len = cipher.processBytes(data, 0, data.length, out, 0);
			len += cipher.doFinal(out, len);
			// Only len bytes are real output, since decryption strips the padding, so just those
			// are copied out.
			byte[] result = new byte[len];
			System.arraycopy(out, 0, result, 0, len);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
