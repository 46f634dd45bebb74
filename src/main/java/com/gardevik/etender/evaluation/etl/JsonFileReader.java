/*
 * Reads a whole file into one String decoded as UTF-8 through Guava; the private constructor
 * leaves only the static method, and read failures surface as IOException.
 */
package com.gardevik.etender.evaluation.etl;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * 读取 json 文件 (UTF-8) 的全部内容
 */
public class JsonFileReader {

    private JsonFileReader() {
    }

    public static String readFileToString(File file) throws IOException {
        return Files.asCharSource(file, Charsets.UTF_8).read();
    }
}
