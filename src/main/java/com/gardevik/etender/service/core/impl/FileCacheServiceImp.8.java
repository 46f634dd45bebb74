package com.gardevik.etender.service.core.impl;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.service.core.dto.BillItemQuotedInfo;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.springframework.stereotype.Service;

@Service
public class FileCacheServiceImp implements FileCacheService {

    private void dealEvaluationSumDefault(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy) {
        final TenderProjectPageIndex.PageTreeData pp = p;
        tableData.userColumns.forEach(userColumn -> {
            Map<String, Object> rowData = (Map) pageTreeData.rowData.get(userColumn.index);
            Map<String, Object> pRowData = (Map) pp.rowData.get(userColumn.index);
            if (pRowData == null) {
                pRowData = Maps.newHashMap();
                pp.rowData.put(userColumn.index, pRowData);
            }
            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
        });

        final TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
        if (plinkCollectionIdTreeData != null) {
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map) pageTreeData.rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    plinkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                }
                fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
            });
        }
    }

    private void dealEvaluationTownHource(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy, boolean isTownHouseSumId) {
        final TenderProjectPageIndex.PageTreeData pp = p;
        if (isTownHouseSumId) {
            int linkTownHouseQtyId = (Integer) p.rowData.get("linkTownHouseQtyId");
            final TenderProjectPageIndex.PageTreeData linkQtyTreeData = allPageTreeDataMap.get(linkTownHouseQtyId);
            TenderProjectPageIndex.PageTreeData linkFinalTownHouseSum = null;
            Object linkFinalTownHouseSumId = p.rowData.get("linkFinalTownHouseSumId");
            if (linkFinalTownHouseSumId != null) {
                linkFinalTownHouseSum = allPageTreeDataMap.get(linkFinalTownHouseSumId);
            }
            final TenderProjectPageIndex.PageTreeData linkFinalTownHouseSumData = linkFinalTownHouseSum;
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> pRowData = (Map) pp.rowData.get(userColumn.index);
                Map<String, Object> linkQtyTreeDataRowData = (Map) linkQtyTreeData.rowData.get(userColumn.index);
                Map<String, Object> linkFinalTownHouseSumRowData = null;
                if (linkFinalTownHouseSumData != null) {
                    linkFinalTownHouseSumRowData = (Map) linkFinalTownHouseSumData.rowData.get(userColumn.index);
                    if (linkFinalTownHouseSumRowData == null) {
                        linkFinalTownHouseSumRowData = Maps.newHashMap();
                        if (Objects.equal(userColumn.index, "pte")) {
                            for (Map.Entry<String, Object> en : linkFinalTownHouseSumData.rowData.entrySet()) {
                                linkFinalTownHouseSumRowData.put(en.getKey(), en.getValue());
                            }
                        } else {
                            for (Map.Entry<String, Object> en : ((Map<String, Object>)linkFinalTownHouseSumData.rowData.get("pte")).entrySet()) {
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
                        for (Map.Entry<String, Object> en : ((Map<String, Object>)linkQtyTreeData.rowData.get("pte")).entrySet()) {
                            linkQtyTreeDataRowData.put(en.getKey(), en.getValue());
                        }
                    }
                    linkQtyTreeData.rowData.put(userColumn.index, linkQtyTreeDataRowData);
                }
                fileCacheServiceTool.sumEvaluationAdjustamount(linkFinalTownHouseSumRowData, linkQtyTreeDataRowData, pRowData, pageTreeData, accuracy, "adjustnetamount", isExtend, userColumn.index);
            });
        } else {
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map) pageTreeData.get().rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map) pp.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    pp.rowData.put(userColumn.index, pRowData);
                }
                fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
            });

            final TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
            if (plinkCollectionIdTreeData != null) {
                tableData.userColumns.forEach(userColumn -> {
                    Map<String, Object> rowData = (Map) pageTreeData.get().rowData.get(userColumn.index);
                    Map<String, Object> pRowData = (Map) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                    if (pRowData == null) {
                        pRowData = Maps.newHashMap();
                        plinkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                    }
                    fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                });
            }
        }
    }

    private void dealTenderSumBillItem(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Quoted_Billitem4tbq> billitemMap, Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, TenderAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags, AtomicInteger lastPageId) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData != null) {
            if (pageData.pageDatas != null) {
                for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {
                    boolean isRate = false;
                    TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
                    Quoted_Billitem4tbq valueBillitem = billitemMap.get(pageTreeData.rId);
                    boolean isExtend = pageTreeData.rowData.containsKey("isExtend");
                    if (valueBillitem != null) {
                        Object qty = pageTreeData.rowData.get("qty");
                        Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                        TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);
                        if (p == null) {
                            Map<Integer, TenderProjectPageIndex.PageTreeData> pages = pageTreeDataMap.row(valueBillitem.getTbqpbillitemid());
                            if (pages != null && pages.size() > 0) {
                                ArrayList<Integer> sort = Lists.newArrayList(pages.keySet());
                                Collections.sort(sort);
                                try{
                                    p = pages.get(sort.get(pageData.pageNum));
                                }catch (Exception e){
                                }
                            } else {
                                p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), lastPageId.get());
                            }
                        }
                        if (pageTreeData.linkContinueId != null) {
                            lastPageId.set(pageTreeData.pageId);
                        }
                        Byte type = (Byte) pageTreeData.rowData.get("type");
                        if (p != null) {
                            Byte ptype = (Byte) p.rowData.get("type");
                            if (ptype != null && ptype == 2) {
                                pageTreeData.linkSumId = p.id;

                                if (type != null && type.byteValue() == 3) {
                                    if (java.util.Objects.isNull(tableData.rateItemMap.get(p.id.toString()))) {
                                        Set<String> ids = new HashSet<>();
                                        tableData.rateItemMap.put(p.id.toString(), ids);
                                    }
                                    tableData.rateItemMap.get(p.id.toString()).add(pageTreeData.id.toString());
                                    qty = p.rowData.get("qty");
                                    isRate = true;

                                    BillItemQuotedInfo pNode = tableData.quotedInfoMap.get(p.id);
                                    if (pNode != null) {
                                        pNode.priced = true;
                                    }

                                    sumTenderAdjustnetrate(p, pageTreeData, accuracy);
                                }
                            }
                        }
                        if (!isRate && type != null) {
                            if (p == null) {
                                p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                            }

                            if (pricetype != null && pricetype.byteValue() == 7) {
                                TenderProjectPageIndex.PageTreeData linkpaData = null;
                                if (pageTreeData.rowData.containsKey("linkpaId")) {
                                    int linkpaId = (Integer) pageTreeData.rowData.get("linkpaId");
                                    linkpaData = allPageTreeDataMap.get(linkpaId);
                                }
                                fileCacheServiceTool.sumTenderpaBase(linkpaData, p != null ? p.rowData : null, pageTreeData.rowData, "adjustnetamount", accuracy, isExtend);
                            } else {
                                fileCacheServiceTool.sumTenderAdjustamountBase(qty, pricetype, p != null ? p.rowData : null, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
                            }
                            boolean isPrime = false;
                            if (pricetype != null && pricetype.byteValue() == 7) {
                                isPrime = true;
                            }
                            dealQuotedPercent(pageTreeData, valueBillitem, accuracy, isPrime);

                            TenderProjectPageIndex.PageTreeData linkBFPageTreeData = allPageTreeDataMap.get(pageTreeData.linkBFId);
                            if (linkBFPageTreeData != null) {
                                fileCacheServiceTool.sumTenderAdjustamount(linkBFPageTreeData.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
                            }
                            TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap.get(pageTreeData.collectionId);
                            if (linkCollectionIdTreeData != null) {
                                fileCacheServiceTool.sumTenderAdjustamount(linkCollectionIdTreeData.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
                            }

                            Byte ptype = p != null ? (Byte) p.rowData.get("type") : null;
                            int lastId = 0;
                            TenderProjectPageIndex.PageTreeData lastSecond = null;
                            AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeDataRef = new AtomicReference<>(pageTreeData);
                            while (p != null && p.id != lastId) {
                                lastId = p.id;
                                ptype = (Byte) p.rowData.get("type");
                                pricetype = (Byte) p.rowData.get("pricetype");
                                lastSecond = p;
                                if (ptype != null && (ptype.byteValue() == 1 || ptype.byteValue() == 4)) {
                                    p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                                } else {
                                    p = dealTenderLoopSum(p, pageTreeDataRef, allPageTreeDataMap, isExtend, accuracy);
                                }
                                if (p != null && p.ispreamble && p.linkSumId == 0) {
                                    p.rowData.put("adjustnetamount", "-");
                                    p.rowData.put("linkpage", "-");
                                    lastSecond.linkSumId = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //根据调整费率生成页面树行的费率显示值
    private void dealQuotedPercent(TenderProjectPageIndex.PageTreeData pageTreeData, Quoted_Billitem4tbq valueBillitem, TenderAccuracyService.AccuracyTool accuracy, boolean isPrime){
        // 主计算执行
        if (isPrime) {
            if (!java.util.Objects.equals(pageTreeData.rowData.get("unit"), "%")) {
                if (pageTreeData.rowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = (String) pageTreeData.rowData.get("adjustnetrate");
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = Double.valueOf(adjustnetrate) * 100;
                        pageTreeData.rowData.put("adjustnetrateexp", (rate != 0 ? TenderAccuracyService.AccuracyTool.formatNumber(rate, 4) : "0.00") + "%");
                    }
                }
            } else {
                if (pageTreeData.rowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = (String) pageTreeData.rowData.get("adjustnetrate");
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = Double.valueOf(adjustnetrate) * 100;
                        pageTreeData.rowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                    } else {
                        pageTreeData.rowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                    }
                }
            }
            // 附属计算执行
        } else {
            if (pageTreeData.rowData.containsKey("adjustnetrate")) {
                String adjustnetrate = (String) pageTreeData.rowData.get("adjustnetrate");
                if (DataUtil.isNumeric(adjustnetrate)) {
                    if (!DataUtil.isNumeric(String.valueOf(adjustnetrate))) {
                        pageTreeData.rowData.put("adjustnetrateexp", adjustnetrate);
                    } else {
                        double rate = Double.valueOf(adjustnetrate);
                        pageTreeData.rowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                    }
                } else {
                    pageTreeData.rowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                }
            }
        }
    }

    //按用户列生成页面树行的费率显示值
    private void dealEvalPercent(TenderProjectPageIndex.PageTreeData pageTreeData, Quoted_Billitem4tbq valueBillitem, List<UserColName> userColumns, TenderAccuracyService.AccuracyTool accuracy, boolean isPrime) {
        // 主计算执行
        if (isPrime) {
            if (!java.util.Objects.equals(pageTreeData.rowData.get("unit"), "%")) {
                userColumns.forEach(userColumn -> {
                    Map<String, Object> userColumnRowData = (Map) pageTreeData.rowData.get(userColumn.index);
                    if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                        String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                        if (DataUtil.isNumeric(adjustnetrate)) {
                            double rate = Double.valueOf(adjustnetrate) * 100;
                            userColumnRowData.put("adjustnetrateexp", (rate != 0 ? TenderAccuracyService.AccuracyTool.formatNumber(rate, 4) : "0.00") + "%");
                        } else {
                            userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                        }
                    }
                });
            } else {
                userColumns.forEach(userColumn -> {
                    Map<String, Object> userColumnRowData = (Map) pageTreeData.rowData.get(userColumn.index);
                    if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                        String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                        if (DataUtil.isNumeric(adjustnetrate)) {
                            double rate = Double.valueOf(adjustnetrate) * 100;
                            userColumnRowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                        } else {
                            userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                        }
                    }
                });
            }
            // 附属计算执行
        } else {
            userColumns.forEach(userColumn -> {
                Map<String, Object> userColumnRowData = (Map) pageTreeData.rowData.get(userColumn.index);
                if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = Double.valueOf(adjustnetrate);
                        userColumnRowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                    } else {
                        userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                    }
                }
            });
        }
    }

    private TenderProjectPageIndex.PageTreeData dealTenderLoopSum(TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy) {
        if (p.reportBusinessType == 2) {
            boolean isTownHouseSumId = p.rowData.containsKey("isTownHouseSumId");
            dealTenderHouseTown(p, pageTreeData, allPageTreeDataMap, isExtend, accuracy, isTownHouseSumId);
            if (isTownHouseSumId) {
                p = allPageTreeDataMap.get(p.linkSumId);
            } else {
                int linkTownHouseSumId = (Integer) p.rowData.get("linkTownHouseSumId");
                p = allPageTreeDataMap.get(linkTownHouseSumId);
            }
        } else {
            dealTenderDefault(p, pageTreeData.get(), allPageTreeDataMap, isExtend, accuracy);
            p = allPageTreeDataMap.get(p.linkSumId);
        }
        return p;
    }

    private final FileCacheServiceTool fileCacheServiceTool;
}
