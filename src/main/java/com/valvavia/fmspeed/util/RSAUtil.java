/*
 * decrypt turns both the Base64 data and the Base64 key into bytes, and builds a public or private
 * RSA key from them. It then feeds the ciphertext to one Cipher block by block and joins the
 * plaintext pieces. The block size comes from the key's modulus, so keys of any length work.
 */
package com.valvavia.fmspeed.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 解密（RSA/ECB/PKCS1Padding）。data 是 Base64 文本的字节，解码后按密钥长度分块解密。
 */
public class RSAUtil {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /**
     * 服务器心跳数据的公钥（X.509，Base64）
     */
    public static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDuQmMeJi5Kf5+pQqvTmZBHRXueaYLCn2gX3+93S2oP5u4/OoFvSumLrrcVtXLNwXk6ldIYnh7PyuS7w4CoLCqMmA9JxtwVQ+uHPg7wc7hbHT4N58H8+UDegKZmkVQFyRStzSqpU9NMzM2/Vm5X5lBFZICeNXH4b4fR1JoX6vTv9QIDAQAB";

    /**
     * isPublicKey 为 true 时 key 是 X.509 公钥，否则是 PKCS8 私钥，均为 Base64 文本
     */
    public static byte[] decrypt(byte[] data, String key, boolean isPublicKey) throws Exception {
        byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        Key rsaKey;
        if (isPublicKey) {
            rsaKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        } else {
            rsaKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        }
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, rsaKey);

        // 每块密文长度等于模长的字节数，例如 1024 位密钥为 128 字节
        int blockSize = (((RSAKey) rsaKey).getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For 256 ciphertext bytes and a 1024-bit key the loop runs twice, at offsets 0 and 128,
        // and each doFinal resets the cipher for the next block. The decoded length should be a
        // whole multiple of the block size, since a short last block is passed on as it is.
        for (int offset = 0; offset < encrypted.length; offset += blockSize) {
            int len = Math.min(blockSize, encrypted.length - offset);
            out.write(cipher.doFinal(encrypted, offset, len));
        }
        return out.toByteArray();
    }
}
