/*
 * Holds an SM2 key pair both as hex strings and as the bytes they decode to. The three-argument
 * constructor and each setter keep the two forms in step; the no-argument constructor leaves every
 * field null until the setters run.
 */
package com.wellebex.jresplus.security.gm.sm2;

import org.bouncycastle.util.encoders.Hex;

/**
 * 
 * @Description 一对Sm2秘钥对
 *
 */
public class SM2KeyPair {

	private String pubX; // SM2公钥的x坐标
	private String pubY; // SM2公钥的y坐标
	private String prik; // SM2私钥
	
	private byte[] pubX_b; // SM2公钥x的字节数组
	private byte[] pubY_b; // SM2公钥y的字节数组
	private byte[] priK_b; // SM2私钥的字节数组
	
	public SM2KeyPair(){};
	
	public SM2KeyPair(String pubX, String pubY, String pri) {
		this.pubX = pubX;
		this.pubY = pubY;
		this.prik = pri;
		this.pubX_b = Hex.decode(pubX);
		this.pubY_b = Hex.decode(pubY);
		this.priK_b = Hex.decode(pri);
	}

	public byte[] getPriK_b() {
		return priK_b;
	}

	public String getPrik() {
		return prik;
	}

	public String getPubX() {
		return pubX;
	}

	public byte[] getPubX_b() {
		return pubX_b;
	}

	public String getPubY() {
		return pubY;
	}

	public byte[] getPubY_b() {
		return pubY_b;
	}

	public void setPrik(String prik) {
		this.prik = prik;
		// A null value clears both the string and its bytes.
		this.priK_b = prik == null ? null : Hex.decode(prik);
	}

	public void setPubX(String pubX) {
		this.pubX = pubX;
		this.pubX_b = pubX == null ? null : Hex.decode(pubX);
	}

	public void setPubY(String pubY) {
		this.pubY = pubY;
		this.pubY_b = pubY == null ? null : Hex.decode(pubY);
	}

	@Override
	public String toString() {
		return "SM2KeyPair [pubX=" + pubX + ", pubY=" + pubY + ", prik=" + prik + "]";
	}
	
}
