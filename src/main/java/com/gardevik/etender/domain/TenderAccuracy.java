/*
 * Holds an accuracy setting stored as a JSON string, which parses into an Accuracy object that
 * maps keys to decimal scales and rounding modes. initFormater must run after scales is filled;
 * until then getFormater and getFormaterZero return null for every key.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 精度设置
 *
 */
public class TenderAccuracy {
	public int id;

	public String accuracy;

	public Accuracy accuracyStrToObject() {
		return JSON.parseObject(accuracy, Accuracy.class);
	}

	public static class Accuracy {

		public int getValueOfRoundingModes(String key) {
			//目前固定返回4
			return 4;
		}
		public Map<String,Integer> roundingModes;
		public Map<String,Integer> scales;
		private Map<String,DecimalFormat> format;
		private Map<String,String> formatZero;
		/**
		 * Calling this again rebuilds both maps from scratch, but a null or empty scales map
		 * leaves any earlier formats in place.
		 */
		public void initFormater(){
			if(this.scales != null && this.scales.size() > 0){
				this.format = Maps.newHashMap();
				this.formatZero = Maps.newHashMap();
				for(Entry<String, Integer> en:this.scales.entrySet()){
					// Scale 3 appends three zeros, giving the pattern "0.000" in both maps; scale
					// 0 gives "0"; a negative scale gets no entry, so lookups for that key return
					// null.
					if(en.getValue() > 0){
						String fs = "0.";
						String fz = "0.";
						for(int i=0;i<en.getValue();i++){
							fs += "0";
							fz += "0";
						}
						this.format.put(en.getKey(),new DecimalFormat(fs));
						this.formatZero.put(en.getKey(),fz);
					}else if(en.getValue() == 0){
						String fs = "0";
						String fz = "0";
						this.format.put(en.getKey(),new DecimalFormat(fs));
						this.formatZero.put(en.getKey(),fz);
					}
				}
			}
		}

		public DecimalFormat getFormater(String key){
			if(this.format != null){
				return this.format.get(key);
			}
			return null;
		}

		public String getFormaterZero(String key){
			if(this.formatZero != null){
				return this.formatZero.get(key);
			}
			return null;
		}

		/**
		 * Returns -1 both when scales is null and when the key is absent, so -1 cannot be told
		 * apart from a missing scale.
		 */
		public int getValueOfScales(String key) {
			 if(this.scales != null && this.scales.containsKey(key)){
				 return this.scales.get(key);
			 }
			return -1;
		}
		/**
		 * Starts with empty maps and no formats, so getValueOfScales returns -1 until scales is
		 * filled.
		 */
		public static Accuracy createOne(){
			Accuracy accuracy = new Accuracy();
			accuracy.roundingModes = Maps.newHashMap();
			accuracy.scales = Maps.newHashMap();
			return accuracy;
		}
	}
}
