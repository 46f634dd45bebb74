/*
 * Holds one row read from an imported sheet, whose id is an underscore-separated string of numeric
 * segments.
 */
package com.gardevik.etender.service.core.dto;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

public class ImportExcel {
	public String id, value;
	public String unit;
	public String bd_percent;
	public String bd_rate;
	public int projectId;
	public List<String> exColNames = new ArrayList<>();
	public List<String> exColValue = new ArrayList<>();;
	public String des;
	public static final String UNIQUEID = "unique_";
	//id由workid,projectid,子项id,子目id组成
	public boolean matchSame(Integer tbqId, String des, String unit) {
		//第三段是1的话,说明是技术标子目
		if(getInfo(2) == 1) {
			return Objects.hashCode(tbqId, des) == Objects.hashCode(getInfo(0), this.des);
		}
		return Objects.hashCode(tbqId, des, unit) == Objects.hashCode(getInfo(0), this.des, this.unit);
	}
	public boolean isExlCol() {
		// True only when the id has exactly four segments, for example "3_12_1_40".
		return id.split("_").length == 4;
	}

	/**
	 * Parses the segment at index as an int. A non-numeric segment throws NumberFormatException,
	 * and an id with too few segments throws ArrayIndexOutOfBoundsException.
	 */
	public int getInfo(int index) {
		return Integer.parseInt(id.split("_")[index]);
	}
}
