package com.gardevik.etender.system.web.rest.util;

import com.gardevik.etender.common.util.DES;

/**
 * 网页/客户端传来的加密参数 (TBQ 客户端跳转时加密的工程 id)
 */
public final class WebUtil {

    /**
     * DES 密钥, 与 TBQ 客户端约定; 占位符, 部署时替换
     */
    private static final String KEY_1 = "<des-key-1>";
    private static final String KEY_2 = "<des-key-2>";
    private static final String KEY_3 = "<des-key-3>";

    private WebUtil() {
    }

    /**
     * 解密 (DES, 三个密钥); 为空或不是密文时返回 null
     */
    public static String decrypt(String data) {
        // Blank input returns null before any decoding is tried.
        if (StringUtil.isNull(data)) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed first; the three keys must be the same ones used
            // to encrypt.
            return new DES().strDec(data.trim(), KEY_1, KEY_2, KEY_3);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
