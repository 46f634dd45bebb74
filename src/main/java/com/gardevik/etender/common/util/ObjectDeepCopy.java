/*
 * Makes deep copies by writing an object to a fastjson string and parsing it back, so only what
 * fastjson serializes survives. The Map form returns a parsed JSONObject, whose nested values come
 * back as JSON types.
 */
package com.gardevik.etender.common.util;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

public class ObjectDeepCopy {

	private ObjectDeepCopy(){}
	
	public static <T> T clone(T object,Class<T> type){
    	return JSON.parseObject(JSON.toJSONString(object), type);
    }
		
	@SuppressWarnings("unchecked")
	public static <K,V> Map<K,V> clone(Map<K, V> object){
		return (Map<K, V>) JSON.parseObject(JSON.toJSONString(object));
	}
	
	public static <T> List<T> clone(List<T> objects,Class<T> type){
		String objectString = JSON.toJSONString(objects);
		return JSON.parseArray(objectString, type);
	}
}
