/*
 * Holds a project page index whose element tree, column type map and page data map are kept as
 * JSON strings, with instance methods that use fastjson to turn each string into its typed object
 * and back. The static predicates classify an ElementTree node. A pageType below 18 is matched
 * against fixed code lists, while a pageType of 18 or more reads a kind value from the node's
 * pagecategoryinfo map instead. The nested classes are the tree, column and page data types that
 * those strings carry.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

// 对招标文件的索引
public class TenderProjectPageIndexV3 implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int DEFAULT_ROOT_LEVEL = 1;

	public int id;
	public int projectId;
	public String path;
	public String elementTree;
	public String colTypeMap;
	public String pageDataMap;
	public String sourceJsonString;

	public TenderProjectPageIndexV3() {
		super();
	}

	public TenderProjectPageIndexV3(int id) {
		super();
		this.id = id;
	}

	/**
	 * Parses the stored text on every call and keeps no cached result, so each call returns a new
	 * object; the other two StrToObject methods work the same way on their own fields.
	 */
	public ElementTree elementTreeStrToObject() {
		return JSON.parseObject(elementTree, ElementTree.class);
	}

	public void elementTreeObjectToStr(ElementTree elementTree) {

		// A null tree leaves the field null, because Optional skips serialization when the input
		// is null; the two setters below follow the same rule.
		this.elementTree = Optional.ofNullable(elementTree).map(eo -> JSON.toJSONString(eo)).orElse(null);
	}

	public PageDataMap pageDataMapStrToObject() {
		return JSON.parseObject(pageDataMap, PageDataMap.class);
	}

	public void pageDataMapObjectToStr(PageDataMap pageDataMap) {

		this.pageDataMap = Optional.ofNullable(pageDataMap).map(eo -> JSON.toJSONString(eo)).orElse(null);
	}

	public ColTypeMap colTypeMapStrToObject() {
		return JSON.parseObject(colTypeMap, ColTypeMap.class);
	}

	public void colTypeMapObjectToStr(ColTypeMap colTypeMap) {

		this.colTypeMap = Optional.ofNullable(colTypeMap).map(eo -> JSON.toJSONString(eo)).orElse(null);
	}

	/**
	 * 判断当前节点是否封面
	 * @param elementTree
	 */
	public static boolean isPreliminary(ElementTree elementTree) {
		boolean isPreliminaryFlag = false;
		int type = elementTree.pageType;
		// Among pre-18 codes only 0 and 1 count; from 18 on the answer comes from the itemkind
		// entry, which is unboxed into an int, so a node lacking that key throws
		// NullPointerException. Code 0 also satisfies isBillItem, so one node can be both.
		if (elementTree.pageType < 18) {
			if (type == 0 || type == 1) {
				isPreliminaryFlag = true;
			}
		}else {
			int newItemType = elementTree.pagecategoryinfo.get("itemkind");
			if(newItemType == 2) {
				isPreliminaryFlag = true;
			}
		}
		return isPreliminaryFlag;
	}
	/**
	 * 判断当前节点是否工程量清单项，包含列主项，描述项、工程量清单、工程项页
	 * @param elementTree
	 */
	public static boolean isBillItem(ElementTree elementTree) {
		boolean isExtend = false;
		int type = elementTree.pageType;
		// Pre-18 codes 0, 2, 6, 7 and 17 count; from 18 on only reportpagekind 1 counts, the same
		// test isItem and isExtendItem use, so for pageType 20 with reportpagekind 1 all three
		// return true.
		if (elementTree.pageType < 18) {
			if (type == 0
					|| type == 2
					|| type == 6
					|| type == 7 ||
					type == 17) {
				isExtend = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if(reportPageKind == 1) {
				isExtend = true;
			}
		}
			return isExtend;
	}

	/**
	 * 判断当前节点是否工程量清单页
	 * @param elementTree
	 */
	public static boolean isItem(ElementTree elementTree) {
		boolean isExtend = false;
		// The narrowest item test: only code 2 among pre-18 types, while newer types share the
		// reportpagekind 1 rule.
		if (elementTree.pageType < 18) {
			if (elementTree.pageType == 2 ) {
				isExtend = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if(reportPageKind == 1) {
				isExtend = true;
			}
		}
		return isExtend;
	}

	/**
	 * 判断当前节点是否单位工程小计、专业工程小计
	 * @param elementTree
	 */
	public static boolean isElementSummary(ElementTree elementTree) {
		boolean isExtend = false;
		// Codes 3, 8 and 9, or reportpagekind 2; apart from code 3 this matches isExtendElement.
		if (elementTree.pageType < 18) {
			if (elementTree.pageType == 3
					|| elementTree.pageType == 8
					|| elementTree.pageType == 9) {
				isExtend = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if(reportPageKind == 2) {
				isExtend = true;
			}
		}
		return isExtend;
	}

	/**
	 * 判断当前节点具体专业工程汇总
	 * @param elementTree
	 */
	public static boolean isFinalSummary(ElementTree elementTree) {
		boolean isExtend = false;
		// Only code 5 or reportpagekind 4, which are exactly what
		// isElementAndBillCollectionSummary leaves out.
		if (elementTree.pageType < 18) {
			if (elementTree.pageType == 5) {
				isExtend = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if(reportPageKind == 4) {
				isExtend = true;
			}
		}
		return isExtend;
	}

	/**
	 * 判断当前节点是否单位工程小计、单位工程合计
	 * @param elementTree
	 */
	public static boolean isElementAndBillSummary(ElementTree elementTree) {
		boolean isExtend = false;
		// Codes 8 to 11, or reportpagekind 2 or 3, which is the same set isExtendSummary accepts.
		if (elementTree.pageType < 18) {
			if (elementTree.pageType == 10
					|| elementTree.pageType == 11
					|| elementTree.pageType == 8
					|| elementTree.pageType == 9) {
				isExtend = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if((reportPageKind == 2)
					|| (reportPageKind == 3)) {
				isExtend = true;
			}
		}
		return isExtend;
	}

	/**
	 * 判断当前节点是否汇总页，不包含总汇总页
	 * @param elementTree
	 */
	public static boolean isElementAndBillCollectionSummary(ElementTree elementTree) {
		boolean isSummaryFlag = false;
		int pageType = elementTree.pageType;
		// Adds codes 1, 3 and 4 to the 8 to 11 range but leaves out 5; newer types accept
		// reportpagekind 2 or 3, not 4.
		if (elementTree.pageType < 18) {
			if (pageType == 3
					|| pageType == 4
					|| pageType == 8
					|| pageType == 9
					|| pageType == 10
					|| pageType == 11
					|| pageType == 1) {
				isSummaryFlag = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if((reportPageKind == 2)
					||(reportPageKind == 3)) {
				isSummaryFlag = true;
			}
		}

		return isSummaryFlag;
	}

	/**
	 * 判断当前节点是否汇总页，包含总汇总页
	 * @param elementTree
	 */
	public static boolean isSummary(ElementTree elementTree) {
		boolean isSummaryFlag = false;
		int pageType = elementTree.pageType;
		// Checked case by case, this is the union of isElementAndBillCollectionSummary and
		// isFinalSummary: codes 1, 3, 4, 5 and 8 to 11, or reportpagekind 2 to 4. For example,
		// pageType 5 is true here but false there.
		if (elementTree.pageType < 18) {
			if (pageType == 3
					|| pageType == 4
					|| pageType == 5
					|| pageType == 8
					|| pageType == 9
					|| pageType == 10
					|| pageType == 11 ||
					pageType == 1) {
				isSummaryFlag = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if((reportPageKind == 2)
					|| (reportPageKind == 3)
							|| (reportPageKind == 4)) {
				isSummaryFlag = true;
			}
		}
		return isSummaryFlag;
	}

	/**
	 * 判断当前节点是否章汇总、合计
	 * @param elementTree
	 */
	public static boolean isBillSummary(ElementTree elementTree) {
		boolean isExtend = false;
		// Codes 4, 10 and 11, or reportpagekind 3; codes 10 and 11 also satisfy isExtendBill.
		if (elementTree.pageType < 18) {
			if (elementTree.pageType == 4
					|| elementTree.pageType == 10
					|| elementTree.pageType == 11) {
				isExtend = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if(reportPageKind == 3) {
				isExtend = true;
			}
		}
			return isExtend;
	}

	/**
	 * 判断当前节点是否包含工料机的节点
	 * @param elementTree
	 */
	public static boolean isExtend(ElementTree elementTree) {
		boolean isExtend = false;
		// Codes 6 to 11 count, and every pageType of 18 or more returns true without reading
		// pagecategoryinfo, so unlike the other predicates this one never fails on a missing map
		// key.
		if (elementTree.pageType < 18) {
			if (elementTree.pageType == 6
					|| elementTree.pageType == 7
					|| elementTree.pageType == 8
					|| elementTree.pageType == 9
					|| elementTree.pageType == 10
					|| elementTree.pageType == 11) {
				isExtend = true;
			}
		}else {
			isExtend = true;
		}
		return isExtend;
	}

	/**
	 * 判断当前节点是否工料机的项页、详细页
	 * @param elementTree
	 */
	public static boolean isExtendItem(ElementTree elementTree) {
		boolean isExtend = false;
		// Codes 6 and 7; for newer types it gives the same answer as isItem.
		if (elementTree.pageType < 18) {
			if (elementTree.pageType == 6
					|| elementTree.pageType == 7) {
				isExtend = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if(reportPageKind == 1) {
				isExtend = true;
			}
		}
		return isExtend;
	}

	/**
	 * 判断当前节点是否工料机的汇总页
	 * @param elementTree
	 */
	public static boolean isExtendElement(ElementTree elementTree) {
		boolean isExtend = false;
		if (elementTree.pageType < 18) {
			if (elementTree.pageType == 8
					|| elementTree.pageType == 9) {
				isExtend = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if(reportPageKind == 2) {
				isExtend = true;
			}
		}
		return isExtend;
	}

	/**
	 * 判断当前节点是否工料机的章汇总、合计页
	 * @param elementTree
	 */
	public static boolean isExtendBill(ElementTree elementTree) {
		boolean isExtend = false;
		if (elementTree.pageType < 18) {
			if (elementTree.pageType == 10
					|| elementTree.pageType == 11) {
				isExtend = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if(reportPageKind == 3) {
				isExtend = true;
			}
		}
		return isExtend;
	}

	/**
	 * 判断当前节点是否工料机的汇总页
	 * @param elementTree
	 */
	public static boolean isExtendSummary(ElementTree elementTree) {
		boolean isExtend = false;
		int pageType = elementTree.pageType;
		// For every input this equals isExtendElement or isExtendBill.
		if (elementTree.pageType < 18) {
			if (pageType == 8
					|| pageType == 9
					|| pageType == 10
					|| pageType == 11) {
				isExtend = true;
			}
		}else {
			int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
			if((reportPageKind == 2)
					|| (reportPageKind == 3)) {
				isExtend = true;
			}
		}
		return isExtend;
	}

	/**
	 * Each of the three maps starts with an empty pageDatas map, so callers can add column types
	 * for base, pte and con at once; a bare ColTypeMap has pageDatas null.
	 */
	public static class EvaluationHeadersColType implements Serializable {

		private static final long serialVersionUID = 1L;
		public ColTypeMap base;
		public ColTypeMap pte;
		public ColTypeMap con; // 合同

		public EvaluationHeadersColType() {
			super();
			this.base = new ColTypeMap();
			this.pte = new ColTypeMap();
			this.con = new ColTypeMap();
			base.pageDatas = new HashMap<>();
			pte.pageDatas = new HashMap<>();
			con.pageDatas = new HashMap<>();
		}

	}

	/**
	 * pageDatas is keyed by string and is not initialised here; EvaluationHeadersColType creates
	 * it.
	 */
	public static class ColTypeMap implements Serializable {
		private static final long serialVersionUID = 1L;
		public Map<String, ColType> pageDatas;

		public static final int TYPE_BILL = 1; // 工程量清单
		public static final int TYPE_ELEMENT = 2; //单位工程
		public static final int TYPE_PAGE = 3; // 每页
		public static final int TYPE_SUM = 4; // 汇总

	}

	// 列类型
	public static class ColType implements Serializable {
		private static final long serialVersionUID = 1L;
		public List<String> colNames;
		public List<String> colModel;
		public Map<String,Integer> colItemIds;
		public Map<String,Integer> extendCols;
		public List<GroupHeader> groupHeaders;

		public List<GroupHeader> groupHeadersSec;
		public Set<String> hideCols;
		public int rowNum;

		/**
		 * Creates only the three lists; colItemIds, extendCols, groupHeadersSec and hideCols stay
		 * null and rowNum stays 0.
		 */
		public static ColType createColType() {
			ColType ret = new ColType();
			ret.colNames = Lists.newArrayList();
			ret.colModel = Lists.newArrayList();
			ret.groupHeaders = Lists.newArrayList();
			return ret;
		}
	}

	public static class GroupHeader implements Serializable {
		private static final long serialVersionUID = 1L;
		public String startColumnName;

		public int numberOfColumns;
		public int startColumnNum;
		public String name;
		public String userName;
		public int mergeid;

	}

	public static class ColTypeSource implements Serializable {
		private static final long serialVersionUID = 1L;
		public int itemid;
		public String name;
		public String value;
		public int colnum;
		public int rownum;
		public Integer mergeid;
		public boolean visible;// 是否显示

		public int expandcolumnid;
		public int expandColumnType;
		public List<PageSection> pageSectionList;

		/**
		 * Excluded when fastjson serializes this object, so the flag is lost on a round trip
		 * through JSON text.
		 */
		@JSONField(serialize = false)
		public boolean isMerged;

	}

	public static class PageSection {
		// 此扩展列是引用的哪个清单项
		public int billid;
		// 此扩展列的id
		public int expandcolumnid;

		public PageSection(int billid, int expandcolumnid) {
			super();
			this.billid = billid;
			this.expandcolumnid = expandcolumnid;
		}

	}

	/**
	 * The no-argument constructor leaves children null, while the three-argument one starts it as
	 * an empty list; collectionIds and pagecategoryinfo are created at declaration in both cases.
	 */
	public static class ElementTree implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public int rId;

		public int pid;
		public List<ElementTree>children;
		public String label;
		//是否增补项
		public boolean isAddendum;
		public List<Integer> subTotalPages;
		public int subProjectId;
		public int reportType;
		public int billelementid;// 单位工程的id，其他的可以为0
		public int recno;

		public ElementTree() {
			super();
		}

		public ElementTree(int id, String label, int subProjectId) {
			super();
			this.id = id;
			this.children = Lists.newArrayList();
			this.label = label;
			this.subProjectId = subProjectId;
		}

		public boolean isPage = false;
		public int pageType;
		// 表示页面的变更类型（unchanged、changed'，'added'，'removed‘）

		public String changeflag;

		// 表示页面编号
		public String pageno;

		// 表示页面的类型
		public int pagekind;
		// 表示该页面所对应的唯一PageId
		public int pageId;
		// 存放每个汇总节点的id
		public List<Integer> collectionIds = Lists.newArrayList();
		// key 为amount和rate
		public Map<String, Object> fixedPriceSourceAmount;

		public int pdfPageNo;

		public boolean isHaveOthersInfo;

		/**
		 * Read by the classification predicates when pageType is 18 or more, under the keys
		 * itemkind and reportpagekind.
		 */
		public Map<String, Integer> pagecategoryinfo = Maps.newHashMap();

		public boolean ispreamble = false;

	}

	/**
	 * Both itemType (an int) and itemtype (an Integer) are declared as separate fields;
	 * reportBusinessType starts at 1 rather than 0.
	 */
	public static class PageTreeData implements Serializable {

		private static final long serialVersionUID = 1L;

		public String description;// 表示单元格的描述
		public String tradeCode;// 当前条目的专业编码
		public String elementCode;// 单位工程的code
		public Integer id;// 表示单元格的节点id
		public Integer p;// 表示节点的上一个节点id
		public Integer rId;// 表示节点的id
		public Integer pageId;// 页面id，用于pageDatas筛选相关的节点
		public int t;// 表示节点的tree层级

		public int subProjectId;
		public int recno;

		public int reportitemtype;
		// 如果当前页是跳转页，则当前定义的是指向哪个本地pageId值
		public int linkSumId;
		// 如果当前页就是被跳转的页，则当前定义的是他被哪个pageId跳转过来
		public List<Integer> linkContinueId;
		// 如果当前页就是跳转页，则当前定义的是指向哪个本地pageId值
		public int linkBFId;
		// 如果当前行是总汇总页，当前定义的是他所汇总的其他单位工程所对应的PDF文件pageId
		public int collectionId;
		public int reportPageType;
		public int reportBusinessType = 1;

		public PageTreeData() {
			super();
		}

		public PageTreeData(Integer id, Integer p) {
			super();
			this.id = id;
			this.p = p;
		}

		public boolean ispreamble;
		public String rate;
		public String amount;// 表示专业汇总和单位工程的金额
		public Integer itemId;// 用于筛选排列修改值的节点id
		public Map<String,Object> rowData;
		public String sn;// 用于记录id排序规则
		public String unit;// 用于存储单位工程的单位
		public boolean addcontinueflag;
		public int billitemmode;
		public int childIsRate;
		public String flag;
		/**
		 * record the breakdown id
		 */
		public Integer linkBreakdownId;

		public boolean hasFormula;

		public int pagetype;
		public Byte type;
		public Byte pricetype;
		public int itemType;

		public Integer itemtype;
		public Map<String, String> qtyExtends;

	}

	/**
	 * pageDatas is keyed by string and is not created here; EvaluationCacheV3.instanceEvaluation
	 * sets it to an empty map.
	 */
	public static class PageDataMap implements Serializable {
		private static final long serialVersionUID = 1L;

		public Map<String, PageData> pageDatas;
	}

	/**
	 * reportBusinessType defaults to 1, as in PageTreeData, and the pageDatas list is not created
	 * here.
	 */
	public static class PageData implements Serializable {
		private static final long serialVersionUID = 1L;
		public String pageSum;
		public int pageNum;

		public int pageId;
		public int elementTreeId;
		public int elementTreePid;
		public int reportBusinessType = 1;

		public List<PageTreeData> pageDatas;
	}
}
