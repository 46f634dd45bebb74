package com.gardevik.etender.common.aes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * TBQ 加密文件 (TenderDocument.TBQE、提交文件 .TBQI 里的 json、project.db、pdf) 的 AES 加解密。
 * <p>
 * 文件格式 (见 TenderFileConvertTask、EvaluationFileConvertTask、SoftVersionTask_V1):
 * 1 字节密码摘要长度 (16) + md5(encrypt(文件密码)) + encrypt(文件内容)。
 * 同一明文总得到同一密文 (AES/ECB/PKCS5Padding), 因为密码校验比较的是 md5(encrypt(密码))。
 * <p>
 * 密钥是占位符: 要读 TBQ 客户端生成的文件, 把 KEY 换成客户端所用的 16/24/32 字节密钥。
 */
public class AES {

    /** 占位密钥 (16 字节), 不是真实密钥 */
    private static final String KEY = "AES_KEY_PLACEHLD";

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final int BUFFER_SIZE = 8192;

    /**
     * 加密整段数据
     */
    public byte[] encrypt(byte[] data) {
        try {
            return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    /**
     * 读完 input 余下的密文, 解密后写入 target (覆盖); 不关闭 input。
     *
     * @throws IOException 读写失败, 或余下内容不是用本密钥加密的数据
     */
    public void decrypt(InputStream input, File target) throws IOException {
        // A new Cipher is made on every call because Cipher objects keep state between update and
        // doFinal. One AES instance can therefore be shared across threads.
        Cipher cipher = cipher(Cipher.DECRYPT_MODE);
        byte[] buffer = new byte[BUFFER_SIZE];
        try (OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = input.read(buffer)) != -1) {
                byte[] plain = cipher.update(buffer, 0, n);
                // update returns null or nothing while fewer than 16 bytes of a block are
                // buffered.
                if (plain != null) {
                    out.write(plain);
                }
            }
            // doFinal flushes the last block and checks the padding. A wrong key or truncated
            // input fails here, after earlier plain bytes have already been written to target.
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException("AES decrypt failed: " + target.getName(), e);
        }
    }

    private static Cipher cipher(int mode) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key bytes must be 16, 24 or 32 long, otherwise init throws and the caller gets
            // IllegalStateException.
            cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES cipher unavailable", e);
        }
    }
}
