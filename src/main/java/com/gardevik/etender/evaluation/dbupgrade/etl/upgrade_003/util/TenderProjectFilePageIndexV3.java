/*
 * Holds one project file index in parsed form: the element tree, column type map and page data map
 * as objects, together with source JSON objects, file handles and PDF render information. The
 * static helpers use fastjson to parse the JSON strings that TenderProjectPageIndexV3 stores into
 * these object types, so a stored string index can be turned into this form one field at a time.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.dto.OthersPDFRenderInfo;
import com.gardevik.etender.dto.PDFRenderInfo;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 对招标文件的索引或者投标文件索引
 */
public class TenderProjectFilePageIndexV3 implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_ROOT_LEVEL = 1;

	public int id;

	public int projectid;
	public String path;
	public String dbpath;
	public TenderProjectPageIndexV3.ElementTree elementTree;
	public TenderProjectPageIndexV3.ColTypeMap colTypeMap;
	public TenderProjectPageIndexV3.PageDataMap pageDataMap;
	public List<JSONObject> sourceJsonString;

	public File sourceFile;
	public List<PDFRenderInfo> pdfRenderInfo;
	public List<OthersPDFRenderInfo> othersPDFRenderInfos;
	public File pdfSourceFile;
	public File othersPdfSourceFile;

	public TenderProjectFilePageIndexV3() {
		super();
	}

	/**
	 * Sets only the id; every other field keeps its Java default of 0, false or null.
	 */
	public TenderProjectFilePageIndexV3(int id) {
		super();
		this.id = id;
	}

	public static TenderProjectPageIndexV3.ElementTree elementTreeStrToObject(String elementTree) {
		return JSON.parseObject(elementTree, TenderProjectPageIndexV3.ElementTree.class);
	}

	public static TenderProjectPageIndexV3.PageDataMap pageDataMapStrToObject(String pageDataMap) {
		return JSON.parseObject(pageDataMap, TenderProjectPageIndexV3.PageDataMap.class);
	}

	public static TenderProjectPageIndexV3.ColTypeMap colTypeMapStrToObject(String colTypeMap) {
		return JSON.parseObject(colTypeMap, TenderProjectPageIndexV3.ColTypeMap.class);
	}

}
