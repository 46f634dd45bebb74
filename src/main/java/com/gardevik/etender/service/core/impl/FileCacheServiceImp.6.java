package com.gardevik.etender.service.core.impl;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.base.Objects;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class FileCacheServiceImp implements FileCacheService {

    private final FileCacheServiceTool fileCacheServiceTool;

    private final TenderAccuracyService tenderAccuracyService;

    /**
     * 总包合并逻辑的处理
     *
     * @param project
     * @param subProject
     * @param dataLevelTreeList
     * @param tableData
     */
    private void loadProjectDataTable(Project_Query project, SubProjectTreeIndex.ElementTree elementTree, Subproject subProject, List<SubProjectTreeIndex.DataLevelTree> dataLevelTreeList, FileCache.TableData tableData) {
        /**
         * 表结构行记录表
         */
        Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable = HashBasedTable.create();
        /**
         * 表结构明细单价汇总表
         */
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable = HashBasedTable.create();

        Table<Integer,String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
        /**
         * 缓存定额Map
         */
        Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
        /**
         * 缓存层级结构Map
         */
        Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees = Maps.newHashMap();
        /**
         * 缓存层级记录ID结构Map
         */
        Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap = Maps.newHashMap();
        /**
         * 暂估汇总价采用Map
         */
        Map<Integer, Quoted_Adopt4tbq> adoptMap = Maps.newHashMap();
        //记录增减定额变更的清单项
        Set<Integer> billItemChangeIds = Sets.newHashSet();
        //记录增减定额变更的项目节
        Set<Integer> deleteElementIds = Sets.newHashSet();
        //记录增减定额变更的清单节
        Set<Integer> deleteBillItemIds = Sets.newHashSet();
        /**
         * 从数据库里取出来的定额记录
         */
        List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
        /**
         * 从数据库里取出来的明细记录
         */
        List<Quoted_Detail4tbq> details = Lists.newArrayList();
        /**
         * 从数据库里取出的人员对象，以便设置人员名称
         */
        List<User> users = Lists.newArrayList();
        /**
         * 人员索引ID转换Map
         */
        Map<String, String> usersIndexUserIdMap = Maps.newHashMap();
        /**
         * 采用汇总信息
         */
        Map<String, Object> doptMap = Maps.newHashMap();

        List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList = Lists.newArrayList();

        Map<Integer, String> elementNames = Maps.newHashMap();

        Set<String> needClaerZero = new HashSet<>();

        Set<Integer> elementAddendumflags = Sets.newHashSet();

        fileCacheServiceTool.loadData(project, subProject, doptMap, adoptMap, billItemChangeIds, deleteElementIds, deleteBillItemIds, billitems, details,
                users, tableData, usersIndexUserIdMap, detailTreeTable);
        TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());

        //定额Map
        fileCacheServiceTool.billItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds, billItemOthersTable,true);
        dataLevelTreeList.forEach(dataLevelTree -> {
            dealDataLeveltTrees(dataLevelTrees, billItemDataLevelTreeTable, dataLevelTree, dataLevelIdMap,
                    billitemMap, users, detailTreeTable, adoptMap, elementNames
                    , billItemOthersTable, resultDataLevelTreeList);
        });
        dataLevelTreeList = resultDataLevelTreeList;
        //sortIndex集合
        List<Integer> sortIndexList = Lists.newArrayList(dataLevelTrees.keySet());
        Collections.sort(sortIndexList, Ordering.natural().reverse());
        sortIndexList.forEach(l -> {
            /**
             * 累加调整合价专项
             */
            AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree = new AtomicReference<>(null);
            dataLevelTrees.get(l).forEach(value -> {
                /**
                 * 判断值节点是什么类型的，如果为3表示它是清单项,如果父节点是清单项,否则节点是工料机
                 */
                SubProjectTreeIndex.DataLevelTree p = value.p == null ? null : dataLevelIdMap.get(Integer.valueOf(value.p));
                //当前层级类型
                Byte type = (Byte) value.rowData.get("type");
                if (p != null) {
                    try {
                        //取父节点层级类型
                        Byte ptype = (Byte) p.rowData.get("type");
                        Byte ppricetype = (Byte) p.rowData.get("pricetype");
                        Byte pricetype = (Byte) value.rowData.get("pricetype");
                        Integer childIsRate = (Integer) p.rowData.get("childIsRate");

                        if (type != null && type.byteValue() == 3) {
                            if (ptype != null && ptype.byteValue() == 2) {
                                dealRateItem(ptype, ppricetype, needClaerZero, users, p, value);
                            }
                            sumAdjustnetrate(users, p, value, accuracy);
                        } else {
                            addAddendumTag(billItemChangeIds, value);
                            if (type != null && type.byteValue() == 9) {
                                dealBreakDown(p, value, users, ptype, breakDownDataLevelTree);
                            } else if (ptype != null && ptype.byteValue() == 2) {
                                p.rowData.put("childIsRate", 2);
                            }
                        }
                        //计算合价
                        /**
                         * 计算专项合价累计
                         */
                        dealHeadingBreakDown(breakDownDataLevelTree, type, value, users, childIsRate, ppricetype);
                        dealAddendumTag(type, ptype, elementAddendumflags, users, p, value, billItemChangeIds, deleteElementIds, deleteBillItemIds);
                        dealSubBilitem(type, ptype, needClaerZero, p, value, users);
                        dealSumAdjustamount(childIsRate, accuracy, type, ptype, needClaerZero, p, value, users);
                        dealFixedPrice(pricetype, ppricetype, type, value, users);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        });
        dealAddendumTags(elementAddendumflags, resultDataLevelTreeList, elementTree);
    }

    private void sumAdjustnetrate(SubProjectTreeIndex.DataLevelTree p, SubProjectTreeIndex.DataLevelTree value, TenderAccuracyService.AccuracyTool accuracy) {
        if (value.rowData.get("adjustnetrate") != null && !String.valueOf(value.rowData.get("adjustnetrate")).equals("")) {
            double value1 = 0.0;
            if (p.rowData.get("adjustnetrate") != null && !Objects.equal(String.valueOf(p.rowData.get("adjustnetrate")), "")) {
                value1 = Double.valueOf(String.valueOf(p.rowData.get("adjustnetrate")));
            }
            double value2 = Double.valueOf(String.valueOf(value.rowData.get("adjustnetrate")));
            p.rowData.put("adjustnetrate", accuracy.sum(value1, value2, "MARKUPRATE"));
        }
    }

    private void sumTenderAdjustnetrate(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value, TenderAccuracyService.AccuracyTool accuracy){
        String subAdjustnetrate = String.valueOf(value.rowData.get("adjustnetrate"));
        if (DataUtil.isNumeric(subAdjustnetrate)) {
            double value1 = 0.0;
            String adjustnetrate = String.valueOf(p.rowData.get("adjustnetrate"));
            if (DataUtil.isNumeric(adjustnetrate)) {
                value1 = Double.valueOf(String.valueOf(p.rowData.get("adjustnetrate")));
            }
            double value2 = Double.valueOf(subAdjustnetrate);
            p.rowData.put("adjustnetrate", accuracy.formatNumber(accuracy.sum(value1, value2, "MARKUPRATE"), "MARKUPRATE"));
        }
    }

    /**
     * 定额引用的定额值
     * @param ppricetype
     * @param type
     * @param value
     */
    private void dealFixedPrice(Byte ppricetype, Byte type, SubProjectTreeIndex.DataLevelTree value) {
        if (type != null && type.byteValue() == 3) {
            if (ppricetype != null && ppricetype.byteValue() == 3) {
                //总包模块中综合单价取当前清单项的综合单价
                value.rowData.remove("adjustnetrate");
                //固定价取调整合价
                value.rowData.remove("adjustnetamount");
                //去除定额明细状态的数量
                value.rowData.put("qty", "");
            }
        }
        Byte pricetype = (Byte) value.rowData.get("pricetype");
        if (pricetype != null && pricetype.byteValue() == 3) {
            //固定价取调整合价
            value.rowData.remove("adjustnetrate");
            //去除定额明细状态的数量
            value.rowData.put("qty", "");
        }
    }

    private void addAddendumTag(Byte type, SubProjectTreeIndex.DataLevelTree p, SubProjectTreeIndex.DataLevelTree value, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags) {
        Byte ptype = (Byte) p.rowData.get("type");
        /**
         * 暂估项
         */
        if (billItemChangeIds.contains(value.rId)) {
            //增减定额时取暂估项，对rowData打上最新标秤
            if (type != null && type.byteValue() == 3 && ptype != null && ptype.byteValue() == 2) {
                p.rowData.put("IsAddendum", true);
            } else {
                value.rowData.put("IsAddendum", true);
            }
            p.rowData.put("IsMayAddendum", true);
        }
        /**
         * 清单项删除项
         */
        if (type != null && type.byteValue() == 2 && deleteBillItemIds.contains(value.rId)) {
            value.rowData.put("IsAddendum", true);
        }
        /**
         * 父级如果为Element标识为可能补充项不能作为最终抉择
         */
        if (value.rowData.containsKey("IsMayAddendum") || deleteElementIds.contains(value.rId)) {
            /**
             * 如果自己也是为Element
             */
            if (value.t == 0) {
                value.rowData.put("IsAddendum", true);
                elementAddendumflags.add(value.rId);
            }
            p.rowData.put("IsMayAddendum", true);
        }
    }

    /**
     * 子项目的合并逻辑处理
     * @param project
     * @param subProject
     * @param dataLevelTreeList
     * @param tableData
     */
    private void loadSubProjectDataTable(Project_Query project, SubProjectTreeIndex.ElementTree elementTree, Subproject subProject, List<SubProjectTreeIndex.DataLevelTree> dataLevelTreeList, FileCache.TableData tableData) {
        String tbqProjectGUID = project.getTbqProjectGUID();
            //重要 表结构行记录表
            Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable = HashBasedTable.create();
            Table<Integer,String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
            List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList = Lists.newArrayList();
            //重要 缓存定额Map
            Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
            //重要 缓存层级结构Map
            Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees = Maps.newHashMap();
            //重要 缓存层级记录ID结构Map
            Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap = Maps.newHashMap();
            //记录增减定额变更的清单项
            Set<Integer> billItemChangeIds = Sets.newHashSet();
            //记录增减定额变更的项目节
            Set<Integer> deleteElementIds = Sets.newHashSet();
            //记录增减定额变更的清单节
            Set<Integer> deleteBillItemIds = Sets.newHashSet();
            //从数据库里取出来的定额记录
            List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
            //从数据库里取出来的明细记录
            List<Quoted_Detail4tbq> details = Lists.newArrayList();
            Set<Integer> elementAddendumflags = Sets.newHashSet();
            //查询报价书增减定额数据
            fileCacheServiceTool.loadData(tbqProjectGUID, subProject, billitems, details, billItemChangeIds, deleteElementIds, deleteBillItemIds);
            TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());
            //定额Map
            fileCacheServiceTool.billItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds, billItemOthersTable,false);
            //将明细的序列化表汇总到Map
            if (details.size() > 0) {
                details.forEach(detail -> {
                    fileCacheServiceTool.mergDetailToBillitem(billitemMap, detail);
                });
            }
            dataLevelTreeList.forEach(dataLevelTree -> {
                dealDataLeveltTrees(dataLevelTrees, billItemDataLevelTreeTable, dataLevelTree, dataLevelIdMap, billitemMap, billItemOthersTable, resultDataLevelTreeList);
            });
            dataLevelTreeList = resultDataLevelTreeList;
            //sortIndex集合
            List<Integer> sortIndexList = Lists.newArrayList(dataLevelTrees.keySet());
            Collections.sort(sortIndexList, Ordering.natural().reverse());
            sortIndexList.forEach(l -> {

                /**
                 * 累加调整合价专项
                 */
                AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree = new AtomicReference<>(null);
                dataLevelTrees.get(l).forEach(value -> {
                    /**
                     * 判断值节点是什么类型的，如果为3表示它是清单项,如果父节点是清单项,否则节点是工料机
                     */
                    SubProjectTreeIndex.DataLevelTree p = null;
                    if (value.p != null) {
                        p = dataLevelIdMap.get(Integer.valueOf(value.p));
                    }
                    Byte type = (Byte) value.rowData.get("type");
                    if (p != null) {
                        //重要 取父节点价格类型
                        Byte ppricetype = (Byte) p.rowData.get("pricetype");
                        //重要 取父节点层级类型
                        Byte ptype = (Byte) p.rowData.get("type");
                        Integer childIsRate = (Integer) p.rowData.get("childIsRate");
                        try {
                            if (type != null && type.byteValue() == 3) {
                                sumAdjustnetrate(p, value, accuracy);
                            }
                            if (type != null && type.byteValue() == 9) {
                                dealBreakDown(p, value, null, ptype, breakDownDataLevelTree);
                            } else if (ptype != null && ptype.byteValue() == 2) {
                                p.rowData.put("childIsRate", 2);
                            }
                            //计算合价
                            /**
                             * 计算专项合价累计
                             */
                            dealHeadingBreakDown(breakDownDataLevelTree, type, value, null, childIsRate, ppricetype);
                            fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, null, "adjustnetamount");
                            dealFixedPrice(ppricetype, type, value);
                            addAddendumTag(type, p, value, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            });
            dealAddendumTags(elementAddendumflags, resultDataLevelTreeList, elementTree);
    }

    /**
     * 招标报价模块逻辑处理
     * @param project
     * @param subProject
     * @param elementTree
     * @param tableData
     */
    private void loadTenderSubProjectDataTable(Project_Query project, TenderProjectPageIndex.ElementTree elementTree, Subproject subProject, FileCache.TenderTableData tableData, TenderAccuracyService.AccuracyTool accuracy) {
        String tbqProjectGUID = project.getTbqProjectGUID();
        Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
        //缓存定额Map
        Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
        //记录增减定额变更的清单项
        Set<Integer> billItemChangeIds = Sets.newHashSet();
        //记录增减定额变更的项目节
        Set<Integer> deleteElementIds = Sets.newHashSet();
        //记录增减定额变更的清单节
        Set<Integer> deleteBillItemIds = Sets.newHashSet();
        //从数据库里取出来的定额记录
        List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
        //从数据库里取出来的明细记录
        List<Quoted_Detail4tbq> details = Lists.newArrayList();
        //初始化有数据的页签
        List<Integer> pageIds = Lists.newArrayList();

        Set<Integer> elementAddendumflags = Sets.newHashSet();

        //缓存层级结构Map
        Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap = Maps.newHashMap();
        //缓存清单行，清单ID和页签ID作为key
        Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap = HashBasedTable.create();
        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
        //查询报价书增减定额数据
        fileCacheServiceTool.loadData(tbqProjectGUID, subProject, billitems, details, billItemChangeIds, deleteElementIds, deleteBillItemIds);
        //清单Map
        fileCacheServiceTool.billItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds, billItemOthersTable,false);
        //将明细的序列化表汇总到Map
        if (details.size() > 0) {
            details.forEach(detail -> {
                fileCacheServiceTool.mergDetailToBillitem(billitemMap, detail);
            });
        }
            //开始初始化数据
            if (tableData.pageDataMap.pageDatas != null) {
                //element结构转换
                if (elementTree != null) {
                    elementTenderTreeToMap(elementTree, elementTreeMap, pageIds);
                }
                //循环有数据的页签
                pageIds.forEach(pageId -> {
                    TenderProjectPageIndex.PageData values = tableData.pageDataMap.pageDatas.get(String.valueOf(pageId));
                    if(pageId == 992){
                        System.out.println(333);
                    }
                    if (values != null) {
                        if (values.pageDatas != null) {
                            //循环坐标值
                            values.pageDatas.forEach(pageTreeData -> {
                                Quoted_Billitem4tbq billitem = billitemMap.get(pageTreeData.rId);
                                TenderProjectPageIndex.ColType pageColType = tableData.colTypeMap.pageDatas.get(String.valueOf(pageTreeData.pageId));
                                if (billitem != null) {
                                    //将清单转换为Map
                                    pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForTenderQuote(pageTreeData, billitem, elementTreeMap.get(pageId), pageColType, accuracy, tableData);

                                    pageTreeDataMap.put(billitem.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
                                }
                                if (pageTreeData != null && pageTreeData.ispreamble) {
                                    pageTreeData.rowData.put("adjustnetamount", "-");
                                }
                                allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
                            });
                        }
                    }
                });

                /**
                 * 累加调整合价专项
                 */
                List<TenderProjectPageIndex.PageTreeData> breakDowns = initBreaks();

                //循环设置汇总专业
                loopTenderElementTree(elementTree, tableData, billitemMap, pageTreeDataMap, breakDowns);

                AtomicInteger lastPageId = new AtomicInteger(0);
                loopTenderSumElementTree(elementTree, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId);
                initRateItemParent(tableData, allPageTreeDataMap);
            }
    }

    private void initRateItemParent(FileCache.TenderTableData tableData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap){
        //遍历找到有需求的没数值的综合单价
        Map<String,Set<String>> rateItemMapData = tableData.rateItemMap;
        Set<String> pIdSet = rateItemMapData.keySet();
        for(String pId :pIdSet){
            Set<String> cIdSet = rateItemMapData.get(pId);
            boolean hasNumberFlag = false;
            boolean hasNullFlag = false;
            boolean symbolEqualFlag = true;
            String lastChildValue = null;
            for(String cId :cIdSet){
                TenderProjectPageIndex.PageTreeData cPageTreeData = allPageTreeDataMap.get(Integer.valueOf(cId));
                String cRate = (String) cPageTreeData.rowData.get("adjustnetrate");
                if(lastChildValue == null){
                    lastChildValue = cRate;
                }
                if(DataUtil.isNumeric(cRate)) {
                    hasNumberFlag = true;
                    break;
                }else if(StringUtils.isEmpty(cRate)){
                    hasNullFlag = true;
                    continue;
                }else{
                    symbolEqualFlag = symbolEqualFlag && (cRate.equals(lastChildValue));
                }
                lastChildValue = cRate;
            }
            if(!hasNumberFlag){
                String symbolTmp = symbolEqualFlag ? lastChildValue : "-";
                if(hasNullFlag){
                    symbolTmp = null;
                }
                TenderProjectPageIndex.PageTreeData pPageTreeData = allPageTreeDataMap.get(Integer.valueOf(pId));
                pPageTreeData.rowData.put("adjustnetrate", symbolTmp);
                pPageTreeData.rowData.put("adjustnetrateexp", symbolTmp);
                allPageTreeDataMap.put(Integer.valueOf(pId),pPageTreeData);
            }
        }
    }

    public class MarkNoQuoed {
        boolean hasNumberFlag = false;
        boolean hasNullFlag = false;
        boolean symbolEqualFlag = true;
        String lastChildValue = null;
    }

}
