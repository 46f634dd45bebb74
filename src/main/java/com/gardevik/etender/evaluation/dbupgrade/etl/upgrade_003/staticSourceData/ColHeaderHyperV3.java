/*
 * Writes the three header layers of an EvaluationHeadersColType, base, pte and con, to per-project
 * files, and reads header text back from StaticFileHandleV3, parsing it into ColTypeMap objects.
 * The combined getters build a fresh ColTypeMap and merge the layers into it page by page in a
 * fixed order: base, then pte, then con. Within a page, column names, models and group headers are
 * appended in layer order, while colItemIds, extendCols and hideCols come from the first layer
 * that has them.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.files.StaticFileHandleV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectFilePageIndexV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ColType;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ColTypeMap;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.EvaluationHeadersColType;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.GroupHeader;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/********************************************************
 * 列头解析后的表头资源
 ********************************************************/
@Service
public class ColHeaderHyperV3{

    /*** 静态资源 fs 处理对象 */
    private StaticFileHandleV3 staticFileHandleV3;
	/** 构造注入 */
    public ColHeaderHyperV3(StaticFileHandleV3 staticFileHandleV3) {
        this.staticFileHandleV3 = staticFileHandleV3;
    }


    /* 供下载投标表头*/
    public void storageStaticDataFile(int projectId, EvaluationHeadersColType headersColType) throws Exception{
        // The names baseHeader, pteHeader and conHeader are the same ones the load methods below
        // read.
        staticFileHandleV3.storageFile(projectId, headersColType.base, "baseHeader");
        staticFileHandleV3.storageFile(projectId, headersColType.pte, "pteHeader");
        staticFileHandleV3.storageFile(projectId, headersColType.con, "conHeader");
    }

    /**
     * 获取 第一页第一表头 冗余
     * @param projectId
     * @return
     */
    public ColTypeMap getColData(int projectId){
        String data = staticFileHandleV3.getColData(projectId);
        // Returns null when the handler returns no data, since getColTypeMap parses only non-null
        // text; the other getters behave the same way.
        return getColTypeMap(data);
    }

    /**
     * 获取 第一列基础表头 冗余
     * @param projectId
     * @return
     */
    public ColTypeMap getBaseColData(int projectId){
        String data = staticFileHandleV3.getBaseColData(projectId);
        return getColTypeMap(data);
    }

	public Resource loadBaseHeaderFile(int projectId) {
		return staticFileHandleV3.loadFile(projectId, "baseHeader");
	}


    /**
     * 获取 投报 表头
     * @param projectId
     * @return
     */
    public ColTypeMap getPteColData(int projectId){
        String data = staticFileHandleV3.getPteColData(projectId);
        return getColTypeMap(data);
    }

	public Resource loadPteHeaderFile(int projectId) {
		return staticFileHandleV3.loadFile(projectId, "pteHeader");
	}

    /**
     * 获取 中标价 表头
     * @param projectId
     * @return
     */
    public ColTypeMap getConColData(int projectId){
        String data = staticFileHandleV3.getConColData(projectId);
        return getColTypeMap(data);
    }

	public Resource loadConHeaderFile(int projectId) {
		return staticFileHandleV3.loadFile(projectId, "conHeader");
	}


    /**
     * 获取投标价的 表头
     * @param projectId
     * @return
     */
    public ColTypeMap getColDataWithPte(int projectId){
        // Merge order sets column order: in each page the base columns come first, followed by the
        // pte columns.
        ColTypeMap ret = new ColTypeMap();
        mergeColTypeMap(getBaseColData(projectId),ret);
        mergeColTypeMap(getPteColData(projectId),ret);
        return ret;
    }


    /**
     * 获取中标价的 表头
     * @param projectId
     * @return
     */
    public ColTypeMap getColDataWithCon(int projectId){
        ColTypeMap ret = new ColTypeMap();
        mergeColTypeMap(getBaseColData(projectId),ret);
        mergeColTypeMap(getPteColData(projectId),ret);
        // Same as getColDataWithPte, with the con layer appended last.
        mergeColTypeMap(getConColData(projectId),ret);
        return ret;
    }


    /**
     * 表头对象
     * @param data
     * @return
     */
    private ColTypeMap getColTypeMap(String data) {
        ColTypeMap colTypeMap = null;

        if (data != null) {
            colTypeMap = TenderProjectFilePageIndexV3.colTypeMapStrToObject(data);
        }
        return colTypeMap;
    }

    /**
     * 合并表头
     * @param source
     * @param target
     */
    private void mergeColTypeMap(ColTypeMap source, ColTypeMap target){
        // pageDatas is created before the null check, so the result always has a non-null,
        // possibly empty, page map even when every layer is missing.
        if(target.pageDatas==null){
            target.pageDatas=Maps.newHashMap();
        }
        if(source==null){
            return;
        }
        for(Map.Entry<String, ColType> ent:source.pageDatas.entrySet()){
            String pageId = ent.getKey();
            ColType s = ent.getValue();
            ColType t = target.pageDatas.get(pageId);
            // A page found only in a later layer gets a new ColType, which then receives just that
            // layer's columns.
            if(t==null){
                t=ColType.createColType();
                target.pageDatas.put(pageId, t);
            }
            mergeColType(s,t);
        }
    }

    /**
     * 合并 列类型对象属性
     * @param source
     * @param target
     */
    private void mergeColType(ColType source, ColType target){
        // Columns are appended without a duplicate check, so a name present in two layers appears
        // twice. The colNames, colModel and groupHeaders of both target and source are used
        // without null checks and must be non-null.
        for(String colName:source.colNames){
            target.colNames.add(colName);
        }
        for(String colModel:source.colModel){
            target.colModel.add(colModel);
        }
        for(GroupHeader groupHeader:source.groupHeaders){
            // Serializing and parsing with fastjson gives the target its own GroupHeader copy, so
            // changes to the merged result do not reach objects held by the source map.
            target.groupHeaders.add(JSON.parseObject(JSON.toJSONString(groupHeader) ,GroupHeader.class));

        }
        if(source.groupHeadersSec!=null){
            if(target.groupHeadersSec==null){
                target.groupHeadersSec=Lists.newArrayList();
            }
            for(GroupHeader groupHeader:source.groupHeadersSec){
                target.groupHeadersSec.add(JSON.parseObject(JSON.toJSONString(groupHeader) ,GroupHeader.class));
            }
        }
        // The first layer wins: a later layer's colItemIds is ignored once the target has one, and
        // the same holds for extendCols and hideCols below. The map is copied, not shared.
        if(source.colItemIds!=null && target.colItemIds==null){
            target.colItemIds=Maps.newHashMap(source.colItemIds);
        }
        if(source.extendCols!=null && target.extendCols==null){
            target.extendCols=Maps.newHashMap(source.extendCols);
        }
        if(source.hideCols!=null && target.hideCols==null){
            target.hideCols=Sets.newHashSet(source.hideCols);
        }
    }

}
