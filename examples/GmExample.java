/*
 * Runs each GMCryptoUtil operation once and prints the results. It makes an SM2 key pair, encrypts
 * "hello" with the public point and decrypts it with the private key. It then hashes "hello" with
 * SM3 and encrypts and decrypts it with SM4 under a 16-character text key.
 */
import com.wellebex.jresplus.security.gm.GMCryptoUtil;
import com.wellebex.jresplus.security.gm.sm2.SM2KeyPair;

/** The README's example: a key pair, then SM2, SM3 and SM4 round trips. */
public class GmExample {
    public static void main(String[] args) throws Exception {
        SM2KeyPair key = GMCryptoUtil.generatorSM2Key();
        System.out.println(key);
        String cipher = GMCryptoUtil.SM2Encrypt(key.getPubX(), key.getPubY(), "hello");
        String plainHex = GMCryptoUtil.SM2Decrypt(cipher, key.getPrik());
        // SM2Decrypt returns the plaintext as hex, so it is decoded to bytes and read in gmCharset
        // before printing.
        System.out.println("SM2: " + cipher + " -> " + new String(org.bouncycastle.util.encoders.Hex.decode(plainHex), GMCryptoUtil.gmCharset));
        System.out.println("SM3(hello): " + GMCryptoUtil.SM3("hello"));
        String sm4 = GMCryptoUtil.SM4Encrypt("hello", "1234567890abcdef");
        System.out.println("SM4: " + sm4 + " -> " + GMCryptoUtil.SM4Decrypt(sm4, "1234567890abcdef"));
    }
}
