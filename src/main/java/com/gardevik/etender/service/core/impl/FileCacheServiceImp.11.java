package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.TenderEvaluationConfig;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class FileCacheServiceImp implements FileCacheService {

    private final TenderEvaluationConfigService tecs;

    @Autowired
    private TenderEvaluationConfigService tenderEvaluationConfigService;

    private void addTenderExcelData(JSONObject data, TenderProjectPageIndex.ColType colType
            , List<TenderProjectPageIndex.PageTreeData> pageDatas, String pname
    ) {
        JSONArray tables = data.getJSONArray("tables");
        JSONObject tData = new JSONObject();
        tables.add(tData);
        if (colType != null && pageDatas != null) {
            //col for table header
            if (colType.extendCols != null && colType.extendCols.size() > 0) {
                tData.put("colLayer", 2);
            } else {
                tData.put("colLayer", 1);
            }
            JSONArray columns = new JSONArray();
            tData.put("columns", columns);
            String name = null, value = null;
            JSONObject column;
            Map<String, TenderProjectPageIndex.GroupHeader> groupHeaderMap = Maps.newHashMap();
            if (colType.groupHeaders != null && colType.groupHeaders.size() > 0) {
                for (TenderProjectPageIndex.GroupHeader groupHeader : colType.groupHeaders) {
                    groupHeaderMap.put(groupHeader.startColumnName, groupHeader);
                }
            }
            TenderProjectPageIndex.GroupHeader groupHeader = null;
            int numberOfColumns = 0;

            column = null;
            column = new JSONObject();
            columns.add(column);
            column.put("name", "unique_id");
            column.put("value", "unique");
            for (int i = 0; i < colType.colModel.size(); i++) {
                name = colType.colModel.get(i);
                value = colType.colNames.get(i);
                if (groupHeaderMap.containsKey(name)) {
                    groupHeader = groupHeaderMap.get(name);
                    numberOfColumns = 1;
                    column = new JSONObject();
                    columns.add(column);
                    column.put("name", groupHeader.name);
                    column.put("value", groupHeader.name);
                    column.put("children", new JSONArray());
                } else if (numberOfColumns != 0) {
                    if (numberOfColumns == groupHeader.numberOfColumns) {
                        groupHeader = null;
                        numberOfColumns = 0;
                        if (i == colType.colModel.size() - 1) {
                            column = new JSONObject();
                            columns.add(column);
                        }
                    }

                    if (groupHeader != null) {
                        numberOfColumns++;
                    }
                } else {
                    column = new JSONObject();
                    columns.add(column);
                }
                if (groupHeader != null) {
                    column.getJSONArray("children").add(value);
                    if (name.contains("amount")) {
                        column.put("code", colType.extendCols.get(name));
                        column.put("showName", value);
                        column.put("amoutName", name);
                    } else if (name.contains("qty")) {
                        column.put("qtyName", name);
                    }
                } else {
                    column.put("name", name);
                    column.put("value", value);
                }
            }
            column = new JSONObject();
            column.put("name", "type");
            column.put("value", "type");
            columns.add(column);
        }

        if (pageDatas != null) {
            JSONArray datas = new JSONArray();
            tData.put("datas", datas);
            pageDatas.forEach(pageTreeData -> {
                JSONObject rData = new JSONObject();
                datas.add(rData);
                Map<String, Object> rowData = pageTreeData.rowData;
                rData.put("-1", null == rowData.get("ratetype") ? 0 : rowData.get("ratetype"));
                rData.put("-2", null == rowData.get("billItemId") ? "" : rowData.get("billItemId"));
                /*
                 *若含有此字段且为true，行类别字段“-1”置为0。
                 */
                boolean isContinue = rowData.get("addcontinueflag") != null && (boolean) (rowData.get("addcontinueflag"));
                if (isContinue) {
                    rData.put("-1", 0);
                }
                if (rowData.get("linkBreakdownId") != null || (rowData.get("itemType") != null && rowData.get("itemType").toString().indexOf("3") > -1)) {
                    rData.put("0", "");
                } else {
                    rData.put("0", rowData.get("tbqBillItemId") == null ? "" : rowData.get("tbqBillItemId"));
                }
                String colName = null;
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    String index = String.valueOf(i + 1);
                    if (colName.toLowerCase().contains("qty") && colType.extendCols != null && colType.extendCols.size() > 0) {
                        //qty
                        String id = String.valueOf(colType.extendCols.get(colName));
                        rData.put(index, rowData.get("qty_" + id) == null ? "" : rowData.get("qty_" + id));
                    } else if (colName.toLowerCase().contains("amount")) {
                        if (colType.extendCols != null && colType.extendCols.size() > 0) {
                            String id = String.valueOf(colType.extendCols.get(colName));
                            rData.put(index, rowData.get("adjustnetamount_" + id) == null ? "" : rowData.get("adjustnetamount_" + id));
                        } else {
                            rData.put(index, rowData.get("adjustnetamount") == null ? "" : rowData.get("adjustnetamount"));
                        }
                    } else if (colName.toLowerCase().contains("description")) {
                        String desc = pageTreeData.description;
                        if (null == desc) {
                            desc = pageTreeData.rowData.get("description") == null ? "" : pageTreeData.rowData.get("description").toString();
                            data.put("breakdownWidth", 5);
                        }
                        rData.put(index, desc);
                    } else if (colName.toLowerCase().contains("markuprate")) {
                        rData.put(index, rowData.get("adjustnetrateexp") != null ? rowData.get("adjustnetrateexp") : "");
                    } else {
                        rData.put(index, rowData.get(colType.colModel.get(i)) != null ? rowData.get(colType.colModel.get(i)) : "");
                    }
                }
                rData.put(String.valueOf(colType.colModel.size() + 1), pageTreeData.id != pageTreeData.collectionId && pageTreeData.reportitemtype == 13 ? 0 : pageTreeData.reportitemtype);
            });
        }
    }

    private Object formatGrouping(Object object,boolean isHaveAccuracy){
        String amount = String.valueOf(object);
        if(DataUtil.isNumeric(amount)){
            return TenderAccuracyService.AccuracyTool.addThousandSeparator(amount);
        }else{
            return object;
        }
    }

    private void addEvaluationExcelData(JSONObject data, TenderProjectPageIndex.ColType colType
            , List<TenderProjectPageIndex.PageTreeData> pageDatas
            , String pname, FileCache.TenderTableData tableData, boolean isHaveAccuracy, int projectId) {
        TenderEvaluationConfig.EvaluationConfig ec = tecs.findOne(projectId);
        JSONObject gl = (JSONObject) JSON.toJSON(ec);
        JSONArray tables = data.getJSONArray("tables");
        //для странички
        String pageNo = data.getString("pageNo");
        data.put("greatestColor", gl.getJSONObject("highConfig").getString("color"));
        data.put("lessestColor", gl.getJSONObject("lowConfig").getString("color"));

        Map<String, Map<String, String>> markingData = tecs.findMarkingData(projectId);
        JSONObject tData = new JSONObject();
        tables.add(tData);
        if (colType != null && pageDatas != null) {
            //col for table header
            tData.put("colLayer", 2);
            JSONArray columns = new JSONArray();
            tData.put("columns", columns);
            String name = null, value = null;
            JSONObject column;
            Map<String, TenderProjectPageIndex.GroupHeader> groupHeaderMap = Maps.newHashMap();
            if (colType.groupHeadersSec != null && colType.groupHeadersSec.size() > 0) {
                for (TenderProjectPageIndex.GroupHeader groupHeader : colType.groupHeadersSec) {
                    if (!StringUtils.isEmpty(groupHeader.name)) {
                        groupHeaderMap.put(groupHeader.startColumnName, groupHeader);
                    }
                }
            }
            for (int i = 0; i < colType.colModel.size(); i++) {
                if(colType.colModel.get(i).lastIndexOf(".s") <= -1 || !gl.getJSONObject("benchmarkInfo").getString("display").equals("false")){
                    TenderProjectPageIndex.GroupHeader groupHeader = null;
                    column = new JSONObject();
                    name = colType.colModel.get(i);
                    value = colType.colNames.get(i);
                    if (groupHeaderMap.containsKey(name)) {
                        groupHeader = groupHeaderMap.get(name);
                        column.put("name", name);
                        column.put("value", groupHeader.name);
                        column.put("children", new JSONArray());
                    }

                    if (groupHeader != null) {
                        column.getJSONArray("children").add(value);
                    } else {
                        column.put("name", name);
                        column.put("value", value);
                    }
                    columns.add(column);

                    // page columns are followed by an extra "Page Ref." column
                    if (name.indexOf("page no.") > -1 || name.indexOf("linkpage") > -1) {
                        column = new JSONObject();
                        column.put("value", "Page Ref.");
                        column.put("name", "Page Ref.");
                        columns.add(column);
                    }
                    if (i < colType.colModel.size() - 1 && colNoPageNo(name, colType.colModel.get(i + 1))) {
                        column = new JSONObject();
                        column.put("value", "Page Ref.");
                        column.put("name", "Page Ref.");
                        columns.add(column);
                    }
                }
            }
            column = new JSONObject();
            column.put("name", "type");
            column.put("value", "type");
            columns.add(column);
            int colSize = data.getInteger("colSize");
            if (colSize == 0) {
                data.put("colSize", columns.size());
            } else if (colSize != columns.size()) {
                data.put("isExtendMore", true);
            }
        }
        setGreatLess(pageDatas, colType);

        if (pageDatas != null) {
            JSONArray datas = new JSONArray();
            tData.put("datas", datas);
            pageDatas.forEach(pageTreeData -> {
                JSONObject rData = new JSONObject();
                rData.put("-1", new JSONObject());
                rData.put("-2", new JSONObject());
                rData.put("-3", new JSONObject());
                rData.put("-4", new JSONObject());
                rData.put("-5", new JSONObject());
                datas.add(rData);
                Map<String, Object> rowData = pageTreeData.rowData;
                String colName = null;
                int index = 0;
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    List<String> userIndex = Splitter.on(".").splitToList(colName);
                    if (colName.toLowerCase().contains("qty") && colType.extendCols != null && colType.extendCols.size() > 0) {
                        //qty
                        String id = String.valueOf(colType.extendCols.get(colName));
                        rData.put(String.valueOf(index++), rowData.get("qty_" + id) == null ? "" : rowData.get("qty_" + id));
                    } else if (colName.toLowerCase().contains("amount")) {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                        if (colType.extendCols != null && colType.extendCols.size() > 0) {
                            String id = String.valueOf(colType.extendCols.get(userIndex.get(1)));
                            rData.put(String.valueOf(index++), userIndexMap != null && userIndexMap.get("adjustnetamount_" + id) != null ? 
                                formatGrouping(userIndexMap.get("adjustnetamount_" + id), isHaveAccuracy) : "");
                        } else {
                            rData.put(String.valueOf(index++), userIndexMap != null && userIndexMap.get("adjustnetamount")!=null? 
                                formatGrouping(userIndexMap.get("adjustnetamount"), isHaveAccuracy):"");
                        }
                    } else if (colName.toLowerCase().contains("description")) {
                        String desc = pageTreeData.description;
                        if (null == desc) {
                            desc = pageTreeData.rowData.get("description") == null ? "" : pageTreeData.rowData.get("description").toString();
                            data.put("breakdownWidth", 5);
                        }
                        rData.put(String.valueOf(index++), desc);
                        if (i < colType.colModel.size() - 1 && colNoPageNo(colName, colType.colModel.get(i + 1))) {
                            if (pageTreeData.reportitemtype == 7 || pageTreeData.reportitemtype == 16 || pageTreeData.reportitemtype == 12) {
                                rData.put(String.valueOf(index++), pageNo);
                            } else {
                                rData.put(String.valueOf(index++), "");
                            }
                        }
                    } else if (colName.toLowerCase().contains("linkpage") ||
                            colName.toLowerCase().contains("page no")) {
                        rData.put(String.valueOf(index++), rowData.get(colType.colModel.get(i)) != null ? rowData.get(colType.colModel.get(i)) : "");
                        if (pageTreeData.reportitemtype == 7 || pageTreeData.reportitemtype == 16 || pageTreeData.reportitemtype == 12) {
                            rData.put(String.valueOf(index++), pageNo);
                        } else {
                            rData.put(String.valueOf(index++), "");
                        }
                    } else if (colName.toLowerCase().contains("adjustnetrate")) {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                        if (userIndexMap != null && userIndexMap.containsKey("adjustbreakdown")) {
                            rData.put(String.valueOf(index++), userIndexMap.get("adjustbreakdown"));
                        } else {
                            rData.put(String.valueOf(index++), userIndexMap!=null  && userIndexMap.get("adjustnetrateexp")!=null?formatGrouping(userIndexMap.get("adjustnetrateexp"), isHaveAccuracy):"");
                        }
                        
                        this.tenderEvaluationConfigService.markRate(index - 1, String.valueOf(pageTreeData.id), markingData, rowData, userIndex, rData, tableData.userColumnsMap);
                    } else if (colName.toLowerCase().contains("remark")) {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                        String remark = null;
                        if (userIndexMap != null) {
                            remark = (String) userIndexMap.get("remark") != null ? (String) userIndexMap.get("remark") : "";
                        } else {
                            remark = "";
                        }
                        int type = pageTreeData.rowData.get("type") != null ? (int) pageTreeData.rowData.get("type") : -1;
                        int pricetype = pageTreeData.rowData.get("pricetype") != null ? (int) pageTreeData.rowData.get("pricetype") : -1;
                        int itemType = pageTreeData.rowData.get("itemType") != null ? (int) pageTreeData.rowData.get("itemType") : -1;
                        int flag = pageTreeData.rowData.get("flag") != null ? (int) pageTreeData.rowData.get("flag") : -1;
                        remark = FileCacheServiceTool.formatExcelRemark(type, remark, pricetype, itemType, flag);
                        rData.put(String.valueOf(index++), remark);
                    } else if (colName.toLowerCase().contains("sn")) {
                        String sn = (String) rowData.get(colType.colModel.get(i));
                        // replace the user id before ":" with the user's display index
                        if (!StringUtils.isEmpty(sn)) {
                            if (sn.contains(":")) {
                                List<String> names = Splitter.on(":").splitToList(sn);
                                for (UserColName userColumn : tableData.userColumns) {
                                    if (userColumn.userId.equals(names.get(0))) {
                                        if (names.size() > 1) {
                                            sn = userColumn.indexShowName + ":" + names.get(1);
                                        } else {
                                            sn = userColumn.indexShowName + ":";
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        rData.put(String.valueOf(index++), sn != null ? sn : "");
                    } else {
                        if (userIndex.size() > 1) {
                            if(colName.lastIndexOf(".s") > -1){
                                if(gl.getJSONObject("benchmarkInfo").getString("display").equals("false")){
                                    continue;
                                }
                            }
                            Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                            rData.put(String.valueOf(index++), userIndexMap != null && userIndexMap.get(userIndex.get(1)) != null ? userIndexMap.get(userIndex.get(1)) : "");
                        } else {
                            rData.put(String.valueOf(index++), rowData.get(colType.colModel.get(i)) != null ? rowData.get(colType.colModel.get(i)) : "");
                        }
                    }
                    
                    if (colName.toLowerCase().contains("amount") || colName.toLowerCase().contains("adjustnetrate")) {
                        markUnQuoted(index - 1, rowData, userIndex, rData, pageTreeData.reportitemtype, colType, colName);
                    }
                    if (colName.lastIndexOf(".s") > -1) {
                        if(gl.getJSONObject("benchmarkInfo").getString("display").equals("true")){
                            if(!userIndex.get(0).toLowerCase().equals("pte")){
                                markMaxAndMin(index - 1, rowData, userIndex, rData, pageTreeData.reportitemtype, colType, colName);
                            }
                        }
                    }
                }
                rData.put(String.valueOf(index++), pageTreeData.id != pageTreeData.collectionId && pageTreeData.reportitemtype == 13 ? 0 : pageTreeData.reportitemtype);
            });
        }

        if (tableData.userColumns != null) {
            JSONArray datas = new JSONArray();
            tData.put("discount", datas);
            tableData.userColumns.forEach(userColumn -> {
                JSONObject column = new JSONObject();
                column.put("index", userColumn.indexShowName);
                column.put("name", userColumn.companyName);
                if (tableData.userDiscount != null && tableData.userDiscount.containsKey(userColumn.index)) {
                    Quoted_Discount4tbq dis = tableData.userDiscount.get(userColumn.index);
                    column.put("percent", FileCacheServiceTool.formatTwo(dis.getDiscountpercent()));
                    column.put("sumData", FileCacheServiceTool.formatTwo(dis.getDiscount()));
                }
                datas.add(column);
            });
        }
    }

    public void setGreatLess(List<TenderProjectPageIndex.PageTreeData> pageDatas, TenderProjectPageIndex.ColType colType) {
        if (pageDatas != null) {
            pageDatas.forEach(pageTreeData -> {
                Map<String, Object> rowData = pageTreeData.rowData;
                String colName = null;
                List<Double> maxOrMin = new ArrayList<>();
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    List<String> userIndex = Splitter.on(".").splitToList(colName);
                    int billType = pageTreeData.reportitemtype;
                    if (colName.lastIndexOf(".s") > -1) {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                        if(!userIndex.get(0).toLowerCase().equals("pte")){
                            setMaxOrMin(rowData, billType, maxOrMin, userIndexMap, colType);
                        }
                    }
                }
                setMaxAndMin(maxOrMin, rowData);
            });
        }
    }

    public void setMaxAndMin(List<Double> maxOrMin, Map<String, Object> rowData) {
        if (maxOrMin.size() > 1 && !Collections.max(maxOrMin).equals(Collections.min(maxOrMin))) {
            rowData.put("maxValue", Collections.max(maxOrMin));
            rowData.put("minValue", Collections.min(maxOrMin));
        }
    }

}
