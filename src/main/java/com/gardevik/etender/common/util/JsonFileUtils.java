/*
 * Reads a whole file as UTF-8 and joins its lines with no separator, so the lines { and "a":1}
 * yield {"a":1}.
 */
package com.gardevik.etender.common.util;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class JsonFileUtils {
	
	public static String readJsonFile(File file) throws IOException{
		final StringBuilder readJson = new StringBuilder();
		List<String> lines = Files.readLines(file, Charsets.UTF_8);
		lines.forEach((s)->readJson.append(s));
		return readJson.toString();
	}
}
