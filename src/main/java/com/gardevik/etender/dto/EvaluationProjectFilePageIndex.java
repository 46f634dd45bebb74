/*
 * Serializable holder for one project's page index: a folder path plus an element tree, a
 * column-type map, a page-data map and an Excel comparison cache. The static helpers turn JSON
 * strings back into each of those parts with fastjson. A caller can therefore rebuild the object
 * piece by piece from stored text.
 */
package com.gardevik.etender.dto;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.dto.ExcelCompareCache;

import java.io.Serializable;

public class EvaluationProjectFilePageIndex implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public static final int DEFAULT_ROOT_LEVEL = 1;
	public int projectid;
	public String projectFolderPath ;
	public TenderProjectPageIndex.ElementTree elementTree;
	public TenderProjectPageIndex.ColTypeMap colTypeMap;
	public TenderProjectPageIndex.PageDataMap pageDataMap;
	public ExcelCompareCache excelCompareSource;
	
	public EvaluationProjectFilePageIndex(){
		
	}
	/**
	 * Only the folder path is set; every other part stays null until the caller assigns it or
	 * parses it with the helpers below.
	 */
	public EvaluationProjectFilePageIndex(String projectFolderPath) {
		this.projectFolderPath = projectFolderPath;
	}
	/**
	 * Each helper is a single fastjson parseObject call, so a null input string yields null rather
	 * than an empty object.
	 */
	public static TenderProjectPageIndex.ElementTree elementTreeStrToObject(String elementTree) {
		return JSON.parseObject(elementTree, TenderProjectPageIndex.ElementTree.class);
	}
	
	public static TenderProjectPageIndex.PageDataMap pageDataMapStrToObject(String pageDataMap) {
		return JSON.parseObject(pageDataMap,TenderProjectPageIndex.PageDataMap.class);
	}

	public static TenderProjectPageIndex.ColTypeMap colTypeMapStrToObject(String colTypeMap) {
		return JSON.parseObject(colTypeMap,TenderProjectPageIndex.ColTypeMap.class);
	}
	public static ExcelCompareCache excelCompareSourceToObject(String excelCompareSourceString) {
		return JSON.parseObject(excelCompareSourceString, ExcelCompareCache.class);
	}
}
