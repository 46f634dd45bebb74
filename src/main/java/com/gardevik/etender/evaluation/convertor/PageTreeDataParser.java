/*
 * Each call to parse reads one JSON object from a fastjson JSONReader and turns it into a
 * PageTreeData row and a BillStaticData record. The constructor shares the billStaticDatas list
 * with the cache and builds a table from JSON key to handler method. parse sends each known key to
 * its annotated parse_ method by reflection and stores unknown keys raw in rowData. After the
 * object closes, appendPageTreeData files the row under its page, while some handlers also add
 * rows to cache lists as their keys arrive. Each handler must read exactly its key's value so that
 * the reader stays aligned.
 */
package com.gardevik.etender.evaluation.convertor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.staticSourceData.BillItemStaticInfo;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PageTreeDataParser {
	protected List<BillItemStaticInfo.BillStaticData> billStaticDatas;
	protected ProjectFileUtil.EvaluationFileBeanCache cache;
	// JSON key -> handler method annotated with @ParseKeyMethod
	private Map<String, Method> parsers;

	public PageTreeDataParser(ProjectFileUtil.EvaluationFileBeanCache cache) {
		this.cache = cache;
		this.billStaticDatas = new ArrayList<BillItemStaticInfo.BillStaticData>();
		// The cache holds this same list object, so each record that parse appends can be seen
		// through cache.billStaticDatas.
		this.cache.billStaticDatas = this.billStaticDatas;
		parsers = BuildParseKeyMethods.parsers(this);
	}

	public void parse(JSONReader reader) {
		TenderProjectPageIndex.PageTreeData pageTreeData = new TenderProjectPageIndex.PageTreeData();
		BillItemStaticInfo.BillStaticData billStaticData = new BillItemStaticInfo.BillStaticData();
		pageTreeData.rowData = Maps.newHashMap();
		reader.startObject();
		while (reader.hasNext()) {
			// A key with no handler has its whole value read and stored under the same key, which
			// also moves the reader past that value.
			String key = reader.readString();
			Method method = parsers.get(key);
			if (method == null) {
				pageTreeData.rowData.put(key, reader.readObject());
				continue;
			}

			try {
				method.setAccessible(true);
				// Every handler gets the same row and bill record for the whole object, so key
				// order does not change the final field values. An exception inside a handler
				// arrives wrapped in InvocationTargetException, is printed, and the loop goes on
				// to the next key.
				method.invoke(this, key, reader, pageTreeData, billStaticData);
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		reader.endObject();
		// Filing waits until the object is closed, so pageId and reportitemtype are already set
		// whatever order the keys came in.
		appendPageTreeData(pageTreeData);
		if (billStaticData != null) {
			billStaticDatas.add(billStaticData);
		}
	}

	protected void appendPageTreeData(TenderProjectPageIndex.PageTreeData pageTreeData) {
		int flag = 0;
		int linkBFId = pageTreeData.pageId;
		if (pageTreeData.rowData.containsKey("flag")) {
			flag = (int) pageTreeData.rowData.get("flag");
		}

		TenderProjectPageIndex.PageDataMap pageDataMap = cache.pageDataMap;
		String pageId = String.valueOf(pageTreeData.pageId);
		// A row whose page id, as a string, is not a key of pageDataMap is not filed by this
		// method.
		if (pageDataMap.pageDatas.containsKey(pageId)) {
			TenderProjectPageIndex.PageData pageData = pageDataMap.pageDatas.get(String.valueOf(pageTreeData.pageId));
			// For report item type 14 the row's linkBFId is set to its own pageId, so page 42
			// gives linkBFId 42.
			if(pageTreeData.reportitemtype == 14) {
				pageTreeData.linkBFId = linkBFId;
			}
			pageData.pageDatas.add(pageTreeData);
		}
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "itemid")
	private void parse_ITEMID(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		// One itemid value fills id, itemId and the bill record's itemid.
		int itemid = reader.readInteger();
		pageTreeData.id = itemid;
		pageTreeData.itemId = itemid;
		billStaticData.itemid = itemid;
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "recno")
	private void parse_RECNO(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		pageTreeData.recno = reader.readInteger();
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "description")
	protected void parse_DESCRIPTION(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {

		// A plain string sets only the row's description. An array is read as a list of objects,
		// and its first element's description string goes to both the row and the bill record.
		Object descriptyion = reader.readObject();

		if ( descriptyion instanceof String ){
			pageTreeData.description	= (String) descriptyion;
		}else {
			String descriptionValue = "";
			if ( ((JSONArray)descriptyion).size() != 0 ){
				descriptionValue = ((JSONObject)((JSONArray)descriptyion).get(0)).getString("description");
			}else {
				// An empty array gets one object with an empty descriptyion entry appended before
				// the array is stored under description. rowData also receives the boolean
				// returned by add, under descriptyion, and the description text stays empty.
				JSONObject de = new JSONObject();
				de.put("descriptyion", "" );
				pageTreeData.rowData.put("descriptyion",((JSONArray)descriptyion).add(de));
			}
			pageTreeData.description = descriptionValue;
			pageTreeData.rowData.put(key, descriptyion);
			billStaticData.description = descriptionValue;
		}
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "pageid")
	private void parse_PAGEID(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		pageTreeData.pageId = reader.readInteger();

		TenderProjectPageIndex.ElementTree eleTree = cache.pageElementTreeMap
				.get(pageTreeData.pageId);

		// When the page has an element tree, its page type is copied into both rowData (as
		// pagetype) and the pagetype field; otherwise neither is set.
		if (eleTree != null) {
			pageTreeData.rowData.put("pagetype", eleTree.pageType);
			pageTreeData.pagetype = eleTree.pageType;
		}

	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "reportitemtype")
	private void parse_REPORTITEMTYPE(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		pageTreeData.reportitemtype = reader.readInteger();
		// && binds tighter than ||, so the accepted types are 3 to 10, 16 and 28: type 7 is added
		// and type 14 is not. The row is added while its object is still being read, and later
		// fields still show up because the list holds the same reference.
		if (pageTreeData.reportitemtype >= 3 && pageTreeData.reportitemtype <=10 || pageTreeData.reportitemtype == 16 || pageTreeData.reportitemtype == 28){
			cache.billItemPageTreeDatas.add(pageTreeData);
		}
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "expandcolumns")
	private void parse_EXPANDCOLUMNS(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		JSONArray expandcolumns = new JSONArray();
		// The array is stored before it is filled, and the entries added below appear in rowData
		// through the same reference.
		pageTreeData.rowData.put("expandcolumns", expandcolumns);
		reader.startArray();

		JSONObject expandcolumn = null;

		while (reader.hasNext()) {
			expandcolumn = new JSONObject();
			expandcolumns.add(expandcolumn);
			reader.startObject();

			while (reader.hasNext()) {
				String str = reader.readString();
				switch (str) {
				case "description":
					expandcolumn.put("description", reader.readString());
					break;
				case "expandcolumnid":
					expandcolumn.put("expandcolumnid", reader.readString());
					break;
				case "value":
					expandcolumn.put("value", reader.readString());
					break;
				// RateType is renamed to privateRateType. Any other field is read and discarded so
				// that the reader moves past it.
				case "RateType":
					expandcolumn.put("privateRateType",  reader.readString());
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

	@BuildParseKeyMethods.ParseKeyMethod(Key = "ispreamble")
	private void parse_ISPREAMBLE(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		pageTreeData.ispreamble = (boolean) reader.readObject();
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "sn")
	private void parse_SN(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		// String.valueOf turns a number such as 12 into "12" and a JSON null into "null".
		String sn = String.valueOf(reader.readObject());
		billStaticData.sn = sn;
		pageTreeData.sn = sn;
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "unit")
	private void parse_UNIT(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		Object unit = reader.readObject();
		// The bill record gets the string form of the value, while rowData keeps the raw value.
		billStaticData.unit = String.valueOf(unit);
		pageTreeData.rowData.put(key, unit);
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "itembreakdown")
	private void parse_ITEMBREAKDOWN(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		JSONArray itembreakdowns = (JSONArray) reader.readObject();

		// A null breakdown leaves both rowData and the bill record unchanged.
		if (itembreakdowns != null) {
			pageTreeData.rowData.put(key, itembreakdowns);
			billStaticData.setBreakdownDescription(itembreakdowns);
        }
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "qty")
	private void parse_QTY(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		// The raw value is stored just as parse stores keys that have no handler.
		pageTreeData.rowData.put(key, reader.readObject());
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "tradecode")
	private void parse_TRADECODE(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		pageTreeData.tradeCode = reader.readString();
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "elementcode")
	private void parse_ELEMENTCODE(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		pageTreeData.elementCode = reader.readString();
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "itemtype")
	private void parse_ITEMTYPE(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		pageTreeData.itemtype = reader.readInteger();
		// The value is kept both as a field and, boxed, as a rowData entry.
		pageTreeData.rowData.put(key, pageTreeData.itemtype);
	}
}
