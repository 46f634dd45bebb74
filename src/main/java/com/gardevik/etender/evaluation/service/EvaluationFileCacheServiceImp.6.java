package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.springframework.stereotype.Service;

@Service
public class EvaluationFileCacheServiceImp implements EvaluationFileCacheService {
    private final EvaluationFileCacheServiceTool fileCacheServiceTool;

    public static class FinalSummaryTemp {
        public int finalExtendId;
        public List<FinalSummarySubTemp> finalSummarySubTemps;
    }

    private void dealEvaluationBillItem(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Billitem> billitemMap,
            Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, List<TenderProjectPageIndex.PageTreeData> breakDowns, List<UserColName> userColumns) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData != null) {
            pageData.pageDatas.forEach(pageTreeData -> {
                Billitem valueBillitem = billitemMap.get(pageTreeData.rId);
                if (valueBillitem != null) {
                    TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);
                    //普通清单 类型
                    Byte type = (Byte) pageTreeData.rowData.get("type");
                    //清单 价格类型
                    Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                    //childIsRate
                    Integer childIsRate = (Integer) pageTreeData.rowData.get("childIsRate");

                    //处理布局
                    if (p != null) {
                        //原始清单 类型
                        Byte ptype = (Byte) p.rowData.get("type");

                        //处理是否是分包
                        if(type != null && type == 9){
                            dealEvaluationBreakDown(p, pageTreeData, userColumns, ptype, breakDowns, pageData.pageNum);
                        }else{
                            if ((ptype != null && ptype == 2)) {
                                p.rowData.put("childIsRate", 2);
                                p.rowData.remove("linkBreakdownId");
                                pageTreeData.rowData.put("isSubItem", 2);
                            }
                        }

                        //处理分包报价原因
                        if((ptype != null && ptype == 2) && (type != null && type == 3)){
                            p.rowData.put("adjustnetrate", null);
                            p.rowData.put("childIsRate", 3);
                            pageTreeData.rowData.put("isSubItem", 3);
                        }
                    }else{
                        if(type != null && type == 9){
                            dealEvaluationBreakDown(p, pageTreeData, userColumns, null, breakDowns, pageData.pageNum);
                        }
                    }

                    //处理多种形式
                    if(pricetype != null && (pricetype == 2 || pricetype == 1)){
                        dealHeadingEvaluationBreakDown(breakDowns, pageData.pageNum, type, pageTreeData, userColumns, childIsRate);
                    }
                }
            });
        }
    }

    /**
     * 处理评分循环小计逻辑
     */
    private TenderProjectPageIndex.PageTreeData dealEvaluationLoopSum(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
                                                                      Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, EvaluationAccuracyService.AccuracyTool accuracy) {
        if (p.reportBusinessType == 2) {
            boolean isTownHouseSumId = p.rowData.containsKey("isTownHouseSumId");
            dealEvaluationTownHource(tableData, p, pageTreeData, allPageTreeDataMap, isExtend, accuracy, isTownHouseSumId);
            if (isTownHouseSumId) {
                p = allPageTreeDataMap.get(p.linkSumId);
            } else {
                int linkTownHouseSumId = (int) p.rowData.get("linkTownHouseSumId");
                p = allPageTreeDataMap.get(linkTownHouseSumId);
            }
        } else {
            dealEvaluationSumDefault(tableData, p, pageTreeData.get(), allPageTreeDataMap, isExtend, accuracy);
            p = allPageTreeDataMap.get(p.linkSumId);
        }
        return p;
    }

    private void dealEvaluationSumDefault(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                          boolean isExtend, EvaluationAccuracyService.AccuracyTool accuracy) {
        TenderProjectPageIndex.PageTreeData pp = p;
        tableData.userColumns.forEach(userColumn -> {
            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
            Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(userColumn.index);
            if (pRowData == null) {
                pRowData = Maps.newHashMap();
                pp.rowData.put(userColumn.index, pRowData);
            }

            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
        });

        TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
        if (plinkCollectionIdTreeData != null) {
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    plinkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                }

                fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
            });
        }
    }

    /**
     * 最终汇总表默认逻辑
     */
    private void dealEvaluationFinalSummaryDefault(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                                   EvaluationAccuracyService.AccuracyTool accuracy, List<FinalSummaryTemp> finalSummaryTemps, Set<TenderProjectPageIndex.PageTreeData> finalColltcionSet) {
        if (null != pageTreeData && pageTreeData.ispreamble) {
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                fileCacheServiceTool.sumEvalFinalSummaryPreamble(pageTreeData, rowData, "adjustnetamount", finalSummaryTemps);
            });
            return;
        }

        TenderProjectPageIndex.PageTreeData pp = p;
        AtomicBoolean isHavePAmount = new AtomicBoolean(true);
        if (!finalColltcionSet.contains(p)) {
            //初始化插入eh表头数据，清空amount_extend_key
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map<String, Object>) pp.rowData.get(userColumn.index);
                if (rowData != null) {
                    rowData.remove("amount_extend_key");
                }
            });

            isHavePAmount.set(false);
            finalColltcionSet.add(p);
        }

        tableData.userColumns.forEach(userColumn -> {
            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
            Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(userColumn.index);
            if (pRowData == null) {
                pRowData = Maps.newHashMap();
                pp.rowData.put(userColumn.index, pRowData);
            }

            fileCacheServiceTool.sumEvaluationFinalSummaryAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", finalSummaryTemps, userColumn.index, isHavePAmount.get());
        });

        TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
        if (plinkCollectionIdTreeData != null) {

            //集合小计也需要初始化amount_extend_key
            AtomicBoolean isHaveCollectionAmount = new AtomicBoolean(true);
            if (!finalColltcionSet.contains(plinkCollectionIdTreeData)) {
                //初始化插入eh表头数据，清空amount_extend_key
                tableData.userColumns.forEach(userColumn -> {
                    Map<String, Object> rowData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                    if (rowData != null) {
                        rowData.remove("amount_extend_key");
                    }
                });

                isHaveCollectionAmount.set(false);
                finalColltcionSet.add(plinkCollectionIdTreeData);
            }

            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    plinkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                }

                fileCacheServiceTool.sumEvaluationFinalSummaryCollectionAdjustamount(pRowData, rowData, accuracy, "adjustnetamount",
                        finalSummaryTemps, userColumn.index, isHaveCollectionAmount.get());
            });
        }
    }

    private void dealEvaluationTownHource(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
                                          Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, EvaluationAccuracyService.AccuracyTool accuracy, boolean isTownHouseSumId) {
        TenderProjectPageIndex.PageTreeData pp = p;
        //当前行是楼盘小计，而且是汇总表楼盘小计
        if (isTownHouseSumId) {
            int linkTownHouseQtyId = (int) p.rowData.get("linkTownHouseQtyId");
            TenderProjectPageIndex.PageTreeData linkQtyTreeData = allPageTreeDataMap.get(linkTownHouseQtyId);
            TenderProjectPageIndex.PageTreeData linkFinalTownHouseSum = null;
            Object linkFinalTownHouseSumId = p.rowData.get("linkFinalTownHouseSumId");
            if (linkFinalTownHouseSumId != null) {
                linkFinalTownHouseSum = allPageTreeDataMap.get(linkFinalTownHouseSumId);
            }
            TenderProjectPageIndex.PageTreeData linkFinalTownHouseSumData = linkFinalTownHouseSum;
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(userColumn.index);
                Map<String, Object> linkQtyTreeDataRowData = (Map<String, Object>) linkQtyTreeData.rowData.get(userColumn.index);
                Map<String, Object> linkFinalTownHouseSumRowData = null;
                if (linkFinalTownHouseSumData != null) {
                    linkFinalTownHouseSumRowData = (Map<String, Object>) linkFinalTownHouseSumData.rowData.get(userColumn.index);
                    if (linkFinalTownHouseSumRowData == null) {
                        linkFinalTownHouseSumRowData = Maps.newHashMap();
                        if (Objects.equal(userColumn.index, "pte")) {
                            for (Map.Entry<String, Object> en : linkFinalTownHouseSumData.rowData.entrySet()) {
                                linkFinalTownHouseSumRowData.put(en.getKey(), en.getValue());
                            }
                        } else {
                            for (Map.Entry<String, Object> en : ((Map<String, Object>) linkFinalTownHouseSumData.rowData.get("pte")).entrySet()) {
                                linkFinalTownHouseSumRowData.put(en.getKey(), en.getValue());
                            }
                        }
                        linkFinalTownHouseSumData.rowData.put(userColumn.index, linkFinalTownHouseSumRowData);
                    }
                }
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    pp.rowData.put(userColumn.index, pRowData);
                }

                if (linkQtyTreeDataRowData == null) {
                    linkQtyTreeDataRowData = Maps.newHashMap();
                    if (Objects.equal(userColumn.index, "pte")) {
                        for (Map.Entry<String, Object> en : linkQtyTreeData.rowData.entrySet()) {
                            linkQtyTreeDataRowData.put(en.getKey(), en.getValue());
                        }
                    } else {
                        for (Map.Entry<String, Object> en : ((Map<String, Object>) linkQtyTreeData.rowData.get("pte")).entrySet()) {
                            linkQtyTreeDataRowData.put(en.getKey(), en.getValue());
                        }
                    }
                    linkQtyTreeData.rowData.put(userColumn.index, linkQtyTreeDataRowData);
                }

                fileCacheServiceTool.sumEvaluationAdjustamount(linkFinalTownHouseSumRowData, linkQtyTreeDataRowData, pRowData, pageTreeData, accuracy, "adjustnetamount", isExtend, userColumn.index);
            });
        } else {
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map<String, Object>) pageTreeData.get().rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    pp.rowData.put(userColumn.index, pRowData);
                }

                fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
            });

            TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
            if (plinkCollectionIdTreeData != null) {
                tableData.userColumns.forEach(userColumn -> {
                    Map<String, Object> rowData = (Map<String, Object>) pageTreeData.get().rowData.get(userColumn.index);
                    Map<String, Object> pRowData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                    if (pRowData == null) {
                        pRowData = Maps.newHashMap();
                        plinkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                    }

                    fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                });
            }
        }
    }

    private void dealEvalPercent(TenderProjectPageIndex.PageTreeData pageTreeData, Billitem valueBillitem, List<UserColName> userColumns, EvaluationAccuracyService.AccuracyTool accuracy, boolean isPrime) {
        if (isPrime) {
            //待确认，是否只有%的时候费率才需要展示
            if (!Objects.equal(pageTreeData.rowData.get("unit"), "%")) {
                userColumns.forEach(userColumn -> {
                    Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                    if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                        String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                        if (DataUtil.isNumeric(adjustnetrate)) {
                            double rate = (Double.valueOf(adjustnetrate)) * 100.0;
                            userColumnRowData.put("adjustnetrateexp", (rate != 0 ? EvaluationAccuracyService.AccuracyTool.formatNumber(rate, 4) : "0.00") + "%");
                        } else {
                            userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                        }
                    }
                });
            } else {
                userColumns.forEach(userColumn -> {
                    Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                    if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                        String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                        if (DataUtil.isNumeric(adjustnetrate)) {
                            double rate = (Double.valueOf(adjustnetrate)) * 100.0;
                            userColumnRowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                        } else {
                            userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                        }
                    }
                });
            }
        } else {
            userColumns.forEach(userColumn -> {
                Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = (Double.valueOf(adjustnetrate));
                        userColumnRowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                    } else {
                        userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                    }
                }
            });
        }
    }
}
