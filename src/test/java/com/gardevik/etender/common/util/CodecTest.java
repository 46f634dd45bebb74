/*
 * Checks round trips and failure cases of the DES and Base64 helpers. DES ciphertext must be
 * uppercase hex in 16-digit blocks, and decrypting anything else, or with other keys, must throw
 * IllegalArgumentException. Base64 must match the JDK's UTF-8 encoding, and its decoder must
 * accept the altered forms the client's query parameters arrive in.
 */
package com.gardevik.etender.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

/**
 * DES (存储的密码、链接里的文件名) 与 Base64 (TBQ 客户端的查询参数)
 */
class CodecTest {

    /**
     * All three keys go to strEnc and strDec in the same order on every call.
     */
    private static final String[] KEYS = {"<des-key-1>", "<des-key-2>", "<des-key-3>"};

    @Test
    void desRoundTripsWithTheCallersKeys() {
        DES des = new DES();
        // Multi-byte text with spaces and brackets, an empty string and an eight-character string
        // test how text is split and padded into blocks.
        for (String plain : new String[]{"etender", "报价 附件(1).pdf", "", "exactly8"}) {
            String cipher = des.strEnc(plain, KEYS[0], KEYS[1], KEYS[2]);
            // The pattern requires one or more blocks of 16 hex digits, so even the empty string
            // must encrypt to at least one block.
            assertThat(cipher).matches("([0-9A-F]{16})+");
            // Decrypts on a fresh instance, so the round trip depends on no state left behind by
            // encryption.
            assertThat(new DES().strDec(cipher, KEYS[0], KEYS[1], KEYS[2])).isEqualTo(plain);
        }
        // 同样的输入得到同样的密文; 密钥的每一位都起作用
        String cipher = des.strEnc("etender", KEYS[0], KEYS[1], KEYS[2]);
        assertThat(des.strEnc("etender", KEYS[0], KEYS[1], KEYS[2])).isEqualTo(cipher);
        // Changing only the first key changes the ciphertext.
        assertThat(des.strEnc("etender", "<des-key-9>", KEYS[1], KEYS[2])).isNotEqualTo(cipher);
    }

    @Test
    void desRejectsTextThatIsNotItsCipherText() {
        DES des = new DES();
        // InquiryService 对未加密的文件名解密, 靠异常退回原名
        assertThatThrownBy(() -> des.strDec("报价.pdf", KEYS[0], KEYS[1], KEYS[2]))
                .isInstanceOf(IllegalArgumentException.class);
        // Three characters are not a whole 16-digit block, so decryption must refuse them rather
        // than pad them.
        assertThatThrownBy(() -> des.strDec("ABC", KEYS[0], KEYS[1], KEYS[2]))
                .isInstanceOf(IllegalArgumentException.class);
        String cipher = des.strEnc("etender", KEYS[0], KEYS[1], KEYS[2]);
        // Valid ciphertext with the wrong keys must throw, not return garbage text.
        assertThatThrownBy(() -> des.strDec(cipher, "DES_KEY_1", "DES_KEY_2", "DES_KEY_3"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void base64DecodesWhatTheClientSendsInQueryParameters() {
        String encoded = Base64.encodeToString("张三 a+b?");
        assertThat(encoded).isEqualTo(java.util.Base64.getEncoder().encodeToString("张三 a+b?".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        assertThat(Base64.decodeToString(encoded)).isEqualTo("张三 a+b?");
        // "?>>" 编码含 + 和 /
        assertThat(Base64.encodeToString("?>>")).isEqualTo("Pz4+");
        assertThat(Base64.decodeToString("Pz4 ")).isEqualTo("?>>");   // + 在查询参数里变成空格
        assertThat(Base64.decodeToString("Pz4-")).isEqualTo("?>>");   // URL 安全字母表
        assertThat(Base64.decodeToString("YWI")).isEqualTo("ab");     // 缺少 =
        // The character * is in neither Base64 alphabet, so the decoder rejects it instead of
        // skipping it.
        assertThatThrownBy(() -> Base64.decodeToString("a*b")).isInstanceOf(IllegalArgumentException.class);
    }
}
