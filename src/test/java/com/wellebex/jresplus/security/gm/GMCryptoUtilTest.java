package com.wellebex.jresplus.security.gm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellebex.jresplus.security.gm.sm2.SM2KeyPair;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class GMCryptoUtilTest {

    @Test
    public void sm2RoundTripsForEveryGeneratedKey() throws Exception {
        // About half of the keys have the top bit of d set; twenty keys meet both kinds.
        for (int i = 0; i < 20; i++) {
            SM2KeyPair key = GMCryptoUtil.generatorSM2Key();
            String cipher = GMCryptoUtil.SM2Encrypt(key.getPubX(), key.getPubY(), "国密 SM2");
            assertEquals(Hex.toHexString("国密 SM2".getBytes("GBK")), GMCryptoUtil.SM2Decrypt(cipher, key.getPrik()));

            byte[] data = {1, 2, 3};
            byte[] bytesCipher = GMCryptoUtil.SM2Encrypt(key.getPubX_b(), key.getPubY_b(), data);
            assertArrayEquals(data, GMCryptoUtil.SM2Decrypt(bytesCipher, key.getPriK_b()));
        }
        // A pair filled through its setters gives the bytes of the keys it was given.
        SM2KeyPair key = GMCryptoUtil.generatorSM2Key();
        SM2KeyPair set = new SM2KeyPair();
        set.setPubX(key.getPubX());
        set.setPubY(key.getPubY());
        set.setPrik(key.getPrik());
        byte[] cipher = GMCryptoUtil.SM2Encrypt(set.getPubX_b(), set.getPubY_b(), new byte[]{4});
        assertArrayEquals(new byte[]{4}, GMCryptoUtil.SM2Decrypt(cipher, set.getPriK_b()));
    }

    @Test
    public void sm3GivesTheStandardDigest() {
        // GB/T 32905 example 1: SM3("abc").
        String abc = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
        assertEquals(abc, GMCryptoUtil.SM3("abc"));
        assertEquals(abc, Hex.toHexString(GMCryptoUtil.SM3("abc".getBytes())));
    }

    @Test
    public void sm4RoundTripsInBase64HexAndBytes() {
        String key = "1234567890abcdef";
        String base64 = GMCryptoUtil.SM4Encrypt("明文 text", key);
        assertEquals("明文 text", GMCryptoUtil.SM4Decrypt(base64, key));

        String hex = GMCryptoUtil.SM4EncryptHex("明文 text", key);
        assertEquals(Hex.toHexString(org.bouncycastle.util.encoders.Base64.decode(base64)), hex);
        assertEquals("明文 text", GMCryptoUtil.SM4DecryptHex(hex, key));

        byte[] keyBytes = Hex.decode("0123456789abcdeffedcba9876543210");
        byte[] plain = Hex.decode("0123456789abcdeffedcba9876543210");
        byte[] cipher = GMCryptoUtil.SM4Encrypt(plain, keyBytes);
        // GB/T 32907 example: the first block is the standard's cipher text.
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(cipher).substring(0, 32));
        assertArrayEquals(plain, GMCryptoUtil.SM4Decrypt(cipher, keyBytes));
    }

    @Test
    public void bytesKeyTravelsAsHexAndTextKeyAsItsCharacters() {
        // The byte[] forms hand the key on as hex (decoded again), the String forms as the text:
        // the same sixteen bytes give the same cipher either way.
        byte[] cipher = GMCryptoUtil.SM4Encrypt("abc".getBytes(), "0123456789abcdef".getBytes());
        assertEquals(GMCryptoUtil.SM4EncryptHex("abc", "0123456789abcdef"), Hex.toHexString(cipher));
    }

    @Test
    public void blankInputGivesNull() {
        assertNull(GMCryptoUtil.SM2Encrypt("", "a", "b"));
        assertNull(GMCryptoUtil.SM2Decrypt(" ", "00"));
        assertNull(GMCryptoUtil.SM3(""));
        assertNull(GMCryptoUtil.SM3(new byte[0]));
        assertNull(GMCryptoUtil.SM4Encrypt("", "k"));
        assertNull(GMCryptoUtil.SM4DecryptHex("ab", " "));
        assertNull(GMCryptoUtil.SM4Encrypt(new byte[0], new byte[16]));
        assertNull(GMCryptoUtil.SM2Decrypt(new byte[1], null));
    }
}
