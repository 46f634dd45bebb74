/*
 * Reads a whole file as UTF-8 text in one call, either verbatim or with line breaks removed, and
 * strips one leading byte order mark.
 */
package com.gardevik.etender.system.web.rest.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * 文件工具
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * 读取 UTF-8 文本文件 (去掉开头的 BOM)
     *
     * @param joinLines true: 各行直接相连, 去掉换行符; false: 原样返回
     */
    public static String readContent(File file, boolean joinLines) throws IOException {
        String content;
        if (joinLines) {
            // readAllLines splits on \n, \r\n and \r, so joined output loses every kind of line
            // ending; "a\r\nb" becomes "ab".
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            content = String.join("", lines);
        } else {
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        if (content.startsWith("\uFEFF")) {
            content = content.substring(1);
        }
        return content;
    }
}
