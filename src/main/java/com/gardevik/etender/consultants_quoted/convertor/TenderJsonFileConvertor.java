/*
 * Streams a tender project JSON file with fastjson's JSONReader and fills a
 * ProjectFileUtil.TenderFileBeanCache with the element and page tree, column headers, page rows,
 * bill item records, town house rows, PDF fill-cell layouts and number accuracy settings.
 * doConvert opens the reader. parseTenderJsonFile reads the header and, if the import service
 * accepts the file, hands the content array to parseProjectData, which passes each section to its
 * own parse method. All parse methods share one reader cursor, so each must consume exactly its
 * own JSON value and skip unknown keys with readObject. After the page rows are read, a chain of
 * steps builds bill items, clones extension-column pages, inserts summary rows and links rows
 * across pages through ids kept in the cache.
 */
package com.gardevik.etender.consultants_quoted.convertor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.common.util.ProjectFileUtil.TenderFileBeanCache;
import com.gardevik.etender.consultants_quoted.service.i.ImportTenderService;
import com.gardevik.etender.consultants_quoted.version.VersionCompatibilityService;
import com.gardevik.etender.consultants_quoted.version.VersionCompatibilityService.SoftVersionLog;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Element4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.TenderAccuracy;
import com.gardevik.etender.domain.TenderFileConvertTask;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColTypeMap;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColTypeSource;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.GroupHeader;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageData;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageDataMap;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageSection;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.BillAmountUnits;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.dto.OthersPDFRenderInfo;
import com.gardevik.etender.dto.PDFRenderInfo;
import com.gardevik.etender.dto.ReportAmountUnitsArea;
import com.gardevik.etender.dto.TenderProjectInfo;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AtomicDouble;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Each doConvert call overwrites the reader and tenderProjectInfo fields, so two conversions
 * running on one instance would share them.
 */
public class TenderJsonFileConvertor {


    /**
     * The JSON file to read. doConvert throws FileNotFoundException when it is null, and
     * parseProjectData stores it as cache.sourceFile.
     */
    private final File rootFile;

    /**
     * Streaming cursor used by every parse method. It is created in doConvert and closed there in
     * finally, so it is null before doConvert and closed after it.
     */
    private JSONReader reader;

    /**
     * Header values read from the file. parsePages also reads this field directly when it calls
     * parsePageHeader.
     */
    public TenderProjectInfo  tenderProjectInfo ;

    /**
     * Decides in parseTenderJsonFile whether the content section is imported, through checkVersion
     * and hasUpload.
     */
    private final ImportTenderService importTenderService;

    /**
     * Receives a status code for the conversion task when the content section is rejected.
     */
    private final TaskService taskService;

    private static final String ITEMID="itemid";
    private static final String ITEMPID="itempid";
    private static final String REPORTTYPE="reporttype";
    private static final String BILLELEMENTID="billelementid";
    public static final String DESCRIPTION="description";
    public static final String  EXPANDCOLUMNID="expandcolumnid";
    private static final String CHILDREN="children";
    private static final String PAGES="pages";
    private static final String FILLCELLS="fillcells";
    private static final String PAGETYPE="pagetype";
    private static final String RECNO="recno";
    private static final String PAGEKIND="pagekind";
    private static final String PAGEID="pageid";
    private static final String REPORTITEMTYPE="reportitemtype";
    public static final String EXPANDCOLUMNS="expandcolumns";
    /**
     * Key of the private rate type inside one expand column entry; rows use the lower-case
     * ratetype key instead.
     */
    public static final String PRIVATE_RATE_TYPE="RateType";
    public static final String BILLITEMID="billitemid";
    public static final String BILLITEMPID="billitempid";
    private static final String RATETYPE="ratetype";
    public static final String REMARK="remark";
    public static final String RATE="rate";
    public static final String DIFFERENCE="difference";
    public static final String PERCENT="%";
    public static final String SN="sn";
    private static final String BQCODE="bqcode";
    private static final String TRADE="trade";
    public static final String UNIT="unit";
    private static final String FLAG="flag";
    private static final String CHANGEFLAG="changeflag";
    private static final String ISADDENDUM="isaddendum";
    public static final String LINKPAGE="linkpage";
    public static final String QTY="qty";
    public static final String AMOUNT="amount";
    private static final String LINKPAGEID="linkpageid";
    public static final String ITEMBREAKDOWN="itembreakdown";
    public static final String ADDCONTINUEFLAG="addcontinueflag";
    private static final String HEADER="header";
    private static final String CONTENT="content";
    private static final String ELEMENTTREE="pagetree";
    private static final String TOWNHOUSE="townhouse";
    private static final String BILLAMOUNTUNITS="billamountunits";
    private static final String REPORTAMOUNTUNITSAREA="reportamountunitsarea";
    private static final String PAGEFILLCELL="pagefillcell";
    private static final String OHTERSPDFINFO="otherspages";
    private static final String PAGECATEGORYINFO="pagecategoryinfo";
    private static final String ISPREAMBLE="ispreamble";
    private static final String BILLITEMMODE="billitemmode";

    private static final String VERSION="version";
    private static final String SOFTVERSION="tbqcversion";
    private static final String PROJECTGUID="projectguid";
    private static final String GUID="guid";
    private static final String TYPE="type";
    private static final String NAME="name";
    private static final String PROJECTNAME="projectname";
    private static final String USER="user";

    private static final String PAGEHEADER="pageheader";

    private static final String PAGENO="pageno";

    private static final String PAGEFOOTER="pagefooter";

    private static final String PDFPAGENO="pdfpageno";

    private static final String PAGEITEM="pageitem";

    private static final String ITEMTYPE="itemtype";

    private static final String ITEMTYPENAME="itemtypename";

    private static final String NEEDFILL="needfill";

    public static final String VALUE="value";

    private static final String COLNUM="colnum";

    private static final String ROWNUM="rownum";

    private static final String MERGEID="mergeid";

    private static final String VISIBLE="visible";

    public static final String MARKUPRATE="markuprate";

    private static final String DATETIME="datetime";

    private static final String ID="id";

    private static final String BILL_ID="billid";

    private static final String BE_EXPAND_COLUMN_ID="beexpandcolumnid";

    private static final String UNITS_EXPR="unitsexpr";

    private static final String UNITS="units";

    private static final String USED="used";

    private static final String FLOATFORMAT="floatformat";

    private static final String BILLITEM_MKUPRATE="BillItem_MkUpRate"; // 费率 花括号
    private static final String BILLITEM_QTY="BillItem_Qty"; // 工程量 花括号
    private static final String BILLITEM_AMOUNT="BillItem_Amount"; //合价 花括号
    private static final String QTYEXPAND="QtyExpand"; // 单位数据^工程量 花括号

    /**
     * Field names inside each accuracy block read by parseAccuracyByKey.
     */
    private static final String DISPLAYDECIMAL="DisplayDecimal";

    private static final String FORMULAMODE="FormulaMode";

    /**
     * Coordinate keys shared by fill cells, headings and data areas; fill cells read them as
     * integers, the others as floats.
     */
    private static final String COORD_X="coord_X";
    private static final String COORD_Y="coord_Y";
    private static final String COORD_W="coord_W";
    private static final String COORD_H="coord_H";

    private static final String PADDING_BOTTOM="padding_bottom";
    private static final String PADDING_LEFT="padding_left";
    private static final String PADDING_RIGHT="padding_right";
    private static final String PADDING_TOP="padding_top";

    private static final String SECTIONEXPANDCOLS="sectionexpandcols";

    /**
     * Only stores collaborators; the reader is opened later by doConvert.
     */
    public TenderJsonFileConvertor(File rootFile, ImportTenderService importTenderService, TaskService taskService){
        this.rootFile=rootFile;
        this.importTenderService = importTenderService;
        this.taskService = taskService;
    }

    /**
     * Entry point that builds a single-use convertor and runs one conversion; parse failures reach
     * the caller wrapped in RuntimeException.
     */
    public static ProjectFileUtil.TenderFileBeanCache doConvert(User user,File rootFile,ImportTenderService importTenderService, TenderFileConvertTask bean,TaskService taskService) throws Exception {
        return new TenderJsonFileConvertor(rootFile,importTenderService,taskService).doConvert(user,bean);
    }

    /**
     * The top level must be an array of objects. Within each object, header fills
     * tenderProjectInfo, and content is imported only after both service checks pass. The checks
     * see tenderProjectInfo as it has been filled so far, so a header must come before the content
     * it governs. Rejected content is skipped with readObject so the cursor stays aligned. The
     * task status is set to 4 when hasUpload reports true and to 6 when checkVersion fails.
     */
    public void parseTenderJsonFile(TenderProjectInfo  tenderProjectInfo,ProjectFileUtil.TenderFileBeanCache cache, TenderFileConvertTask bean){
        String key=null;
        reader.startArray();
        while(reader.hasNext()){
            reader.startObject();
            while (reader.hasNext()) {
                key = reader.readString();
                switch (key) {
                    case HEADER:
                        parseHeaderInfo(tenderProjectInfo);
                        break;
                    case CONTENT:
                        if( importTenderService.checkVersion(tenderProjectInfo) ){//验证是否符合条件
                            if(!importTenderService.hasUpload(tenderProjectInfo)){//判断是否上传过
                                parseProjectData(cache,tenderProjectInfo);
                            }else{//已经上传过源文件错误
                                taskService.setTaskStatus(bean, 4);
                                reader.readObject();
                            }
                        }else{
                            taskService.setTaskStatus(bean, 6);
                            reader.readObject();
                        }

                        break;
                    default:
                        // Unknown top-level keys are skipped as a whole value, so the next
                        // readString lands on a key.
                        reader.readObject();
                        break;
                }
            }
            reader.endObject();
        }
        reader.endArray();

    }


    /**
     * Copies known header fields into tenderProjectInfo. type is read as an integer and the other
     * known fields as strings; any other key's value is skipped.
     */
    private void parseHeaderInfo(TenderProjectInfo  tenderProjectInfo){
        reader.startObject();
        while (reader.hasNext()) {
            String key=reader.readString();
            switch (key) {
                case VERSION:
                    tenderProjectInfo.version = reader.readString();
                    break;
                case SOFTVERSION:
                    tenderProjectInfo.softVersion = reader.readString();
                    break;
                case PROJECTGUID:
                    tenderProjectInfo.projectguid = reader.readString();
                    break;
                case GUID:
                    tenderProjectInfo.guid = reader.readString();
                    break;
                case PROJECTNAME:
                    tenderProjectInfo.name = reader.readString();
                    break;
                case TYPE:
                    tenderProjectInfo.type = reader.readInteger();
                    break;
                case USER:
                    tenderProjectInfo.userInfo = reader.readString();
                    break;
                case DATETIME:
                    tenderProjectInfo.datetime = reader.readString();
                    break;
                default:
                    reader.readObject();
                    break;
            }
        }
        reader.endObject();

    }

    /**
     * Walks the content array and sends each keyed section to its parser. Sections depend on one
     * another through the cache in file order. parsePages looks up cache.billAmountUnits, so
     * townhouse must come before pagetree. pageitem needs the PageData entries and the element
     * tree built from pagetree. The summary rows built after pageitem use the report descriptions
     * read from townhouse.
     */
    private void parseProjectData(ProjectFileUtil.TenderFileBeanCache cache,TenderProjectInfo tenderProjectInfo){
        String key=null;
        reader.startArray();
        while(reader.hasNext()){
            reader.startObject();
            while (reader.hasNext()) {
                key = reader.readString();
                switch (key) {
                    case ELEMENTTREE:
                        parsePageTree(cache,tenderProjectInfo);
                        break;
                    case TOWNHOUSE:
                        parseTownHouse(cache,tenderProjectInfo);
                        break;
                    case PAGEFILLCELL:
                        parsePDFReport(cache,tenderProjectInfo);
                        break;
                    case OHTERSPDFINFO:
                        parseOthersPDFReport(cache, tenderProjectInfo);
                        break;
                    case PAGEITEM:
                        parsePageData(cache, tenderProjectInfo);
                        break;
                    case FLOATFORMAT:
                        parseAccuracy(cache, tenderProjectInfo);
                        break;
                    default:
                        reader.readObject();

                }
            }
            reader.endObject();
        }
        reader.endArray();
        // Set only after the whole content array has been read.
        cache.sourceFile = rootFile;
    }

    /**
     * Holds one page header's parsed cells until the page object is fully read, because
     * convertColTyle also needs the page type, which may come after the pageheader key.
     */
    private class PageHeaderCache{
        public List<ColTypeSource> colTypeSourceList;
        /**
         * Cells grouped by mergeid; cells with mergeid -1 are left out.
         */
        public Map<Integer, List<ColTypeSource>> mergs;
        public TenderProjectPageIndex.ColType colType;
        /**
         * Largest rownum seen; zero selects single-row header handling in convertColTyle.
         */
        public int maxRowNum;

    }

    /**
     * Reads the pageheader array into ColTypeSource cells and registers an empty ColType for the
     * page in cache.colTypeMap under child.id, so itemid must come before pageheader in the page
     * object. convertColTyle fills the ColType later. Each cell joins the list before its keys are
     * read. Its section entries are merged into cache.pageSectionMap once the cell object is
     * complete.
     */
    private PageHeaderCache parsePageHeader(ProjectFileUtil.TenderFileBeanCache cache,TenderProjectInfo tenderProjectInfo,ElementTree child){
        PageHeaderCache result=new PageHeaderCache();
        TenderProjectPageIndex.ColType colType=new TenderProjectPageIndex.ColType();
        result.colType=colType;
        List<TenderProjectPageIndex.ColTypeSource> colTypeSourceList= Lists.newArrayList();
        result.colTypeSourceList=colTypeSourceList;
        cache.colTypeMap.pageDatas.put(String.valueOf(child.id),colType);
        TenderProjectPageIndex.ColTypeSource colTypeSource=null;
        String key=null;
        reader.startArray();
        Map<Integer,List<ColTypeSource>> mergs= Maps.newHashMap();
        result.mergs=mergs;
        int maxRowNum=0;
        while(reader.hasNext()){
            colTypeSource=new ColTypeSource();
            colTypeSourceList.add(colTypeSource);
            reader.startObject();
            while ((reader.hasNext())) {
                key = reader.readString();
                switch (key) {
                    case ITEMID:
                        colTypeSource.itemid=reader.readInteger();
                        break;
                    case NAME:
                        colTypeSource.name=reader.readString();
                        break;
                    case VALUE:
                        colTypeSource.value=reader.readString();
                        break;
                    case COLNUM:
                        colTypeSource.colnum=reader.readInteger();
                        break;
                    case ROWNUM:
                        colTypeSource.rownum=reader.readInteger();
                        // Tracks the deepest header row; when only row 0 is present it stays 0.
                        maxRowNum=colTypeSource.rownum > maxRowNum?colTypeSource.rownum:maxRowNum;
                        break;
                    case MERGEID:
                        colTypeSource.mergeid=reader.readInteger();
                        // mergeid -1 means the cell takes part in no merge. Other cells sharing an
                        // id form one group: for example, cells with mergeid 5 at colnum 3 and 4
                        // both land in mergs[5].
                        if(colTypeSource.mergeid!=-1){
                            List<ColTypeSource> mergIds=mergs.get(colTypeSource.mergeid);
                            if(mergIds==null){
                                mergIds=Lists.newArrayList();
                                mergs.put(colTypeSource.mergeid,mergIds);
                            }
                            mergIds.add(colTypeSource);
                        }
                        break;
                    case VISIBLE:
                        colTypeSource.visible= reader.readObject(Boolean.class);
                        break;
                    case EXPANDCOLUMNID:
                        colTypeSource.expandcolumnid=reader.readInteger();
                        break;
                    case SECTIONEXPANDCOLS:
                        // Fills colTypeSource.pageSectionList from the nested sectionexpandcols
                        // array.
                        parseFinalSection(cache, child, colTypeSource);
                        break;
                    default:
                        reader.readObject();
                }

            }
            // Runs after all keys of the cell are read, because it needs both expandcolumnid and
            // the section list whatever order the keys come in.
            dealFinalSection(colTypeSource, cache);
            reader.endObject();
        }
        reader.endArray();
        result.maxRowNum=maxRowNum;
        return result;
    }

    /**
     * Records, for each bill id, which section expand columns each header expand column maps to:
     * cache.pageSectionMap[billid][header expandcolumnid] collects the sections' expandcolumnid
     * values. For example, a header cell with expandcolumnid 11 and sections (40, 21) and (40, -1)
     * yields pageSectionMap[40] = {11 -> {21, -1}}. The sets drop repeats across pages.
     * dealFinalSummarySectionRelationship reads this map later.
     */
    private void dealFinalSection(TenderProjectPageIndex.ColTypeSource colTypeSource, ProjectFileUtil.TenderFileBeanCache cache){
        if(colTypeSource.pageSectionList != null) {
            int expandcolumnid = colTypeSource.expandcolumnid;
            colTypeSource.pageSectionList.forEach(pageSection -> {
                Map<Integer, Set<Integer>> subPageSectionMap = cache.pageSectionMap.get(pageSection.billid);
                if(subPageSectionMap == null) {
                    subPageSectionMap = Maps.newHashMap();
                    cache.pageSectionMap.put(pageSection.billid, subPageSectionMap);
                }
                Set<Integer> expandcolumnidList = subPageSectionMap.get(expandcolumnid);
                if(expandcolumnidList == null) {
                    expandcolumnidList = Sets.newHashSet();
                    subPageSectionMap.put(expandcolumnid, expandcolumnidList);
                }
                expandcolumnidList.add(pageSection.expandcolumnid);
            });
        }
    }

    /**
     * Reads billid and expandcolumnid pairs. An entry missing either value, or holding 0, is
     * dropped. The list on the cell is created only when at least one pair survives, so
     * dealFinalSection sees null for a cell without valid sections.
     */
    private void parseFinalSection(ProjectFileUtil.TenderFileBeanCache cache, ElementTree child, ColTypeSource colTypeSource){
        reader.startArray();
        String key = null;
        while (reader.hasNext()) {
            reader.startObject();
            int billid = 0, expandcolumnid = 0;
            while (reader.hasNext()) {
                key = reader.readString();
                switch (key) {
                    case BILL_ID:
                        billid = reader.readInteger();
                        break;
                    case EXPANDCOLUMNID:
                        expandcolumnid = reader.readInteger();
                        break;
                    default:
                        reader.readObject();
                }
            }
            if(billid != 0 && expandcolumnid != 0) {
                if(colTypeSource.pageSectionList == null) {
                    colTypeSource.pageSectionList = Lists.newArrayList();
                }
                colTypeSource.pageSectionList.add(new PageSection(billid, expandcolumnid));
            }
            reader.endObject();
        }
        reader.endArray();
    }






    /**
     * Turns the raw header cells of one page into ColType column names, model keys, item ids,
     * group headers and extend-column ids, then appends a trailing Remarks/remark column. It takes
     * two passes: the first settles isQtyVisible and forces rate and qty columns visible on
     * provisional pages, and the second builds the header from the visible cells. An empty cell
     * list leaves the ColType untouched. Any exception is printed and swallowed, leaving the
     * ColType as far as it got.
     */
    private void convertColTyle(TenderProjectPageIndex.ColType colType, List<TenderProjectPageIndex.ColTypeSource> colTypeSourceList, int maxRowNum, Map<Integer,
            List<TenderProjectPageIndex.ColTypeSource>> mergs, int pageType){

        try {
            if(colTypeSourceList.size()>0){
                AtomicBoolean isQtyVisible = new AtomicBoolean(true);
                colTypeSourceList.forEach(colTypeSource -> {
                    // isQtyVisible is decided before the provisional override below, so on a
                    // provisional page a hidden qty column is shown yet still stops multi-column
                    // group headers in dealTwoHeader. This name match is case-sensitive, unlike
                    // the two checks that follow.
                    if(colTypeSource.name.indexOf("qty") > -1 && !colTypeSource.visible) {
                        isQtyVisible.set(false);
                    }
                    //假如是临时计价库，单价字段要显示出来
                    if (!colTypeSource.visible && PageTypeConvertor.isProvisional(pageType) && colTypeSource.name.toLowerCase().contains("rate")) {
                        colTypeSource.visible = true;
                    }
                    //假如是临时计价库，数量字段要显示出来
                    if (!colTypeSource.visible && PageTypeConvertor.isProvisional(pageType) && colTypeSource.name.toLowerCase().contains("qty")) {
                        colTypeSource.visible = true;
                    }
                });
                colTypeSourceList.forEach(colTypeSource -> {

                    if(colTypeSource.visible){
                        // A single cell on row 1 or deeper makes the whole page use two-row
                        // handling; otherwise every visible cell becomes a plain column.
                        if(maxRowNum>0){
                            //合并币 and qty
                            dealTwoHeader(isQtyVisible, colTypeSource, colType, mergs);
                        }else{
                            //处理单行标题
                            dealOneHeader(colTypeSource, colType);
                        }
                        // Columns bound to an expand column are remembered by name. For example, a
                        // visible column named qty_2 with expandcolumnid 11 gives extendCols
                        // {qty_2: 11}. dealTownHourse and dealFinalSummarySectionRelationship read
                        // these ids back.
                        if(colTypeSource.expandcolumnid != 0) {
                            if(colType.extendCols == null) {
                                colType.extendCols = Maps.newHashMap();
                            }
                            colType.extendCols.put(colTypeSource.name, colTypeSource.expandcolumnid);
                        }
                    }
                });

                // Added after all header columns, so remark ends up after every header column.
                colType.colNames.add("Remarks");
                colType.colModel.add("remark");

            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Handles one visible cell of a two-row header. Row-0 cells become GroupHeader entries, and
     * row-1 cells become the actual columns and name the group that starts at their column. Rows
     * other than 0 and 1 add nothing, and neither do row-0 cells already absorbed into a group.
     */
    private void dealTwoHeader(AtomicBoolean isQtyVisible, ColTypeSource colTypeSource, ColType colType, Map<Integer,
            List<TenderProjectPageIndex.ColTypeSource>> mergs) {
        if(colTypeSource.rownum==0&&!colTypeSource.isMerged){
            List<ColTypeSource> mergIds=mergs.get(colTypeSource.mergeid);
            // A merge group of several cells becomes one spanning header only while no qty column
            // is hidden; otherwise each row-0 cell gets its own single-column header in the else
            // branch.
            if(mergIds!=null&&mergIds.size()>1 && isQtyVisible.get()){//用户指定存在两行标题合并成了group
                AtomicBoolean isRowMerg=new AtomicBoolean(true);
                AtomicInteger cloNum=new AtomicInteger(0);

                List<ColTypeSource> rows= Lists.newArrayList();

                // Collects the group's row-0 cells and marks them merged so that their own turn in
                // convertColTyle adds nothing; cloNum ends at the colnum of the last row-0 cell
                // visited. A row-1 cell at that colnum, checked in list order, means a vertical
                // merge, so no spanning header is made. Example: group {row 0 col 3, row 0 col 4}
                // gives a header starting at col 3 spanning 2 columns; group {row 0 col 3, row 1
                // col 3} gives none.
                mergIds.forEach(mergValue1 ->{
                        if (mergValue1.rownum== 0) {
                            mergValue1.isMerged=true;
                            rows.add(mergValue1);
                            cloNum.set(mergValue1.colnum);
                        }else if (mergValue1.rownum==1) {
                            if (mergValue1.colnum==cloNum.get()) {
                                isRowMerg.set(false);
                            }
                        }
                });
                if (isRowMerg.get()) {//处理标题多行的情况保留group 数量  单价字段不隐藏
                    if (colType.groupHeaders == null) {
                        colType.groupHeaders = Lists.newArrayList();
                    }
                    GroupHeader groupHeader = new GroupHeader();
                    // The first collected row-0 cell supplies the start column, title and mergeid;
                    // the width is the number of row-0 cells in the group.
                    groupHeader.startColumnNum = rows.get(0).colnum;
                    groupHeader.name = rows.get(0).value;
                    groupHeader.mergeid = rows.get(0).mergeid;
                    colType.groupHeaders.add(groupHeader);
                    groupHeader.numberOfColumns=rows.size();
                }
            }else{
                GroupHeader groupHeader=null;
                if(colType.groupHeaders==null){
                    colType.groupHeaders= Lists.newArrayList();
                }
                groupHeader=new GroupHeader();
                groupHeader.startColumnNum=colTypeSource.colnum;
                groupHeader.numberOfColumns=1;
                // With qty hidden and a multi-cell group, the title is the last non-empty value
                // among the group's cells: for example, values "", "Amount", "" give Amount, and
                // if all are empty the name stays unset. Otherwise the cell's own value is used.
                if (!CollectionUtils.isEmpty(mergIds) && mergIds.size() > 1 && !isQtyVisible.get()) {
                    for(ColTypeSource mergValue: mergIds) {
                        //合并币 & qty, 并且gorup header名字不为空
                        if (!Objects.equal(mergValue.value, "")) {
                            groupHeader.name = mergValue.value;
                        }
                    }
                } else {
                    groupHeader.name = colTypeSource.value;
                }

                groupHeader.mergeid=colTypeSource.mergeid;
                colType.groupHeaders.add(groupHeader);
            }
        }else if(colTypeSource.rownum==1){
            // The three collections are created together, so checking colNames alone covers
            // colModel and colItemIds.
            if(colType.colNames==null){
                colType.colNames= Lists.newArrayList();
                colType.colModel= Lists.newArrayList();
                colType.colItemIds=Maps.newHashMap();
            }
            colType.colNames.add(colTypeSource.value);
            colType.colModel.add(colTypeSource.name);
            colType.colItemIds.put(colTypeSource.name, colTypeSource.itemid);
            // Gives the first group header whose start column equals this cell's colnum its column
            // key; for example, a header at col 3 takes startColumnName from the row-1 cell at col
            // 3. Only headers created by earlier cells are linked.
            if(colType.groupHeaders!=null){
                Optional<GroupHeader> groupHeader = colType.groupHeaders.stream().filter(gh->gh.startColumnNum==colTypeSource.colnum).findFirst();
                if (groupHeader.isPresent()) {
                    groupHeader.get().startColumnName = colTypeSource.name;
                }
            }
        }
    }

    /**
     * Appends one visible cell as a column. A repeated name overwrites the earlier item id in
     * colItemIds, while both entries stay in colNames and colModel.
     */
    private void dealOneHeader(ColTypeSource colTypeSource, ColType colType){
        if(colType.colNames==null){
            colType.colNames= Lists.newArrayList();
            colType.colModel= Lists.newArrayList();
            colType.colItemIds=Maps.newHashMap();
        }
        colType.colNames.add(colTypeSource.value);
        colType.colModel.add(colTypeSource.name);
        colType.colItemIds.put(colTypeSource.name,colTypeSource.itemid);
    } 

    /**
     * Reads the pageitem array into PageTreeData rows, appends each row to its page's PageData and
     * then runs the follow-up steps. Rows whose pageid has no PageData from the page tree are
     * dropped, so pagetree must be parsed first. The order of the follow-up calls matters.
     * dealBillItem fills the bill item and PA maps, and dealExtendColumns groups extension pages
     * by source page. dealElementTreePageId then clones pages and links rows using both.
     */
    private void parsePageData(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo tenderProjectInfo){
        PageDataMap pageDataMap=cache.pageDataMap;
        String key=null;
        PageTreeData pageTreeData=null, pPageTreeData=null;
        PageData pageData=null;
        reader.startArray();
        while (reader.hasNext()) {
            reader.startObject();
            pageTreeData=new PageTreeData();
            pageTreeData.rowData=Maps.newHashMap();
            while (reader.hasNext()){
                key=reader.readString();
                switch (key) {
                    case ITEMID:
                        pageTreeData.id=reader.readInteger();
                        break;
                    case RECNO:
                        pageTreeData.recno=reader.readInteger();
                        break;
                    case REPORTITEMTYPE:
                        pageTreeData.reportitemtype=reader.readInteger();
                        // Rows with reportitemtype 3 to 10 or 16 are queued for dealBillItem. The
                        // row is queued as soon as this key is read, and keys that follow still
                        // land on the same object.
                        if((pageTreeData.reportitemtype >= 3
                                && pageTreeData.reportitemtype <= 10)
                                || pageTreeData.reportitemtype == 16) {
                            cache.billItemPageTreeDatas.add(pageTreeData);
                        }
                        break;
                    case DESCRIPTION:
                        // A description is either plain text or an array of objects. For an array,
                        // the first object's description becomes the row text and the raw array is
                        // kept in rowData, where dealLinkpage and copyExtendColumns later index it
                        // per linked page.
                        Object descriptyion = reader.readObject();
                        if (descriptyion instanceof String) {
                            pageTreeData.description = (String) descriptyion;
                        } else {
                            String descriptionValue = ((JSONObject) ((JSONArray) descriptyion).get(0)).getString(DESCRIPTION);
                            pageTreeData.description = descriptionValue;
                            pageTreeData.rowData.put(key, descriptyion);
                        }
                        break;
                    case PAGEID:
                        pageTreeData.pageId=reader.readInteger();
                        // Copies the page's type into rowData when the page is known from the page
                        // tree; for an unknown page, pagetype stays unset.
                        ElementTree eleTree = cache.pageElementTreeMap.get(pageTreeData.pageId);
                        if(eleTree != null) {
                            pageTreeData.rowData.put(PAGETYPE, eleTree.pageType);
                        }
                        break;
                    case EXPANDCOLUMNS:
                        parseExpandColumns(pageTreeData);
                        break;
                    case ISPREAMBLE:
                        pageTreeData.ispreamble=(Boolean) reader.readObject();
                        break;
                    default:
                        // Unrecognised keys keep their raw parsed value, such as billitemid, flag,
                        // ratetype, linkpage, qty and amount, which later steps read from rowData
                        // by key.
                        pageTreeData.rowData.put(key,reader.readObject());

                }
            }
            reader.endObject();
            // pPageTreeData is assigned the current row just before use, so a row with
            // reportitemtype 14 gets its own pageId as linkBFId.
            if(pageTreeData!=null){
                pPageTreeData=pageTreeData;
                String pageId = String.valueOf(pageTreeData.pageId);
                if (pageDataMap.pageDatas.containsKey(pageId)) {
                    pageData = pageDataMap.pageDatas.get(pageId);
                    //处理链接分项现在工程量和单价显示的合并值
                    if (pageTreeData.reportitemtype == 14) {
                        pageTreeData.linkBFId = pPageTreeData.pageId;
                    }
                    pageData.pageDatas.add(pageTreeData);
                }
            }
        }
        reader.endArray();
        dealBillItem(cache);
        dealExtendColumns(cache);
        dealElementTreePageId(cache, cache.elementTree);
    }

    /**
     * Creates the empty row list for one page, keyed by the page id as text. parsePageData appends
     * rows to it, and copyExtendColumns may later replace it with a clone.
     */
    private void initPageData(ProjectFileUtil.TenderFileBeanCache cache, int pageId) {
        PageDataMap pageDataMap=cache.pageDataMap;
        PageData pageData =new PageData();
        pageData.pageId = pageId;
        //处理扩展链接原数据
        pageData.pageDatas = Lists.newArrayList();
        pageData.elementTreeId = pageId;
        pageDataMap.pageDatas.put(String.valueOf(pageId), pageData);
    }

    /**
     * Runs four ordered passes over the element tree. First, each group node gets a page id and
     * the root gets the first page found. Second, addendum flags are propagated. Third, every page
     * gets its collection row, town house rows and extension clones, with row ids taken from a
     * counter starting at 10000000, so the first is 10000001. Last, rows are linked across pages.
     * That last pass looks for the rows the third pass added, so the order cannot be swapped.
     */
    private void dealElementTreePageId(ProjectFileUtil.TenderFileBeanCache cache, ElementTree elementTree) {
        //处理扩展pageId
        AtomicInteger index = new AtomicInteger(10000000);
        AtomicInteger pageId = new AtomicInteger(0);
        AtomicInteger rootPageId = new AtomicInteger(0);
        loopElementTreePage(elementTree, pageId, rootPageId);
        //单独设置项目pageId
        loopElementTreeAdd(elementTree);
        // The root takes the first page met in depth-first order, not the value returned for its
        // children.
        elementTree.pageId = rootPageId.get();
        //处理是否扩展数据，以及记录扩展数据为自己的ids
        loopElementTreePageWithExtend(index, cache, elementTree);
        //处理关联报表关系
        loopElementTreePage(cache, elementTree, null);
    }

   /**
    * Returns whether a node counts as addendum: a page answers with its own flag, and a group
    * becomes addendum when any child does. Every child of a node accepted by
    * TenderProjectPageIndex.isSummary is marked addendum, but only after that child's own subtree
    * was visited, so the mark is not pushed further down.
    */
   private boolean loopElementTreeAdd(ElementTree elementTree) {
        if(elementTree.isPage) {
            return elementTree.isAddendum;
        } else {
            if(elementTree.children != null && elementTree.children.size() > 0) {
                for(int i = 0; i < elementTree.children.size(); i++) {
                    ElementTree child = elementTree.children.get(i);
                    if(loopElementTreeAdd(child)) {
                        elementTree.isAddendum = true;
                    }
                    if(TenderProjectPageIndex.isSummary(elementTree)) {
                        child.isAddendum = true;
                    }
                }
            }
        }
        return elementTree.isAddendum;
   }


    /**
     * Gives each group node the id of the first page reached through its first children and
     * records the first page overall in rootPageId. The loop stops at the first child that is a
     * page, and the shared pageId carries the last result upward. Example: group A with children
     * [group B holding page 7, page 9] visits B (B.pageId 7), sets A.pageId to 7, then reaches
     * page 9 and stops; A returns 9 and rootPageId is 7. A nonzero pageId is kept.
     */
    private int loopElementTreePage(ElementTree elementTree, AtomicInteger pageId, AtomicInteger rootPageId) {
        if(elementTree.isPage) {
            if(rootPageId.get() == 0) {
                rootPageId.set(elementTree.id);
            }
            return elementTree.id;
        } else {
            if(elementTree.children != null && elementTree.children.size() > 0) {
                for(int i = 0; i < elementTree.children.size(); i++) {
                    pageId.set(loopElementTreePage(elementTree.children.get(i), pageId, rootPageId));
                    if(elementTree.pageId == 0) {
                        elementTree.pageId = pageId.get();
                    }
                    if(elementTree.children.get(i).isPage) {
                        break;
                    }
                }
            }
        }
        return pageId.get();
    }

    /**
     * Visits pages depth-first in child order. Pages accepted by
     * TenderProjectPageIndex.isExtendSummary are listed in cache.billExtendMap under their pid.
     * Each page first has its extension pages cloned from its current rows and only then gets its
     * collection row, so the clones hold the parsed rows but not the source's summary rows. Each
     * clone receives its own summary rows when its page is visited. Cloning replaces the extension
     * page's PageData, so a source page must be visited before its extension pages.
     */
    private int loopElementTreePageWithExtend(AtomicInteger index, ProjectFileUtil.TenderFileBeanCache cache, ElementTree elementTree) {
        int pageId = 0;
        if(elementTree.isPage) {
            boolean isExtend = false;
            if(TenderProjectPageIndex.isExtendSummary(elementTree)) {
                List<Integer> list = null;
                if(cache.billExtendMap.containsKey(elementTree.pid)) {
                    list = cache.billExtendMap.get(elementTree.pid);
                } else {
                    list = Lists.newArrayList();
                    cache.billExtendMap.put(elementTree.pid, list);
                }
                list.add(elementTree.id);
                isExtend = true;
            }
            dealExtendColumns(index, String.valueOf(elementTree.id), cache);
            dealLinkpage(index, String.valueOf(elementTree.id), cache, isExtend);
        } else {
            if(elementTree.children != null) {
                elementTree.children.forEach(child -> {
                    loopElementTreePageWithExtend(index, cache, child);
                });
            }
        }
        return pageId;
    }

    /**
     * Final linking pass, depth-first, with the enclosing group passed down. Summary and
     * extend-summary pages record their section relationship, and extend-summary pages are
     * appended to billExtendMap under their pid again. Every page then runs the second
     * dealLinkpage with its page type.
     */
    private int loopElementTreePage(ProjectFileUtil.TenderFileBeanCache cache, ElementTree elementTree, ElementTree p) {
        int pageId = 0;
        if(elementTree.isPage) {
            boolean isExtend=false;
            if(TenderProjectPageIndex.isSummary(elementTree)) {
                dealSectionRelationship(elementTree, p, cache);
            }
            if(TenderProjectPageIndex.isExtendSummary(elementTree)) {
                List<Integer> list = null;
                if(cache.billExtendMap.containsKey(elementTree.pid)) {
                    list = cache.billExtendMap.get(elementTree.pid);
                } else {
                    list = Lists.newArrayList();
                    cache.billExtendMap.put(elementTree.pid, list);
                }
                list.add(elementTree.id);
                isExtend = true;
                dealSectionRelationship(elementTree, p, cache);
            }
            dealLinkpage(String.valueOf(elementTree.id), cache, elementTree.pageType, isExtend);
        } else {
            ElementTree parent = elementTree;
            if(elementTree.children != null) {
                elementTree.children.forEach(child -> {
                    loopElementTreePage(cache, child, parent);
                });
            }
        }
        return pageId;
    }


    /**
     * Maps a summary page to the billelementid of its enclosing group, but only when that group's
     * reportType is 1; dealFinalSummarySectionRelationship uses this map to find bill ids.
     */
    private void dealSectionRelationship(ElementTree elementTree, ElementTree p, ProjectFileUtil.TenderFileBeanCache cache) {
        if(p.reportType == 1) {
            cache.billCollectionPageMap.put(elementTree.id, p.billelementid);
        }

    }

    /**
     * Clones a page once for each extension page listed for it in cache.expandcolumnMap, in list
     * order. orderIndex starts at 1, so the n-th extension page becomes clone n and uses element n
     * of each link array. Pages without PageData or without extensions are left as they are.
     */
    private void dealExtendColumns(AtomicInteger index, String elementTreeId, ProjectFileUtil.TenderFileBeanCache cache) {
        if(cache.pageDataMap.pageDatas.containsKey(elementTreeId)) {
            if(cache.expandcolumnMap.containsKey(elementTreeId)) {
                TenderProjectPageIndex.PageData pageData = cache.pageDataMap.pageDatas.get(elementTreeId);
                List<Integer> extendIds = cache.expandcolumnMap.get(elementTreeId);
                AtomicInteger orderIndex = new AtomicInteger(1);
                // Passed to every clone and only read by copyExtendColumns, so linkBFId on cloned
                // type-14 link rows becomes 0.
                AtomicInteger pPageId = new AtomicInteger(0);
                extendIds.forEach(extendId -> {
                    copyExtendColumns(index, orderIndex, extendId, pageData, cache, pPageId);
                    orderIndex.addAndGet(1);
                });
            }
        }
    }


    /**
     * 处理扣率前250 后250
     */
    private void dealTownHourse(AtomicInteger index, PageData pageData, List<BillAmountUnits> billAmountUnits, Map<Integer, String> reportAmountUnitsAreas,
                                Map<Integer, Integer> townHourseWithPageId, boolean isExtend, ColType pageColType) {
        // Only the used flag of the first BillAmountUnits entry decides whether town house rows
        // are added. When it is set, the page is marked reportBusinessType 2 and rows are appended
        // after the collection row: a type-24 units row, a type-25 sum row linked to it and, on
        // extended pages, a type-26 final sum row. Descriptions come from
        // cache.reportAmountUnitsAreas keyed by these type numbers, so townhouse must have been
        // parsed.
        if(billAmountUnits.get(0).used) {
            pageData.reportBusinessType = 2;
            PageTreeData unitTreeData = new PageTreeData();
            AtomicInteger showDataId = new AtomicInteger(0);
            unitTreeData.pageId = pageData.pageId;
            unitTreeData.id = index.incrementAndGet();
            unitTreeData.description = reportAmountUnitsAreas.get(24);
            unitTreeData.reportitemtype = 24;
            unitTreeData.rowData = Maps.newHashMap();
            // On extended pages, pageColType.extendCols must be set, and only entries bound to one
            // of its extend columns count. Example: extend ids {11, 12} with entries (11, "5"),
            // (12, "2.5") and (-1, "9") give adjustnetamount_11 = 5 and adjustnetamount_12 = 2.5.
            // They feed 5 and 2.5 into DataUtil.sum and leave showDataId at 12, the last match.
            if(isExtend) {
                AtomicDouble qtySum = new AtomicDouble(0d);
                //保存合计扩展列
                Set<Integer> ids = Sets.newHashSet();
                pageColType.extendCols.values().forEach(id -> {
                    ids.add(id);
                });
                //判断删除扩展列
                billAmountUnits.forEach(bean -> {
                    if(bean.beexpandcolumnid != -1 && ids.contains(bean.beexpandcolumnid)) {
                        showDataId.set(bean.beexpandcolumnid);
                        unitTreeData.rowData.put("adjustnetamount_" + bean.beexpandcolumnid, bean.units);
                        // Empty units are stored per column but left out of the sum; a non-empty,
                        // non-numeric value makes Double.valueOf throw.
                        if(!StringUtils.isEmpty(bean.units)) {
                            qtySum.set(DataUtil.sum(qtySum.get(), Double.valueOf(bean.units)));
                        }
                    }
                });
                // A total of zero or less is stored as an empty string rather than 0.
                unitTreeData.rowData.put("adjustnetamount", qtySum.get() > 0 ? String.valueOf(qtySum.get()) : "");
            } else {
                // Non-extended pages take the first entry's units as they are.
                unitTreeData.rowData.put("adjustnetamount", billAmountUnits.get(0).units);
            }
            pageData.pageDatas.add(unitTreeData);
            //合计250
            PageTreeData sumTreeData = new PageTreeData();
            sumTreeData.pageId = pageData.pageId;
            sumTreeData.id = index.incrementAndGet();
            sumTreeData.reportitemtype = 25;
            sumTreeData.rowData = Maps.newHashMap();
            // The sum row's title comes from area 25 when a final sum row follows it, and from
            // area 26 when the sum row is itself the last row.
            if(isExtend) {
                sumTreeData.description = reportAmountUnitsAreas.get(25);
            } else {
                sumTreeData.description = reportAmountUnitsAreas.get(26);
            }
            sumTreeData.rowData.put("linkTownHouseQtyId", unitTreeData.id);
            // This key is the marker the second dealLinkpage looks for when tagging all rows of
            // the page.
            sumTreeData.rowData.put("isTownHouseSumId", true);
            // Lets later steps find this page's sum row by page id.
            townHourseWithPageId.put(sumTreeData.pageId, sumTreeData.id);
            pageData.pageDatas.add(sumTreeData);
            //终合计250
            if(isExtend) {
                PageTreeData finalSumTreeData = new PageTreeData();
                finalSumTreeData.pageId = pageData.pageId;
                finalSumTreeData.id = index.incrementAndGet();
                finalSumTreeData.description = reportAmountUnitsAreas.get(26);
                finalSumTreeData.reportitemtype = 26;
                finalSumTreeData.rowData = Maps.newHashMap();
                // showDataId names the last extend column whose units were used, or 0 when none
                // matched.
                finalSumTreeData.rowData.put("showDataId", showDataId.get());
                pageData.pageDatas.add(finalSumTreeData);
                sumTreeData.rowData.put("linkFinalTownHouseSumId", finalSumTreeData.id);
            }
        }
    }

    /**
     * Appends the page's collection row, a type-13 row titled with the description field of the
     * footer stored by parsePages. Every page with PageData therefore needs a footer object. Town
     * house rows follow when parsePages attached amount units to this page id.
     */
    private void dealLinkpage(AtomicInteger index, String elementTreeId, ProjectFileUtil.TenderFileBeanCache cache, boolean isExtend) {
        if(cache.pageDataMap.pageDatas.containsKey(elementTreeId)) {
            PageData pageData = cache.pageDataMap.pageDatas.get(elementTreeId);
            ColType pageColType = cache.colTypeMap.pageDatas.get(elementTreeId);
            // 增加第一行合计行汇总条目
            JSONObject collectionItem = cache.pagefooterMap.get(pageData.pageId);
            PageTreeData pTreeData = new PageTreeData();
            pTreeData.pageId = pageData.pageId;
            pTreeData.id = index.incrementAndGet();

            // A row whose collectionId equals its own id is how the second dealLinkpage and
            // dealFinalSummarySectionRelationship recognise the collection row.
            pTreeData.collectionId = pTreeData.id;
            pTreeData.description = collectionItem.getString("description");
            pTreeData.reportitemtype = 13;
            pTreeData.rowData = Maps.newHashMap();
            pageData.pageDatas.add(pTreeData);
            if(cache.billAmountUnitsWithPageId.containsKey(Integer.valueOf(elementTreeId))) {
                //处理扣率，现在只有清单有扣率
                dealTownHourse(index, pageData, cache.billAmountUnitsWithPageId.get(Integer.valueOf(elementTreeId))
                        , cache.reportAmountUnitsAreas, cache.townHourseWithPageId, isExtend, pageColType);
            }
        }
    }


    /**
     * Second pass over one page's rows. It locates the collection row and the town house sum row,
     * then stamps every row with the collection id and the page type. When a sum row exists, it
     * also sets reportBusinessType 2 and a link to that row. Rows whose linkpage is still a JSON
     * array are resolved against their first link: rows of the linked pages get linkSumId, and the
     * array is replaced by its value text.
     */
    private void dealLinkpage(String elementTreeId, ProjectFileUtil.TenderFileBeanCache cache, int pageType, boolean isExtend) {
        if(cache.pageDataMap.pageDatas.containsKey(elementTreeId)) {
            PageData pageData = cache.pageDataMap.pageDatas.get(elementTreeId);

            PageTreeData pData = null;
            AtomicReference<PageTreeData> townHourse=new AtomicReference<>(null);
            // When several rows match a role, the last one in the list is kept.
            for(PageTreeData data : pageData.pageDatas) {
                if(data.id == data.collectionId) {
                    pData = data;
                }
                if (data.rowData.containsKey("isTownHouseSumId")) {
                    townHourse.set(data);
                }
            }
            PageTreeData pTreeData = pData;
            pageData.pageDatas.forEach(pageTreeData -> {
                if(townHourse.get()!=null){
                    pageTreeData.reportBusinessType = 2;
                    pageTreeData.rowData.put("linkTownHouseSumId", townHourse.get().id);
                }
                pageTreeData.collectionId = pTreeData.id;

                pageTreeData.reportPageType = pageType;
                if(pageTreeData.rowData.containsKey(LINKPAGE)) {
                    // Element 0 of the link and description arrays belongs to this page;
                    // copyExtendColumns uses elements 1, 2 and so on for the clones.
                    if(pageTreeData.rowData.get(LINKPAGE) instanceof JSONArray) {
                        JSONArray jSONArray = (JSONArray) pageTreeData.rowData.get(LINKPAGE);
                        JSONArray descriptionArray = (JSONArray) pageTreeData.rowData.get(DESCRIPTION);
                        Integer linkpageid = ((JSONObject) jSONArray.get(0)).getInteger(LINKPAGEID);
                        String linkpageValue = ((JSONObject) jSONArray.get(0)).getString(VALUE);
                        String descriptionValue = ((JSONObject) descriptionArray.get(0)).getString(DESCRIPTION);
                        PageData linkPageData = cache.pageDataMap.pageDatas.get(String.valueOf(linkpageid));
                        //处理最终汇总
                        if(PageTypeConvertor.isFinalCollection(pageType) && cache.billExtendMap.containsKey(linkpageid)) {
                            // On a final collection page, rows of the linked page's extension
                            // pages take this row as their sum target unless they already have
                            // one.
                            cache.billExtendMap.get(linkpageid).forEach(id -> {
                                //处理原数据PageTreeData
                                PageData linkExtendPageData = cache.pageDataMap.pageDatas.get(String.valueOf(id));
                                if(linkExtendPageData != null && linkExtendPageData.pageDatas != null) {
                                    linkExtendPageData.pageDatas.forEach(linkPageTreeData -> {
                                        if(linkPageTreeData.linkSumId == 0) {
                                            linkPageTreeData.linkSumId = pageTreeData.id;
                                        }
                                    });
                                }
                            });
                        }

                       //处理链接Boq,终汇总关联到boq PageTree
                        if(PageTypeConvertor.isFinalCollection(pageType)
                                && jSONArray != null && jSONArray.size() == 1) {
                            // With exactly one link, every non-final-collection page whose pid is
                            // the linked page also reports to this row, skipping rows already
                            // linked and the row itself.
                            List<ElementTree> elePs = cache.elementTreeMap.get(linkpageid);
                            if(elePs != null ) {
                                elePs.forEach(eleP -> {
                                    if(!PageTypeConvertor.isFinalCollection(eleP.pageType)) {
                                        //处理原数据PageTreeData
                                        PageData linkExtendPageData = cache.pageDataMap.pageDatas.get(String.valueOf(eleP.id));
                                        if(linkExtendPageData != null && linkExtendPageData.pageDatas != null) {
                                            linkExtendPageData.pageDatas.forEach(linkPageTreeData -> {
                                                if(linkPageTreeData.linkSumId == 0 && pageTreeData.id != linkPageTreeData.id) {
                                                    linkPageTreeData.linkSumId = pageTreeData.id;
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }

                        //处理原数据PageTreeData
                        if(linkPageData != null && linkPageData.pageDatas != null) {
                            linkPageData.pageDatas.forEach(linkPageTreeData -> {
                                boolean sumItemParent = (linkPageTreeData.rowData.get(BILLITEMMODE) != null
                                        && 1 == (int)(linkPageTreeData.rowData.get(BILLITEMMODE))); //是否是合计项组件
                                String flag = linkPageTreeData.rowData.get(FLAG) != null ? (linkPageTreeData.rowData.get(FLAG).toString()) : "";
                                boolean isOthers = flag.equals("31") || flag.equals("3");
                                //合计项不需要计算在内，module_others 有合计项组件和others组件的
                                if(!sumItemParent || isOthers) {
                                    linkPageTreeData.linkSumId = pageTreeData.id;
                                }
                            });
                        }
                        // Once the arrays become plain strings, the instanceof test fails on a
                        // later visit, so the row is not resolved twice. The linked page's
                        // extension list, possibly null, then goes to
                        // dealFinalSummarySectionRelationship.
                        pageTreeData.rowData.put(LINKPAGE, linkpageValue);
                        pageTreeData.description = descriptionValue;

                        //处理终汇总
                        dealFinalSummarySectionRelationship(pageTreeData, pageType, cache.billExtendMap.get(linkpageid), linkpageid, cache);
                    }
                }

            });
        }
    }

    /**
     * Acts only on a row of a final collection page whose ColType has extend columns, and builds
     * its rowData linkSection. It covers the linked page and each of its extension pages that
     * dealSectionRelationship mapped to a bill id. For each, it pairs that page's total row with
     * the expand columns recorded for the bill in cache.pageSectionMap. Pages without a bill
     * mapping, without rows or without section data add nothing.
     */
    private void dealFinalSummarySectionRelationship(PageTreeData pageTreeData, int pageType
            , List<Integer> extendIds, int linkpageid, ProjectFileUtil.TenderFileBeanCache cache) {
        //终汇总
        if(PageTypeConvertor.isFinalCollection(pageType)) {
            ColType colType = cache.colTypeMap.pageDatas.get(String.valueOf(pageTreeData.pageId));
            if(colType != null && colType.extendCols != null) {
                Set<Integer> linkPageList = Sets.newHashSet();
                if(extendIds != null) {
                    linkPageList.addAll(extendIds);
                }
                linkPageList.add(linkpageid);
                linkPageList.forEach(pageIdLink -> {
                    if(cache.billCollectionPageMap.containsKey(pageIdLink)) {
                        PageData pageData = cache.pageDataMap.pageDatas.get(String.valueOf(pageIdLink));
                        if(pageData != null && pageData.pageDatas.size() > 0) {
                            // Scans back from the last row until it meets the type-25 town house
                            // sum row or the collection row, whose id equals its collectionId.
                            // Town house rows come after the collection row, so a sum row is
                            // chosen when one exists.
                            PageTreeData collectionPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size() - 1);
                            int index = pageData.pageDatas.size() - 1;
                            while ( !(25 == collectionPageTreeData.reportitemtype)
                                    && collectionPageTreeData.id != collectionPageTreeData.collectionId ) {
                                collectionPageTreeData = pageData.pageDatas.get(--index);
                            }
                            //假如现在分项报表使用扩展列，调整推动设置该合计项合计
                            ColType collectionPageColType = cache.colTypeMap.pageDatas.get(String.valueOf(collectionPageTreeData.pageId));
                            Set<Integer> collectionPageExtendIdSet = Sets.newHashSet();

                            // Only expand columns present on the linked page's own ColType are
                            // accepted below, so the linked page must have a ColType.
                            if(collectionPageColType.extendCols != null) {
                                collectionPageExtendIdSet = Sets.newHashSet(collectionPageColType.extendCols.values());
                            }

                            int rowId = collectionPageTreeData.id;
                            Integer billId = cache.billCollectionPageMap.get(pageIdLink);
                            if(cache.pageSectionMap.containsKey(billId)) {
                                // linkSection is shared by all linked pages of this row and keyed
                                // by the final page's expand column id as text. Each entry is a
                                // [row id, bill expand column id] pair. Example:
                                // pageSectionMap[40] = {11 -> {21, -1}}, linked page extend ids
                                // {21} and total row 10000005 give linkSection {"11": [[10000005,
                                // 21], [10000005, -1]]}.
                                Map<String, List<List<Integer>>> linkSection = (Map<String, List<List<Integer>>>) pageTreeData.rowData.get("linkSection");
                                if(linkSection == null) {
                                    linkSection = Maps.newHashMap();
                                    pageTreeData.rowData.put("linkSection", linkSection);
                                }
                                for(Map.Entry<Integer, Set<Integer>> subPageSectionData : cache.pageSectionMap.get(billId).entrySet()) {//现在终汇总链接分项报表
                                    /**
                                     * 扩展列1-> 扩展列1 1 1*
                                     * 扩展列2-> 扩展列2 2 2*
                                     */
                                    Integer finalExtendId = subPageSectionData.getKey();
                                    Set<Integer> billExtendIdList = subPageSectionData.getValue();
                                    String key = String.valueOf(finalExtendId);
                                    List<List<Integer>> finalExtendList = linkSection.get(key);
                                    if(finalExtendList == null) {
                                        finalExtendList = Lists.newArrayList();
                                        linkSection.put(key, finalExtendList);
                                    }
                                    for (int billExtendId : billExtendIdList) {
                                        //分项扩展扩展列为-1， 代表数据
                                        if(collectionPageExtendIdSet.contains(billExtendId) || billExtendId == -1) {
                                            // -1 is accepted even when it is not among the linked
                                            // page's extend columns; any other id, such as 22,
                                            // must be among them.
                                            finalExtendList.add(Lists.newArrayList(rowId, billExtendId));
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the PageData of one extension page by deep-copying the source page through a fastjson
     * round trip. Every copied row then gets a new id from index and the extension page id. Link
     * rows are pointed at the orderIndex-th link, and bill item rows are registered beside their
     * originals. The clone replaces any PageData stored under extendId.
     */
    private void copyExtendColumns(AtomicInteger index, AtomicInteger orderIndex, int extendId, PageData pageData, ProjectFileUtil.TenderFileBeanCache cache, AtomicInteger pPageId) {
        String pageDataStr = JSON.toJSONString(pageData);
        PageData clonePageData = JSON.parseObject(pageDataStr, PageData.class);
        // pageNum records the clone's 1-based position among the source's extension pages.
        clonePageData.pageNum = orderIndex.get();
        clonePageData.pageId = extendId;
        if(clonePageData.pageDatas != null) {
            clonePageData.pageDatas.forEach(pageTreeData -> {
                pageTreeData.id = index.incrementAndGet();
                pageTreeData.pageId = extendId;
                if(pageTreeData.rowData.containsKey(LINKPAGE)) {
                    JSONArray jSONArray = (JSONArray) pageTreeData.rowData.get(LINKPAGE);
                    JSONArray descriptionArray = (JSONArray) pageTreeData.rowData.get(DESCRIPTION);
                    // The link array holds one entry per page, 0 for the source and n for the n-th
                    // clone, so it needs at least orderIndex + 1 entries. The description index is
                    // clamped to the last element: a two-element description array with orderIndex
                    // 3 uses index 1.
                    Integer linkpageid = ((JSONObject) jSONArray.get(orderIndex.get())).getInteger(LINKPAGEID);
                    int descriptionArrayLength = (descriptionArray.size() - 1) > orderIndex.get()?orderIndex.get():descriptionArray.size() - 1;
                    String descriptionValue = ((JSONObject) descriptionArray.get(descriptionArrayLength)).getString(DESCRIPTION);
                    String linkpageValue = ((JSONObject) jSONArray.get(orderIndex.get())).getString(VALUE);

                    PageData linkPageData = cache.pageDataMap.pageDatas.get(String.valueOf(linkpageid));
                    // Rows of the linked page that have no sum target yet report to the cloned
                    // row.
                    if(linkPageData != null && linkPageData.pageDatas != null){
                        linkPageData.pageDatas.forEach(linkPageTreeData -> {
                            if(linkPageTreeData.linkSumId == 0) {
                                linkPageTreeData.linkSumId = pageTreeData.id;
                            }
                        });
                    }

                    //处理链接分项Sum数据为合并值
                    if(pageTreeData.reportitemtype == 14) {
                        pageTreeData.linkBFId = pPageId.get();
                    }

                    pageTreeData.rowData.put(LINKPAGE, linkpageValue);
                    pageTreeData.description = descriptionValue;
                }
                // Only rows whose billitemid dealBillItem registered in billItemTreeDataTreeMap
                // are handled; the lookup uses the value as parsed back from JSON.
                if(pageTreeData.rowData.containsKey(BILLITEMID)) {
                    if(cache.billItemTreeDataTreeMap.containsKey(pageTreeData.rowData.get(BILLITEMID))) {
                        //连续的同一个清单项
                        if(pageTreeData.rowData.containsKey(ADDCONTINUEFLAG)
                                && (boolean)pageTreeData.rowData.get(ADDCONTINUEFLAG)) {
                            // Continuation rows go into the orderIndex-th id list of
                            // continbillItemToPageTreeDataTreeMap, and a list is appended when it
                            // does not exist yet. Example: with only list 0, the source rows from
                            // dealBillItem, orderIndex 1 finds size 1. Since 1 + 1 > 1, a new list
                            // 1 is appended and receives this clone's id.
                            int billitemid = (int)pageTreeData.rowData.get(BILLITEMID);
                            List<Integer> billItemPageTreeDataList = null;
                            List<List<Integer>> billItemPageTreeDataListList = cache.continbillItemToPageTreeDataTreeMap.get(billitemid);
                            if(billItemPageTreeDataListList != null) {
                                if(orderIndex.get() + 1> billItemPageTreeDataListList.size()) {
                                    billItemPageTreeDataList = Lists.newArrayList();
                                    billItemPageTreeDataListList.add(billItemPageTreeDataList);
                                } else {
                                    billItemPageTreeDataList = billItemPageTreeDataListList.get(orderIndex.get());
                                }
                                billItemPageTreeDataList.add(pageTreeData.id);
                            }
                        } else {
                            // Other rows join the row list of the same Quoted_Billitem4tbq record
                            // as the original row.
                            List<PageTreeData> pageTreeDatas = cache.billItemToPageTreeDataTreeMap.get(cache.billItemTreeDataTreeMap.get(pageTreeData.rowData.get(BILLITEMID)));
                            pageTreeDatas.add(pageTreeData);
                        }
                        // PA bookkeeping for each clone. Rate type 3 rows that some rate type 7
                        // item links to collect their clones in cache.pasMap in clone order. Rate
                        // type 7 clones take linkpaId from the PA clone at orderIndex - 1, so
                        // orderIndex 2 picks the second collected clone. The PA's clone for the
                        // same order must be collected first.
                        if(pageTreeData.rowData.containsKey(RATETYPE)) {
                            int rateType = (int) pageTreeData.rowData.get(RATETYPE);
                            if (rateType == 3 && cache.paSet.contains((int) pageTreeData.rowData.get(BILLITEMID))) {
                                int id = (int) pageTreeData.rowData.get(BILLITEMID);
                                List<PageTreeData> pas = cache.pasMap.get(id);
                                if (pas == null) {
                                    pas = Lists.newArrayList();
                                    cache.pasMap.put(id, pas);
                                }
                                pas.add(pageTreeData);
                            }
                            if (rateType == 7 && cache.paLinkMap.containsKey((int) pageTreeData.rowData.get(BILLITEMID))) {
                                int paId = cache.paLinkMap.get((int) pageTreeData.rowData.get(BILLITEMID));
                                List<PageTreeData> pas = cache.pasMap.get(paId);
                                pageTreeData.rowData.put("linkpaId", pas.get(orderIndex.get() - 1).id);
                            }
                        }
                    }
                }
            });
        }
        // Overwrites the PageData that initPageData created for the extension page, including any
        // rows parsed into it.
        cache.pageDataMap.pageDatas.put(String.valueOf(extendId), clonePageData);
    }

    /**
     * Groups extension pages (pagekind 2, collected by parsePages) under their pid as text in
     * cache.expandcolumnMap, keeping parse order; that order fixes each clone's orderIndex.
     * Example: pages 31 and 32 with pid 30 give expandcolumnMap["30"] = [31, 32].
     */
    private void dealExtendColumns(ProjectFileUtil.TenderFileBeanCache cache) {
        cache.expandcolumns.forEach(expandcolumn -> {
            List<Integer> expandcolumnList = null;
            if(cache.expandcolumnMap.containsKey(String.valueOf(expandcolumn.pid))) {
                expandcolumnList = cache.expandcolumnMap.get(String.valueOf(expandcolumn.pid));
            } else {
                expandcolumnList = Lists.newArrayList();
                cache.expandcolumnMap.put(String.valueOf(expandcolumn.pid), expandcolumnList);
            }
            expandcolumnList.add(expandcolumn.id);
        });
    }



    /**
     * One expand column value of a page row as read by parseExpandColumns. All fields are kept as
     * strings, and dealBillItem pairs them into qty and amount JSON keyed by expandcolumnid.
     */
    public static class Expandcolumn{
        public String description;
        public String expandcolumnid;
        public String value;
        public String privateRateType;
    }

    /**
     * Stores the list in rowData before reading, so it is present even for an empty array. Entries
     * keep their file order, which dealBillItem relies on when pairing qty and amount columns.
     */
    private void parseExpandColumns(PageTreeData pageTreeData){

        String key=null;
        List<Expandcolumn> expandcolumns= Lists.newArrayList();
        pageTreeData.rowData.put(EXPANDCOLUMNS,expandcolumns);
        reader.startArray();
        Expandcolumn expandcolumn=null;
        while (reader.hasNext()){
            expandcolumn=new Expandcolumn();
            expandcolumns.add(expandcolumn);
            reader.startObject();
            while (reader.hasNext()){
                key=reader.readString();
                switch (key) {
                    case DESCRIPTION:
                        expandcolumn.description=reader.readString();
                        break;
                    case EXPANDCOLUMNID:
                        expandcolumn.expandcolumnid=reader.readString();
                        break;
                    case VALUE:
                        expandcolumn.value=reader.readString();
                        break;
                    case PRIVATE_RATE_TYPE:
                        expandcolumn.privateRateType=reader.readString();
                        break;
                    default:
                        reader.readObject();
                }
            }
            reader.endObject();
        }
         reader.endArray();
    }



    /**
     * Turns every queued bill item row with a nonzero billitemid into bookkeeping in the cache.
     * Continuation rows only have their ids listed. Each other row gets a Quoted_Billitem4tbq
     * record with unit, rates, qty and amounts, PA links, a type and a hashed extend object. The
     * record is filed in cache.billItemMap under the element of the row's page. Rows are handled
     * in file order, which the PA lookups depend on. Any failure is printed and rethrown wrapped.
     */
    private void dealBillItem(ProjectFileUtil.TenderFileBeanCache cache) {
       try {
           VersionCompatibilityService vcs = new VersionCompatibilityService(null);
           // The project's software version decides below how qty is kept for item-unit lines.
           String softVersion = vcs.getProjectSoftVersion(cache.project);
           cache.billItemPageTreeDatas.forEach(billItemPageTreeData->{
               if(billItemPageTreeData.rowData.containsKey(BILLITEMID)) {
                   if((int)billItemPageTreeData.rowData.get(BILLITEMID) != 0) {
                       //记录连续的清单项
                       if (billItemPageTreeData.rowData.containsKey(ADDCONTINUEFLAG) && (boolean) billItemPageTreeData.rowData.get(ADDCONTINUEFLAG)) {
                           int billitemid = (int) billItemPageTreeData.rowData.get(BILLITEMID);
                           List<List<Integer>> billItemPageTreeDataListList = null;
                           if (cache.continbillItemToPageTreeDataTreeMap.containsKey(billitemid)) {
                               billItemPageTreeDataListList = cache.continbillItemToPageTreeDataTreeMap.get(billitemid);
                           } else {
                               billItemPageTreeDataListList = Lists.newArrayList();
                               billItemPageTreeDataListList.add(Lists.newArrayList());
                               cache.continbillItemToPageTreeDataTreeMap.put(billitemid, billItemPageTreeDataListList);
                           }
                           // List 0 holds the ids of the parsed continuation rows for this
                           // billitemid; copyExtendColumns appends one list per clone.
                           billItemPageTreeDataListList.get(0).add(billItemPageTreeData.id);
                       } else {
                           Quoted_Billitem4tbq bi = new Quoted_Billitem4tbq();
                           List<PageTreeData> billItemPageTreeDataList = null;

                           if(cache.billItemToPageTreeDataTreeMap.containsKey(bi)) {
                               billItemPageTreeDataList = cache.billItemToPageTreeDataTreeMap.get(bi);
                           }else {
                               billItemPageTreeDataList = Lists.newArrayList();
                               cache.billItemToPageTreeDataTreeMap.put(bi, billItemPageTreeDataList);
                           }
                           billItemPageTreeDataList.add(billItemPageTreeData);
                           Quoted_Element4tbq ele = cache.pageElementMap.get(billItemPageTreeData.pageId);
                           ElementTree eleTree = cache.pageElementTreeMap.get(billItemPageTreeData.pageId);
                           if(billItemPageTreeData.rowData.containsKey(BILLITEMID)) {
                               bi.setTbqbillitemid(((Integer) billItemPageTreeData.rowData.get(BILLITEMID)).intValue());
                               // Lets copyExtendColumns find this record from a row's billitemid;
                               // a repeated billitemid replaces the earlier record here.
                               cache.billItemTreeDataTreeMap.put(bi.getTbqbillitemid(), bi);
                           }
                           if(billItemPageTreeData.rowData.containsKey(BILLITEMPID)) {
                               bi.setTbqpbillitemid(((Integer) billItemPageTreeData.rowData.get(BILLITEMPID)).intValue());
                           }

                           if(billItemPageTreeData.rowData.containsKey(RATETYPE)) {
                               // ratetype is read back through its text form into a byte price
                               // type.
                               bi.setPricetype(Byte.valueOf(String.valueOf(billItemPageTreeData.rowData.get(RATETYPE))));
                           }

                           // A rate type 3 row that is not flagged isNotUsedItem is registered in
                           // paMap under its parent bill item id.
                           if(bi.getPricetype() == 3) {
                               //判断假如是类型是PA，并且未使用
                               if(null == billItemPageTreeData.rowData.get("isNotUsedItem") || !(boolean)billItemPageTreeData.rowData.get("isNotUsedItem")) {
                                   cache.paMap.put(bi.getTbqpbillitemid(), billItemPageTreeData);
                               }
                           }
                           // A rate type 7 row looks up paMap by its own parent id, so its PA must
                           // share that parent and come earlier in file order. When found, the row
                           // gets linkpaId, and the PA's billitemid is remembered for
                           // copyExtendColumns.
                           if(bi.getPricetype() == 7) {
                               PageTreeData pa = cache.paMap.get(bi.getTbqpbillitemid());
                               if(pa != null) {
                                   billItemPageTreeData.rowData.put("linkpaId", pa.id);
                                   int paId = (int)pa.rowData.get(BILLITEMID);
                                   cache.paLinkMap.put(bi.getTbqbillitemid(), paId);
                                   cache.paSet.add(paId);
                               }
                           }
                           // A missing unit becomes empty, which the item-unit checks below treat
                           // as not item.
                           if(billItemPageTreeData.rowData.containsKey(UNIT)) {
                               bi.setUnit((String) billItemPageTreeData.rowData.get(UNIT));
                           }else {
                               bi.setUnit("");
                           }

                           bi.setDescription(billItemPageTreeData.description);
                           bi.setNetrate("");
                           bi.setAdjustnetrate("");
                           if(billItemPageTreeData.rowData.containsKey(MARKUPRATE)) {
                               String rate = (String) billItemPageTreeData.rowData.get(MARKUPRATE);
                               if(!StringUtils.isEmpty(rate)) {
                                   //如果pa的rate为百分比(法规费率)，除以100
                                   if(bi.getPricetype() == 7 && Objects.equal(bi.getUnit(), PERCENT)) {
                                       // Percent-unit rate type 7 rates are scaled: markuprate
                                       // "12.5" with unit % becomes "0.125".
                                       rate = String.valueOf(Double.valueOf(rate) / 100);
                                   }
                               }
                               // An empty rate is stored unchanged, and netrate and adjustnetrate
                               // stay equal.
                               bi.setNetrate(rate);
                               bi.setAdjustnetrate(bi.getNetrate());
                           }


                           // The expression fields copy the rate as finally set, including the
                           // percent scaling.
                           bi.setNetrateexp(bi.getNetrate());
                           bi.setAdjustnetrateexp(bi.getNetrate());
                           bi.setNetamount("");
                           bi.setAdjustnetamount("");
                           if(billItemPageTreeData.rowData.containsKey(FLAG)) {
                               bi.setItemType((int)billItemPageTreeData.rowData.get(FLAG));
                               // For flag 31 the record remembers its position in its page's row
                               // list and joins cache.othersList for that page.
                               if(Objects.equal(bi.getItemType(), 31)) {
                                   PageData plist = cache.pageDataMap.pageDatas.get(String.valueOf(billItemPageTreeData.pageId));
                                   if(plist != null) {
                                       for(int i = 0; i < plist.pageDatas.size(); i++) {
                                           if(plist.pageDatas.get(i).id.intValue() == billItemPageTreeData.id.intValue()) {
                                               bi.orderindex = i;
                                               break;
                                           }
                                       }
                                   }
                                   List<Quoted_Billitem4tbq> list = cache.othersList.get(billItemPageTreeData.pageId);
                                            if(list == null) {
                                                list = Lists.newArrayList();
                                                cache.othersList.put(billItemPageTreeData.pageId, list);
                                            }
                                   if(bi.getTbqbillitemid() == 104360) {
                                       System.out.print("");
                                   }
                                            list.add(bi);
                               }
                           }

                           // Pages of extended items spread qty and amount across expand columns,
                           // stored as JSON objects keyed by expandcolumnid; other pages use the
                           // plain qty and amount fields. Rows on such pages without expandcolumns
                           // keep the empty amounts set above.
                           if(TenderProjectPageIndex.isExtendItem(eleTree)) {
                               JSONObject qtyJson = new JSONObject();
                               JSONObject amountJson = new JSONObject();
                               if(billItemPageTreeData.rowData.containsKey(EXPANDCOLUMNS)) {
                                   //等于item和其不是others/provisional
                                   if(!StringUtils.isEmpty(bi.getUnit())
                                           && bi.getUnit().toLowerCase().equals("item")
                                           && bi.getPricetype() == 1) {
                                       // Applies to item-unit lines with price type 1. With
                                       // itemkind 2 or 3, every column is an amount, blanked when
                                       // it is not numeric. Otherwise columns alternate qty then
                                       // amount, and each qty column is paired with the next one.
                                       // Example: columns (11, "2"), (12, "50"), (13, "x"), (14,
                                       // "7") with netrate "30" give qty {11: 2, 13: x} and pairs
                                       // 11 -> 12, 13 -> 14. Amount 12 becomes DataUtil.mul of 2
                                       // and 30, and amount 14 stays 7.
                                       Map<String, String> qtyAmountMap = Maps.newHashMap();
                                       AtomicReference<String> qty = new AtomicReference<>(null);
                                       AtomicBoolean isFirst = new AtomicBoolean(true);
                                       ((List<Expandcolumn>) billItemPageTreeData.rowData.get(EXPANDCOLUMNS)).forEach(expandcolumn -> {
                                         if(eleTree.pagecategoryinfo != null
                                                 && (Objects.equal(eleTree.pagecategoryinfo.get("itemkind"), 2)
                                                 || Objects.equal(eleTree.pagecategoryinfo.get("itemkind"), 3))) {
                                             amountJson.put(expandcolumn.expandcolumnid, DataUtil.isNumeric(expandcolumn.value)?expandcolumn.value:"");
                                         } else {
                                             if (isFirst.get()) {
                                                 isFirst.set(false);
                                                 qtyJson.put(expandcolumn.expandcolumnid, expandcolumn.value);
                                                 qty.set(expandcolumn.expandcolumnid);
                                             } else if (!isFirst.get()) {
                                                 isFirst.set(true);
                                                 amountJson.put(expandcolumn.expandcolumnid, expandcolumn.value);
                                                 qtyAmountMap.put(qty.get(), expandcolumn.expandcolumnid);
                                             }
                                         }
                                       });
                                       // For flag 31 the qty values are blanked after the amounts
                                       // are computed, so only the amounts carry the numbers.
                                       qtyJson.keySet().forEach(qtyKey -> {
                                           String amountKey = qtyAmountMap.get(qtyKey);
                                           if(amountKey != null) {
                                               String qtyA = qtyJson.getString(qtyKey);
                                               if(DataUtil.isNumeric(qtyA) && DataUtil.isNumeric(bi.getNetrate())) {
                                                   String amountA = String.valueOf(DataUtil.mul(Double.valueOf(qtyA), Double.valueOf(bi.getNetrate())));
                                                   amountJson.put(amountKey, amountA);
                                               }

                                               if(Objects.equal(bi.getItemType(), 31)) {//得到qty
                                                   qtyJson.put(qtyKey, "");
                                               }
                                           }
                                       });
                                       // When VersionCompatibilityService.checkVersion accepts the
                                       // project version against V_2, qty is kept only for flag
                                       // 31, already blanked. Otherwise the qty JSON is kept and
                                       // the row is flagged hasQty if any paired qty is numeric.
                                       if (VersionCompatibilityService.checkVersion(SoftVersionLog.V_2.getValue(), softVersion)) {
                                           if(Objects.equal(bi.getItemType(), 31)) {//得到qty
                                               bi.setQty(qtyJson.toJSONString());
                                           } else {
                                               bi.setQty("");
                                           }
                                       } else {
                                           qtyJson.keySet().forEach(qtyKey -> {
                                               String amountKey = qtyAmountMap.get(qtyKey);
                                               if (amountKey != null) {
                                                   String qtyA = qtyJson.getString(qtyKey);
                                                   if (DataUtil.isNumeric(qtyA)) {
                                                       billItemPageTreeData.rowData.put("hasQty", true);
                                                   }
                                               }
                                           });
                                           bi.setQty(qtyJson.toJSONString());
                                       }
                                       // Item lines end with no rate; the amounts JSON is copied
                                       // to the adjusted amount.
                                       bi.setNetrate("");
                                       bi.setAdjustnetrate("");
                                       bi.setNetamount(amountJson.toJSONString());
                                       bi.setAdjustnetamount(bi.getNetamount());
                                   } else {
                                       // Other extended lines split the columns the same way but
                                       // keep qty and amounts as given, and their rate stays set.
                                       AtomicBoolean isFirst = new AtomicBoolean(true);
                                       ((List<Expandcolumn>) billItemPageTreeData.rowData.get(EXPANDCOLUMNS)).forEach(expandcolumn -> {
                                           if(eleTree.pagecategoryinfo != null
                                                   && (Objects.equal(eleTree.pagecategoryinfo.get("itemkind"), 2)
                                                   || Objects.equal(eleTree.pagecategoryinfo.get("itemkind"), 3))) {
                                               amountJson.put(expandcolumn.expandcolumnid, DataUtil.isNumeric(expandcolumn.value)?expandcolumn.value:"");
                                           } else {
                                                if (isFirst.get()) {
                                                    isFirst.set(false);
                                                    qtyJson.put(expandcolumn.expandcolumnid, expandcolumn.value);
                                                } else if (!isFirst.get()) {
                                                    isFirst.set(true);
                                                    amountJson.put(expandcolumn.expandcolumnid, expandcolumn.value);
                                                }
                                           }
                                      });
                                       bi.setQty(qtyJson.toJSONString());
                                       bi.setNetamount(amountJson.toJSONString());
                                       bi.setAdjustnetamount(bi.getNetamount());
                                   }
                               }
                           } else {
                               // Non-extended lines keep qty only when it is numeric.
                               // String.valueOf turns a missing qty into the text null, which is
                               // then tested like any other value.
                               bi.setQty(DataUtil.isNumeric(String.valueOf(billItemPageTreeData.rowData.get(QTY))) ? String.valueOf(billItemPageTreeData.rowData.get(QTY)) : "");

                               // Item-unit lines with price type 1 derive the amount as qty times
                               // rate, for example qty 2 and rate 30 through DataUtil.mul. They
                               // then drop the rate, and drop qty too when the V_2 check passes.
                               if (!StringUtils.isEmpty(bi.getUnit()) && bi.getUnit().toLowerCase().equals("item")
                                       && bi.getPricetype() == 1) {
                                   String netrate = bi.getNetrate();
                                   if (DataUtil.isNumeric(netrate) && DataUtil.isNumeric(bi.getQty())) {
                                       bi.setNetamount(String.valueOf(DataUtil.mul(Double.valueOf(bi.getQty()), Double.valueOf(bi.getNetrate()))));
                                   }
                                   if (VersionCompatibilityService.checkVersion(SoftVersionLog.V_2.getValue(), softVersion)) {
                                       bi.setQty("");
                                   }
                                   bi.setNetrate("");
                                   bi.setAdjustnetrate("");
                               } else {
                                   // Other lines take amount as given; with no amount key,
                                   // String.valueOf stores the text null.
                                   bi.setNetamount(String.valueOf(billItemPageTreeData.rowData.get(AMOUNT)));
                                   bi.setAdjustnetamount(bi.getNetamount());
                               }
                           }

                           if(billItemPageTreeData.rowData.containsKey(REMARK)) {
                               bi.setRemark((String) billItemPageTreeData.rowData.get(REMARK));
                           }
                           if(billItemPageTreeData.rowData.containsKey(TRADE)) {
                               bi.setTrade((String) billItemPageTreeData.rowData.get(TRADE));
                           }else {
                               bi.setTrade("");
                           }

                           // Any non-empty changeflag text sets the flag; its content is not
                           // interpreted.
                           if(billItemPageTreeData.rowData.containsKey(CHANGEFLAG)) {
                               String changeflag = (String) billItemPageTreeData.rowData.get(CHANGEFLAG);
                               if(!StringUtils.isEmpty(changeflag) ) {
                                   bi.changeflag = true;
                               }
                           }
                           // Maps reportitemtype to the record type: 3 to 6 give 1, 7 and 8 give
                           // 2, 9 gives 4, 10 gives 3 and 16 gives 9. parsePageData queues no
                           // other values.
                           switch (billItemPageTreeData.reportitemtype) {
                               case 3:
                               case 4:
                               case 5:
                               case 6:
                                   bi.setType((byte) 1);
                                   break;
                               case 7:
                               case 8:
                                   bi.setType((byte) 2);
                                   break;
                               case 9:
                                   bi.setType((byte) 4);
                                   break;
                               case 10:
                                   bi.setType((byte) 3);
                                   break;
                               case 16:
                                   bi.setType((byte) 9);
                                   break;
                           }
                           Quoted_Billitem4tbq.ExtendObject billExtendObject = new Quoted_Billitem4tbq.ExtendObject();

                           // Type 9 records carry their itembreakdown entries, the first created
                           // with true, and hash over the breakdown; all other types hash with the
                           // bqcode value from rowData.
                           if(bi.getType() == 9) {
                               billExtendObject.itembreakdown = Lists.newArrayList();
                               JSONArray itembreakdowns = (JSONArray) billItemPageTreeData.rowData.get(ITEMBREAKDOWN);
                               if(itembreakdowns != null) {
                                   for(int f = 0; f < itembreakdowns.size(); f++) {
                                       JSONObject itembreakdown = itembreakdowns.getJSONObject(f);
                                       // Marks the row hasFormula when any breakdown entry has a
                                       // non-empty rateexprparams array.
                                       whetherHasFormula(itembreakdown, billItemPageTreeData.rowData);
                                       billExtendObject.itembreakdown.add(new Itembreakdown(itembreakdown, f == 0));
                                   }
                               }
                               billExtendObject.doBreakDownHashCode(bi);
                           } else {
                               billExtendObject.doHashCode(bi, billItemPageTreeData.rowData.get(BQCODE));
                           }
                           // The description is cleared only after the extend object was built
                           // from the filled record.
                           bi.setDescription("");
                           bi.extendObjectToStr(billExtendObject);

                           // Records are grouped by the Quoted_Element4tbq that owns the row's
                           // page, as recorded in cache.pageElementMap.
                           if(!cache.billItemMap.containsKey(ele)) {
                               cache.billItemMap.put(ele, Lists.newArrayList());
                           }
                           if(billItemPageTreeData.rowData.containsKey(BILLITEMMODE)) {
                               bi.setBillItemMode((Integer)billItemPageTreeData.rowData.get(BILLITEMMODE));
                           }
                           cache.billItemMap.get(ele).add(bi);
                       }
                   }
               }
           });
       } catch (Exception e) {
          e.printStackTrace();
          throw  new  RuntimeException(e);
       }
    }


    /**
     * 处理该billitem项是否有公式
     * @param itembreakdown
     * @param rowData
     */
    public void whetherHasFormula(JSONObject itembreakdown, Map<String, Object> rowData) {
        // rateexprparams is JSON array text. An empty string or an empty array leaves rowData
        // unchanged, and the flag is only ever set to true.
        String reateExp = itembreakdown.getString("rateexprparams");
        if(!StringUtils.isEmpty(reateExp)
                && JSONArray.parseArray(reateExp).size() > 0) {
            rowData.put("hasFormula", true);
        }
    }


    /**
     * Reads the townhouse array. Each object may hold billamountunits and reportamountunitsarea,
     * which fill cache maps read later by parsePages and dealTownHourse.
     */
    private void parseTownHouse(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo tenderProjectInfo){
        reader.startArray();
        while(reader.hasNext()){
            reader.startObject();
            while(reader.hasNext()) {
                String key = reader.readString();
                switch (key) {
                    case BILLAMOUNTUNITS:
                        parseBillAmountUnits(cache, tenderProjectInfo);
                        break;
                    case REPORTAMOUNTUNITSAREA:
                        parseReportAmountUnitsArea(cache, tenderProjectInfo);
                        break;
                    default:
                        reader.readObject();
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Replaces cache.accuracy with a fresh Accuracy and fills scales and rounding modes for the
     * four floatformat blocks, keyed by the names MARKUPRATE, QTY, AMOUNT and QTYEXPAND.
     */
    private void parseAccuracy(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo tenderProjectInfo){
        cache.accuracy = TenderAccuracy.Accuracy.createOne();
        reader.startObject();
        while (reader.hasNext()) {
            String key=reader.readString();
            switch (key) {
                case BILLITEM_MKUPRATE:
                    parseAccuracyByKey(cache.accuracy, "MARKUPRATE");
                    break;
                case BILLITEM_QTY:
                    parseAccuracyByKey(cache.accuracy, "QTY");
                    break;
                case BILLITEM_AMOUNT:
                    parseAccuracyByKey(cache.accuracy, "AMOUNT");
                    break;
                case QTYEXPAND:
                    parseAccuracyByKey(cache.accuracy, "QTYEXPAND");
                    break;
                default:
                    reader.readObject();
            }
        }
        reader.endObject();
    }

    private void parseAccuracyByKey(TenderAccuracy.Accuracy accuracy, String mapKey){
        reader.startObject();
        while (reader.hasNext()) {
            String key=reader.readString();
            switch(key) {
                case DISPLAYDECIMAL:
                    // QTY and QTYEXPAND always get -99 in scales, but the integer is still read so
                    // the cursor moves past it.
                    if(!(Objects.equal(mapKey, "QTY") || Objects.equal(mapKey, "QTYEXPAND"))) {
                        accuracy.scales.put(mapKey, reader.readInteger());
                    } else {
                        accuracy.scales.put(mapKey, -99);//工程量与单位扩展列的精度值不传
                        reader.readInteger();
                    }
                    break;
                case FORMULAMODE:
                    accuracy.roundingModes.put(mapKey, reader.readInteger());
                    break;
                default:
                    reader.readObject();
            }
        }
        reader.endObject();
    }

    /**
     * 扣率
     */
    private void parseBillAmountUnits(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo tenderProjectInfo) {
        // Each entry is filed under its billid in cache.billAmountUnits when the billid key is
        // read, and keys after it still fill the same object. An entry with no billid is never
        // stored. parsePages later attaches these lists to pages by the element's billelementid.
        String key=null;
        BillAmountUnits bean=null;
        reader.startArray();
        while(reader.hasNext()){
            bean=new BillAmountUnits();
            reader.startObject();
            while (reader.hasNext()) {
                key = reader.readString();
                switch (key) {
                    case ID:
                        bean.id = reader.readInteger();
                        break;
                    case BILL_ID:
                        bean.billid = reader.readInteger();
                        List<BillAmountUnits> beanList = cache.billAmountUnits.get(bean.billid);
                        if (beanList == null) {
                            beanList = Lists.newArrayList();
                            cache.billAmountUnits.put(bean.billid, beanList);
                        }
                        beanList.add(bean);
                        break;
                    case BE_EXPAND_COLUMN_ID:
                        bean.beexpandcolumnid = reader.readInteger();
                        break;
                    case UNITS_EXPR:
                        bean.unitsexpr = reader.readString();
                        break;
                    case UNITS:
                        bean.units = reader.readString();
                        break;
                    case USED:
                        // used is true for any positive integer; dealTownHourse checks only the
                        // first entry of a list.
                        bean.used = reader.readInteger() > 0;
                        break;
                    default:
                        reader.readObject();
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }


    /**
     * Rebuilds cache.reportAmountUnitsAreas as type -> description, where a repeated type keeps
     * the last description. dealTownHourse looks up types 24, 25 and 26.
     */
    private void parseReportAmountUnitsArea(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo tenderProjectInfo) {
        String key = null;
        ReportAmountUnitsArea bean = null;
        cache.reportAmountUnitsAreas = Maps.newHashMap();
        reader.startArray();
        while (reader.hasNext()) {
            bean = new ReportAmountUnitsArea();
            reader.startObject();
            while (reader.hasNext()){
                key = reader.readString();
                switch (key) {
                    case TYPE:
                        bean.type = reader.readInteger();
                        break;
                    case DESCRIPTION:
                        bean.description = reader.readString();
                        break;
                    default:
                        reader.readObject();
                }
            }
            reader.endObject();
            cache.reportAmountUnitsAreas.put(bean.type, bean.description);
        }
        reader.endArray();
    }

    /**
     * 单价分析表和其他的pdf
     */
    private void parsePDFReport(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo  tenderProjectInfo){
        // cache.pdfJsons is reset for every pagefillcell section, and entries whose fillcells are
        // missing or empty are dropped after reading.
        String key=null;
        reader.startArray();
        cache.pdfJsons = Lists.newArrayList();
        while (reader.hasNext()){
            PDFRenderInfo rBean=new PDFRenderInfo();
            reader.startObject();
            while (reader.hasNext()){
                key=reader.readString();
                switch (key) {
                    case BILLITEMID:
                        rBean.billitemId=reader.readInteger();
                        break;
                    case ITEMID:
                        rBean.itemId=reader.readInteger();
                        break;
                    case PAGEID:
                        rBean.pageId=reader.readInteger();
                        break;
                    case ITEMTYPE:
                        rBean.itemType=reader.readInteger();
                        break;
                    case ITEMTYPENAME:
                        rBean.itemTypeName=reader.readString();
                        break;
                    case NEEDFILL:
                        rBean.needfill = reader.readInteger() > 0;
                        break;
                    case FILLCELLS:
                        parseFillCells(rBean);
                        break;
                    default:
                        reader.readObject();
                }
            }
            if(rBean.fillcells != null && rBean.fillcells.size() > 0) {//处理空格数据
                cache.pdfJsons.add(rBean);
            }
            reader.endObject();
        }
        reader.endArray();

    }

    /**
     * Reads one OthersPDFRenderInfo per array entry and adds it to the list before its keys are
     * read, so entries are kept even when empty. Nested objects and arrays go to the matching
     * parse methods.
     */
    private void parseOthersPDFReport(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo  tenderProjectInfo){
        String key=null;
        reader.startArray();
        cache.othersPDFRenderInfos = Lists.newArrayList();
        while (reader.hasNext()){
            OthersPDFRenderInfo othersPDFRenderInfo = new OthersPDFRenderInfo();
            cache.othersPDFRenderInfos.add(othersPDFRenderInfo);
            reader.startObject();
            while (reader.hasNext()) {
                key = reader.readString();
                switch (key) {
                    case "blankpageindex":
                        parseBlankPageIndex(othersPDFRenderInfo);
                        break;
                    case "billitempadding":
                        parseBillitemPadding(othersPDFRenderInfo);
                        break;
                    case "headings":
                        parseOthersHeadings(othersPDFRenderInfo);
                        break;
                    case "pageitems":
                        parseOthersPDFRenderInfo(othersPDFRenderInfo);
                        break;
                    case PAGEID:
                        othersPDFRenderInfo.pageId = reader.readInteger();
                        break;
                    case PAGENO:
                        othersPDFRenderInfo.pageNo = reader.readString();
                        break;
                    case "dataarea":
                        parseOthersPDFDataareaRenderInfo(othersPDFRenderInfo);
                        break;
                    default:
                        reader.readObject();
                }
            }
            reader.endObject();
        }
        reader.endArray();

    }

    /**
     * Filters like parsePDFReport: page items without fill cells are not kept.
     */
    private void parseOthersPDFRenderInfo(OthersPDFRenderInfo othersPDFRenderInfo) {
        String key = null;
        reader.startArray();
        othersPDFRenderInfo.pageItems = Lists.newArrayList();
        while (reader.hasNext()){
            PDFRenderInfo rBean=new PDFRenderInfo();
            reader.startObject();
            while (reader.hasNext()){
                key=reader.readString();
                switch (key) {
                    case BILLITEMID:
                        rBean.billitemId=reader.readInteger();
                        break;
                    case ITEMID:
                        rBean.itemId=reader.readInteger();
                        break;
                    case PAGEID:
                        rBean.pageId=reader.readInteger();
                        break;
                    case ITEMTYPE:
                        rBean.itemType=reader.readInteger();
                        break;
                    case ITEMTYPENAME:
                        rBean.itemTypeName=reader.readString();
                        break;
                    case NEEDFILL:
                        rBean.needfill = reader.readInteger() > 0;
                        break;
                    case FILLCELLS:
                        parseFillCells(rBean);
                        break;
                    default:
                        reader.readObject();
                }

            }
            if(rBean.fillcells != null && rBean.fillcells.size() > 0) {//处理空格数据
                othersPDFRenderInfo.pageItems.add(rBean);
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Headings keep only width and description; width is read as an integer.
     */
    private void parseOthersHeadings(OthersPDFRenderInfo othersPDFRenderInfo) {
        String key = null;
        reader.startArray();
        othersPDFRenderInfo.headings = Lists.newArrayList();
        while (reader.hasNext()){
            OthersPDFRenderInfo.OthersHeadingBodyFillCell fillCell = new OthersPDFRenderInfo.OthersHeadingBodyFillCell();
            othersPDFRenderInfo.headings.add(fillCell);
            reader.startObject();
            while(reader.hasNext()){
                key = reader.readString();
                switch (key) {
                    case COORD_W:
                        fillCell.w = reader.readInteger();
                        break;
                    case DESCRIPTION:
                        fillCell.description = reader.readString();
                        break;
                    default:
                        reader.readObject();
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Copies the blank page numbers for the original and others sections; unknown keys are
     * skipped.
     */
    private void parseBlankPageIndex(OthersPDFRenderInfo othersPDFRenderInfo) {
        String key = null;
        reader.startObject();
        while (reader.hasNext()){
            key = reader.readString();
            switch (key) {
                case "original":
                    othersPDFRenderInfo.originalNo = reader.readInteger();
                    break;
                case "others1":
                    othersPDFRenderInfo.others1No = reader.readInteger();
                    break;
                case "others2":
                    othersPDFRenderInfo.others2No = reader.readInteger();
                    break;
                case "others3":
                    othersPDFRenderInfo.others3No = reader.readInteger();
                    break;
                case "othersx":
                    othersPDFRenderInfo.othersxNo = reader.readInteger();
                    break;
                default:
                    reader.readObject();
            }
        }
        reader.endObject();
    }

    /**
     * Padding values are read as Float, unlike the integer padding of fill cells.
     */
    private void parseBillitemPadding(OthersPDFRenderInfo othersPDFRenderInfo) {
        String key = null;
        reader.startObject();
        while (reader.hasNext()){
            key = reader.readString();
            switch (key) {
                case PADDING_LEFT:
                    othersPDFRenderInfo.billitemPaddingLeft = reader.readObject(Float.class);
                    break;
                case PADDING_RIGHT:
                    othersPDFRenderInfo.billitemPaddingRight = reader.readObject(Float.class);
                    break;
                case PADDING_TOP:
                    othersPDFRenderInfo.billitemPaddingTop = reader.readObject(Float.class);
                    break;
                case PADDING_BOTTOM:
                    othersPDFRenderInfo.billitemPaddingBottom = reader.readObject(Float.class);
                    break;
                default:
                    reader.readObject();
            }
        }
        reader.endObject();
    }

    /**
     * Data area coordinates are read as Float.
     */
    private void parseOthersPDFDataareaRenderInfo(OthersPDFRenderInfo othersPDFRenderInfo) {
        String key = null;
        reader.startObject();
        while (reader.hasNext()){
            key = reader.readString();
            switch (key) {
                case COORD_X:
                    othersPDFRenderInfo.dataareaX = reader.readObject(Float.class);
                    break;
                case COORD_Y:
                    othersPDFRenderInfo.dataareaY = reader.readObject(Float.class);
                    break;
                case COORD_W:
                    othersPDFRenderInfo.dataareaW = reader.readObject(Float.class);
                    break;
                case COORD_H:
                    othersPDFRenderInfo.dataareaH = reader.readObject(Float.class);
                    break;
                default:
                    reader.readObject();
            }
        }
        reader.endObject();
    }

    /**
     * Replaces rBean.fillcells with a new list. Each cell keeps its coordinates, size and padding
     * as integers, plus its text.
     */
    private void parseFillCells(PDFRenderInfo rBean){
        String key=null;
        reader.startArray();
        rBean.fillcells= Lists.newArrayList();

        while (reader.hasNext()){
            PDFRenderInfo.FillCell fillCell=new PDFRenderInfo.FillCell();
            rBean.fillcells.add(fillCell);
            reader.startObject();
            while(reader.hasNext()){
                key=reader.readString();
                switch (key) {
                    case COORD_X:
                        fillCell.x=reader.readInteger();
                        break;
                    case COORD_Y:
                        fillCell.y=reader.readInteger();
                        break;
                    case COORD_W:
                        fillCell.w=reader.readInteger();
                        break;
                    case COORD_H:
                        fillCell.h=reader.readInteger();
                        break;
                    case PADDING_BOTTOM:
                        fillCell.paddingBottom=reader.readInteger();
                        break;
                    case PADDING_LEFT:
                        fillCell.paddingLeft=reader.readInteger();
                        break;
                    case PADDING_RIGHT:
                        fillCell.paddingRight=reader.readInteger();
                        break;
                    case PADDING_TOP:
                        fillCell.paddingTop=reader.readInteger();
                        break;
                    case DESCRIPTION:
                        fillCell.description=reader.readString();
                        break;
                    default:
                        reader.readObject();
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }


    /**
     * Starts the tree. It takes the project from tenderProjectInfo.newProject and the creator name
     * from its user, so both must be set beforehand. It resets cache.colTypeMap, adds one
     * Subproject with id 1, and creates the root ElementTree and its Quoted_Element4tbq. Elements
     * are filed under cache.subprojects.get(0), the first subproject in the list. Root keys are
     * read next, with children and pages parsed recursively.
     */
    private void parsePageTree(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo  tenderProjectInfo){

        cache.project=tenderProjectInfo.newProject;
        cache.colTypeMap=new ColTypeMap();
        cache.colTypeMap.pageDatas=Maps.newHashMap();
        Subproject sp=new Subproject();
        sp.setName(tenderProjectInfo.newProject.getName());
        sp.setCreateby(tenderProjectInfo.user.getName());
        sp.setTbqsubprojectid(1);
        sp.setType("2");
        sp.setLogicdelete(false);

        cache.subprojects.add(sp);

        ElementTree rootElementTree=new ElementTree();
        rootElementTree.children= Lists.newArrayList();
        cache.elementTree=rootElementTree;
        Quoted_Element4tbq ele=new Quoted_Element4tbq();

        if (!cache.elementMap.containsKey(cache.subprojects.get(0))) {
            cache.elementMap.put(cache.subprojects.get(0), Lists.newArrayList());
        }
        // The element is registered before its keys are read; the setters below fill the same
        // object.
        cache.elementToElementTreeMap.put(ele, rootElementTree);
        cache.elementMap.get(cache.subprojects.get(0)).add(ele);

        String key=null;
        reader.startObject();
        while (reader.hasNext()) {
            key = reader.readString();
            switch (key) {
                case ITEMID:
                    rootElementTree.id=reader.readInteger();
                    ele.setTbqelementid(rootElementTree.id);
                    break;
                case ITEMPID:
                    rootElementTree.pid=reader.readInteger();
                    ele.setTbqpelementid(rootElementTree.pid);
                    break;
                case REPORTTYPE:
                    rootElementTree.reportType=reader.readInteger();
                    ele.setType((byte)rootElementTree.reportType);
                    break;
                case BILLELEMENTID:
                    rootElementTree.billelementid=reader.readInteger();//3->2->1
                    break;
                case DESCRIPTION:
                    rootElementTree.label=reader.readString();
                    // The element name is always set empty; the text is kept only as the tree
                    // label.
                    ele.setName("");
                    break;
                case CHILDREN:
                    parseElements(rootElementTree,cache);
                    break;
                case PAGES:
                    parsePages(rootElementTree,ele,cache);
                    break;
                default:
                    reader.readObject();
            }
        }
        reader.endObject();
    }

    /**
     * Builds group nodes recursively. Each child ElementTree gets an empty children list and a
     * matching Quoted_Element4tbq registered in the cache before its keys are read, and nested
     * children and pages are parsed in place.
     */
    private void parseElements(ElementTree elementTree,ProjectFileUtil.TenderFileBeanCache cache) {
        String key=null;
        reader.startArray();
        while(reader.hasNext()){
            reader.startObject();
            ElementTree child=new ElementTree();
            child.children=Lists.newArrayList();
            elementTree.children.add(child);

            Quoted_Element4tbq ele =new Quoted_Element4tbq();

            if (!cache.elementMap.containsKey(cache.subprojects.get(0))) {
                cache.elementMap.put(cache.subprojects.get(0), Lists.newArrayList());
            }
            cache.elementToElementTreeMap.put(ele, child);
            cache.elementMap.get(cache.subprojects.get(0)).add(ele);
            while(reader.hasNext()) {
                key = reader.readString();
                switch (key) {
                    case ITEMID:
                        child.id=reader.readInteger();
                        ele.setTbqelementid(child.id);
                        break;
                    case ITEMPID:
                        child.pid=reader.readInteger();
                        ele.setTbqpelementid(child.pid);
                        break;
                    case REPORTTYPE:
                        child.reportType=reader.readInteger();
                        ele.setType((byte)child.reportType);
                        break;
                    case BILLELEMENTID:
                        child.billelementid=reader.readInteger();
                        break;
                    case DESCRIPTION:
                        child.label=reader.readString();
                        ele.setName("");
                        break;
                    case RECNO:
                        child.recno=reader.readInteger();
                        break;
                    case CHILDREN:
                        parseElements(child,cache);
                        break;
                    case PAGES:
                        parsePages(child, ele, cache);
                        break;
                    default:
                        reader.readObject();
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }



    /**
     * Reads the pages of one element as leaf ElementTree nodes. Each page is indexed by id and by
     * pid, its footer and header are stored, its columns are built after the object closes, and an
     * empty PageData is created. Afterwards the element's bill amount units, looked up by
     * billelementid, are attached to its last top-level page and the pages under it. This needs
     * townhouse parsed first and billelementid read before pages.
     */
    private void parsePages(ElementTree elementTree,Quoted_Element4tbq ele,ProjectFileUtil.TenderFileBeanCache cache){
        String key=null;
        List<BillAmountUnits> billAmountUnitsLists = null;
        List<Integer> billPageLists = Lists.newArrayList();
        if(cache.billAmountUnits.containsKey(elementTree.billelementid)) {
            billAmountUnitsLists = cache.billAmountUnits.get(elementTree.billelementid);
        }
        PageHeaderCache pageHeaderCache=null;
        ElementTree child=null;
        reader.startArray();
        while(reader.hasNext()){
            reader.startObject();
            JSONObject foolter = null;
            pageHeaderCache = null;
            child=new ElementTree();
            child.isPage = true;
            while(reader.hasNext()){
                key=reader.readString();
                switch (key) {
                    case ITEMID:
                        child.id=reader.readInteger();
                        // Lets parsePageData and dealBillItem map a page id back to its element
                        // and tree node.
                        cache.pageElementMap.put(child.id, ele);
                        cache.pageElementTreeMap.put(child.id, child);
                        break;
                    case ITEMPID:
                        child.pid=reader.readInteger();
                        // pid -1 marks a top-level page; any other page is listed under its parent
                        // page id in cache.elementTreeMap, so page 31 with pid 30 joins
                        // elementTreeMap[30].
                        if (child.pid != -1) {
                            List<TenderProjectPageIndex.ElementTree> ets= null;
                            if (cache.elementTreeMap.containsKey(child.pid)) {
                                ets = cache.elementTreeMap.get(child.pid);
                            } else {
                                ets = Lists.newArrayList();
                                cache.elementTreeMap.put(child.pid, ets);
                            }
                            ets.add(child);
                        } else {
                            billPageLists.add(child.id);
                        }
                        break;
                    case PAGETYPE:
                        child.pageType=reader.readInteger();
                        break;
                    case DESCRIPTION:
                        child.label=reader.readString();
                        break;
                    case RECNO:
                        child.recno=reader.readInteger();
                        break;
                    case PAGEKIND:
                        child.pagekind=reader.readInteger();
                        if (child.pagekind == 2) {//1:普通； 2：扩展列； 3：插入
                            cache.expandcolumns.add(child);
                        }
                        break;
                    case PAGEHEADER:
                        pageHeaderCache = parsePageHeader(cache, tenderProjectInfo, child);
                        break;
                    case CHANGEFLAG:
                        child.changeflag = reader.readString();
                        break;
                    case ISADDENDUM:
                        child.isAddendum = reader.readObject(Boolean.class);
                        break;
                    case PAGENO:
                        child.pageno = reader.readString();
                        break;
                    case PAGEFOOTER:
                        foolter = (JSONObject) reader.readObject();
                        break;
                    case PDFPAGENO:
                        child.pdfPageNo = reader.readInteger();
                        break;
                    case PAGECATEGORYINFO:
                        child.pagecategoryinfo = (Map) reader.readObject();
                        break;
                    default:
                        reader.readObject();
                }
            }
            // The page is added to the tree only after all its keys are read.
            elementTree.children.add(child);
            reader.endObject();
            // Stored for the first dealLinkpage; a page without pagefooter maps to null.
            cache.pagefooterMap.put(child.id, foolter);
            if (pageHeaderCache != null) {
                // Runs here rather than in parsePageHeader because pageType may appear after
                // pageheader.
                convertColTyle(pageHeaderCache.colType,pageHeaderCache.colTypeSourceList,pageHeaderCache.maxRowNum,pageHeaderCache.mergs, child.pageType);
            }
            initPageData(cache, child.id);
        }

        // Uses the last page parsed for the pageType >= 3 test and the last top-level page as the
        // anchor. Example: top-level pages 30 then 40, plus page 41 with pid 40, give units to 40
        // and 41, while page 30 gets none.
        if(child != null && child.pageType >= 3 && billAmountUnitsLists != null && !billPageLists.isEmpty()) {
            int finalId = billPageLists.get(billPageLists.size() - 1);
            List<TenderProjectPageIndex.ElementTree> els = cache.elementTreeMap.get(finalId);
            if(els != null) {
                for(TenderProjectPageIndex.ElementTree e : els) {
                    // 假如是清单扣率，记录
                    cache.billAmountUnitsWithPageId.put(e.id, billAmountUnitsLists);
                }
            }
            cache.billAmountUnitsWithPageId.put(finalId, billAmountUnitsLists);
        }
        reader.endArray();

    }



    /**
     * Runs one conversion. It fails fast with FileNotFoundException on a null file, then prepares
     * tenderProjectInfo with the user and a fresh cache from ProjectFileUtil.instanceTender. It
     * opens the file as UTF-8, parses it and returns the cache. Parse errors are printed and
     * rethrown wrapped in RuntimeException, and the reader is closed whether parsing succeeds or
     * fails.
     */
    public ProjectFileUtil.TenderFileBeanCache doConvert(User user, TenderFileConvertTask bean) throws Exception{
        if(rootFile==null){
            throw new FileNotFoundException();
        }

        tenderProjectInfo=new TenderProjectInfo();
        tenderProjectInfo.user=user;
        TenderFileBeanCache cache = ProjectFileUtil.instanceTender();
        cache.tenderProjectInfo = tenderProjectInfo;
        reader=new JSONReader(new InputStreamReader(new FileInputStream(rootFile),"UTF-8"));
        try{
            parseTenderJsonFile(tenderProjectInfo, cache, bean);
        }catch (Exception e){
            e.printStackTrace();
            throw  new RuntimeException(e);
        }finally {
            reader.close();
        }
        return cache;
    }

}
