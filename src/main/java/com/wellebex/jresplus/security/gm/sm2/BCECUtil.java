/*
 * Builds an EC public key from hex x and y coordinates: both are parsed as base-16 integers and
 * made into a point on the given curve.
 */
package com.wellebex.jresplus.security.gm.sm2;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;

/**
 * @Description 由 Hex 坐标构造 EC 公钥
 */
public class BCECUtil {
	public static ECPublicKeyParameters createEcPublicKey(String xHex, String yHex, ECCurve curve, ECDomainParameters domainParameters) {
		return new ECPublicKeyParameters(curve.createPoint(new BigInteger(xHex, 16), new BigInteger(yHex, 16)), domainParameters);
	}
}
