/*
 * Factory methods build three mutable holder objects: one for quoted project files, one for tender
 * files and one for evaluation files. Most of their collection fields are filled with new empty
 * Guava-created HashMap, ArrayList and HashSet instances, so callers can add entries without null
 * checks. The holders have no behaviour; code that receives one shares state by reading and
 * writing its public fields directly. Fields a factory does not assign keep Java defaults: null
 * for objects, false for booleans and 0 for ints. Each call returns a fresh instance that shares
 * no collection with any other.
 */
package com.gardevik.etender.common.util;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.consultants_quoted.service.imp.ImportTenderServiceImp;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Element4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.TenderAccuracy;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.BillAmountUnits;
import com.gardevik.etender.dto.OthersPDFRenderInfo;
import com.gardevik.etender.dto.PDFRenderInfo;
import com.gardevik.etender.dto.TenderProjectInfo;
import com.gardevik.etender.evaluation.domain.BillItemLog;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.EvaluationAccuracy;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.dto.EvaluationProjectInfo;
import com.gardevik.etender.evaluation.major_rate.dto.TradeCodeDto;
import com.gardevik.etender.evaluation.staticSourceData.BillItemStaticInfo;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static factory methods and nested holder types and keeps no state of its own.
 */
public class ProjectFileUtil {
    /**
     * Returns a new ProjectFileBeanCache with an empty Project_Query and every collection field
     * created empty except adoptChangeMap, which stays null and must be assigned before anything
     * is put into it; isAddendum is false and leftSize is 0.
     */
    public static ProjectFileBeanCache instance() {
        ProjectFileBeanCache projectFileBeanCache = new ProjectFileBeanCache();
        projectFileBeanCache.project = new Project_Query();
        projectFileBeanCache.subprojects = Lists.newArrayList();
        projectFileBeanCache.elementMap = Maps.newHashMap();
        projectFileBeanCache.billItemMap = Maps.newHashMap();
        projectFileBeanCache.billItemChangeMap = Maps.newHashMap();
        projectFileBeanCache.billItemPTEMap = Maps.newHashMap();
        projectFileBeanCache.subprojectChangeSet = Sets.newHashSet();
        projectFileBeanCache.elementChangeMap = Maps.newHashMap();
        projectFileBeanCache.billItemDeleteMap = Maps.newHashMap();
        projectFileBeanCache.billItemChangeTakeDataMap = Maps.newHashMap();
        projectFileBeanCache.oldBillitemOthers = Maps.newHashMap();
        return projectFileBeanCache;
    }

    /**
     * Follows the same pattern for TenderFileBeanCache. Every Map, List and Set field is created
     * empty except adoptChangeMap, oldSubProjectList, reportAmountUnitsAreas, pdfJsons and
     * othersPDFRenderInfos. Those stay null, as do projectId, elementTree, colTypeMap,
     * tenderProjectInfo, sourceFile, othersCompareSource, dbFilePath, both PDF files and accuracy.
     */
    public static TenderFileBeanCache instanceTender() {
        TenderFileBeanCache projectFileBeanCache = new TenderFileBeanCache();
        projectFileBeanCache.project = new Project_Query();
        projectFileBeanCache.subprojects = Lists.newArrayList();
        projectFileBeanCache.elementMap = Maps.newHashMap();
        projectFileBeanCache.billItemMap = Maps.newHashMap();
        projectFileBeanCache.billItemChangeMap = Maps.newHashMap();
        projectFileBeanCache.billItemPTEMap = Maps.newHashMap();
        projectFileBeanCache.subprojectChangeSet = Sets.newHashSet();
        projectFileBeanCache.elementChangeMap = Maps.newHashMap();
        projectFileBeanCache.billItemDeleteMap = Maps.newHashMap();
        projectFileBeanCache.billItemChangeTakeDataMap = Maps.newHashMap();
        projectFileBeanCache.oldBillitemOthers = Maps.newHashMap();
        projectFileBeanCache.pageElementMap = Maps.newHashMap();
        projectFileBeanCache.billItemPageTreeDatas = Lists.newArrayList();
        projectFileBeanCache.elementToElementTreeMap = Maps.newHashMap();
        projectFileBeanCache.billItemToPageTreeDataTreeMap = Maps.newHashMap();
        projectFileBeanCache.pagefooterMap = Maps.newHashMap();
        projectFileBeanCache.expandcolumns = Lists.newArrayList();
        projectFileBeanCache.expandcolumnMap = Maps.newHashMap();
        projectFileBeanCache.pageElementTreeMap = Maps.newHashMap();
        projectFileBeanCache.billItemTreeDataTreeMap = Maps.newHashMap();
        projectFileBeanCache.continbillItemToPageTreeDataTreeMap = Maps.newHashMap();
        projectFileBeanCache.billExtendMap = Maps.newHashMap();
        projectFileBeanCache.elementTreeMap = Maps.newHashMap();
        projectFileBeanCache.othersList = Maps.newHashMap();
        projectFileBeanCache.othersMap = Maps.newHashMap();
        projectFileBeanCache.othersHeardMap = Maps.newHashMap();
        projectFileBeanCache.billAmountUnits = Maps.newHashMap();
        projectFileBeanCache.billAmountUnitsWithPageId = Maps.newHashMap();
        projectFileBeanCache.townHourseWithPageId = Maps.newHashMap();
        projectFileBeanCache.paMap = Maps.newHashMap();
        projectFileBeanCache.paLinkMap = Maps.newHashMap();
        projectFileBeanCache.paSet = Sets.newHashSet();
        projectFileBeanCache.pasMap = Maps.newHashMap();
        // The nested pageDatas map is created here as well, so callers can put into
        // pageDataMap.pageDatas at once instead of meeting a null inner map.
        TenderProjectPageIndex.PageDataMap pageDataMap = new TenderProjectPageIndex.PageDataMap();
        pageDataMap.pageDatas = Maps.newHashMap();
        projectFileBeanCache.pageDataMap = pageDataMap;
        projectFileBeanCache.subTotalRelationShipMap = Maps.newHashMap();
        projectFileBeanCache.subTotalRelationShipListMap = Maps.newHashMap();
        projectFileBeanCache.subTotalHeadingBillItemMap = Maps.newHashMap();
        projectFileBeanCache.subTotalBills = Sets.newHashSet();
        projectFileBeanCache.isPageHaveQTYAMOUNTForCon = Sets.newHashSet();
        projectFileBeanCache.pageSectionMap = Maps.newHashMap();
        projectFileBeanCache.billCollectionPageMap = Maps.newHashMap();
        return projectFileBeanCache;
    }

    /**
     * Builds an EvaluationFileBeanCache with an empty Project. Collections are created empty
     * except billStaticDatas, pageTreeDataMap, allPageTreeDataMap, others and
     * reportAmountUnitsAreas, which stay null, as do projectId, elementTree, colTypeMap,
     * tenderProjectInfo, othersCompareSource and accuracy. mutiRoundsId and maxRowId start at 0.
     */
    public static EvaluationFileBeanCache instanceEvaluation() {
        EvaluationFileBeanCache projectFileBeanCache = new EvaluationFileBeanCache();
        projectFileBeanCache.project = new Project();
        // billItems is a flat list; this holder has no subproject-to-element-to-bill-item maps
        // like the other two.
        projectFileBeanCache.billItems = Lists.newArrayList();
        projectFileBeanCache.oldBillitemOthers = Maps.newHashMap();
        projectFileBeanCache.billItemPageTreeDatas = Lists.newArrayList();
        projectFileBeanCache.elementToElementTreeMap = Maps.newHashMap();
        projectFileBeanCache.billItemToPageTreeDataTreeMap = Maps.newHashMap();
        projectFileBeanCache.pagefooterMap = Maps.newHashMap();
        projectFileBeanCache.expandcolumns = Lists.newArrayList();
        projectFileBeanCache.expandcolumnMap = Maps.newHashMap();
        projectFileBeanCache.pageElementTreeMap = Maps.newHashMap();
        projectFileBeanCache.billItemTreeDataTreeMap = Maps.newHashMap();
        projectFileBeanCache.continbillItemToPageTreeDataTreeMap = Maps.newHashMap();
        projectFileBeanCache.billExtendMap = Maps.newHashMap();
        projectFileBeanCache.elementTreeMap = Maps.newHashMap();
        projectFileBeanCache.othersList = Maps.newHashMap();
        projectFileBeanCache.othersMap = Maps.newHashMap();
        projectFileBeanCache.othersHeardMap = Maps.newHashMap();
        projectFileBeanCache.billAmountUnits = Maps.newHashMap();
        projectFileBeanCache.billAmountUnitsWithPageId = Maps.newHashMap();
        projectFileBeanCache.townHourseWithPageId = Maps.newHashMap();
        projectFileBeanCache.paMap = Maps.newHashMap();
        projectFileBeanCache.paLinkMap = Maps.newHashMap();
        projectFileBeanCache.paSet = Sets.newHashSet();
        projectFileBeanCache.pasMap = Maps.newHashMap();
        TenderProjectPageIndex.PageDataMap pageDataMap = new TenderProjectPageIndex.PageDataMap();
        pageDataMap.pageDatas = Maps.newHashMap();
        projectFileBeanCache.pageDataMap = pageDataMap;
        projectFileBeanCache.subTotalRelationShipMap = Maps.newHashMap();
        projectFileBeanCache.subTotalRelationShipListMap = Maps.newHashMap();
        projectFileBeanCache.subTotalHeadingBillItemMap = Maps.newHashMap();
        projectFileBeanCache.subTotalBills = Sets.newHashSet();
        projectFileBeanCache.isPageHaveQTYAMOUNTForCon = Sets.newHashSet();
        projectFileBeanCache.pageSectionMap = Maps.newHashMap();
        projectFileBeanCache.billCollectionPageMap = Maps.newHashMap();
        projectFileBeanCache.tradeCodes = Lists.newArrayList();
        return projectFileBeanCache;
    }

    /**
     * Holder for a parsed quoted project: a list of Subprojects, each mapped to its elements, each
     * element mapped to its bill items, plus several maps keyed by Subproject that hold further
     * bill-item lists, adopt lists or Integer sets.
     */
    public static class ProjectFileBeanCache {
        public Project_Query project;
        public List<Subproject> subprojects;
        /**
         * Together with billItemMap this forms the lookup path from subproject to elements to bill
         * items. Both are HashMaps keyed by the domain objects themselves, so they find entries
         * through those types' equals and hashCode. A key whose hash-relevant fields change after
         * insertion can no longer be found.
         */
        public Map<Subproject, List<Quoted_Element4tbq>> elementMap;
        public Map<Quoted_Element4tbq, List<Quoted_Billitem4tbq>> billItemMap;
        /**
         * Keyed by an Integer rather than by an element object, unlike billItemMap.
         */
        public Map<Integer, List<Quoted_Billitem4tbq>> oldBillitemOthers;
        public boolean isAddendum = false;
        public Map<Subproject, List<Quoted_Billitem4tbq>> billItemChangeMap;
        public Map<Subproject, List<Quoted_Billitem4tbq>> billItemChangeTakeDataMap;
        public Map<Subproject, List<Quoted_Billitem4tbq>> billItemPTEMap;
        public Map<Subproject, List<Quoted_Adopt4tbq>> adoptChangeMap;
        /**
         * Being a Set, adding an equal Subproject twice keeps one entry.
         */
        public Set<Subproject> subprojectChangeSet;
        /**
         * Each Subproject maps to a Set of Integers, so an Integer added twice for one subproject
         * is stored once; the same holds for billItemDeleteMap.
         */
        public Map<Subproject, Set<Integer>> elementChangeMap;
        public Map<Subproject, Set<Integer>> billItemDeleteMap;
        /**
         * instance does not set it, so it reads 0 until assigned.
         */
        public int leftSize;
    }

    /**
     * Holder for a parsed tender file. It repeats every field of ProjectFileBeanCache and adds
     * page, element-tree and bill-item index maps, PDF render data and files, and an accuracy
     * value. It is a separate class, not a subclass, so one cannot be passed where the other is
     * expected.
     */
    public static class TenderFileBeanCache {
        public Project_Query project;
        public Integer projectId;
        /**
         * elementTree, colTypeMap, tenderProjectInfo and sourceFile are null after instanceTender
         * and must be assigned before use.
         */
        public TenderProjectPageIndex.ElementTree elementTree;
        public TenderProjectPageIndex.PageDataMap pageDataMap;
        public TenderProjectPageIndex.ColTypeMap colTypeMap;
        public TenderProjectInfo tenderProjectInfo;
        public File sourceFile;

        /**
         * Maps element objects to ElementTree nodes; like the other object-keyed maps, it depends
         * on Quoted_Element4tbq's equals and hashCode.
         */
        public Map<Quoted_Element4tbq, TenderProjectPageIndex.ElementTree> elementToElementTreeMap;
        public Map<Integer, List<TenderProjectPageIndex.ElementTree>> elementTreeMap;
        /**
         * One bill item object can map to several PageTreeData entries, hence the list value.
         */
        public Map<Quoted_Billitem4tbq, List<TenderProjectPageIndex.PageTreeData>> billItemToPageTreeDataTreeMap;
        /**
         * Each Integer key holds a list of Integer lists, so one key groups several separate
         * sequences.
         */
        public Map<Integer, List<List<Integer>>> continbillItemToPageTreeDataTreeMap; // 连续长清单
        public Map<Integer, Quoted_Billitem4tbq> billItemTreeDataTreeMap;
        //文件解析完后取数
        public List<Subproject> subprojects;
        public Map<Subproject, List<Quoted_Element4tbq>> elementMap;
        public Map<Quoted_Element4tbq, List<Quoted_Billitem4tbq>> billItemMap;
        public Map<Integer, List<Quoted_Billitem4tbq>> oldBillitemOthers; //key-element id; value-billItems
        // 新旧文件对比使用
        public boolean isAddendum = false;
        public Map<Subproject, List<Quoted_Billitem4tbq>> billItemChangeMap;
        public Map<Subproject, List<Quoted_Billitem4tbq>> billItemChangeTakeDataMap;
        public Map<Subproject, List<Quoted_Billitem4tbq>> billItemPTEMap;
        public Map<Subproject, List<Quoted_Adopt4tbq>> adoptChangeMap;
        public Set<Subproject> subprojectChangeSet;
        //add single project
        public Map<Subproject, Set<Integer>> elementChangeMap;
        public Map<Subproject, Set<Integer>> billItemDeleteMap;
        public Map<Integer, Quoted_Element4tbq> pageElementMap; // 页关联
        public Map<Integer, TenderProjectPageIndex.ElementTree> pageElementTreeMap;
        public List<TenderProjectPageIndex.PageTreeData> billItemPageTreeDatas;
        public List<TenderProjectPageIndex.ElementTree> expandcolumns;
        /**
         * String-keyed, unlike most index maps here, which use Integer keys.
         */
        public Map<String, List<Integer>> expandcolumnMap;
        public Map<Integer, JSONObject> pagefooterMap;
        public Map<Integer, List<Integer>> billExtendMap;
        public Map<Integer, List<Quoted_Billitem4tbq>> othersList; // 其他项第一次取浮动率对比时用
        public Map<Integer, Integer> othersHeardMap; // 其他项标题
        public Map<Integer, TenderProjectPageIndex.PageTreeData> othersMap; // 其他项
        /**
         * Primitive, so it is 0 unless a caller sets it.
         */
        public int leftSize;
        /**
         * Not created by instanceTender; it stays null until assigned.
         */
        public ImportTenderServiceImp.OthersCompareSource othersCompareSource;
        public List<Subproject> oldSubProjectList;
        public Map<Integer, String> reportAmountUnitsAreas;
        public Map<Integer, List<BillAmountUnits>> billAmountUnits;
        public Map<Integer, List<BillAmountUnits>> billAmountUnitsWithPageId;
        public Map<Integer, Integer> townHourseWithPageId;
        public Map<Integer, TenderProjectPageIndex.PageTreeData> paMap;
        public Map<Integer, Integer> paLinkMap;
        public Set<Integer> paSet;
        public Map<Integer, List<TenderProjectPageIndex.PageTreeData>> pasMap;
        public String dbFilePath; // 可采集文件存在db文件路径
        /**
         * pdfJsons, othersPDFRenderInfos, pdfSourceFile and othersPdfSourceFile all start null
         * after instanceTender.
         */
        public List<PDFRenderInfo> pdfJsons;
        public List<OthersPDFRenderInfo> othersPDFRenderInfos;
        public File pdfSourceFile;
        public File othersPdfSourceFile;
        public TenderAccuracy.Accuracy accuracy;
        public Map<Integer, Integer> subTotalRelationShipMap;
        public Map<Integer, List<Integer>> subTotalRelationShipListMap;
        public Map<Integer, Integer> subTotalHeadingBillItemMap;
        public Set<Integer> subTotalBills;
        public Set<Integer> isPageHaveQTYAMOUNTForCon;
        /**
         * Two-level index: each outer Integer key gives an inner map whose Integer keys each hold
         * a set of Integers. Inner maps and sets are not pre-created, so code must create them
         * before adding.
         */
        public Map<Integer, Map<Integer, Set<Integer>>> pageSectionMap;
        public Map<Integer, Integer> billCollectionPageMap;
        /**
         * Defaults to false in both holders that declare it, and neither factory changes it.
         */
        public boolean importBqs = false;
    }

    /**
     * Holder for evaluation data. It uses Project and Billitem where the tender holder uses
     * Project_Query and Quoted_Billitem4tbq, keeps bill items as one flat list, and adds round,
     * row, detail-table and trade-code fields.
     */
    public static class EvaluationFileBeanCache {
        public Project project;
        public Integer projectId;
        public List<BillItemStaticInfo.BillStaticData> billStaticDatas;
        public TenderProjectPageIndex.ElementTree elementTree;
        /**
         * mutiRoundsId and maxRowId are ints that start at 0, since the factory does not set them.
         */
        public int mutiRoundsId;
        public TenderProjectPageIndex.PageDataMap pageDataMap;
        /**
         * A Guava Table indexed by two Integers; instanceEvaluation leaves it and
         * allPageTreeDataMap null.
         */
        public Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap;
        public Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap;
        /**
         * Created at field declaration, so, unlike the other collections, it is a non-null empty
         * HashBasedTable even when the holder is built with new instead of instanceEvaluation.
         */
        public Table<Integer, String, UserDetailRowData> detailTreeTable = HashBasedTable.create();
        public List<BillItemLog> others;
        public int maxRowId;
        public TenderProjectPageIndex.ColTypeMap colTypeMap;
        public EvaluationProjectInfo tenderProjectInfo;

        /**
         * Still keyed by Quoted_Element4tbq, the type the tender holder uses, while the bill-item
         * maps below use Billitem.
         */
        public Map<Quoted_Element4tbq, TenderProjectPageIndex.ElementTree> elementToElementTreeMap;
        public Map<Integer, List<TenderProjectPageIndex.ElementTree>> elementTreeMap;
        /**
         * Billitem-keyed, so lookups depend on Billitem's equals and hashCode.
         */
        public Map<Billitem, List<TenderProjectPageIndex.PageTreeData>> billItemToPageTreeDataTreeMap;
        public Map<Integer, List<List<Integer>>> continbillItemToPageTreeDataTreeMap; // 连续长清单
        public Map<Integer, Billitem> billItemTreeDataTreeMap;
        //文件解析完后取数
        public List<Billitem> billItems;
        public Map<Integer, List<Billitem>> oldBillitemOthers; //key-element id; value-billItems
        // 新旧文件对比使用
        public boolean isAddendum = false;
        public Map<Integer, TenderProjectPageIndex.ElementTree> pageElementTreeMap;
        public List<TenderProjectPageIndex.PageTreeData> billItemPageTreeDatas;
        public List<TenderProjectPageIndex.ElementTree> expandcolumns;
        public Map<String, List<Integer>> expandcolumnMap;
        public Map<Integer, JSONObject> pagefooterMap;
        public Map<Integer, List<Integer>> billExtendMap;
        public Map<Integer, List<Billitem>> othersList; // 其他项第一次取浮动率对比时用
        public Map<Integer, Integer> othersHeardMap; // 其他项标题
        public Map<Integer, TenderProjectPageIndex.PageTreeData> othersMap; // 其他项
        public int leftSize;
        public ImportTenderServiceImp.OthersCompareSource othersCompareSource;
        public Map<Integer, String> reportAmountUnitsAreas;
        public Map<Integer, List<BillAmountUnits>> billAmountUnits;
        public Map<Integer, List<BillAmountUnits>> billAmountUnitsWithPageId;
        public Map<Integer, Integer> townHourseWithPageId;
        public Map<Integer, TenderProjectPageIndex.PageTreeData> paMap;
        public Map<Integer, Integer> paLinkMap;
        public Set<Integer> paSet;
        public Map<Integer, List<TenderProjectPageIndex.PageTreeData>> pasMap;
        public EvaluationAccuracy accuracy;
        public Map<Integer, Integer> subTotalRelationShipMap;
        public Map<Integer, List<Integer>> subTotalRelationShipListMap;
        public Map<Integer, Integer> subTotalHeadingBillItemMap;
        public Set<Integer> subTotalBills;
        public Set<Integer> isPageHaveQTYAMOUNTForCon;
        public Map<Integer, Map<Integer, Set<Integer>>> pageSectionMap;
        public Map<Integer, Integer> billCollectionPageMap;
        public boolean importBqs = false;
        /**
         * Created empty by instanceEvaluation; the other two holders have no such field.
         */
        public List<TradeCodeDto> tradeCodes;

    }
}
