/*
 * Holds the string keys used to read and write row, page and column data, plus helpers that sort a
 * column model name into a ColumnType and test whether a row is flagged as others. getColumnType
 * is the central method: isBreakdownColumnType(String) goes through it, so the order of its tests
 * decides every string-based result. isOthers reads the flag entry of a row map, either directly
 * or through a page tree node's rowData. Nothing here keeps state; all members are static.
 */
package com.gardevik.etender.evaluation.convertor;

import com.gardevik.etender.domain.TenderProjectPageIndex;

import java.util.Map;

/**
 * The class has only static constants and static methods, so callers need no instance or setup
 * before using them.
 */
@SuppressWarnings("unused")
public class StaticConsts {

	public static final String INDEX = "index";
	public static final String ITEMID = "itemid";
	public static final String SN = "sn";
	public static final String DESCRIPTION = "description";
	public static final String EXPANDCOLUMNID = "expandcolumnid";
	public static final String PAGETYPE = "pagetype";
	public static final String RECNO = "recno";
	public static final String PAGEID = "pageid";
	public static final String REPORTITEMTYPE = "reportitemtype";
	public static final String EXPANDCOLUMNS = "expandcolumns";
	public static final String ADDCONTINUEFLAG = "addcontinueflag";
	public static final String BILLITEMID = "billitemid";
	public static final String BILLITEMPID = "billitempid";
	public static final String RATETYPE = "ratetype";
	public static final String REMARK = "remark";
	public static final String TRADECODE = "tradecode";
	public static final String ELEMENTCODE = "elementcode";
	public static final String UNIT = "unit";
	public static final String ITEMTYPE = "itemtype";
	public static final String LINKPAGE = "linkpage";
	public static final String QTY = "qty";
	public static final String AMOUNT = "amount";
	public static final String ITEMBREAKDOWN = "itembreakdown";
	public static final String MARKUPRATE = "markuprate";
	public static final String FLAG = "flag";
	/**
	 * Mixed-case key, distinct from RATETYPE, which is all lower case; a case-sensitive lookup
	 * treats the two as different keys.
	 */
	public static final String PRIVATE_RATE_TYPE = "RateType";
	public static final String VALUE = "value";
	public static final String ISPREAMBLE = "ispreamble";
	public static final String ITEMPID = "itempid";
	public static final String REPORTTYPE = "reporttype";
	public static final String BILLELEMENTID = "billelementid";
	public static final String EXPANDCOLUMNTYPE = "expandcolumntype";
	public static final String CHILDREN = "children";
	public static final String PAGES = "pages";
	public static final String PAGEKIND = "pagekind";
	public static final String LINKHEADINGID = "linkheadingid";
	public static final String TRADE = "trade";
	public static final String LINKPAGEID = "linkpageid";
	public static final String LINKSUBTOTALID = "linksubtotalid";
	public static final String HEADER = "header";
	public static final String CONTENT = "content";
	/**
	 * The constant name and its value differ: the key actually written and read is pagetree.
	 */
	public static final String ELEMENTTREE = "pagetree";
	public static final String TOWNHOUSE = "townhouse";
	public static final String BILLAMOUNTUNITS = "billamountunits";
	public static final String REPORTAMOUNTUNITSAREA = "reportamountunitsarea";
	public static final String DATETIME = "datetime";
	public static final String SUMTYPE = "sumtype";
	public static final String AREATYPE = "areatype";
	public static final String VERSION = "version";
	public static final String SOFTVERSION = "tbqcversion";
	public static final String PROJECTGUID = "projectguid";
	public static final String GUID = "guid";
	public static final String USERGID = "usergid";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String PROJECTNAME = "projectname";
	public static final String USER = "user";
	public static final String USERID = "userId";
	public static final String PAGEHEADER = "pageheader";
	public static final String CHANGEFLAG = "changeflag";
	public static final String PAGENO = "pageno";
	public static final String PAGEFOOTER = "pagefooter";
	public static final String PAGEITEM = "pageitem";
	public static final String COLNUM = "colnum";
	public static final String ROWNUM = "rownum";
	public static final String MERGEID = "mergeid";
	public static final String VISIBLE = "visible";
	public static final String ID = "id";
	/**
	 * BillID and BILLID both hold billid, so either one selects the same key.
	 */
	public static final String BillID = "billid";
	public static final String BEExpandColumnID = "beexpandcolumnid";
	public static final String UnitsExpr = "unitsexpr";
	public static final String Units = "units";
	public static final String Used = "used";
	public static final String FLOATFORMAT = "floatformat";
	public static final String BILLITEM_MKUPRATE = "BillItem_MkUpRate";
	public static final String BILLITEM_QTY = "BillItem_Qty";
	public static final String BILLITEM_AMOUNT = "BillItem_Amount";
	public static final String QTYEXPAND = "QtyExpand";
	public static final String DISPLAYDECIMAL = "DisplayDecimal";
	public static final String FORMULAMODE = "FormulaMode";
	public static final String PAGECATEGORYINFO = "pagecategoryinfo";
	public static final String SECTIONEXPANDCOLS = "sectionexpandcols";
	public static final String BILLID = "billid";

	public static final int ITEMTYPE_SUBTOTAL = 10;

	public static final String QTY_EXTEND_KEY = "qty_extend_key";
	public static final String AMOUNT_EXTEND_KEY = "amount_extend_key";

	public static final String CODE = "code";
	/**
	 * Boxed Integer so that isOthers can compare its toString form, 31, with the flag text.
	 */
	public static final Integer OTHERS = 31;

	public static final String PTE = "pte";
	public static final String QUOTED = "quoted";

	/**
	 * Any column name containing this text also contains qty, so getColumnType returns QTY for it,
	 * e.g. qty_2.
	 */
	public static final String EXTEND_QTY = "qty_";

	public static final String PTEPRICE = "ptePrice";
	public static final String PRICETYPE = "pricetype";
	public static final String ROWDATA_ITEMTYPE = "itemType";
	public static final String AGENT_NAME = "(user)";

	/**
	 * Tested by getColumnType only after the qty, amount, rate, .s, remark and difference tests,
	 * so Difference.% yields DIFFERENCE while x.% yields DIFFERENCEPERCENT.
	 */
	public static final String DOT_PERCENT = ".%";
	public static final String S = "s";

	/**
	 * Matched with contains, so any name with .s and none of qty, amount or rate yields DOTS;
	 * rate.s still yields RATE.
	 */
	public static final String DOT_S = ".s";

	public static final String CONTRACTORINDEX = "C";

	public static final String ROWDATA_TRADECODE = "tradeCode";
	public static final String ROWDATA_ELEMENTCODE = "elementCode";

	public static final String PAGEREF = "pageref";

	/**
	 * Contains amount, so getColumnType puts a name such as adjustnetamount_1 under AMOUNT.
	 */
	public static final String EXTEND_AMOUNT = "adjustnetamount_";

	public static final String ADJUSTNETRATEEXP = "adjustnetrateexp";
	public static final String ADJUSTNETAMOUNT = "adjustnetamount";
	public static final String ADJUSTBREAKDOWN = "adjustbreakdown";

	public static final String RATE = "rate";
	public static final String DIFFERENCE = "Difference";
	public static final String PERCENT = "%";

	public static final String BQCODE = "bqcode";
	public static final String LEFT_PERCENT = "left_percent";
	public static final String LEFT_SYMBOL = "left_symbol";
	public static final String REFERENCE = "reference";
	public static final String RIGHT_SYMBOL = "right_symbol";
	public static final String RIGHT_PERCENT = "right_percent";
	public static final String COLOR = "color";

	public static final String UNQUOTED = "unquoted";

	public static final String ROWID = "rowId";

	public static final String MARK_COLOR = "mark_color";

	public static final String NOTEXTENDCOLOR = "notExtendColor";

	public static final String PERCENTAGE_VALUE = "percentage_value";

	public static final String BREAKDOWNITEMS = "breakdownitems";

	/**
	 * Column categories returned by getColumnType; UNKNOWN is the fallback when no rule matches,
	 * and the five BD_ values mark breakdown columns.
	 */
	public static enum ColumnType {UNKNOWN, SN, BQCODE, DESCRIPTION, BD_ITEM,BD_DESC,BD_PERCENT, BD_UNIT, BD_RATE,PAGENO, PAGEREF, TRADECODE, ELEMENTCODE, UNIT, QTY, RATE, AMOUNT, DOTS, REMARKS, DIFFERENCE, DIFFERENCEPERCENT};

	/**
	 * Breakdown column names are recognised only by case-insensitive equality, so bd.desc.1 and
	 * BD.DESC.1 both give BD_ITEM, but bd.desc.1x gives UNKNOWN.
	 */
	public static final String BD_ITEM = "bd.desc.1";
	public static final String BD_DESC = "bd.desc.2";
	public static final String BD_PERCENT = "bd.desc.3";
	public static final String BD_UNIT = "bd.desc.4";
	public static final String BD_RATE = "bd.desc.5";

	/**
	 * Classifies a column model name in two stages: first substring tests for qty, amount, rate,
	 * .s, remark, difference and .% in that order, then exact case-insensitive matches, with the
	 * first hit winning. A null name throws NullPointerException at the first contains call.
	 */
	public static ColumnType getColumnType(String colModel) {
		// Unlike every later test, this one does not lower-case the name, so qty must appear in
		// lower case; QTY_1 does not match here.
		if (colModel.contains("qty")) {
			return ColumnType.QTY;
		} else if (colModel.toLowerCase().contains(AMOUNT.toLowerCase())) {
			return ColumnType.AMOUNT;
		} else if (colModel.toLowerCase().contains(RATE.toLowerCase())) {
			return ColumnType.RATE;
		} else if (colModel.toLowerCase().contains(DOT_S.toLowerCase())) {
			return ColumnType.DOTS;
		} else if (colModel.toLowerCase().contains(REMARK.toLowerCase())) {
			return ColumnType.REMARKS;
		} else if (colModel.toLowerCase().contains(DIFFERENCE.toLowerCase())) {
			return ColumnType.DIFFERENCE;
		} else if (colModel.toLowerCase().contains(DOT_PERCENT.toLowerCase())) {
			return ColumnType.DIFFERENCEPERCENT;
		} else if (colModel.equalsIgnoreCase(SN)) {
			return ColumnType.SN;
		} else if (colModel.equalsIgnoreCase(BQCODE)) {
			return ColumnType.BQCODE;
		} else if (colModel.equalsIgnoreCase(DESCRIPTION)) {
			return ColumnType.DESCRIPTION;
		} else if (colModel.equalsIgnoreCase(PAGENO)) {
			return ColumnType.PAGENO;
		} else if (colModel.equalsIgnoreCase(PAGEREF)) {
			return ColumnType.PAGEREF;
		} else if (colModel.equalsIgnoreCase(TRADECODE)) {
			return ColumnType.TRADECODE;
		} else if (colModel.equalsIgnoreCase(ELEMENTCODE)) {
			return ColumnType.ELEMENTCODE;
		} else if (colModel.equalsIgnoreCase(UNIT)) {
			return ColumnType.UNIT;
		} else if (colModel.equalsIgnoreCase(BD_ITEM)) {
			return ColumnType.BD_ITEM;
		} else if (colModel.equalsIgnoreCase(BD_DESC)) {
			return ColumnType.BD_DESC;
		} else if (colModel.equalsIgnoreCase(BD_PERCENT)) {
			return ColumnType.BD_PERCENT;
		} else if (colModel.equalsIgnoreCase(BD_UNIT)) {
			return ColumnType.BD_UNIT;
		} else if (colModel.equalsIgnoreCase(BD_RATE)) {
			return ColumnType.BD_RATE;
		} else {
			// Any name that matches no rule ends here, e.g. DisplayDecimal.
			return ColumnType.UNKNOWN;
		}

	}

	/**
	 * Classifies through getColumnType, so only names equal to one of bd.desc.1 to bd.desc.5,
	 * ignoring case, return true.
	 */
	public static boolean isBreakdownColumnType(String colModel) {
		return isBreakdownColumnType(getColumnType(colModel));
	}

	public static boolean isBreakdownColumnType(ColumnType colType) {
		return colType == ColumnType.BD_ITEM || colType == ColumnType.BD_DESC || colType == ColumnType.BD_PERCENT || colType == ColumnType.BD_UNIT || colType == ColumnType.BD_RATE;
	}

	/**
	 * Delegates to the map overload with the node's rowData; a null node throws
	 * NullPointerException.
	 */
	public static boolean isOthers(TenderProjectPageIndex.PageTreeData pageTreeData) {
		return isOthers(pageTreeData.rowData);
	}

	/**
	 * String.valueOf turns a missing or null flag into the text null, which matches neither value,
	 * so such rows are not others. A flag of 3 or 31 returns true whether it is stored as a number
	 * or a string. A null map throws NullPointerException.
	 */
	public static boolean isOthers(Map<String, Object> rowData) {
		String flag = String.valueOf(rowData.get(FLAG));
		return flag.equals("3") || flag.equals(OTHERS.toString());
	}

}
