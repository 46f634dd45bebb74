/*
 * Parses one trade-code JSON object into a TradeCodeDto and appends it to cache.tradeCodes. The
 * constructor gets a map from JSON key to Method from BuildParseKeyMethods.parsers(this); each
 * private handler is annotated with the key it reads. parse looks up every key and invokes the
 * matching handler with the key, reader and dto, and skips keys without a handler with readObject.
 */
package com.gardevik.etender.evaluation.convertor;

import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.common.util.ProjectFileUtil.EvaluationFileBeanCache;
import com.gardevik.etender.evaluation.convertor.BuildParseKeyMethods.ParseKeyMethod;
import com.gardevik.etender.evaluation.major_rate.dto.TradeCodeDto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class TradeCodeParser {

	private Map<String, Method> parsers;
	protected EvaluationFileBeanCache cache;

	public TradeCodeParser(EvaluationFileBeanCache cache) {
		this.cache = cache;

		// Built once per parser instance and reused by every parse call.
		parsers = BuildParseKeyMethods.parsers(this);
	}

	public void parse(JSONReader reader) {
		TradeCodeDto tradeCode = new TradeCodeDto();
		// The dto is added before its fields are read, so it stays in the list even if parsing
		// stops partway.
		cache.tradeCodes.add(tradeCode);
		reader.startObject();
		while (reader.hasNext()) {
			String key = reader.readString();
			Method method = parsers.get(key);
			if (method != null) {
				try {
					// Needed because the handlers are private.
					method.setAccessible(true);
					method.invoke(this, key, reader, tradeCode);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					// Reflection errors are printed and the loop moves on to the next key.
					e.printStackTrace();
				}
			} else {
				reader.readObject();
			}
		}
		reader.endObject();
	}

	/**
	 * Each handler consumes exactly one value: itemid, itempid and itemtype are read as integers,
	 * and the other keys as strings.
	 */
	@ParseKeyMethod(Key = "itemid")
	private void parseItemId(String key, JSONReader reader, TradeCodeDto tradeCode) {
		tradeCode.setId(reader.readInteger());
	}

	@ParseKeyMethod(Key ="itempid")
	private void parseItemPid(String key, JSONReader reader, TradeCodeDto tradeCode) {
		tradeCode.setPid(reader.readInteger());
	}

	@ParseKeyMethod(Key ="code")
	private void parseCode(String key, JSONReader reader, TradeCodeDto tradeCode) {
		tradeCode.setCode(reader.readString());
	}

	@ParseKeyMethod(Key ="itemtype")
	private void parseItemType(String key, JSONReader reader, TradeCodeDto tradeCode) {
		tradeCode.setItemType(reader.readInteger());
	}

	@ParseKeyMethod(Key ="description")
	private void parseDescription(String key, JSONReader reader, TradeCodeDto tradeCode) {
		tradeCode.setDescription(reader.readString());
	}
	
	@ParseKeyMethod(Key ="sn")
	private void parseSn(String key, JSONReader reader, TradeCodeDto tradeCode) {
		tradeCode.setSn(reader.readString());
	}
}
