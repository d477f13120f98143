/*
 * Generates SM2 key pairs and encrypts and decrypts with them over the sm2p256v1 curve. All three
 * operations share the static curve and domain parameters, which are built once from the named
 * curve when the class loads.
 */
package com.wellebex.jresplus.security.gm.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.util.encoders.Hex;

/**
 * @Description SM2 曲线（sm2p256v1）上的密钥生成与加解密，密文为 C1C2C3
 */
public class SM2Utils {
	private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
	public static final ECCurve CURVE = X9.getCurve();
	/**
	 * The domain parameters are built from the curve's generator, order and cofactor. Key
	 * generation and decryption with a raw private key both depend on them.
	 */
	public static final ECDomainParameters DOMAIN_PARAMS = new ECDomainParameters(CURVE, X9.getG(), X9.getN(), X9.getH());

	public static AsymmetricCipherKeyPair generateKeyPair() {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(DOMAIN_PARAMS, new SecureRandom()));
		return generator.generateKeyPair();
	}

	public static byte[] encrypt(ECPublicKeyParameters publicKey, byte[] data) throws InvalidCipherTextException {
		SM2Engine engine = new SM2Engine();
		// Each encryption gets a fresh SecureRandom for its ephemeral key, so the same plaintext
		// encrypts to a different result each time.
		engine.init(true, new ParametersWithRandom(publicKey, new SecureRandom()));
		return engine.processBlock(data, 0, data.length);
	}

	public static byte[] decrypt(String hexCipher, byte[] privateKey) throws InvalidCipherTextException {
		byte[] cipher = Hex.decode(hexCipher);
		SM2Engine engine = new SM2Engine();
		// The private key bytes are read as an unsigned big-endian integer (signum 1), so a first
		// byte of 0x80 or more does not make the key negative.
		engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN_PARAMS));
		// A cipher that does not decrypt under this key throws InvalidCipherTextException to the
		// caller.
		return engine.processBlock(cipher, 0, cipher.length);
	}
}
