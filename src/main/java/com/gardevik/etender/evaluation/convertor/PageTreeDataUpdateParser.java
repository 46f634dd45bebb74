/*
 * This parser keeps the key dispatch of PageTreeDataParser, but it collects bill-item rows into
 * the cache after the whole object is read instead of filing them under their pages. Its handlers
 * for description, pageid, reportitemtype and expandcolumns use the same keys as the parent's and
 * do less. They do no element-tree lookup and no early list insertion, and they keep description
 * text only on the bill record.
 */
package com.gardevik.etender.evaluation.convertor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.staticSourceData.BillItemStaticInfo;
import com.google.common.collect.Lists;

import java.util.List;

public class PageTreeDataUpdateParser extends PageTreeDataParser {

	public PageTreeDataUpdateParser(ProjectFileUtil.EvaluationFileBeanCache cache) {
		super(cache);
	}

	@Override
	protected void appendPageTreeData(TenderProjectPageIndex.PageTreeData pageTreeData) {
		int flag = 0;
		if (pageTreeData.rowData.containsKey("flag")) {
			flag = (int) pageTreeData.rowData.get("flag");
		}
		// This runs after the object is closed, so the flag is known wherever it appeared in the
		// object. Rows flagged 31 are skipped, and only types 3 to 10 and 16 are kept, so type 28
		// is left out. For example, flag 0 with type 5 is added, and flag 31 with type 5 is not.
		if ( (flag != 31) && ((pageTreeData.reportitemtype>=3&&pageTreeData.reportitemtype<=10) || pageTreeData.reportitemtype == 16)){
			cache.billItemPageTreeDatas.add(pageTreeData);
		}
	}

	@Override
	@BuildParseKeyMethods.ParseKeyMethod(Key = "description")
	protected void parse_DESCRIPTION(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		Object descriptyion = reader.readObject();
		// A string description is read only to move the reader on and is not stored. For an array,
		// the first element's description goes to the bill record alone, and an empty array gives
		// an empty string.
		if (! ( descriptyion instanceof String )) {
			String descriptionValue = "";
			if ( ((JSONArray)descriptyion).size() != 0 ){
				descriptionValue = ((JSONObject)((JSONArray)descriptyion).get(0)).getString("description");
			}
			billStaticData.description = descriptionValue;
		}
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "pageid")
	protected void parse_PAGEID(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		// Only the id is recorded, and no page type is looked up.
		pageTreeData.pageId = reader.readInteger();
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "reportitemtype")
	protected void parse_REPORTITEMTYPE(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		// No list is updated here; appendPageTreeData makes that choice once the flag is known.
		pageTreeData.reportitemtype = reader.readInteger();
	}

	@BuildParseKeyMethods.ParseKeyMethod(Key = "expandcolumns")
	protected void parse_EXPANDCOLUMNS(String key, JSONReader reader,
			TenderProjectPageIndex.PageTreeData pageTreeData, BillItemStaticInfo.BillStaticData billStaticData) {
		// Entries are typed Expandcolumn objects instead of JSON objects, and a RateType field
		// falls to the default branch and is discarded.
		List<EvaluationJsonUpdateFileConvertor.Expandcolumn> expandcolumns = Lists.newArrayList();

		pageTreeData.rowData.put("expandcolumns", expandcolumns);

		reader.startArray();

		EvaluationJsonUpdateFileConvertor.Expandcolumn expandcolumn = null;

		while (reader.hasNext()) {
			expandcolumn = new EvaluationJsonUpdateFileConvertor.Expandcolumn();
			expandcolumns.add(expandcolumn);

			reader.startObject();

			while (reader.hasNext()) {
				String str = reader.readString();
				switch (str) {
				case "description":
					expandcolumn.description = reader.readString();
					break;
				case "expandcolumnid":
					expandcolumn.expandcolumnid = reader.readString();
					break;
				case "value":
					expandcolumn.value = reader.readString();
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

}
