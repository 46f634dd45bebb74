/*
 * Produces unique sheet names for Excel. It strips characters Excel forbids, substitutes "(Null)"
 * for names that end up empty, appends the suffix, and truncates to 31 characters. Names that
 * clash, ignoring case, get a "(n)" number, with the name shortened to make room.
 */
package com.gardevik.etender.common.excel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class ExcelSheetName {
	private static int maxNameLength = 31;
	private static String nullName = "(Null)";
	private static String specialChars = ":|\\/|\\?|\\\\|\\*|\\[|\\]";
	
	private Map<String, Integer> originalNameCount = Maps.newHashMap();
	private Set<String> sheetNames = Sets.newHashSet();
	
	public String alloc(String name, String suffix) {
		name = preprocessing(name);
		name = name + suffix;
		// The counter is keyed by the lowercased name, so a repeat search starts from the last
		// number used; for example, "Data" twice gives "Data" then "Data(1)".
		int number = originalNameCount.computeIfAbsent(name.toLowerCase(), k -> 0);
		for (String formatName = formatName(name, "", number); 
				sheetNames.contains(formatName.toLowerCase()); 
				formatName = formatName(name, "", number)) { 	
			++number;
		}
		String formatName = formatName(name, "", number);
		originalNameCount.put(name.toLowerCase(), number);
		sheetNames.add(formatName.toLowerCase());
		return formatName;
	}
	
	private String preprocessing(String name) {
		name = name.replaceAll(specialChars, "");
		// Also removes the full-width colon, which the regex does not cover.
		name = name.replace("：", "");
		name = name.trim();
		if (name.isEmpty()) {
			name = nullName;
		}
		return name;
	}
	
	private String formatName(String name, String suffix, int number) {
		String num = number == 0 ? "" : "(" + number + ")";
		// The number fits within 31 characters by cutting the name; a 35-character name gives its
		// first 28 characters plus "(1)".
		int nameLen = maxNameLength - suffix.length() - num.length();
		if (name.length() > nameLen) {
			name = name.substring(0, nameLen);
		}
		return name + num + suffix;
	}
}
