/*
 * Reversible text encryption built from three DES passes: strEnc pads and encrypts with the first
 * key, re-encrypts the already 8-byte-aligned result with the second and third keys, and
 * hex-encodes it; strDec parses the hex and undoes the passes in reverse order. Each pass derives
 * its DES key from the key text through desKey, so both methods must get the same three texts in
 * the same positions. Cipher errors while encrypting become IllegalStateException; bad input or
 * keys while decrypting become IllegalArgumentException.
 */
package com.gardevik.etender.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 可逆加密 (用户密码、邮件链接里的文件名), 三个密钥依次加密:
 * 明文 UTF-8 字节先用第一个密钥加密 (DES/ECB/PKCS5Padding), 结果再用第二个、第三个密钥加密 (DES/ECB/NoPadding),
 * 输出大写十六进制。解密按相反顺序。
 * <p>
 * 每个密钥文本取其 UTF-8 字节的 SHA-256 前 8 字节作 DES 密钥, 所以任意长度的密钥文本都可用,
 * 同样的密钥文本总得到同样的结果。
 */
public class DES {

    /**
     * Only the first pass pads; after it the length is a multiple of 8, so the later passes skip
     * padding and keep the length unchanged.
     */
    private static final String PADDED = "DES/ECB/PKCS5Padding";
    private static final String UNPADDED = "DES/ECB/NoPadding";

    /**
     * 加密
     *
     * @return 大写十六进制密文
     */
    public String strEnc(String data, String firstKey, String secondKey, String thirdKey) {
        try {
            // PKCS5 always adds 1 to 8 bytes, e.g. 5 text bytes become 8 and 8 become 16, so the
            // output is never empty.
            byte[] bytes = crypt(PADDED, Cipher.ENCRYPT_MODE, firstKey, data.getBytes(StandardCharsets.UTF_8));
            bytes = crypt(UNPADDED, Cipher.ENCRYPT_MODE, secondKey, bytes);
            bytes = crypt(UNPADDED, Cipher.ENCRYPT_MODE, thirdKey, bytes);
            return toHex(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DES encrypt failed", e);
        }
    }

    /**
     * 解密 strEnc 的结果
     *
     * @throws IllegalArgumentException 不是本类用这三个密钥得到的密文时
     */
    public String strDec(String data, String firstKey, String secondKey, String thirdKey) {
        byte[] bytes = fromHex(data);
        // Valid cipher text has at least one whole 8-byte block, so any other length is rejected
        // before the cipher is touched.
        if (bytes.length == 0 || bytes.length % 8 != 0) {
            throw new IllegalArgumentException("not a DES cipher text: " + data);
        }
        try {
            bytes = crypt(UNPADDED, Cipher.DECRYPT_MODE, thirdKey, bytes);
            bytes = crypt(UNPADDED, Cipher.DECRYPT_MODE, secondKey, bytes);
            // The padded pass must come last to strip padding; with a wrong key the padding check
            // usually fails and becomes IllegalArgumentException, though it can pass by chance and
            // yield meaningless text.
            bytes = crypt(PADDED, Cipher.DECRYPT_MODE, firstKey, bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("DES decrypt failed: wrong key or not a cipher text", e);
        }
    }

    private static byte[] crypt(String transformation, int mode, String key, byte[] input)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        // A new Cipher and key are made per call, so no cipher state is shared between calls or
        // threads.
        cipher.init(mode, new SecretKeySpec(desKey(key), "DES"));
        return cipher.doFinal(input);
    }

    private static byte[] desKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes; only the first 8 are kept because DES takes exactly 8 key bytes.
        return Arrays.copyOf(digest, 8);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b >>> 4 sign-extends a negative byte, so & 0x0f keeps just the high nibble, e.g.
            // byte 0xA3 gives "A" then "3".
            sb.append(Character.toUpperCase(Character.forDigit((b >>> 4) & 0x0f, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0x0f, 16)));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        // Null or an odd length cannot be a sequence of hex digit pairs.
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("not a DES cipher text: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a non-hex character, caught below; both upper and
            // lower case A-F are accepted.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a DES cipher text: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
