/*
 * Round-trips a file in the described layout. It writes a length byte, the MD5 of the encrypted
 * password and the encrypted content, then reads them back. It checks the stored hash against a
 * fresh AES instance and against a wrong password, and decrypts the rest to a file. A second test
 * checks that unencrypted bytes make decrypt throw IOException.
 */
package com.gardevik.etender.common.aes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.hash.Hashing;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TBQE 文件: 1 字节长度 + md5(encrypt(密码)) + encrypt(内容), 写法同 SoftVersionTask_V1, 读法同 TenderFileConvertTask
 */
class AESTest {

    @TempDir
    Path dir;

    @Test
    void fileWrittenLikeSubmissionIsReadBackLikeTender() throws Exception {
        AES aes = new AES();
        byte[] content = new byte[100_000];
        // 100,000 bytes spans many cipher blocks, and the different last byte makes a lost or
        // altered tail show up.
        Arrays.fill(content, (byte) '{');
        content[content.length - 1] = '}';
        byte[] passMd5 = Hashing.md5().hashBytes(aes.encrypt("pass".getBytes())).asBytes();
        File tbqe = dir.resolve("TenderDocument.TBQE").toFile();
        // The length byte is 16, the size of an MD5 digest.
        Files.write(tbqe.toPath(), Bytes.concat(new byte[]{16}, passMd5, aes.encrypt(content)));

        File out = dir.resolve("TenderDocument.TBQE.aes").toFile();
        try (InputStream input = new FileInputStream(tbqe)) {
            byte[] len = new byte[1];
            // After the length byte and the hash are read, the stream sits at the encrypted
            // content that decrypt consumes.
            input.read(len);
            byte[] stored = new byte[len[0]];
            input.read(stored);
            // 密码校验: 同一密码每次加密结果相同
            assertThat(stored).isEqualTo(Hashing.md5().hashBytes(new AES().encrypt("pass".getBytes())).asBytes());
            assertThat(stored).isNotEqualTo(Hashing.md5().hashBytes(aes.encrypt("other".getBytes())).asBytes());
            aes.decrypt(input, out);
        }
        // The decrypted output must match the original bytes exactly.
        assertThat(Files.readAllBytes(out.toPath())).isEqualTo(content);
    }

    @Test
    void dataNotEncryptedWithTheKeyFailsWithIOException() {
        File out = dir.resolve("x.aes").toFile();
        byte[] plain = "{\"not\":\"encrypted\"}".getBytes(StandardCharsets.UTF_8);
        assertThatThrownBy(() -> new AES().decrypt(new ByteArrayInputStream(plain), out))
                .isInstanceOf(java.io.IOException.class);
    }
}
