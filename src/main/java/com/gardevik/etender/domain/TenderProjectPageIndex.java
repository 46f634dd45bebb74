/*
 * Holds one project's page index, with its element tree, column layouts and page contents kept as
 * fastjson text in three string fields. Paired StrToObject and ObjectToStr methods turn that text
 * into the nested model classes and back. Each parse returns a new object, so edits are kept only
 * after the object is passed back through the matching ObjectToStr method. The static predicates
 * sort an ElementTree page into kinds such as bill item, summary or preliminary. Below pageType 18
 * they compare against TBQReportPageType codes; from 18 on they read category entries or call
 * PageTypeConvertor.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.gardevik.etender.common.cons.TBQItemKind;
import com.gardevik.etender.common.cons.TBQReportItemType;
import com.gardevik.etender.common.cons.TBQReportPageKind;
import com.gardevik.etender.common.cons.TBQReportPageType;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.dto.UserColName;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class TenderProjectPageIndex implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_ROOT_LEVEL = 1;

    public int id;

    public int projectId;

    public String path;

    /**
     * JSON text of the root ElementTree node, read with elementTreeStrToObject and written with
     * elementTreeObjectToStr.
     */
    public String elementTree;

    /**
     * JSON text of a ColTypeMap, converted by colTypeMapStrToObject and colTypeMapObjectToStr.
     */
    public String colTypeMap;

    /**
     * JSON text of a PageDataMap, converted by pageDataMapStrToObject and pageDataMapObjectToStr.
     */
    public String pageDataMap;

    public String sourceJsonString;

    public TenderProjectPageIndex()
    {}

    /**
     * Sets only id; projectId stays 0 and the string fields stay null until assigned.
     */
    public TenderProjectPageIndex(int id)
    {
        this.id = id;
    }

    /**
     * One node of the element tree, nesting through children so a single JSON string holds the
     * whole hierarchy; isPage tells page nodes from the rest, and the predicates below classify a
     * node from its pageType and pagecategoryinfo.
     */
    public static class ElementTree implements Serializable
    {

        private static final long serialVersionUID = 1L;

        public int id;

        public int rId;

        public int pid;

        /**
         * Null after the no-arg constructor unless parsed JSON fills it; only the three-argument
         * constructor starts it as an empty list.
         */
        public List<ElementTree> children;

        public String label;

        public boolean isAddendum;

        public List<Integer> subTotalPages;

        public int subProjectId;

        public int reportType;

        public int billelementid;

        public int recno;

        public ElementTree()
        {

        }

        /**
         * Builds a node ready to take children at once; every other field keeps its default, so
         * isPage is false and pageType is 0.
         */
        public ElementTree(int id, String label, int subProjectId)
        {
            this.id = id;
            this.children = Lists.newArrayList();
            this.label = label;
            this.subProjectId = subProjectId;
        }

        public boolean isPage = false;

        /**
         * For values below 18 the predicates compare this with TBQReportPageType constants; from
         * 18 on they read pagecategoryinfo instead, except isExtendItem, which passes it to
         * PageTypeConvertor.
         */
        public int pageType;

        public String changeflag;

        public String pageno;

        public int pagekind;

        public int pageId;

        /**
         * Starts as an empty list, so ids can be added without a null check, though parsed JSON
         * may replace it.
         */
        public List<Integer> collectionIds = Lists.newArrayList();

        public Map<String, Object> fixedPriceSourceAmount;

        public int pdfPageNo;

        public boolean isHaveOthersInfo;

        /**
         * Entries keyed by TBQReportItemType constants. For pageType 18 or above, the predicates
         * unbox the ITEMKIND or REPORTPAGEKIND entry to int, so that key must be present or a
         * NullPointerException is thrown.
         */
        public Map<String, Integer> pagecategoryinfo = Maps.newHashMap();

        public boolean ispreamble = false;



    }

    /**
     * Parses the stored text into a new tree on each call; changing the result does not change the
     * elementTree string.
     */
    public ElementTree elementTreeStrToObject()
    {
        return JSON.parseObject(elementTree, ElementTree.class);
    }

    public void elementTreeObjectToStr(ElementTree elementTree)
    {
        // A null tree sets the field to null rather than passing null to the serializer.
        this.elementTree = Optional.ofNullable(elementTree).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    /**
     * Root of the pageDataMap JSON; pageDatas maps a string key to one PageData.
     */
    public static class PageDataMap implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public Map<String, PageData> pageDatas;



    }

    /**
     * One page's rows, held in pageDatas, together with page-level numbers such as pageNum and
     * pageId.
     */
    public static class PageData implements Serializable
    {

        private static final long serialVersionUID = 1L;

        public String pageSum;

        public int pageNum;

        public int pageId;

        public int elementTreeId;
        
        public int elementTreePid;

        /**
         * Stays 1 when neither the caller nor the parsed JSON sets it, the same default
         * PageTreeData uses.
         */
        public int reportBusinessType = 1;

        public List<PageTreeData> pageDatas;



    }

    /**
     * One row of a page; rowData holds per-column values, including the per-user nested maps that
     * initUserData creates.
     */
    public static class PageTreeData implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public String description;

        public String tradeCode;

        public String elementCode;

        public Integer id;

        public Integer p;

        public Integer rId;

        public Integer pageId;

        public int t;

        public int subProjectId;

        public int recno;

        public int reportitemtype;

        public int linkSumId;

        public List<Integer> linkContinueId;

        public int linkBFId;

        public int collectionId;

        public int reportPageType;

        public PageTreeData()
        {

        }

        public PageTreeData(Integer id, Integer p)
        {
            this.id = id;
            this.p = p;
        }

        public int reportBusinessType = 1;

        public boolean ispreamble;

        public String rate;

        public String amount;

        public Integer itemId;

        public Map<String, Object> rowData;

        public String sn;

        public String unit;

        public boolean addcontinueflag;

        public int billitemmode;

        public int childIsRate;

        public String flag;

        public Integer linkBreakdownId;

        public boolean hasFormula;

        public int pagetype;

        public Byte type;
        
        public Byte pricetype;
        
        /**
         * itemType and itemtype are separate fields of different types; a write to one is not seen
         * through the other.
         */
        public int itemType;
        
        public Integer itemtype;
        
        public Map<String, String> qtyExtends;

        /**
         * Returns the map stored in rowData under the user's index, creating it when the entry is
         * missing or null. rowData must be non-null, and an existing entry must be a Map or the
         * cast throws ClassCastException.
         */
        public Map<String, Object> initUserData(UserColName user)
        {
            Map<String, Object> userData;
            if (null == rowData.get(user.index))
            {
                userData = new HashMap<>();
                // Storing the new map before returning it puts it inside rowData, so the caller's
                // later puts into the result are kept in the row.
                this.rowData.put(user.index, userData);
            } else
            {
                userData = (Map<String, Object>)rowData.get(user.index);
            }
            return userData;
        }

    }

    /**
     * Root of the colTypeMap JSON; pageDatas maps a string key to one ColType layout, and
     * EvaluationHeadersColType keeps three of these maps side by side.
     */
    public static class ColTypeMap implements Serializable
    {

        private static final long serialVersionUID = 1L;

        public static final int TYPE_BILL = 1;

        public static final int TYPE_ELEMENT = 2;

        public static final int TYPE_PAGE = 3;

        public static final int TYPE_SUM = 4;

        public Map<String, ColType> pageDatas;

    }

    public static class ColType implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public List<String> colNames;// 列序号

        public List<String> colModel;// 列展示标签

        public Map<String, Integer> colItemIds;// 列标签对应itemid

        public Map<String, Integer> extendCols;// 扩展列名称
        
        public List<GroupHeader> groupHeaders;// 分组表头
        
        public List<GroupHeader> groupHeadersSec;// 分组表头2
        
        public List<GroupHeader> groupHeadersThird;// 分组表头3
        
        public Set<String> hideCols;//隐藏列
        
        public int rowNum;

        /**
         * Creates a layout with empty colNames, colModel and groupHeaders. colItemIds, extendCols,
         * groupHeadersSec, groupHeadersThird and hideCols stay null and must be created before
         * use.
         */
        public static ColType createColType()
        {
            ColType ret = new ColType();
            ret.colNames = Lists.newArrayList();
            ret.colModel = Lists.newArrayList();
            ret.groupHeaders = Lists.newArrayList();
            return ret;
        }

    }

    /**
     * A header cell spanning numberOfColumns columns from the column given by startColumnName and
     * startColumnNum.
     */
    public static class GroupHeader implements Serializable
    {

        private static final long serialVersionUID = 1L;

        public String startColumnName;

        public int numberOfColumns;

        public int startColumnNum;

        public String name;

        public String userName;

        public int mergeid;

    }

    /**
     * One source column, with its grid position in colnum and rownum, and through pageSectionList,
     * the billid and expandcolumnid pairs attached to it.
     */
    public static class ColTypeSource implements Serializable
    {

        private static final long serialVersionUID = 1L;

        public int itemid;

        public String name;
        
        public String value;

        public int colnum;

        public int rownum;

        public Integer mergeid;

        public boolean visible;

        public int expandcolumnid;

        public int expandColumnType;

        public List<PageSection> pageSectionList;
        
        /**
         * Left out of fastjson output, so it holds only in-memory state and reads false after any
         * round trip through JSON.
         */
        @JSONField(serialize = false)
        public boolean isMerged;

    }

    public static class PageSection
    {
        public PageSection(int billid, int expandcolumnid)
        {
            this.billid = billid;
            this.expandcolumnid = expandcolumnid;
        }

        public int billid;

        public int expandcolumnid;
    }

    /**
     * Parses colTypeMap into a new ColTypeMap on each call; edits are stored only through
     * colTypeMapObjectToStr.
     */
    public ColTypeMap colTypeMapStrToObject()
    {
        return JSON.parseObject(colTypeMap, ColTypeMap.class);
    }

    public void pageDataMapObjectToStr(PageDataMap pageDataMap)
    {
        // Same null handling as elementTreeObjectToStr: a null map clears the string.
        this.pageDataMap = Optional.ofNullable(pageDataMap).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    /**
     * Gives a new object per call, like the other parse methods.
     */
    public PageDataMap pageDataMapStrToObject()
    {
        return JSON.parseObject(pageDataMap, PageDataMap.class);
    }

    public void colTypeMapObjectToStr(ColTypeMap colTypeMap)
    {
        this.colTypeMap = Optional.ofNullable(colTypeMap).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    // Page types below 18 are classified by pageType; from 18 on by pagecategoryinfo
    public static boolean isPreliminary(ElementTree elementTree)
    {
        boolean isPreliminaryFlag = false;
        int type = elementTree.pageType;
        // Below the threshold, two TBQReportPageType codes decide. Otherwise the ITEMKIND entry
        // decides, unlike the other predicates, which read REPORTPAGEKIND or, in isExtendItem,
        // call PageTypeConvertor.
        if (elementTree.pageType < 18)
        {
            if (type == TBQReportPageType.rptPreliminaryItem || type == TBQReportPageType.rptPreliminarySummary)
            {
                isPreliminaryFlag = true;
            }
        } else
        {
            // A missing ITEMKIND key throws NullPointerException here instead of giving false.
            int newItemType = elementTree.pagecategoryinfo.get(TBQReportItemType.ITEMKIND);
            if (newItemType == TBQItemKind.ikPreliminary)
            {
                isPreliminaryFlag = true;
            }

        }
        return isPreliminaryFlag;
    }

    /**
     * Below 18 this accepts preliminary items, plain bill items, both expanded-column bill item
     * types and provisional sums; from 18 on it accepts any page whose REPORTPAGEKIND is
     * rpkNormal.
     */
    public static boolean isBillItem(ElementTree elementTree)
    {
        boolean isExtend = false;
        int type = elementTree.pageType;
        if (elementTree.pageType < 18)
        {
            if (type == TBQReportPageType.rptPreliminaryItem || type == TBQReportPageType.rptBillItem || type == TBQReportPageType.rptBillItemQtyTwoExpandCol
                    || type == TBQReportPageType.rptBillItemThreeQtyExpandCol || type == TBQReportPageType.rptProvisionalSums)
            {
                isExtend = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkNormal)
            {
                isExtend = true;
            }

        }
        return isExtend;
    }

    /**
     * Narrower than isBillItem below 18, where only rptBillItem passes; from 18 on both test
     * rpkNormal and so give the same answer.
     */
    public static boolean isItem(ElementTree elementTree)
    {
        boolean isExtend = false;
        if (elementTree.pageType < 18)
        {
            if (elementTree.pageType == TBQReportPageType.rptBillItem)
            {
                isExtend = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkNormal)
            {
                isExtend = true;
            }

        }
        return isExtend;
    }

    /**
     * Accepts the plain and both expanded-column element summary types below 18, and
     * rpkElementSummary from 18 on.
     */
    public static boolean isElementSummary(ElementTree elementTree)
    {
        boolean isExtend = false;
        if (elementTree.pageType < 18)
        {
            if (elementTree.pageType == TBQReportPageType.rptElementSummary || elementTree.pageType == TBQReportPageType.rptElementSummaryQtyTwoExpandCol
                    || elementTree.pageType == TBQReportPageType.rptElementSummaryQtyThreeExpandCol)
            {
                isExtend = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkElementSummary)
            {
                isExtend = true;
            }

        }
        return isExtend;
    }

    /**
     * Below 18 only rptFinalSummary matches; from 18 on only rpkFinalSummary.
     */
    public static boolean isFinalSummary(ElementTree elementTree)
    {
        boolean isExtend = false;
        if (elementTree.pageType < 18)
        {
            if (elementTree.pageType == TBQReportPageType.rptFinalSummary)
            {
                isExtend = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkFinalSummary)
            {
                isExtend = true;
            }

        }
        return isExtend;
    }

    /**
     * Below 18 only the expanded-column element and bill summary types count, not the plain ones.
     * From 18 on, element or bill summary kinds pass, so the result always equals
     * isExtendSummary's.
     */
    public static boolean isElementAndBillSummary(ElementTree elementTree)
    {
        boolean isExtend = false;
        if (elementTree.pageType < 18)
        {
            if (elementTree.pageType == TBQReportPageType.rptBillSummaryQtyTwoExpandCol
                    || elementTree.pageType == TBQReportPageType.rptBillSummaryQtythreeExpandCol
                    || elementTree.pageType == TBQReportPageType.rptElementSummaryQtyTwoExpandCol
                    || elementTree.pageType == TBQReportPageType.rptElementSummaryQtyThreeExpandCol)

            {
                isExtend = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkElementSummary || reportPageKind == TBQReportPageKind.rpkBillSummary)
            {
                isExtend = true;
            }

        }
        return isExtend;
    }

    /**
     * Below 18 this also accepts plain element and bill summaries and the preliminary summary.
     * From 18 on only element and bill summary kinds pass, so a preliminary page of the newer
     * types gives false here.
     */
    public static boolean isElementAndBillCollectionSummary(ElementTree elementTree)
    {
        boolean isSummaryFlag = false;
        int pageType = elementTree.pageType;
        if (pageType < 18)
        {
            if (pageType == TBQReportPageType.rptElementSummary || pageType == TBQReportPageType.rptBillSummary
                    || pageType == TBQReportPageType.rptElementSummaryQtyTwoExpandCol
                    || pageType == TBQReportPageType.rptElementSummaryQtyThreeExpandCol
                    || pageType == TBQReportPageType.rptBillSummaryQtyTwoExpandCol || pageType == TBQReportPageType.rptBillSummaryQtythreeExpandCol
                    || pageType == TBQReportPageType.rptPreliminarySummary)

            {
                isSummaryFlag = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkElementSummary || reportPageKind == TBQReportPageKind.rpkBillSummary)
            {
                isSummaryFlag = true;
            }

        }
        return isSummaryFlag;
    }

    /**
     * Like isElementAndBillCollectionSummary, plus final summaries in both branches. For example,
     * pageType 20 with REPORTPAGEKIND rpkFinalSummary takes the else branch and returns true here,
     * but false there.
     */
    public static boolean isSummary(ElementTree elementTree)
    {
        boolean isSummaryFlag = false;
        int pageType = elementTree.pageType;
        if (pageType < 18)
        {
            if (pageType == TBQReportPageType.rptElementSummary || pageType == TBQReportPageType.rptBillSummary
                    || pageType == TBQReportPageType.rptFinalSummary || pageType == TBQReportPageType.rptElementSummaryQtyTwoExpandCol
                    || pageType == TBQReportPageType.rptElementSummaryQtyThreeExpandCol
                    || pageType == TBQReportPageType.rptBillSummaryQtyTwoExpandCol || pageType == TBQReportPageType.rptBillSummaryQtythreeExpandCol
                    || pageType == TBQReportPageType.rptPreliminarySummary)

            {
                isSummaryFlag = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkElementSummary || reportPageKind == TBQReportPageKind.rpkBillSummary || reportPageKind == TBQReportPageKind.rpkFinalSummary)
            {
                isSummaryFlag = true;
            }

        }
        return isSummaryFlag;
    }

    /**
     * Accepts the plain and both expanded-column bill summary types below 18, and rpkBillSummary
     * from 18 on.
     */
    public static boolean isBillSummary(ElementTree elementTree)
    {
        boolean isExtend = false;
        if (elementTree.pageType < 18)
        {
            if (elementTree.pageType == TBQReportPageType.rptBillSummary
                    || elementTree.pageType == TBQReportPageType.rptBillSummaryQtyTwoExpandCol
                    || elementTree.pageType == TBQReportPageType.rptBillSummaryQtythreeExpandCol)

            {
                isExtend = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkBillSummary)
            {
                isExtend = true;
            }

        }
        return isExtend;
    }

    /**
     * Below 18 only the two expanded-column bill item types match.
     */
    public static boolean isExtendItem(ElementTree elementTree)
    {
        boolean isExtend = false;
        if (elementTree.pageType < 18)
        {
            if (elementTree.pageType == TBQReportPageType.rptBillItemQtyTwoExpandCol || elementTree.pageType == TBQReportPageType.rptBillItemThreeQtyExpandCol)
            {
                isExtend = true;
            }
        } else
        {
            // For newer types a positive code from convertExtendType means extended;
            // pagecategoryinfo is not read, so a missing key cannot throw here.
            return PageTypeConvertor.convertExtendType(elementTree.pageType) > 0;
        }
        return isExtend;
    }

    /**
     * Below 18 only the two expanded element summary types count, yet from 18 on every element
     * summary kind passes.
     */
    public static boolean isExtendElement(ElementTree elementTree)
    {
        boolean isExtend = false;
        if (elementTree.pageType < 18)
        {
            if (elementTree.pageType == TBQReportPageType.rptElementSummaryQtyTwoExpandCol
                    || elementTree.pageType == TBQReportPageType.rptElementSummaryQtyThreeExpandCol)
            {
                isExtend = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkElementSummary)
            {
                isExtend = true;
            }

        }
        return isExtend;
    }

    /**
     * Below 18 only the two expanded bill summary types count; from 18 on every bill summary kind
     * passes.
     */
    public static boolean isExtendBill(ElementTree elementTree)
    {
        boolean isExtend = false;
        if (elementTree.pageType < 18)
        {
            if (elementTree.pageType == TBQReportPageType.rptBillSummaryQtyTwoExpandCol
                    || elementTree.pageType == TBQReportPageType.rptBillSummaryQtythreeExpandCol)
            {
                isExtend = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkBillSummary)
            {
                isExtend = true;
            }

        }
        return isExtend;
    }

    /**
     * Accepts the four expanded-column summary types below 18, and element or bill summary kinds
     * from 18 on.
     */
    public static boolean isExtendSummary(ElementTree elementTree)
    {
        boolean isExtend = false;
        int pageType = elementTree.pageType;
        if (pageType < 18)
        {
            if (pageType == TBQReportPageType.rptElementSummaryQtyTwoExpandCol || pageType == TBQReportPageType.rptElementSummaryQtyThreeExpandCol
                    || pageType == TBQReportPageType.rptBillSummaryQtyTwoExpandCol || pageType == TBQReportPageType.rptBillSummaryQtythreeExpandCol)
            {
                isExtend = true;
            }
        } else
        {
            int reportPageKind = elementTree.pagecategoryinfo.get(TBQReportItemType.REPORTPAGEKIND);
            if (reportPageKind == TBQReportPageKind.rpkElementSummary || reportPageKind == TBQReportPageKind.rpkBillSummary)
            {
                isExtend = true;
            }

        }
        return isExtend;
    }

    /**
     * Three parallel ColTypeMaps named base, pte and con. The constructor gives each an empty
     * pageDatas map so layouts can be put in straight away without null checks.
     */
    public static class EvaluationHeadersColType implements Serializable
    {

        private static final long serialVersionUID = 1L;

        public ColTypeMap base;

        public ColTypeMap pte;

        public ColTypeMap con;

        public EvaluationHeadersColType()
        {
            this.base = new ColTypeMap();
            this.pte = new ColTypeMap();
            this.con = new ColTypeMap();
            this.base.pageDatas = new HashMap<>();
            this.pte.pageDatas = new HashMap<>();
            this.con.pageDatas = new HashMap<>();
        }

    }
}
