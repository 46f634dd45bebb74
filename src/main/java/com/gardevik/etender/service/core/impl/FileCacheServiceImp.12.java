package com.gardevik.etender.service.core.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.springframework.stereotype.Service;

@Service
public class FileCacheServiceImp implements FileCacheService {

    private final FileCacheServiceTool fileCacheServiceTool;

    public void setMaxOrMin(Map<String, Object> rowData, int billType, List<Double> maxOrMin, Map<String, Object> userIndexMap, TenderProjectPageIndex.ColType colType) {
        int result = rateOrAmount(rowData, billType);
        if (result >= 0 && userIndexMap != null) {
            //获取明细中的单价
            if (result == 0 && userIndexMap.get("adjustnetrate") != null && DataUtil.isNumeric(userIndexMap.get("adjustnetrate"))) {
                maxOrMin.add(Double.parseDouble(userIndexMap.get("adjustnetrate").toString()));
            }
            //获取明细中的总价
            if (result == 1) {
                boolean isExtend = colType.extendCols != null && colType.extendCols.size() > 0;
                //扩展列总价
                if (isExtend && userIndexMap != null && (null != userIndexMap.get("amount_extend_key"))) {
                    //获取amount_extend_key
                    JSONArray exNames = JSONArray.parseArray(userIndexMap.get("amount_extend_key").toString());
                    Double amountCount = null;
                    for (int i = 0; i < exNames.size(); i++) {
                        if (userIndexMap.containsKey(exNames.get(i))) {
                            String am = userIndexMap.get(exNames.get(i)).toString();
                            if (DataUtil.isNumeric(am)) {
                                amountCount = amountCount == null ? Double.parseDouble(am) : amountCount + Double.parseDouble(am);
                            }
                        }
                    }
                    if (amountCount != null) {
                        maxOrMin.add(amountCount);
                    }
                } else if (userIndexMap.get("adjustnetamount") != null && DataUtil.isNumeric(userIndexMap.get("adjustnetamount").toString())) {
                    maxOrMin.add(Double.parseDouble(userIndexMap.get("adjustnetamount").toString()));
                }
            }
        }
    }

    private int rateOrAmount(Map<String, Object> rowData, int billType) {
        //过滤断面和主项及其他清单
        boolean isBreak = billType == 16 || billType == 17;
        Integer rateType = rowData.get("ratetype") == null ? 0 : (Integer) rowData.get("ratetype");
        //过滤总价项和过程量
        boolean noQuotedPriceType = rateType == 0 || rateType == 3 || rateType == 4 || rateType == 5;
        //其他标识
        boolean isOthers = rowData.get("itemType") != null && rowData.get("itemType").toString().equals("3");
        //主项标识
        boolean isRateItem = billType == 10;
        if (isOthers || isRateItem || isBreak || noQuotedPriceType) {
            return -1; //断面和主项不做任何处理
        } else {
            //工程量清单项的的合价
            boolean isItem = rowData.get("unit") != null && rowData.get("unit").toString().toLowerCase().equals("item");
            //工程量清单：只有单价
            boolean isOnlyRate = rateType == 2;
            //总价项
            boolean isOnlyAmount = rowData.get("ratetype") != null && (Integer) rowData.get("ratetype") == 6;
            //总价项或者单位item列显示含税总价
            boolean isAmount = isOnlyAmount || (isItem && !isOnlyRate);
            if (isAmount)
                return 1;
            else
                return 0;
        }
    }


    /**
     * 标记明细最大和最小值
     */
    private void markMaxAndMin(int greatLessIndex, Map<String, Object> rowData, List<String> userIndex, JSONObject rData, int billType, TenderProjectPageIndex.ColType colType, String colName) {
        int result = rateOrAmount(rowData, billType);
        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
        if (result >= 0 && userIndexMap != null) {
            //获取明细中的单价
            if (result == 0 && userIndexMap.get("adjustnetrate") != null) {
                String rate = userIndexMap.get("adjustnetrate").toString();
                if (DataUtil.isNumeric(rate)) {
                    double rateD = Double.parseDouble(rate);
                    if (rowData.get("maxValue") != null && (rateD + "").equals(rowData.get("maxValue").toString())) {
                        JSONObject greatObj = rData.getJSONObject("-4");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    } else if (rowData.get("minValue") != null && (rateD + "").equals(rowData.get("minValue").toString())) {
                        JSONObject greatObj = rData.getJSONObject("-5");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    }
                }
            }
            //获取明细中的总价
            if (result == 1 && userIndexMap.get("adjustnetamount") != null) {
                String amount = userIndexMap.get("adjustnetamount").toString();
                boolean isExtend = colType.extendCols != null && colType.extendCols.size() > 0;
                //扩展列总价
                if (isExtend && userIndexMap != null && (userIndexMap.get("amount_extend_key") != null)) {
                    //获取amount_extend_key
                    JSONArray exNames = JSONArray.parseArray(userIndexMap.get("amount_extend_key").toString());
                    Double amountCount = null;
                    for (int i = 0; i < exNames.size(); i++) {
                        if (userIndexMap.containsKey(exNames.get(i))) {
                            String am = userIndexMap.get(exNames.get(i)).toString();
                            if (DataUtil.isNumeric(am)) {
                                amountCount = amountCount == null ? Double.parseDouble(am) : amountCount + Double.parseDouble(am);
                            }
                        }
                    }
                    if (amountCount != null) {
                        if (rowData.get("maxValue") != null && (amountCount + "").equals(rowData.get("maxValue").toString())) {
                            JSONObject greatObj = rData.getJSONObject("-4");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        } else if (rowData.get("minValue") != null && (amountCount + "").equals(rowData.get("minValue").toString())) {
                            JSONObject greatObj = rData.getJSONObject("-5");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        }
                    }
                } else if (DataUtil.isNumeric(amount)) {
                    double amountV = Double.parseDouble(amount);
                    if (rowData.get("maxValue") != null && (amountV + "").equals(rowData.get("maxValue").toString())) {
                        JSONObject greatObj = rData.getJSONObject("-4");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    } else if (rowData.get("minValue") != null && (amountV + "").equals(rowData.get("minValue").toString())) {
                        JSONObject greatObj = rData.getJSONObject("-5");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    }
                }
            }
        }
    }

    private void markUnQuoted(int greatLessIndex, Map<String, Object> rowData, List<String> userIndex, JSONObject rData, int billType, TenderProjectPageIndex.ColType colType, String colName) {

        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));

        //没有明细或为pte列时不处理
        if (userIndexMap == null || userIndex.get(0).contains("pte")) {
            return;
        }
        //含adjustbreakdown的明细不处理
        if (userIndexMap != null && userIndexMap.containsKey("adjustbreakdown")) {
            return;
        }

        Integer rateType = rowData.get("ratetype") == null ? 0 : (Integer) rowData.get("ratetype");
        //ratetype为3、4、5时不标记
        if (rateType == 3 || rateType == 4 || rateType == 5) {
            return;
        }
        //工程量清单项的的合价
        boolean isItem = rowData.get("unit") != null && rowData.get("unit").toString().toLowerCase().equals("item");
        //工程量清单：只有单价
        boolean isOnlyRate = rateType == 2;
        //总价项
        boolean isOnlyAmount = rowData.get("ratetype") != null && (Integer) rowData.get("ratetype") == 6;
        //合价列
        boolean amountCol = colName.toLowerCase().contains("amount");

        //按合价报价
        boolean isAmount = isOnlyAmount || (isItem && !isOnlyRate && (Integer) rowData.get("type") != 3);
        if ((isAmount && !amountCol) || (!isAmount && amountCol)) {
            return;
        } else if (isAmount && amountCol) {
            boolean isExtend = colType.extendCols != null && colType.extendCols.size() > 0;
            //扩展列总价
            if (isExtend) {
                //itemType为31的不标记
                if (rowData.get("itemType").toString().equals("31") || rowData.get("itemType").toString().equals("31")) {
                    return;
                }
                //获取明细中的合价
                if (userIndexMap != null && (null != userIndexMap.get("quoted"))) {
                    Object quoted = userIndexMap.get("quoted");
                    if ((quoted instanceof Integer)) {
                        if ((int) userIndexMap.get("quoted") == 0) {
                            JSONObject greatObj = rData.getJSONObject("-3");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        }
                    } else {
                        JSONArray ja = JSONArray.parseArray(userIndexMap.get("quoted").toString());
                        //userIndex.get(1)为扩展列名,转换成 adjustnetamount_{id}
                        String id = String.valueOf(colType.extendCols.get(userIndex.get(1)));
                        String exColName = "adjustnetamount_" + id;
                        //1.获取amount_extend_key
                        JSONArray exNames = JSONArray.parseArray(userIndexMap.get("amount_extend_key").toString());
                        String quotedState = "";
                        for (int i = 0; i < exNames.size(); i++) {
                            if (exNames.get(i).equals(exColName)) {
                                //2.找到对应的quoted值
                                quotedState = ja.getString(i);
                                break;
                            }
                        }
                        if (quotedState.equals("0")) {
                            JSONObject greatObj = rData.getJSONObject("-3");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        }
                    }
                } else {
                    JSONObject greatObj = rData.getJSONObject("-3");
                    greatObj.put(String.valueOf(greatLessIndex), "");
                }
            } else if (rowData.get("itemType") != null && !rowData.get("itemType").toString().equals("31") && !rowData.get("itemType").toString().equals("31") && (billType == 7 || billType == 10) && (null == userIndexMap.get("quoted") || (int) userIndexMap.get("quoted") == 0)) {

                JSONObject greatObj = rData.getJSONObject("-3");
                greatObj.put(String.valueOf(greatLessIndex), "");
            }
        } else if (rowData.get("itemType") != null && !rowData.get("itemType").toString().equals("31") && !rowData.get("itemType").toString().equals("31") && (billType == 7 || billType == 10) && (null == userIndexMap.get("quoted") || (int) userIndexMap.get("quoted") == 0)) {
            JSONObject greatObj = rData.getJSONObject("-3");
            greatObj.put(String.valueOf(greatLessIndex), "");
        }
    }

    /**
     * 导出评标Excel数据
     */
    private void addEvaluationAIExcelData(JSONObject data, TenderProjectPageIndex.ColType colType, List<SubProjectTreeIndex.DataLevelTree> pageDatas, String pname, List<UserColName> userColumns, boolean isHaveAccuracy) {
        JSONArray tables = data.getJSONArray("tables");
        JSONObject tData = new JSONObject();
        tables.add(tData);
        tData.put("name", "");

        //添加表头
        if (userColumns != null) {
            JSONArray datas = new JSONArray();
            tData.put("suppliers", datas);
            userColumns.forEach((userColumn) -> {
                if (!Objects.equal(userColumn.index, "pte")) {
                    JSONObject subData = new JSONObject();
                    subData.put("index", userColumn.indexShowName);
                    subData.put("name", userColumn.name);
                    datas.add(subData);
                }
            });
        }

        //添加内容
        if (pageDatas != null) {
            JSONArray datas = new JSONArray();
            tData.put("datas", datas);
            final AtomicInteger index = new AtomicInteger(0);


            pageDatas.forEach((pageTreeData) -> {
                JSONObject rData = new JSONObject();
                rData.put("-1", pageTreeData.l);
                rData.put("0", index.incrementAndGet());
                datas.add(rData);

                Map<String, Object> rowData = pageTreeData.rowData;
                String colName = null;
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    List<String> userIndex = Splitter.on(".").splitToList(colName);
                    if (userIndex.size() == 1) {
                        rData.put(String.valueOf(i + 1), pageTreeData.name);
                    } else if (userIndex.size() == 2) {
                        rData.put(String.valueOf(i + 1), rowData == null || rowData.get(userIndex.get(1)) == null ? "" : rowData.get(userIndex.get(1)));
                    } else {
                        Map<String, Object> userIndexMap = rowData == null ? null : (Map<String, Object>) rowData.get(userIndex.get(1));
                        rData.put(String.valueOf(i + 1), (userIndexMap == null || userIndexMap.get(userIndex.get(2)) == null) ? "" : formatGrouping(userIndexMap.get(userIndex.get(2)), isHaveAccuracy));
                    }
                }
            });
        }
    }

    /**
     * 判断name为description列且nextName不含page no.和linkpage
     */
    public boolean colNoPageNo(String name, String nextName) {
        if (nextName != null) {
            boolean desc = name.toLowerCase().contains("description") ? true : false;
            boolean pageno = nextName.indexOf("page no.") < 0 ? true : false;
            boolean linkpage = nextName.indexOf("linkpage") < 0 ? true : false;
            return desc && pageno && linkpage;
        }
        return false;
    }

    @Override
    public void removeAllProjectFileFromCacheBySubProjectId(int subProjectId) {
        Project_Query project = fileCacheServiceTool.getMainBySubId(subProjectId);
        if (project != null) {
            removeSubProjectFileFromCache(project.getQueryprojectid());
            removeProjectFileFromCache(project.getQueryprojectid());
        }
    }
}
