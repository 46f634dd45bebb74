/*
 * Serializable index of one project file: its ids, storage paths, element tree, column-type and
 * page-data maps, raw source JSON, PDF render info and source files, and an Excel comparison
 * cache. Its static helpers turn stored JSON strings into these field types with fastjson:
 * parseObject for single objects and parseArray for lists. Callers rebuild an index field by field
 * from stored text. The helpers never assign fields themselves.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColTypeMap;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageDataMap;
import com.gardevik.etender.dto.OthersPDFRenderInfo;
import com.gardevik.etender.dto.PDFRenderInfo;
import com.gardevik.etender.evaluation.dto.ExcelCompareCache;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class TenderProjectFilePageIndex implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_ROOT_LEVEL = 1;

    public TenderProjectFilePageIndex(){
    }

    public TenderProjectFilePageIndex(int id){
        this.id = id;
    }

    public int id;
    public int projectid;
    public String path;
    public String dbpath;
    public ElementTree elementTree;
    // 用于存放所有列的信息
    public ColTypeMap colTypeMap;
    public PageDataMap pageDataMap;
    public List<JSONObject> sourceJsonString;    //存放原生JSON文件
    /**
     * sourceFile, pdfSourceFile and othersPdfSourceFile hold File references, not file contents.
     */
    public File sourceFile;
    public List<PDFRenderInfo> pdfRenderInfo;
    public List<OthersPDFRenderInfo> othersPDFRenderInfos;   //存放其他pdf的渲染信息
    public File pdfSourceFile;
    public File othersPdfSourceFile;
    public ExcelCompareCache excelCompareSource;

    /**
     * Returns a new object and does not store it; the caller assigns it, for example
     * index.elementTree = elementTreeStrToObject(text).
     */
    public static ElementTree elementTreeStrToObject(String elementTree) {
        return JSON.parseObject(elementTree, ElementTree.class);
    }

    public static PageDataMap pageDataMapStrToObject(String pageDataMap) {
        return JSON.parseObject(pageDataMap, PageDataMap.class);
    }

    public static ColTypeMap colTypeMapStrToObject(String colTypeMap){
        return JSON.parseObject(colTypeMap, ColTypeMap.class);
    }

    /**
     * Each array element stays a generic JSONObject, so the raw source structure is kept without
     * mapping it onto a bean.
     */
    public static List<JSONObject> sourceStrToObject(String sourceJsonString){
        return JSON.parseArray(sourceJsonString, JSONObject.class);
    }

    /**
     * Yields one PDFRenderInfo per array element, in the same order as the JSON array.
     */
    public static List<PDFRenderInfo> pdfRenderInfoToObject(String pdfRenderInfoString){
        return JSON.parseArray(pdfRenderInfoString, PDFRenderInfo.class);
    }

    public static ExcelCompareCache excelCompareSourceToObject(String excelCompareSourceString){
        return JSON.parseObject(excelCompareSourceString, ExcelCompareCache.class);
    }

    public static List<OthersPDFRenderInfo> othersPdfRenderInfoToObject(String othersPdfRenderInfoString){
        return JSON.parseArray(othersPdfRenderInfoString, OthersPDFRenderInfo.class);
    }


}
