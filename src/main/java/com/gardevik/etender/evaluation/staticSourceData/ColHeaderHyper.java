/*
 * Saves and reads grid column header definitions for a project in three sets: base, pte and con.
 * The get methods fetch a set's text from StaticFileHandle and parse it to a ColTypeMap, giving
 * null when no text comes back. The combining methods start from an empty ColTypeMap and merge
 * base, then pte, then optionally con into it, so each page's columns are joined in that order.
 * The user-aware con variant first expands the con template into one copy per user through
 * ConColDataParse and then merges those copies.
 */
package com.gardevik.etender.evaluation.staticSourceData;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class ColHeaderHyper {
    private StaticFileHandle staticFileHandle;

    public ColHeaderHyper(StaticFileHandle staticFileHandle) {
        this.staticFileHandle = staticFileHandle;
    }

    //表头固定化存储
    public void storageStaticDataFile(int projectId, TenderProjectPageIndex.EvaluationHeadersColType headersColType) throws Exception {
        // Files are written in the order base, pte, con; an exception stops the later writes and
        // reaches the caller.
        staticFileHandle.storageFile(projectId, headersColType.base, "baseHeader");
        staticFileHandle.storageFile(projectId, headersColType.pte, "pteHeader");
        staticFileHandle.storageFile(projectId, headersColType.con, "conHeader");
    }

    /**
     * With fileName "x" the two objects go to "x_1" and "x_2". Any exception is swallowed, so a
     * failing first write also skips the second without notice.
     */
    public void storageDebugFile(int projectId, String fileName, Object data1, Object data2) {
        try {
            staticFileHandle.storageFile(projectId, data1, fileName + "_1");
            staticFileHandle.storageFile(projectId, data2, fileName + "_2");
        } catch (Exception e) {
        }
    }

    /**
     * Reads through the handle's own getColData text, not by merging the base, pte and con sets.
     */
    public TenderProjectPageIndex.ColTypeMap getColData(int projectId) {
        String data = staticFileHandle.getColData(projectId);
        return getColTypeMap(data);
    }
    public TenderProjectPageIndex.ColTypeMap getBaseColData(int projectId) {
        String data = staticFileHandle.getBaseColData(projectId);
        return getColTypeMap(data);
    }

    public Resource loadBaseHeaderFile(int projectId) {
        return staticFileHandle.loadFile(projectId, "baseHeader");
    }

    public TenderProjectPageIndex.ColTypeMap getPteColData(int projectId) {
        String data = staticFileHandle.getPteColData(projectId);
        return getColTypeMap(data);
    }

    public Resource loadPteHeaderFile(int projectId) {
        return staticFileHandle.loadFile(projectId, "pteHeader");
    }

    public TenderProjectPageIndex.ColTypeMap getConColData(int projectId) {
        String data = staticFileHandle.getConColData(projectId);
        return getColTypeMap(data);
    }
    /**
     * Per-user copies are merged in the order ConColDataParse returns them, so on each page one
     * user's columns follow the previous user's.
     */
    public TenderProjectPageIndex.ColTypeMap getConColData(int projectId, List<UserColName> users) {
        TenderProjectPageIndex.ColTypeMap ret = new TenderProjectPageIndex.ColTypeMap();
        TenderProjectPageIndex.ColTypeMap template=getConColData(projectId);
        List<TenderProjectPageIndex.ColTypeMap> colTypes= ConColDataParse.parseConColData(template,users);
        for (TenderProjectPageIndex.ColTypeMap ct : colTypes) {
            mergeColTypeMap(ct,ret);
        }

        return ret;
    }
    public Resource loadConHeaderFile(int projectId) {
        return staticFileHandle.loadFile(projectId, "conHeader");
    }

    /**
     * Any set that is missing (null) or has no pageDatas is skipped by mergeColTypeMap, so the
     * result may contain only base or only pte columns.
     */
    public TenderProjectPageIndex.ColTypeMap getColDataWithPte(int projectId) {
        TenderProjectPageIndex.ColTypeMap ret = new TenderProjectPageIndex.ColTypeMap();
        mergeColTypeMap(this.getBaseColData(projectId), ret);
        mergeColTypeMap(this.getPteColData(projectId), ret);
        return ret;
    }

    public TenderProjectPageIndex.ColTypeMap getColDataWithCon(int projectId) {
        TenderProjectPageIndex.ColTypeMap ret = new TenderProjectPageIndex.ColTypeMap();
        mergeColTypeMap(this.getBaseColData(projectId), ret);
        mergeColTypeMap(this.getPteColData(projectId), ret);
        mergeColTypeMap(this.getConColData(projectId), ret);
        return ret;
    }
    public TenderProjectPageIndex.ColTypeMap getColDataWithCon(int projectId, List<UserColName> users) {
        TenderProjectPageIndex.ColTypeMap ret = new TenderProjectPageIndex.ColTypeMap();
        mergeColTypeMap(this.getBaseColData(projectId), ret);
        mergeColTypeMap(this.getPteColData(projectId), ret);
        mergeColTypeMap(this.getConColData(projectId,users), ret);
        return ret;
    }

    /**
     * Returns null when data is null; a non-null string is parsed as is.
     */
    public TenderProjectPageIndex.ColTypeMap getColTypeMap(String data) {
        TenderProjectPageIndex.ColTypeMap colTypeMap = null;
        if (data != null) {
           colTypeMap =   TenderProjectFilePageIndex.colTypeMapStrToObject(data);
        }
        return colTypeMap;
    }


    /**
     * Leaves target unchanged when source or its pageDatas is null, and creates target.pageDatas
     * only when needed. For example, base page "p1" with columns [a,b] merged with pte page "p1"
     * [c] and page "p2" [d] yields "p1" [a,b,c] and "p2" [d].
     */
    public void mergeColTypeMap(TenderProjectPageIndex.ColTypeMap source, TenderProjectPageIndex.ColTypeMap target) {
        if (source == null || source.pageDatas == null) {
            return;
        }
        if (target.pageDatas == null) {
            target.pageDatas = Maps.newHashMap();
        }
        for (Map.Entry<String, TenderProjectPageIndex.ColType> ent : source.pageDatas.entrySet()) {
            String pageId = ent.getKey();
            TenderProjectPageIndex.ColType s = ent.getValue();
            TenderProjectPageIndex.ColType t = target.pageDatas.get(pageId);
            if (t == null) {
                t = TenderProjectPageIndex.ColType.createColType();
                target.pageDatas.put(pageId, t);
            }
            mergeColType(s, t);
        }
    }

    /**
     * colNames and colModel are appended with duplicates kept, and they are iterated and added to
     * without null checks, as are groupHeaders. Only the second and third header levels tolerate
     * null.
     */
    private void mergeColType(TenderProjectPageIndex.ColType source, TenderProjectPageIndex.ColType target) {
        for (String colName : source.colNames) {
            target.colNames.add(colName);
        }
        for (String colModel : source.colModel) {
            target.colModel.add(colModel);
        }
        for (TenderProjectPageIndex.GroupHeader groupHeader : source.groupHeaders) {
            // A JSON round trip copies each header, so later edits to target headers leave source
            // headers as they were.
            target.groupHeaders.add(JSON.parseObject(JSON.toJSONString(groupHeader), TenderProjectPageIndex.GroupHeader.class));
        }
        if (source.groupHeadersSec != null) {
            if (target.groupHeadersSec == null) {
                target.groupHeadersSec = Lists.newArrayList();
            }
            for (TenderProjectPageIndex.GroupHeader groupHeader : source.groupHeadersSec) {
                target.groupHeadersSec.add(JSON.parseObject(JSON.toJSONString(groupHeader), TenderProjectPageIndex.GroupHeader.class));
            }
        }

        if (source.groupHeadersThird != null) {
            if (target.groupHeadersThird == null) {
                target.groupHeadersThird = Lists.newArrayList();
            }
            for (TenderProjectPageIndex.GroupHeader groupHeader : source.groupHeadersThird) {
                target.groupHeadersThird.add(JSON.parseObject(JSON.toJSONString(groupHeader), TenderProjectPageIndex.GroupHeader.class));
            }
        }

        // colItemIds, extendCols and hideCols are taken from the first source that has them; later
        // sources do not change or add to them. Each is a new collection holding the same entries.
        if (source.colItemIds != null && target.colItemIds == null) {
            target.colItemIds = Maps.newHashMap(source.colItemIds);
        }
        if (source.extendCols != null && target.extendCols == null) {
            target.extendCols = Maps.newHashMap(source.extendCols);
        }
        if (source.hideCols != null && target.hideCols == null) {
            target.hideCols = Sets.newHashSet(source.hideCols);
        }
    }


}
