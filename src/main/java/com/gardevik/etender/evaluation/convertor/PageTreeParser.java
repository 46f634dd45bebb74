/*
 * Reads a project's bill-element and page tree from a fastjson JSONReader as a stream, building
 * ElementTree nodes and filling lookup maps on the shared EvaluationFileBeanCache. parse reads the
 * root element, parseElements recurses through nested "children" arrays, and parsePages turns each
 * "pages" entry into a page node. Page headers are parsed into column sources and, once the page
 * object is fully read, turned into a ColType layout by convertColTyle with dealOneHeader or
 * dealTwoHeader. The cache's other maps and its pageDataMap must already exist before parse is
 * called, because only colTypeMap and the root elementTree are created here.
 */
package com.gardevik.etender.evaluation.convertor;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.domain.Quoted_Element4tbq;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.BillAmountUnits;
import com.gardevik.etender.evaluation.dto.EvaluationProjectInfo;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PageTreeParser {

        /**
         * Shared output target; every parse step writes its results into this cache's maps instead
         * of returning them.
         */
        protected ProjectFileUtil.EvaluationFileBeanCache cache;
        /**
         * Passed on to parsePageHeader for each page header.
         */
        protected EvaluationProjectInfo tenderProjectInfo;

        public PageTreeParser(ProjectFileUtil.EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo) {
            this.cache = cache;
            this.tenderProjectInfo = tenderProjectInfo;
        }

        /**
         * Expects the reader to sit at the start of the root element object. Within that object,
         * "billelementid" must come before "pages", because parsePages looks up bill amount units
         * by the billelementid already read.
         */
        public void parse(JSONReader reader) {
            // colTypeMap is replaced on every call, so page layouts from an earlier parse with the
            // same cache are dropped.
            cache.colTypeMap = new TenderProjectPageIndex.ColTypeMap();
            cache.colTypeMap.pageDatas = Maps.newHashMap();

            TenderProjectPageIndex.ElementTree rootElementTree = new TenderProjectPageIndex.ElementTree();
            rootElementTree.children = Lists.newArrayList();
            cache.elementTree = rootElementTree;
            Quoted_Element4tbq ele = new Quoted_Element4tbq();
            // The element is put in the map while still empty; its fields are set below as the
            // matching keys are read.
            cache.elementToElementTreeMap.put(ele, rootElementTree);

            reader.startObject();
            while (reader.hasNext()) {
                String key = reader.readString();
                switch (key) {
                    case "itemid":
                        rootElementTree.id = reader.readInteger();
                        ele.setTbqelementid(rootElementTree.id);
                        break;
                    case "itempid":
                        rootElementTree.pid = reader.readInteger();
                        ele.setTbqpelementid(rootElementTree.pid);
                        break;
                    case "reporttype":
                        rootElementTree.reportType = reader.readInteger();
                        ele.setType((byte) rootElementTree.reportType);
                        break;
                    case "billelementid":
                        rootElementTree.billelementid = reader.readInteger();
                        break;
                    case "description":
                        rootElementTree.label = reader.readString();
                        ele.setName(rootElementTree.label);
                        break;
                    case "children":
                        parseElements(rootElementTree, reader);
                        break;
                    case "pages":
                        parsePages(rootElementTree, ele, reader);
                        break;
                    // Unknown keys, and root keys such as "recno" that only nested elements use,
                    // are read and discarded so the reader stays aligned with the next key.
                    default:
                        reader.readObject();
                        break;
                }
            }
            reader.endObject();
        }

        /**
         * Reads an array of element objects, appending each as a child of elementTree and
         * recursing for nested "children". Every element gets a fresh Quoted_Element4tbq that
         * mirrors its id, parent id, report type and name.
         */
        private void parseElements(TenderProjectPageIndex.ElementTree elementTree, JSONReader reader) {
            String key = null;
            reader.startArray();
            while (reader.hasNext()) {
                reader.startObject();
                TenderProjectPageIndex.ElementTree child = new TenderProjectPageIndex.ElementTree();
                child.children = Lists.newArrayList();
                elementTree.children.add(child);
                Quoted_Element4tbq ele = new Quoted_Element4tbq();
                cache.elementToElementTreeMap.put(ele, child);
                while (reader.hasNext()) {
                    key = reader.readString();
                    switch (key) {
                        case "itemid":
                            child.id = reader.readInteger();
                            ele.setTbqelementid(child.id);
                            break;
                        case "itempid":
                            child.pid = reader.readInteger();
                            ele.setTbqpelementid(child.pid);
                            break;
                        case "reporttype":
                            child.reportType = reader.readInteger();
                            ele.setType((byte) child.reportType);
                            break;
                        case "billelementid":
                            child.billelementid = reader.readInteger();
                            break;
                        case "description":
                            child.label = reader.readString();
                            ele.setName(child.label);
                            break;
                        case "recno":
                            child.recno = reader.readInteger();
                            break;
                        case "children":
                            parseElements(child, reader);
                            break;
                        case "pages":
                            parsePages(child, ele, reader);
                            break;
                        case "ispreamble":
                            // readObject returns an untyped value, so a non-boolean "ispreamble"
                            // would fail this cast with a ClassCastException.
                            child.ispreamble = (Boolean) reader.readObject();
                            break;
                        default:
                            reader.readObject();
                            break;
                    }
                }
                reader.endObject();
            }
            reader.endArray();
        }

        /**
         * Reads an array of page objects into page nodes under elementTree. Each page's itemid
         * should come before "pageheader", since the header's ColType is stored under child.id at
         * the time the header is read.
         */
        private void parsePages(TenderProjectPageIndex.ElementTree elementTree, Quoted_Element4tbq ele, JSONReader reader) {
            String key = null;
            // Only set when the cache holds bill amount units for this element's billelementid;
            // otherwise the bill-unit mapping after the loop is skipped.
            List<BillAmountUnits> billAmountUnitsLists = null;
            // Collects the ids of pages whose itempid is -1, in reading order.
            List<Integer> billPageLists = Lists.newArrayList();
            if (cache.billAmountUnits.containsKey(elementTree.billelementid)) {
                billAmountUnitsLists = cache.billAmountUnits.get(elementTree.billelementid);
            }
            // Declared outside the loop so that after it ends, child is the last page read, whose
            // pageType the final check uses.
            TenderProjectPageIndex.ElementTree child = null;
            PageHeaderCache pageHeaderCache = null;
            reader.startArray();
            while (reader.hasNext()) {
                reader.startObject();
                JSONObject foolter = null;
                // Reset for every page so a page without a header does not reuse the previous
                // page's header.
                pageHeaderCache = null;
                child = new TenderProjectPageIndex.ElementTree();
                child.isPage = true;
                while (reader.hasNext()) {
                    key = reader.readString();
                    switch (key) {
                        case "itemid":
                            child.id = reader.readInteger();
                            // Page nodes are indexed by id across the whole document; a repeated
                            // id replaces the earlier node.
                            cache.pageElementTreeMap.put(child.id, child);
                            break;
                        case "itempid":
                            child.pid = reader.readInteger();
                            if (child.pid != -1) {
                                List<TenderProjectPageIndex.ElementTree> ets = null;
                                // elementTreeMap groups pages by parent page id across all
                                // elements, created on first use for each pid.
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
                        case "pagetype":
                            child.pageType = reader.readInteger();
                            break;

                        case "description":
                            child.label = reader.readString();
                            break;
                        case "recno":
                            child.recno = reader.readInteger();
                            break;
                            case "pagekind":
                            child.pagekind = reader.readInteger();
                            // Pages with pagekind 2 are also collected in cache.expandcolumns.
                            if(child.pagekind == 2){ //扩展列
                                cache.expandcolumns.add(child);
                            }
                            break;
                        case "pageheader":
                            // The header is only collected here; conversion to columns waits until
                            // the page object is fully read and its pageType is known.
                            pageHeaderCache = parsePageHeader(reader, tenderProjectInfo, child);
                            break;
                            case "changeflag":
                            child.changeflag = reader.readString();
                            break;
                        case "pageno":
                            child.pageno = reader.readString();
                            break;
                        case "pagefooter":
                            foolter = (JSONObject) reader.readObject();
                            break;
                        case "pagecategoryinfo":
                            child.pagecategoryinfo = (Map) reader.readObject();
                            break;
                        default:
                            reader.readObject();
                            break;
                    }
                }
                // Page type codes are normalized before the node is stored and before
                // convertColTyle checks for provisional pages.
                convertYNPageType(child);
                elementTree.children.add(child);
                reader.endObject();
                // The footer is kept as a raw JSONObject keyed by page id.
                if (foolter != null) {
                    cache.pagefooterMap.put(child.id, foolter);
                }

                if (pageHeaderCache != null) {
                    // Fills the ColType already registered in colTypeMap by parsePageHeader, using
                    // this page's normalized type.
                    convertColTyle(pageHeaderCache.colType, pageHeaderCache.colTypeSourceList, pageHeaderCache.maxRowNum, pageHeaderCache.mergs, child.pageType);
                }
                // Every page gets an empty PageData entry, whether or not it had a header.
                initPageData(child.id);
            }

            // Uses the type of the last page in the array. Example: top-level pages 10 and 12,
            // where page 13 has itempid 12, give finalId 12; pages 13 and 12 are then both mapped
            // to this element's bill amount units.
            if (child != null && child.pageType >= 3 && billAmountUnitsLists != null && !billPageLists.isEmpty()) {
                int finalId = billPageLists.get(billPageLists.size() - 1);
                // May also return pages under finalId that were read for other elements, since
                // elementTreeMap is shared across the document.
                List<TenderProjectPageIndex.ElementTree> els = cache.elementTreeMap.get(finalId);
                if (els != null)
                    for (TenderProjectPageIndex.ElementTree e : els) {
                        cache.billAmountUnitsWithPageId.put(e.id, billAmountUnitsLists);
                    }
                cache.billAmountUnitsWithPageId.put(finalId, billAmountUnitsLists);
            }

            reader.endArray();
        }

        /**
         * Registers an empty PageData for the page, using the page id both as pageId and
         * elementTreeId and its string form as the key. A repeated id replaces the earlier entry.
         */
        private void initPageData(int pageId){
            TenderProjectPageIndex.PageDataMap pageDataMap = cache.pageDataMap;
            TenderProjectPageIndex.PageData pageData = new TenderProjectPageIndex.PageData();
            pageData.pageId = pageId;
            pageData.elementTreeId = pageId;
            pageData.pageDatas = Lists.newArrayList();
            pageDataMap.pageDatas.put(String.valueOf(pageId), pageData);
        }

        /**
         * Reads the header array into ColTypeSource entries. It registers the ColType for child.id
         * right away, tracks the largest rownum and groups columns by merge id. Columns are
         * returned in a PageHeaderCache for later conversion.
         */
        private PageHeaderCache parsePageHeader(JSONReader reader, EvaluationProjectInfo tenderProjectInfo, TenderProjectPageIndex.ElementTree child) {
            PageHeaderCache result = new PageHeaderCache();
            TenderProjectPageIndex.ColType colType = new TenderProjectPageIndex.ColType();
            List<TenderProjectPageIndex.ColTypeSource> colTypeSourceList = Lists.newArrayList();
            cache.colTypeMap.pageDatas.put(String.valueOf(child.id), colType);
            TenderProjectPageIndex.ColTypeSource colTypeSource = null;
            String key = null;
            reader.startArray();
            // Keyed by mergeid; columns with mergeid -1 are never added, so mergs.get(-1) is
            // always null.
            Map<Integer, List<TenderProjectPageIndex.ColTypeSource>> mergs = Maps.newHashMap();//记录合并列值
            // Stays 0 when every header cell is in row 0, which later selects the one-row layout;
            // any cell with rownum 1 selects the two-row layout.
            int maxRowNum = 0;//表头中最大的行
            result.colType = colType;
            result.colTypeSourceList = colTypeSourceList;
            result.mergs = mergs;
            while (reader.hasNext()) {
                colTypeSource = new TenderProjectPageIndex.ColTypeSource();
                reader.startObject();
                while (reader.hasNext()) {
                    key = reader.readString();
                    switch (key) {
                        case "itemid":
                            colTypeSource.itemid = reader.readInteger();
                            break;
                        case "name":
                            colTypeSource.name = reader.readString();
                            break;
                        case "value":
                            colTypeSource.value = reader.readString();
                            break;
                        case "colnum":
                            colTypeSource.colnum = reader.readInteger();
                            break;
                        case "rownum":
                            colTypeSource.rownum = reader.readInteger();
                            maxRowNum = colTypeSource.rownum > maxRowNum ? colTypeSource.rownum : maxRowNum;
                            break;
                        case "mergeid":
                            colTypeSource.mergeid = reader.readInteger();
                            // A column is added to its merge group even if it is left out of
                            // colTypeSourceList below.
                            if (colTypeSource.mergeid != -1) {
                                List<TenderProjectPageIndex.ColTypeSource> mergIds = mergs.get(colTypeSource.mergeid);
                                if (mergIds == null) {
                                    mergIds = Lists.newArrayList();
                                    mergs.put(colTypeSource.mergeid, mergIds);
                                }
                                mergIds.add(colTypeSource);
                            }
                            break;
                        case "visible":
                            colTypeSource.visible = reader.readObject(Boolean.class);
                            break;
                        case "expandcolumnid":
                            colTypeSource.expandcolumnid = reader.readInteger();
                            break;
                        case "expandcolumntype":
                            colTypeSource.expandColumnType = reader.readInteger();
                            break;
                        case "sectionexpandcols":
                            parseFinalSection(reader, child, colTypeSource);
                            break;
                        default:
                            reader.readObject();
                            break;
                    }
                }
                // Columns with expandColumnType 8 or 9, or named exactly "tender amount", are left
                // out of the layout, and the page id is recorded instead.
                if ((!(colTypeSource.expandColumnType == 8 || colTypeSource.expandColumnType == 9)) && !Objects.equal(colTypeSource.name, "tender amount")) {
                    colTypeSourceList.add(colTypeSource);
                } else {
                    //有价格扩展列
                    cache.isPageHaveQTYAMOUNTForCon.add(child.id);
                }
                // Runs for every column, including those left out of the layout, so their section
                // links still reach pageSectionMap.
                dealFinalSection(colTypeSource);

                reader.endObject();
            }
            reader.endArray();

            result.maxRowNum = maxRowNum;

            return result;
        }

        /**
         * Holds one header's parse results between parsePageHeader and convertColTyle, while the
         * rest of the page object is read.
         */
        private class PageHeaderCache {
            public List<TenderProjectPageIndex.ColTypeSource> colTypeSourceList;
            public Map<Integer, List<TenderProjectPageIndex.ColTypeSource>> mergs;
            public TenderProjectPageIndex.ColType colType;
            public int maxRowNum;
        }

        /**
         * 处理final多个列对同一个bill的关联
         */
        private void dealFinalSection(TenderProjectPageIndex.ColTypeSource colTypeSource) {
            // Builds cache.pageSectionMap as billid, then this column's expandcolumnid, then a set
            // of linked expandcolumnids. Example: column 5 with sections (bill 100, column 7) and
            // (bill 100, column 8) gives {100: {5: {7, 8}}}; the set drops repeats.
            if (colTypeSource.pageSectionList != null) {
                int expandcolumnid = colTypeSource.expandcolumnid;
                colTypeSource.pageSectionList.forEach(pageSection -> {
                    Map<Integer, Set<Integer>> subPageSectionMap = cache.pageSectionMap.get(pageSection.billid);
                    if (subPageSectionMap == null) {
                        subPageSectionMap = Maps.newHashMap();
                        cache.pageSectionMap.put(pageSection.billid, subPageSectionMap);
                    }
                    Set<Integer> expandcolumnidList = subPageSectionMap.get(expandcolumnid);
                    if (expandcolumnidList == null) {
                        expandcolumnidList = Sets.newHashSet();
                        subPageSectionMap.put(expandcolumnid, expandcolumnidList);
                    }
                    expandcolumnidList.add(pageSection.expandcolumnid);
                });
            }
        }

        /**
         * Builds the grid layout in colType from the header columns. Nothing is built when the
         * list is empty. Any exception is printed and swallowed, leaving colType partly filled
         * while parsing continues.
         */
        private void convertColTyle(TenderProjectPageIndex.ColType colType, List<TenderProjectPageIndex.ColTypeSource> colTypeSourceList,
                                    int maxRowNum, Map<Integer, List<TenderProjectPageIndex.ColTypeSource>> mergs, int pageType) {
            try {
                // On provisional pages, hidden columns whose name contains "rate" or "qty" in any
                // case are made visible first, so they never enter hideCols below.
                if (colTypeSourceList.size() > 0) {
                    colTypeSourceList.forEach(colTypeSource -> {
                        if (!colTypeSource.visible && PageTypeConvertor.isProvisional(pageType) && colTypeSource.name.toLowerCase().contains("rate")) {
                            colTypeSource.visible = true;
                        }
                        if (!colTypeSource.visible && PageTypeConvertor.isProvisional(pageType) && colTypeSource.name.toLowerCase().contains("qty")) {
                            colTypeSource.visible = true;
                        }
                    });

                    colTypeSourceList.forEach(colTypeSource -> {
                        // A header with any row-1 cell is laid out as a grouped two-row header;
                        // otherwise each column is a plain column.
                        if (maxRowNum > 0)//两行标题
                        {
                            dealTwoHeader(colTypeSource, colType, mergs);
                        } else {
                            dealOneHeader(colTypeSource, colType);
                        }

                        // Expand-column ids are keyed by column name; a later column with the same
                        // name replaces the earlier id.
                        if (colTypeSource.expandcolumnid != 0) {
                            if (colType.extendCols == null) {
                                colType.extendCols = Maps.newHashMap();
                            }
                            colType.extendCols.put(colTypeSource.name
                                    , colTypeSource.expandcolumnid);
                        }

                        if (!colTypeSource.visible) {
                            if (colType.hideCols == null) {
                                colType.hideCols = Sets.newHashSet();
                            }
                            colType.hideCols.add(colTypeSource.name);
                        }
                    });
                    // A remark column is appended after all header columns, so it is always the
                    // last one.
                    colType.colNames.add("Remarks");
                    colType.colModel.add("remark");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Row-0 cells become group headers and row-1 cells become the leaf columns; cells in other
         * rows are ignored. Row-0 cells never become leaf columns in this layout.
         */
        private void dealTwoHeader(TenderProjectPageIndex.ColTypeSource colTypeSource, TenderProjectPageIndex.ColType colType, Map<Integer, List<TenderProjectPageIndex.ColTypeSource>> mergs) {
            // A row-0 cell already marked isMerged was covered by an earlier cell of the same
            // merge group and is skipped.
            if (colTypeSource.rownum == 0 && !colTypeSource.isMerged)//第一行
            {
                List<TenderProjectPageIndex.ColTypeSource> mergIds = mergs.get(colTypeSource.mergeid);
                // Groups with one member, and cells with mergeid -1 (which have no group), fall to
                // the single-column header below.
                if (mergIds != null && mergIds.size() > 1)
                {
                    //去除无意义的mergre
                    AtomicBoolean isRowMerg = new AtomicBoolean(true);
                    AtomicInteger cloNum = new AtomicInteger(0);
                    List<TenderProjectPageIndex.ColTypeSource> rows = Lists.newArrayList();
                    // Each row-0 member is marked merged so later members of the group are
                    // skipped. Any row-1 member in the group clears isRowMerg, and then no group
                    // header is added.
                    mergIds.forEach(mergValue ->
                        {

                            if(mergValue.rownum == 0)
                            {
                                mergValue.isMerged = true;
                                rows.add(mergValue);
                                cloNum.set(mergValue.colnum);
                            }else if (mergValue.rownum == 1){
                                if(mergValue.colnum == mergValue.colnum){
                                    //两行同一列合并，需要去除该合并
                                    isRowMerg.set(false);
                                }
                            }
                        }

                    );

                    // Example: mergeid 3 holding row-0 cells at columns 4 and 5 gives one header
                    // starting at column 4 that spans 2 columns, named after the first cell's
                    // value.
                    if(isRowMerg.get()){
                        if (colType.groupHeaders == null) {
                            colType.groupHeaders = Lists.newArrayList();
                        }
                        TenderProjectPageIndex.GroupHeader groupHeader = new TenderProjectPageIndex.GroupHeader();
                        groupHeader.startColumnNum = rows.get(0).colnum;
                        groupHeader.name = rows.get(0).value;
                        groupHeader.mergeid = rows.get(0).mergeid;
                        colType.groupHeaders.add(groupHeader);
                        groupHeader.numberOfColumns = rows.size();
                    }
                }
                else//第一行，但无doc的mergerid
                {
                    TenderProjectPageIndex.GroupHeader groupHeader = null;
                    if (colType.groupHeaders == null) {
                        colType.groupHeaders = Lists.newArrayList();
                    }
                    groupHeader = new TenderProjectPageIndex.GroupHeader();
                    groupHeader.startColumnNum = colTypeSource.colnum;
                    groupHeader.numberOfColumns = 1;
                    groupHeader.name = colTypeSource.value;
                    groupHeader.mergeid = colTypeSource.mergeid;
                    colType.groupHeaders.add(groupHeader);
                }
            } else if (colTypeSource.rownum == 1) {
                if (colType.colNames == null) {
                    colType.colNames = Lists.newArrayList();
                    colType.colModel = Lists.newArrayList();
                    colType.colItemIds = Maps.newHashMap();
                }
                colType.colNames.add(colTypeSource.value);
                colType.colModel.add(colTypeSource.name);
                colType.colItemIds.put(colTypeSource.name, colTypeSource.itemid);

                // Names the group header starting at this column's colnum with the leaf column's
                // name, which links the header to its first leaf.
                if (colType.groupHeaders != null) {
                    Optional<TenderProjectPageIndex.GroupHeader> groupHeader = colType.groupHeaders.stream().filter(gh -> gh.startColumnNum == colTypeSource.colnum).findFirst();
                    if (groupHeader.isPresent()) {
                        groupHeader.get().startColumnName = colTypeSource.name;
                    }
                }
            }
        }

        /**
         * One-row layout: each column becomes a leaf column in header order. colItemIds is keyed
         * by name, so a repeated name keeps the last itemid.
         */
        private void dealOneHeader(TenderProjectPageIndex.ColTypeSource colTypeSource, TenderProjectPageIndex.ColType colType) {
            if (colType.colNames == null) {
                colType.colNames = Lists.newArrayList();
                colType.colModel = Lists.newArrayList();
                colType.colItemIds = Maps.newHashMap();
            }
            colType.colNames.add(colTypeSource.value);
            colType.colModel.add(colTypeSource.name);
            colType.colItemIds.put(colTypeSource.name, colTypeSource.itemid);
        }

        /**
         * Reads a column's "sectionexpandcols" array into PageSection pairs for dealFinalSection.
         */
        private void parseFinalSection(JSONReader reader, TenderProjectPageIndex.ElementTree child, TenderProjectPageIndex.ColTypeSource colTypeSource) {
            reader.startArray();
            String key = null;
            while (reader.hasNext()) {
                reader.startObject();
                int billid = 0;
                int expandcolumnid = 0;
                while (reader.hasNext()) {
                    key = reader.readString();
                    switch (key) {
                        case "billid":
                            billid = reader.readInteger();
                            break;
                        case "expandcolumnid":
                            expandcolumnid = reader.readInteger();
                            break;
                        default:
                            reader.readObject();
                            break;
                    }
                }
                // Entries missing billid or expandcolumnid, or holding 0 for either, are dropped.
                // pageSectionList stays null when none are valid, and dealFinalSection then does
                // nothing.
                if (billid != 0 && expandcolumnid != 0) {
                    if (colTypeSource.pageSectionList == null) {
                        colTypeSource.pageSectionList = Lists.newArrayList();
                    }
                    colTypeSource.pageSectionList.add(new TenderProjectPageIndex.PageSection(billid, expandcolumnid));
                }
                reader.endObject();
            }
            reader.endArray();
        }

        /**
         * Maps page type 12 or 13 to 2, 14 to 3, 15 to 4 and 16 to 5; any other type is kept as
         * is.
         */
        private void convertYNPageType(TenderProjectPageIndex.ElementTree child) {
            switch (child.pageType) {
                case 12:
                case 13:
                    child.pageType = 2;
                    break;
                case 14:
                    child.pageType = 3;
                    break;
                case 15:
                    child.pageType = 4;
                    break;
                case 16:
                    child.pageType = 5;
                    break;
            }
        }
    }
