/*
 * Post-processes the page data cached for one evaluation project so that summary and linked pages
 * can refer to each other's rows. deal() makes three depth-first passes over cache.elementTree in
 * a fixed order. The first pass fills pageId on non-page nodes. The second clones page data into
 * expand-column pages and appends footer and unit rows, while registering summary pages in
 * billExtendMap. The third sets collectionIds, linkSumId, linkTownHouseSumId and linkSection,
 * choosing default or subtotal handling by cache.tenderProjectInfo.sumType. Every pass reads and
 * mutates the shared cache, and one AtomicInteger issues all new row ids, so the third pass
 * depends on rows, ids and map entries made by the second.
 */
package com.gardevik.etender.evaluation.convertor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.BillAmountUnits;
import com.gardevik.etender.evaluation.common.SumarryType;
import com.gardevik.etender.evaluation.staticSourceData.BillItemStaticInfo;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AtomicDouble;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.util.StringUtils;

/**
 * Holds no state of its own beyond the cache, so each deal() call mutates that cache in place;
 * running deal() twice on the same cache would clone and append rows again.
 */
public class ElementTreePageDeal {

    /**
     * Shared input and output: page data, column types, expand-column lists, unit definitions and
     * all relationship maps are read from and written back to this object.
     */
    protected ProjectFileUtil.EvaluationFileBeanCache cache;

    /**
     * Keeps the reference only; no work happens until deal() is called, so the cache must already
     * hold the element tree and page data.
     */
    public ElementTreePageDeal(ProjectFileUtil.EvaluationFileBeanCache cache) {
        this.cache = cache;
    }

    /**
     * Order matters: page ids are assigned first, expand pages and added rows are created next,
     * and links are built last because they search for the rows and billExtendMap entries the
     * second pass creates.
     */
    public void deal() {
        TenderProjectPageIndex.ElementTree elementTree = cache.elementTree;
        //新增行id的起始值
        AtomicInteger index = new AtomicInteger(10000000);
        //页面id计数器
        AtomicInteger pageId = new AtomicInteger(0);
        // Receives the id of the first page node reached in depth-first order.
        AtomicInteger rootPageId = new AtomicInteger(0);
        //层级获取pageId
        loopElementTreePage(elementTree, pageId, rootPageId);
        // Overrides whatever the first pass stored on the root. For a root whose first child is a
        // non-page node A with pages 5 and 7, followed by page 9, the pass sets A to 5 and the
        // root to 5, returns 9, and rootPageId is 5.
        elementTree.pageId = rootPageId.get();
        //遍历elementTree 获取展开列
        loopElementTreePageWithExtend(index, cache, elementTree, null);
        //处理下联页
        loopElementTreePage(cache, elementTree, null);
        //设置最大id
        cache.maxRowId = index.get();
    }

    /**
     * 层级获取pageId
     *
     * @param elementTree
     * @param pageId
     * @return
     */
    private int loopElementTreePage(TenderProjectPageIndex.ElementTree elementTree, AtomicInteger pageId, AtomicInteger rootPageId
    ) {
        // A page node returns its own id and is not descended into; only the first page reached
        // anywhere in the tree sets rootPageId.
        if (elementTree.isPage) {
            if (rootPageId.get() == 0) {
                rootPageId.set(elementTree.id);
            }
            return elementTree.id;
        }
        if (elementTree.children != null && elementTree.children.size() > 0) {
            for (int i = 0; i < elementTree.children.size(); i++) {
                // pageId is shared by the whole recursion, so a non-page node without children
                // returns the last page id seen earlier, not 0.
                pageId.set(loopElementTreePage(elementTree.children.get(i), pageId, rootPageId));
                // Only the first child's result is kept; a node whose pageId is already non-zero
                // keeps it.
                if (elementTree.pageId == 0) {
                    elementTree.pageId = pageId.get();
                }
                // Iteration stops at the first page child, so later siblings are not visited in
                // this pass. In the example above, page 7 is skipped after page 5.
                if (elementTree.children.get(i).isPage) {
                    break;
                }
            }
        }
        return pageId.get();
    }

    /**
     * 遍历elementTree 获取展开列
     *
     * @param index
     * @param cache
     * @param elementTree
     * @param p
     */
    private int loopElementTreePageWithExtend(AtomicInteger index, ProjectFileUtil.EvaluationFileBeanCache cache, TenderProjectPageIndex.ElementTree elementTree, TenderProjectPageIndex.ElementTree p) {
        int pageId = 0;
        // Only page nodes are processed; non-page nodes just forward the walk to their children.
        if (elementTree.isPage) {
            boolean isExtend = false;
            // Summary pages are listed under their pid, so billExtendMap maps a parent page id to
            // the ids of its summary pages. Later passes look up these lists by linkpageid or by a
            // row's pageId. Here the id is appended without a duplicate check.
            if (TenderProjectPageIndex.isElementAndBillSummary(elementTree)) {
                List<Integer> list = null;
                if (cache.billExtendMap.containsKey(elementTree.pid)) {
                    list = cache.billExtendMap.get(elementTree.pid);
                } else {
                    list = Lists.newArrayList();
                    cache.billExtendMap.put(elementTree.pid, list);
                }
                list.add(elementTree.id);
                isExtend = true;
            }
            //处理展开列
            dealExtendColumns(index, String.valueOf(elementTree.id), cache);
            //处理联页
            dealLinkpage(index, String.valueOf(elementTree.id), cache, isExtend);
        } else {
            TenderProjectPageIndex.ElementTree parent = elementTree;
            if (elementTree.children != null) {
                for (TenderProjectPageIndex.ElementTree child : elementTree.children) {
                    loopElementTreePageWithExtend(index, cache, child, parent);
                }
            }
        }
        return pageId;
    }

    /**
     * 处理联页
     *
     * @param cache
     * @param elementTree
     * @param p
     */
    private int loopElementTreePage(ProjectFileUtil.EvaluationFileBeanCache cache, TenderProjectPageIndex.ElementTree elementTree, TenderProjectPageIndex.ElementTree p) {
        int pageId = 0;
        if (elementTree.isPage) {
            boolean isExtend = false;
            if (TenderProjectPageIndex.isElementAndBillSummary(elementTree)) {
                List<Integer> list = null;
                if (cache.billExtendMap.containsKey(elementTree.pid)) {
                    list = cache.billExtendMap.get(elementTree.pid);
                } else {
                    list = Lists.newArrayList();
                    cache.billExtendMap.put(elementTree.pid, list);
                }
                // Skips an id the second pass already added, so each summary page is listed once
                // per parent even though both passes register it.
                if (!list.contains(elementTree.id)) {
                    list.add(elementTree.id);
                }
                isExtend = true;
            }

            // Passes p, the non-page node the walk came from, which dealSectionRelationship reads
            // without a null check.
            if (TenderProjectPageIndex.isElementAndBillCollectionSummary(elementTree)) {
                dealSectionRelationship(elementTree, p, cache);
            }
            // Only the two known sumType values do any linking; for any other value a page gets
            // only its billExtendMap entry.
            if(Objects.equal(cache.tenderProjectInfo.sumType, SumarryType.DEFAULT.getValue())){
                dealDefaultLinkpage(elementTree, cache, p, elementTree.pageType, isExtend);
            }else if(Objects.equal(cache.tenderProjectInfo.sumType, SumarryType.YNSUBTOTAL.getValue())){
                dealYnSubTotalLinkpage(elementTree, cache, p, elementTree.pageType, isExtend);
            }

        } else {
            TenderProjectPageIndex.ElementTree parent = elementTree;
            if (elementTree.children != null) {
                for (TenderProjectPageIndex.ElementTree child : elementTree.children) {
                    loopElementTreePage(cache, child, parent);
                }
            }
        }
        return pageId;
    }

    /**
     * 处理展开列
     *
     * @param index
     * @param elementTreeId
     * @param cache
     */
    private void dealExtendColumns(AtomicInteger index, String elementTreeId, ProjectFileUtil.EvaluationFileBeanCache cache) {
        // Runs only when the page has data and an entry of enabled expand columns.
        if (cache.pageDataMap.pageDatas.containsKey(elementTreeId)) {
            if(cache.expandcolumnMap.containsKey(elementTreeId)) {//包含启用的展开列
                TenderProjectPageIndex.PageData pageData = cache.pageDataMap.pageDatas.get(elementTreeId);
                List<Integer> extendIds = cache.expandcolumnMap.get(elementTreeId);

                // Order numbers start at 1 because each clone reads its own entry of a row's
                // linkpage array by this number. Entry 0 stays with the original page and is read
                // by the link-page methods.
                AtomicInteger orderIndex = new AtomicInteger(1);
                AtomicInteger pPageId = new AtomicInteger(0);
                // Each expand id gets one clone in list order. For extendIds [40, 41], page 40
                // gets order 1 and page 41 gets order 2.
                extendIds.forEach(extendId -> {
                    copyExtendColumns(index, orderIndex, extendId, pageData, cache, pPageId);
                    orderIndex.addAndGet(1);
                });
            }
        }
    }

    /**
     * 处理联页
     *
     * @param index
     * @param elementTreeId
     * @param cache
     */
    private void dealLinkpage(AtomicInteger index, String elementTreeId, ProjectFileUtil.EvaluationFileBeanCache cache, boolean isExtend) {
        if (cache.pageDataMap.pageDatas.containsKey(elementTreeId)) {
            TenderProjectPageIndex.PageData pageData = cache.pageDataMap.pageDatas.get(elementTreeId);
            TenderProjectPageIndex.ColType pageColType = cache.colTypeMap.pageDatas.get(elementTreeId);
            // The footer is found by the page data's own pageId, which may differ from the element
            // tree id used to find the page.
            JSONObject collectionItem = cache.pagefooterMap.get(pageData.pageId);
            if (collectionItem != null) {
                TenderProjectPageIndex.PageTreeData pTreeData = new TenderProjectPageIndex.PageTreeData();
                pTreeData.pageId = pageData.pageId;
                // The new row's collectionId equals its id. That equality is how
                // dealDefaultLinkpage and dealYnSubTotalLinkpage recognise the collection row of a
                // page.
                pTreeData.id = index.incrementAndGet();
                pTreeData.collectionId = pTreeData.id;
                pTreeData.description = collectionItem.getString("description");
                pTreeData.reportitemtype = 13;
                pTreeData.rowData = Maps.newHashMap();
                pageData.pageDatas.add(pTreeData);
                BillItemStaticInfo.BillStaticData.addOne(cache.billStaticDatas, pTreeData);
            }
            //处理单位
            if (cache.billAmountUnitsWithPageId.containsKey(Integer.valueOf(elementTreeId))) {
                dealTownHourse(index, pageData, cache.billAmountUnitsWithPageId.get(Integer.valueOf(elementTreeId)), cache, isExtend,pageColType);
            }
        }
    }

    /**
     * 建立第一阶段汇总页-》单元分项工程费用汇总
     * 与分部分项工程费用汇总的pageId的对应关系
     *
     * @param elementTree
     * @param p
     * @param cache
     */
    private void dealSectionRelationship(TenderProjectPageIndex.ElementTree elementTree, TenderProjectPageIndex.ElementTree p, ProjectFileUtil.EvaluationFileBeanCache cache) {
        // Records summary page id → parent's billelementid only under a parent with reportType 1.
        // dealFinalSummarySectionRelationship later uses this entry to find the page's section
        // data.
        if (p.reportType == 1) {
            cache.billCollectionPageMap.put(elementTree.id, p.billelementid);
        }
    }

    /***
     * 处理非牛上联页和序联页
     * @param elementTree
     * @param cache
     * @param parent
     */
    private void dealDefaultLinkpage(TenderProjectPageIndex.ElementTree elementTree, ProjectFileUtil.EvaluationFileBeanCache cache, TenderProjectPageIndex.ElementTree parent, int pageType, boolean isExtend) {
        String elementTreeId = String.valueOf(elementTree.id);
        if (cache.pageDataMap.pageDatas.containsKey(elementTreeId)) {
            TenderProjectPageIndex.PageData pageData = cache.pageDataMap.pageDatas.get(elementTreeId);
            TenderProjectPageIndex.PageTreeData pData = null;
            //合计
            AtomicReference<TenderProjectPageIndex.PageTreeData> townHourse = new AtomicReference<>(null);
            // When several rows qualify, the last row whose id equals its collectionId becomes
            // pData, and the last row flagged isTownHouseSumId becomes the town-house sum.
            for (TenderProjectPageIndex.PageTreeData data : pageData.pageDatas) {
                if (data.id == data.collectionId) {
                    pData = data;
                }
                if (data.rowData.containsKey("isTownHouseSumId")) {
                    townHourse.set(data);
                }
            }

            TenderProjectPageIndex.PageTreeData pTreeData = pData;
            // collectionIds are set on the parent only for summary pages reached through a parent
            // node.
            if (parent != null && TenderProjectPageIndex.isSummary(elementTree)) {

                // Expand summaries collect ids only for top-level pages (pid == -1): the sum row
                // or collection row of this page, then one id from each summary page registered
                // under that row's pageId.
                if (TenderProjectPageIndex.isExtendSummary(elementTree)) {
                    if (townHourse.get() != null) {
                        if (elementTree.pid == -1) {
                            List<Integer> extendIds = cache.billExtendMap.get(townHourse.get().pageId);
                            parent.collectionIds = Lists.newArrayList(townHourse.get().id);
                            if (extendIds != null) {
                                extendIds.forEach(id -> {
                                    TenderProjectPageIndex.PageData linkExtendPageData = cache.pageDataMap.pageDatas.get(String.valueOf(id));
                                    // Takes the second-to-last row of each registered page. When
                                    // that page ends with the rows dealTownHourse appends with
                                    // isExtend set (unit, sum, final), this is the sum row; ids of
                                    // 0 or less are not added.
                                    int collectionId = linkExtendPageData.pageDatas.get(linkExtendPageData.pageDatas.size() - 2).id;
                                    if (collectionId > 0) {
                                        parent.collectionIds.add(collectionId);
                                    }
                                });
                            }
                        }
                    } else {
                        if (elementTree.pid == -1) {
                            List<Integer> extendIds = cache.billExtendMap.get(pTreeData.pageId);
                            parent.collectionIds = Lists.newArrayList(pTreeData.id);
                            if (extendIds != null) {
                                extendIds.forEach(id -> {
                                    TenderProjectPageIndex.PageData linkExtendPageData = cache.pageDataMap.pageDatas.get(String.valueOf(id));
                                    // Without a town-house sum, uses the collectionId of the
                                    // registered page's last row instead.
                                    int collectionId = linkExtendPageData.pageDatas.get(linkExtendPageData.pageDatas.size() - 1).collectionId;
                                    if (collectionId > 0) {
                                        parent.collectionIds.add(collectionId);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // Non-expand summaries give the parent one id: the town-house sum if present,
                    // otherwise the collection row.
                    if (townHourse.get() != null) {
                        parent.collectionIds = Lists.newArrayList(townHourse.get().id);
                    } else {
                        parent.collectionIds = Lists.newArrayList(pTreeData.id);
                    }
                }
            }
            // Every row of the page is stamped. The town-house link and business type 2 apply only
            // when a sum row exists. collectionId is rewritten to the collection row's id, and
            // reportPageType is taken from the element tree node.
            pageData.pageDatas.forEach(pageTreeData -> {
                if (townHourse.get() != null) {
                    pageTreeData.rowData.put("linkTownHouseSumId", townHourse.get().id);
                    pageTreeData.reportBusinessType = 2;
                }
                pageTreeData.collectionId = pTreeData.id;
                pageTreeData.reportPageType = pageType;
                // The instanceof check skips rows already handled: step 351 replaces the array
                // with a plain value, and cloned rows were already converted in copyExtendColumns.
                if (pageTreeData.rowData.containsKey("linkpage") && pageTreeData.rowData.get("linkpage") instanceof JSONArray) {
                    JSONArray jSONArray = (JSONArray) pageTreeData.rowData.get("linkpage");
                    JSONArray descriptionArray = (JSONArray) pageTreeData.rowData.get("description");
                    // Entry 0 belongs to the original page; clones used the entry at their order
                    // number.
                    Integer linkpageid = ((JSONObject) jSONArray.get(0)).getInteger("linkpageid");
                    String linkpageValue = ((JSONObject) jSONArray.get(0)).getString("value");
                    String descriptionValue = ((JSONObject) descriptionArray.get(0)).getString("description");
                    TenderProjectPageIndex.PageData linkPageData = cache.pageDataMap.pageDatas.get(String.valueOf(linkpageid));
                    //非牛上处理联页
                    if (PageTypeConvertor.isFinalCollection(pageType) && cache.billExtendMap.containsKey(linkpageid)) {
                        cache.billExtendMap.get(linkpageid).forEach(id -> {
                            TenderProjectPageIndex.PageData linkExtendPageData = cache.pageDataMap.pageDatas.get(String.valueOf(id));
                            if (linkExtendPageData.pageDatas != null) {
                                linkExtendPageData.pageDatas.forEach(linkPageTreeData -> {
                                    if (linkPageTreeData.linkSumId == 0) {
                                        linkPageTreeData.linkSumId = pageTreeData.id;
                                    }
                                });
                            }
                        });
                    }
                    //处理单元工程一
                    if (PageTypeConvertor.isFinalCollection(pageType) && jSONArray != null && jSONArray.size() == 1) {
                        List<TenderProjectPageIndex.ElementTree> elePs = cache.elementTreeMap.get(linkpageid);
                        if (elePs != null) {
                            elePs.forEach(eleP -> {
                                if (!PageTypeConvertor.isFinalCollection(eleP.pageType)) {
                                    TenderProjectPageIndex.PageData linkExtendPageData = cache.pageDataMap.pageDatas.get(String.valueOf(eleP.id));
                                    if (linkExtendPageData.pageDatas != null) {
                                        linkExtendPageData.pageDatas.forEach(linkPageTreeData -> {
                                            if (linkPageTreeData.linkSumId == 0 && pageTreeData.id != linkPageTreeData.id) {
                                                linkPageTreeData.linkSumId = pageTreeData.id;
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    if (linkPageData != null && linkPageData.pageDatas != null) {
                        linkPageData.pageDatas.forEach(linkPageTreeData -> {
                            // Rows with billitemmode 1 keep their link unless their flag is "31"
                            // or "3". All other rows of the linked page are overwritten to point
                            // here, even if already linked.
                            boolean sumItemParent = (linkPageTreeData.rowData.get("billitemmode") != null && (1) == ((Integer) linkPageTreeData.rowData.get("billitemmode")));
                            String flag = linkPageTreeData.rowData.get("flag") != null ? linkPageTreeData.rowData.get("flag").toString() : "";
                            boolean isOthers = flag.equals("31") || flag.equals("3");
                            if (!sumItemParent || isOthers) {
                                linkPageTreeData.linkSumId = pageTreeData.id;
                            }
                        });
                    }
                    // The array is replaced with the first entry's value and description, which
                    // also keeps this row from being processed again.
                    pageTreeData.rowData.put("linkpage", linkpageValue);
                    pageTreeData.description = descriptionValue;

                    //处理牛上的section中js
                    dealFinalSummarySectionRelationship(pageTreeData, pageType, cache.billExtendMap.get(linkpageid), linkpageid, cache);
                }
            });
        }
    }

    /**
     * 复制展开列
     *
     * @param index
     * @param orderIndex
     * @param extendId
     * @param pageData
     * @param cache
     */
    private void copyExtendColumns(AtomicInteger index, AtomicInteger orderIndex, int extendId, TenderProjectPageIndex.PageData pageData, ProjectFileUtil.EvaluationFileBeanCache cache, AtomicInteger pPageId) {
        // The JSON round trip builds a new object graph, so changing ids and links on the clone
        // leaves the original page's rows untouched.
        String pageDataStr = JSON.toJSONString(pageData);
        TenderProjectPageIndex.PageData clonePageData = JSON.parseObject(pageDataStr, TenderProjectPageIndex.PageData.class);
        clonePageData.pageNum = orderIndex.get();
        clonePageData.pageId = extendId;
        if (clonePageData.pageDatas != null) {
            clonePageData.pageDatas.forEach(pageTreeData -> {
                // Every cloned row gets a new id from the shared counter, so ids stay unique
                // across the original and all clones.
                pageTreeData.id = index.incrementAndGet();
                pageTreeData.pageId = extendId;
                if (pageTreeData.rowData.containsKey("linkpage")) {
                    JSONArray jSONArray = (JSONArray) pageTreeData.rowData.get("linkpage");
                    JSONArray descriptionArray = (JSONArray) pageTreeData.rowData.get("description");
                    // Precondition: the linkpage array holds an entry at this order number. For
                    // order 2 it needs at least three entries, or get throws.
                    Integer linkpageid = ((JSONObject) jSONArray.get(orderIndex.get())).getInteger("linkpageid");
                    // The description index is clamped to the last entry. With five descriptions
                    // and order 2 it reads index 2; with two descriptions and order 3 it reads
                    // index 1.
                    int descriptionArrayLength = descriptionArray.size() - 1 > orderIndex.get() ? orderIndex.get() : descriptionArray.size() - 1;
                    String descriptionValue = ((JSONObject) descriptionArray.get(descriptionArrayLength)).getString("description");
                    String linkpageValue = ((JSONObject) jSONArray.get(orderIndex.get())).getString("value");
                    TenderProjectPageIndex.PageData linkPageData = cache.pageDataMap.pageDatas.get(String.valueOf(linkpageid));
                    Integer linkSubtotalId = ((JSONObject) jSONArray.get(orderIndex.get())).getInteger("linksubtotalid");
                    // With a linksubtotalid, only the linked row whose billitemid equals it is
                    // pointed at this row, overwriting any earlier link.
                    if (linkSubtotalId != null) {
                        if (linkPageData != null && linkPageData.pageDatas != null) {
                            linkPageData.pageDatas.forEach(linkPageTreeData -> {
                                if (linkPageTreeData.rowData.containsKey("billitemid")) {
                                    int billitemid = (int) linkPageTreeData.rowData.get("billitemid");
                                    if (billitemid == linkSubtotalId) {
                                        linkPageTreeData.linkSumId = pageTreeData.id;
                                        // If the subtotal belongs to a heading, each bill under
                                        // that heading has the row at this order number in its
                                        // page-row list pointed at the subtotal row. Each such
                                        // list needs at least order+1 rows; the size check only
                                        // guards against empty lists.
                                        if(cache.subTotalRelationShipMap.containsKey(linkSubtotalId)){
                                            int linkHeadingId = cache.subTotalRelationShipMap.get(linkSubtotalId);
                                            cache.subTotalRelationShipListMap.get(linkHeadingId).forEach(billId -> {
                                                List<TenderProjectPageIndex.PageTreeData> pageTreeDatas = cache.billItemToPageTreeDataTreeMap.get(cache.billItemTreeDataTreeMap.get(billId));
                                                if (pageTreeDatas != null && pageTreeDatas.size() > 0) {
                                                    if ((pageTreeDatas.get(orderIndex.get()).id != linkPageTreeData.id)) {
                                                        pageTreeDatas.get(orderIndex.get()).linkSumId = linkPageTreeData.id;
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    } else if (linkPageData != null && linkPageData.pageDatas != null) {
                        linkPageData.pageDatas.forEach(linkPageTreeData -> {
                            if (linkPageTreeData.linkSumId == 0) {
                                linkPageTreeData.linkSumId = pageTreeData.id;
                            }
                        });
                    }
                    // Only rows with reportitemtype 14 receive linkBFId, taken from the counter
                    // passed in by dealExtendColumns.
                    if (pageTreeData.reportitemtype == 14) {
                        pageTreeData.linkBFId = pPageId.get();
                    }
                    pageTreeData.rowData.put("linkpage", linkpageValue);
                    pageTreeData.description = descriptionValue;
                }

                // Bill rows are registered only when their bill item is known in
                // billItemTreeDataTreeMap.
                if (pageTreeData.rowData.containsKey("billitemid") && cache.billItemTreeDataTreeMap.containsKey(pageTreeData.rowData.get("billitemid"))) {
                    int billitemid = (int) pageTreeData.rowData.get("billitemid");
                    // Continuation rows are grouped per bill item into one inner list per order.
                    // If the outer list is too short, exactly one new list is appended: with size
                    // 1 and order 1, a list is added at index 1; with size 3 and order 1, index 1
                    // is reused. Positions line up with order numbers only when earlier orders
                    // already have lists.
                    if (pageTreeData.rowData.containsKey("addcontinueflag")
                            && (boolean) pageTreeData.rowData.get("addcontinueflag")) {
                        List<Integer> billItemPageTreeDataList = null;
                        List<List<Integer>> billItemPageTreeDataListList = cache.continbillItemToPageTreeDataTreeMap.get(billitemid);
                        if (orderIndex.get() + 1 > billItemPageTreeDataListList.size()) {
                            billItemPageTreeDataList = Lists.newArrayList();
                            billItemPageTreeDataListList.add(billItemPageTreeDataList);
                        } else {
                            billItemPageTreeDataList = billItemPageTreeDataListList.get(orderIndex.get());
                        }
                        billItemPageTreeDataList.add(pageTreeData.id);
                    } else {
                        // Other bill rows are appended to the bill's page-row list. The subtotal
                        // step reads these lists by order number, so it relies on this append
                        // order.
                        List<TenderProjectPageIndex.PageTreeData> pageTreeDatas = cache.billItemToPageTreeDataTreeMap.get(cache.billItemTreeDataTreeMap.get(billitemid));
                        pageTreeDatas.add(pageTreeData);
                    }

                    if (pageTreeData.rowData.containsKey("ratetype")) {
                        int rateType = (int) pageTreeData.rowData.get("ratetype");
                        // Rows with ratetype 3 for bill items in paSet are collected per bill item
                        // id in pasMap, creating the list on first use.
                        if (rateType == 3 && cache.paSet.contains(pageTreeData.rowData.get("billitemid"))) {
                            int id = (int) pageTreeData.rowData.get("billitemid");
                            List<TenderProjectPageIndex.PageTreeData> pas = cache.pasMap.get(id);
                            if (pas == null) {
                                pas = Lists.newArrayList();
                                cache.pasMap.put(id, pas);
                            }
                            pas.add(pageTreeData);
                        }
                        // Rows with ratetype 7 take linkpaId from the pasMap entry at order−1;
                        // order 2 reads index 1. A matching ratetype-3 row must therefore already
                        // be collected for each earlier order.
                        if (rateType == 7 && cache.paLinkMap.containsKey(pageTreeData.rowData.get("billitemid"))) {
                            int paId = cache.paLinkMap.get(pageTreeData.rowData.get("billitemid"));
                            List<TenderProjectPageIndex.PageTreeData> pas = cache.pasMap.get(paId);
                            pageTreeData.rowData.put("linkpaId", pas.get(orderIndex.get() - 1).id);
                        }
                    }
                }
                // Every cloned row is registered in billStaticDatas, whether or not it was linked.
                BillItemStaticInfo.BillStaticData.addOne(cache.billStaticDatas, pageTreeData);
            });
        }
        // The clone is stored under the expand id, replacing any page data already there, so later
        // passes find it like an ordinary page.
        cache.pageDataMap.pageDatas.put(String.valueOf(extendId), clonePageData);
    }

    /**
     * 处理单位
     *
     * @param index
     * @param cache
     */
    private void dealTownHourse(AtomicInteger index, TenderProjectPageIndex.PageData pageData, List<BillAmountUnits> billAmountUnits, ProjectFileUtil.EvaluationFileBeanCache cache, boolean isExtend, TenderProjectPageIndex.ColType pageColType) {
        Map<Integer, String> reportAmountUnitsAreas = cache.reportAmountUnitsAreas;
        Map<Integer, Integer> townHourseWithPageId = cache.townHourseWithPageId;
        // Only the first unit entry's used flag decides whether unit rows are added at all; an
        // empty list throws here.
        if (billAmountUnits.get(0).used) {
            pageData.reportBusinessType = 2;
            TenderProjectPageIndex.PageTreeData unitTreeData = new TenderProjectPageIndex.PageTreeData();
            AtomicInteger showDataId = new AtomicInteger(0);
            unitTreeData.pageId = pageData.pageId;
            unitTreeData.id = index.incrementAndGet();
            // Row descriptions come from reportAmountUnitsAreas keyed by the same number used as
            // reportitemtype (24, 25, 26).
            unitTreeData.description = reportAmountUnitsAreas.get(24);
            unitTreeData.reportitemtype = 24;
            unitTreeData.rowData = Maps.newHashMap();
            if (isExtend) {
                AtomicDouble qtySum = new AtomicDouble(0D);
                Set<Integer> ids = Sets.newHashSet();
                // Only units whose expand column belongs to this page's extendCols count; -1 marks
                // a unit with no expand column and is always excluded.
                pageColType.extendCols.values().forEach(id -> {ids.add(id);});
                billAmountUnits.forEach(bean -> {
                    // Each matching unit is stored as adjustnetamount_<column id>, and non-empty
                    // units are parsed and summed. For units "2" on column 11 and "3.5" on column
                    // 12, the row gets _11="2", _12="3.5" and a total of "5.5", and showDataId
                    // ends as 12, the last match.
                    if (bean.beexpandcolumnid != -1 && ids.contains(bean.beexpandcolumnid)) {
                        showDataId.set(bean.beexpandcolumnid);
                        unitTreeData.rowData.put("adjustnetamount" + "_" + bean.beexpandcolumnid, bean.units);
                        if(!StringUtils.isEmpty(bean.units)){
                            qtySum.set(DataUtil.sum(qtySum.get(),Double.valueOf(bean.units)));
                        }
                    }
                });
                // A total of 0 or less is stored as an empty string.
                unitTreeData.rowData.put("adjustnetamount", qtySum.get() > 0 ? String.valueOf(qtySum.get()) : "");
            } else {
                // Without expand columns, the first unit entry's text is copied unchanged.
                unitTreeData.rowData.put("adjustnetamount", billAmountUnits.get(0).units);
            }

            pageData.pageDatas.add(unitTreeData);
            // The sum row points back to the unit row. Its isTownHouseSumId flag is what the
            // link-page methods search for to find the town-house sum.
            TenderProjectPageIndex.PageTreeData sumTreeData = new TenderProjectPageIndex.PageTreeData();
            sumTreeData.pageId = pageData.pageId;
            sumTreeData.id = index.incrementAndGet();
            sumTreeData.reportitemtype = 25;
            sumTreeData.rowData = Maps.newHashMap();
            if (isExtend) {
                sumTreeData.description = reportAmountUnitsAreas.get(25);
            } else {
                sumTreeData.description = reportAmountUnitsAreas.get(26);
            }
            sumTreeData.rowData.put("linkTownHouseQtyId", unitTreeData.id);
            sumTreeData.rowData.put("isTownHouseSumId", true);
            // Records the page's sum row id; a second call for the same page overwrites it.
            townHourseWithPageId.put(sumTreeData.pageId, sumTreeData.id);
            pageData.pageDatas.add(sumTreeData);
            BillItemStaticInfo.BillStaticData.addOne(cache.billStaticDatas, sumTreeData);
            // Expand pages get a third row. The sum row then uses description 25 and links to this
            // final row, and the final row keeps showDataId.
            if (isExtend) {
                TenderProjectPageIndex.PageTreeData finalSumTreeData = new TenderProjectPageIndex.PageTreeData();
                finalSumTreeData.pageId = pageData.pageId;
                finalSumTreeData.id = index.incrementAndGet();
                finalSumTreeData.description = reportAmountUnitsAreas.get(26);
                finalSumTreeData.reportitemtype = 26;
                finalSumTreeData.rowData = Maps.newHashMap();
                finalSumTreeData.rowData.put("showDataId", showDataId.get());
                pageData.pageDatas.add(finalSumTreeData);
                BillItemStaticInfo.BillStaticData.addOne(cache.billStaticDatas, finalSumTreeData);
                sumTreeData.rowData.put("linkFinalTownHouseSumId", finalSumTreeData.id);
            }
            // Rows end up in pageDatas as unit, sum, final. The second-to-last-row lookup in the
            // link-page methods depends on this order.
            BillItemStaticInfo.BillStaticData.addOne(cache.billStaticDatas, unitTreeData);
        }
    }

    /**
     * 处理牛上的section中js
     *
     * @param pageTreeData
     * @param pageType
     */
    private void dealFinalSummarySectionRelationship(TenderProjectPageIndex.PageTreeData pageTreeData, int pageType, List<Integer> extendIds, int linkpageid, ProjectFileUtil.EvaluationFileBeanCache cache) {
        // Runs only for final-collection pages whose own column type has expand columns.
        if (PageTypeConvertor.isFinalCollection(pageType)) {
            TenderProjectPageIndex.ColType colType = cache.colTypeMap.pageDatas.get(String.valueOf(pageTreeData.pageId));
            if (colType != null && colType.extendCols != null) {
                // The linked page and its registered summary pages form a set, so a page listed
                // twice is handled once.
                Set<Integer> linkPageList = Sets.newHashSet();
                if (extendIds != null) {
                    linkPageList.addAll(extendIds);
                }
                linkPageList.add(linkpageid);
                linkPageList.forEach(pageIdLink -> {
                    // Only pages that dealSectionRelationship mapped to a bill element are
                    // processed.
                    if (cache.billCollectionPageMap.containsKey(pageIdLink)) {
                        TenderProjectPageIndex.PageData pageData = cache.pageDataMap.pageDatas.get(String.valueOf(pageIdLink));
                        if (pageData != null && pageData.pageDatas.size() > 0) {
                            // Walks back from the last row and stops at the first row that is
                            // either a sum row (reportitemtype 25) or a collection row (id equals
                            // collectionId). If no row matches, the index drops below zero and get
                            // throws.
                            TenderProjectPageIndex.PageTreeData collectionPageTreeData = pageData.pageDatas.get((pageData.pageDatas.size() - 1));
                            int index = pageData.pageDatas.size() - 1;
                            while (25 != collectionPageTreeData.reportitemtype && collectionPageTreeData.id != collectionPageTreeData.collectionId) {
                                collectionPageTreeData = pageData.pageDatas.get(--index);
                            }
                            // Uses the column type of the page that the found row belongs to; only
                            // its expand column ids are accepted below.
                            TenderProjectPageIndex.ColType collectionPageColType = cache.colTypeMap.pageDatas.get(String.valueOf(collectionPageTreeData.pageId));
                            Set<Integer> collectionPageExtendIdSet = Sets.newHashSet();
                            if (collectionPageColType.extendCols != null) {
                                collectionPageExtendIdSet = Sets.newHashSet(collectionPageColType.extendCols.values());
                            }
                            int rowId = collectionPageTreeData.id;
                            Integer billId = cache.billCollectionPageMap.get(pageIdLink);
                            if (cache.pageSectionMap.containsKey(billId)) {
                                // linkSection on this row maps a final expand id, as a string, to
                                // a list of [row id, bill expand id] pairs. Pairs from several
                                // linked pages accumulate in the same lists.
                                Map<String, List<List<Integer>>> linkSection = (Map<String, List<List<Integer>>>) pageTreeData.rowData.get("linkSection");
                                if (linkSection == null) {
                                    linkSection = Maps.newHashMap();
                                    pageTreeData.rowData.put("linkSection", linkSection);
                                }
                                for (Map.Entry<Integer, Set<Integer>> subPageSectionData : cache.pageSectionMap.get(billId).entrySet()) {
                                    Integer finalExtendId = subPageSectionData.getKey();
                                    Set<Integer> billExtendIdList = subPageSectionData.getValue();
                                    String key = String.valueOf(finalExtendId);
                                    List<List<Integer>> finalExtendList = linkSection.get(key);
                                    if (finalExtendList == null) {
                                        finalExtendList = Lists.newArrayList();
                                        linkSection.put(key, finalExtendList);
                                    }
                                    for (int billExtendId : billExtendIdList) {
                                        // Keeps only bill expand ids present on the collection
                                        // page, plus -1. For section {7: {11, -1, 30}}, page
                                        // columns {11, 12} and row 10000042, key "7" gains
                                        // [10000042, 11] and [10000042, -1].
                                        if (collectionPageExtendIdSet.contains(billExtendId) || billExtendId == -1) {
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
     * 处理牛上联页和序联页（有subTotalRelationShipMap）
     * @param elementTree
     * @param cache
     * @param parent
     */
    private void dealYnSubTotalLinkpage(TenderProjectPageIndex.ElementTree elementTree, ProjectFileUtil.EvaluationFileBeanCache cache, TenderProjectPageIndex.ElementTree parent, int pageType, boolean isExtend) {
        // Same flow as dealDefaultLinkpage, with these differences: it guards against a missing
        // collection row, tests pageType 5 directly, honours a linksubtotalid in entry 0, and
        // builds no linkSection data.
        String elementTreeId = String.valueOf(elementTree.id);
        if (cache.pageDataMap.pageDatas.containsKey(elementTreeId)) {
            TenderProjectPageIndex.PageData pageData = cache.pageDataMap.pageDatas.get(elementTreeId);
            TenderProjectPageIndex.PageTreeData pData = null;
            //合计
            AtomicReference<TenderProjectPageIndex.PageTreeData> townHourse = new AtomicReference<>(null);
            for (TenderProjectPageIndex.PageTreeData data : pageData.pageDatas) {
                if (data.id == data.collectionId) {
                    pData = data;
                }
                if (data.rowData.containsKey("isTownHouseSumId")) {
                    townHourse.set(data);
                }
            }

            // May be null when no row has id equal to its collectionId; every use below checks for
            // that.
            TenderProjectPageIndex.PageTreeData collectionData = pData;

            if (parent != null && TenderProjectPageIndex.isSummary(elementTree)) {
                if (TenderProjectPageIndex.isExtendSummary(elementTree)) {
                    if (townHourse.get() != null) {
                        if (elementTree.pid == -1) {
                            List<Integer> extendIds = cache.billExtendMap.get(townHourse.get().pageId);
                            parent.collectionIds = Lists.newArrayList(townHourse.get().id);
                            if (extendIds != null) {
                                extendIds.forEach(id -> {
                                    TenderProjectPageIndex.PageData linkExtendPageData = cache.pageDataMap.pageDatas.get(String.valueOf(id));
                                    int collectionId = linkExtendPageData.pageDatas.get(linkExtendPageData.pageDatas.size() - 2).id;
                                    if (collectionId > 0) {
                                        parent.collectionIds.add(collectionId);
                                    }
                                });
                            }
                        }
                    } else {
                        // Unlike the default handler, a missing collection row leaves the parent's
                        // collectionIds unchanged.
                        if (elementTree.pid == -1 && collectionData != null) {
                            List<Integer> extendIds = cache.billExtendMap.get(collectionData.pageId);
                            parent.collectionIds = Lists.newArrayList(collectionData.id);
                            if (extendIds != null) {
                                extendIds.forEach(id -> {
                                    TenderProjectPageIndex.PageData linkExtendPageData = cache.pageDataMap.pageDatas.get(String.valueOf(id));
                                    int collectionId = linkExtendPageData.pageDatas.get(linkExtendPageData.pageDatas.size() - 1).collectionId;
                                    if (collectionId > 0) {
                                        parent.collectionIds.add(collectionId);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    if (townHourse.get() != null) {
                        parent.collectionIds = Lists.newArrayList(townHourse.get().id);
                    } else if (collectionData != null) {
                        parent.collectionIds = Lists.newArrayList(collectionData.id);
                    }
                }
            }
            pageData.pageDatas.forEach(pageTreeData -> {
                if (townHourse.get() != null) {
                    pageTreeData.rowData.put("linkTownHouseSumId", townHourse.get().id);
                    pageTreeData.reportBusinessType = 2;
                }
                // Rows keep their existing collectionId when the page has no collection row.
                if (collectionData != null) {
                    pageTreeData.collectionId = collectionData.id;
                }
                pageTreeData.reportPageType = pageType;
                if (pageTreeData.rowData.containsKey("linkpage") && pageTreeData.rowData.get("linkpage") instanceof JSONArray) {
                    JSONArray jSONArray = (JSONArray) pageTreeData.rowData.get("linkpage");
                    JSONArray descriptionArray = (JSONArray) pageTreeData.rowData.get("description");
                    Integer linkpageid = ((JSONObject) jSONArray.get(0)).getInteger("linkpageid");
                    Integer linkSubtotalId = ((JSONObject) jSONArray.get(0)).getInteger("linksubtotalid");
                    String linkpageValue = ((JSONObject) jSONArray.get(0)).getString("value");
                    String descriptionValue = ((JSONObject) descriptionArray.get(0)).getString("description");
                    TenderProjectPageIndex.PageData linkPageData = cache.pageDataMap.pageDatas.get(String.valueOf(linkpageid));
                    //处理展开页的联页
                    if (pageType == 5 && cache.billExtendMap.containsKey(linkpageid)) {
                        cache.billExtendMap.get(linkpageid).forEach(id -> {
                            TenderProjectPageIndex.PageData linkExtendPageData = cache.pageDataMap.pageDatas.get(String.valueOf(id));
                            if (linkExtendPageData.pageDatas != null) {
                                linkExtendPageData.pageDatas.forEach(linkPageTreeData -> {
                                    if (linkPageTreeData.linkSumId == 0) {
                                        linkPageTreeData.linkSumId = pageTreeData.id;
                                    }
                                });
                            }
                        });
                    }
                    //处理单元工程一
                    if (pageType == 5 && jSONArray != null && jSONArray.size() == 1) {
                        List<TenderProjectPageIndex.ElementTree> elePs = cache.elementTreeMap.get(linkpageid);
                        if (elePs != null) {
                            elePs.forEach(eleP -> {
                                if (!PageTypeConvertor.isFinalCollection(eleP.pageType)) {
                                    TenderProjectPageIndex.PageData linkExtendPageData = cache.pageDataMap.pageDatas.get(String.valueOf(eleP.id));
                                    if (linkExtendPageData.pageDatas != null) {
                                        linkExtendPageData.pageDatas.forEach(linkPageTreeData -> {
                                            if (linkPageTreeData.linkSumId == 0 && pageTreeData.id != linkPageTreeData.id) {
                                                linkPageTreeData.linkSumId = pageTreeData.id;
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    // With a linksubtotalid, only the matching linked row points here. Heading
                    // bills link their first page row (index 0) to that subtotal row instead of
                    // the row at a clone's order number.
                    if (linkSubtotalId != null) {
                        if (linkPageData != null && linkPageData.pageDatas != null) {
                            linkPageData.pageDatas.forEach(linkPageTreeData -> {
                                if (linkPageTreeData.rowData.containsKey("billitemid")) {
                                    int billitemid = (int) linkPageTreeData.rowData.get("billitemid");
                                    if (billitemid == linkSubtotalId) {
                                        linkPageTreeData.linkSumId = pageTreeData.id;
                                        if(cache.subTotalRelationShipMap.containsKey(linkSubtotalId)){
                                            int linkHeadingId = cache.subTotalRelationShipMap.get(linkSubtotalId);
                                            cache.subTotalRelationShipListMap.get(linkHeadingId).forEach(billId -> {
                                                List<TenderProjectPageIndex.PageTreeData> pageTreeDatas = cache.billItemToPageTreeDataTreeMap.get(cache.billItemTreeDataTreeMap.get(billId));
                                                if (pageTreeDatas != null && pageTreeDatas.size() > 0) {
                                                    if ((pageTreeDatas.get(0).id != linkPageTreeData.id)) {
                                                        pageTreeDatas.get(0).linkSumId = linkPageTreeData.id;
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    } else if (linkPageData != null && linkPageData.pageDatas != null) {
                        // Without a subtotal id, every row of the linked page is pointed here,
                        // overwriting existing links, unlike the clone path, which only fills
                        // unset links.
                        linkPageData.pageDatas.forEach(linkPageTreeData -> {
                            linkPageTreeData.linkSumId = pageTreeData.id;
                        });
                    }
                    // Replaces the array with entry 0's value and description, so the row is not
                    // handled again.
                    pageTreeData.rowData.put("linkpage", linkpageValue);
                    pageTreeData.description = descriptionValue;
                }
            });
        }
    }
}
