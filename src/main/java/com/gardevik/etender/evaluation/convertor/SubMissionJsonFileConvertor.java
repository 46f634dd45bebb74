/*
 * Streams a JSON submission file with fastjson's JSONReader and fills an EvaluationFileBeanCache
 * with project header data, page nodes and bill items. doConvert opens the shared reader and calls
 * parseTenderJsonFile, which reads the header into the project info and, depending on a version
 * check, hands the content to parseProjectData. parseProjectData sends page trees to
 * parsePageTree, which registers page nodes by id, and page items to parsePageData, which collects
 * rows and then calls dealBillItem to build Billitem objects. Every parse method advances the same
 * reader and must consume exactly one value per key, so unknown keys are skipped with readObject.
 * Rows with expand columns look up their page node, so the pagetree entry must be read before the
 * pageitem entry.
 */
package com.gardevik.etender.evaluation.convertor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.common.util.ProjectFileUtil.EvaluationFileBeanCache;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.dto.EvaluationProjectInfo;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.gardevik.etender.evaluation.task.SubMissionFileConvertTask;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.util.StringUtils;

public class SubMissionJsonFileConvertor {

	/**
	 * Input JSON file; doConvert throws FileNotFoundException when it is null.
	 */
	private File rootFile;
	/**
	 * Created in doConvert and shared by every parse method, so they must run in the same nesting
	 * order as the JSON they read.
	 */
	private JSONReader reader;
	/**
	 * Replaced on each doConvert call and also stored in the cache as cache.tenderProjectInfo.
	 */
	public EvaluationProjectInfo tenderProjectInfo;
	
	private static final String ITEMID = "itemid";
	private static final String DESCRIPTION = "description";

	private static final String EXPANDCOLUMNID = "expandcolumnid";
	private static final String RECNO = "recno";
	private static final String PAGEID = "pageid";
	private static final String REPORTITEMTYPE = "reportitemtype";
	public static final String EXPANDCOLUMNS = "expandcolumns";
	public static final String BILLITEMID = "billitemid";
	public static final String BILLITEMPID = "billitempid";
	private static final String REMARK = "remark";
	public static final String LINKPAGE = "linkpage";
	public static final String QTY = "qty";
	public static final String AMOUNT = "amount";
	private static final String ITEMBREAKDOWN = "itembreakdown";

	private static final String HEADER = "header";
	private static final String CONTENT = "content";

	private static final String EMAIL = "email";
	private static final String USERNAME = "userName";
	private static final String PHONE = "phone";
	private static final String COMPANYNAME = "companyName";
	private static final String SOURCEFROM = "fromtype";
	
	private static final String MARKUPRATE = "markuprate";
	private static final String FLAG = "flag";
	private static final String RATETYPE = "ratetype";
	private static final String TRADE = "trade";
	private static final String UNIT = "unit";

	private static final String VERSION = "version";
	private static final String SOFTVERSION = "tbqcversion";
	private static final String PROJECTGUID = "projectguid";
	private static final String GUID = "guid";
	private static final String TYPE = "type";
	private static final String PROJECTNAME = "projectname";
	private static final String USER = "user";

	private static final String PAGEITEM = "pageitem";

	private static final String VALUE = "value";
	private static final String CHANGEFLAG = "changeflag";
	private static final String ELEMENTTREE = "pagetree";

	private static final String CHILDREN = "children";
	private static final String PAGES = "pages";

	private static final String PAGECATEGORYINFO = "pagecategoryinfo";

	public static final String ADDCONTINUEFLAG = "addcontinueflag";

	private final ImportEvaluationService importEvaluationService;

	private final TaskService taskService;

	public SubMissionJsonFileConvertor(File rootFile,
			ImportEvaluationService importEvaluationService, TaskService taskService) {
		this.rootFile = rootFile;
		this.importEvaluationService = importEvaluationService;
		this.taskService = taskService;
	}
	
	/**
	 * Builds a new convertor for each file, so reader state is never shared between conversions.
	 */
	public static EvaluationFileBeanCache doConvert(File rootFile,
			ImportEvaluationService importEvaluationService, SubMissionFileConvertTask bean, TaskService taskService)
			throws Exception {
		return new SubMissionJsonFileConvertor(rootFile, importEvaluationService, taskService).doConvert(bean);
	}

	/**
	 * 导入项目工程名称及设置相应初始值
	 */
	public void parseTenderJsonFile(EvaluationProjectInfo tenderProjectInfo, EvaluationFileBeanCache cache, SubMissionFileConvertTask bean) {
		String key = null;
		// The top level is an array of objects whose keys are header and content; header must come
		// before content so the version check sees the header values.
		reader.startArray();
		while (reader.hasNext()) {
			reader.startObject();
			while (reader.hasNext()) {
				key = reader.readString();
				switch (key) {
				case HEADER:
					parseHeaderInfo(tenderProjectInfo);
					break;
				case CONTENT:
					// Outside import mode the service compares versions: 1 parses the content,
					// while 0 and 2 set task statuses 6 and 4 and skip the content object with
					// readObject. In import mode the content is always parsed.
					if (!bean.isImport) {
						int compareVersion = importEvaluationService.compareVersion(tenderProjectInfo, bean);
						if (compareVersion == 1) {
							parseProjectData(cache, tenderProjectInfo);
						}
						else if (compareVersion == 0) {
							taskService.setTaskStatus(bean, 6);
							reader.readObject();
						}
						else if (compareVersion == 2) {
							taskService.setTaskStatus(bean, 4);
							reader.readObject();
						}
					}
					else {
						parseProjectData(cache, tenderProjectInfo);
					}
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
	 * Reads each header key into the project info; type and fromtype are read as integers and the
	 * rest as strings. sourceFrom is used later by dealBillItem to decide percent scaling.
	 */
	private void parseHeaderInfo(EvaluationProjectInfo tenderProjectInfo) {
		reader.startObject();
		while (reader.hasNext()) {
			String key = reader.readString();
			switch (key) {
			case "version":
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
			case TYPE:
				tenderProjectInfo.type = reader.readInteger();
				break;
			case PROJECTNAME:
				tenderProjectInfo.name = reader.readString();
				break;
			case USER:
				tenderProjectInfo.userInfo = reader.readString();
				break;
			case EMAIL:
				tenderProjectInfo.email = reader.readString();
				break;
			case USERNAME:
				tenderProjectInfo.userName = reader.readString();
				break;
			case PHONE:
				tenderProjectInfo.phone = reader.readString();
				break;
			case COMPANYNAME:
				tenderProjectInfo.companyName = reader.readString();
				break;
			case SOURCEFROM:
				tenderProjectInfo.sourceFrom = reader.readInteger();
				break;
			default:
				reader.readObject();
				break;
			}
		}
		reader.endObject();
	}

	private void parseProjectData(EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo){
		String key = null;
		// The content value is an array of objects, each holding a pagetree and/or a pageitem
		// entry.
		reader.startArray();
		while (reader.hasNext()) {
			reader.startObject();
			while (reader.hasNext()) {
				key = reader.readString();
				switch (key) {
				case ELEMENTTREE:
					parsePageTree(cache, tenderProjectInfo);
					break;
				case PAGEITEM:
					parsePageData(cache, tenderProjectInfo);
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

	private void parsePageTree(EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo) {
		// The tree root carries its own children and pages, handled in the same way as nested
		// element nodes.
		reader.startObject();
		String key = null;
		while (reader.hasNext()) {
			key = reader.readString();
			switch (key) {
			case CHILDREN:
				parseElements(cache);
				break;
			case PAGES:
				parsePages(cache);
				break;
			default:
				reader.readObject();
				break;
			}
		}
		reader.endObject();
	}

	/**
	 * Recurses through nested element nodes. Only page entries are kept; the element nodes
	 * themselves are never stored.
	 */
	private void parseElements(EvaluationFileBeanCache cache) {
		String key = null;
		reader.startArray();
		while (reader.hasNext()) {
			reader.startObject();
			while (reader.hasNext()) {
				key = reader.readString();
				switch (key) {
				case CHILDREN:
					parseElements(cache);
					break;
				case PAGES:
					parsePages(cache);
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
	 * Turns each page entry into an ElementTree marked as a page, for later lookup by pageId in
	 * dealBillItem.
	 */
	private void parsePages(EvaluationFileBeanCache cache) {
		String key = null;
		ElementTree child = null;
		reader.startArray();
		while (reader.hasNext()) {
			reader.startObject();
			child = new ElementTree();
			child.isPage = true;
			while (reader.hasNext()) {
				key = reader.readString();
				switch (key) {
				case ITEMID:
					child.id = reader.readInteger();
					// The node is stored as soon as its id is read, and later keys such as
					// pagecategoryinfo still fill the same instance. A page without itemid is
					// never registered, and a duplicate id replaces the earlier node.
					cache.pageElementTreeMap.put(child.id, child);
					break;
				case PAGECATEGORYINFO:
					child.pagecategoryinfo = (Map) reader.readObject();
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

	private void parsePageData(EvaluationFileBeanCache cache, EvaluationProjectInfo tenderProjectInfo) {
		// Setting importBqs makes dealBillItem copy itembreakdown rates.
		cache.importBqs = true;
		String key = null;
		PageTreeData pageTreeData = null;
		reader.startArray();
		while (reader.hasNext()) {
			reader.startObject();
			pageTreeData = new PageTreeData();
			// Keys without a field of their own are kept raw in rowData, with whatever types
			// readObject returns; dealBillItem later casts them.
			pageTreeData.rowData = Maps.newHashMap();
			while (reader.hasNext()) {
				key = reader.readString();
				switch (key) {
				case ITEMID:
					pageTreeData.id = reader.readInteger();
					break;
				case RECNO:
					pageTreeData.recno = reader.readInteger();
					break;
				case DESCRIPTION :
					Object descriptyion = reader.readObject();
					// A description is either a plain string or an array of objects. For an array,
					// the first element's description is used and the whole array is kept in
					// rowData.
					if (descriptyion instanceof String) {
						pageTreeData.description = (String)descriptyion;
					} else {
						String descriptionValue = ((JSONObject)((JSONArray)descriptyion).get(0)).getString(DESCRIPTION);
						pageTreeData.description = descriptionValue;
						pageTreeData.rowData.put(key, descriptyion);
					}
					break;
				case PAGEID:
					pageTreeData.pageId = reader.readInteger();
					break;
				case REPORTITEMTYPE:
					pageTreeData.reportitemtype = reader.readInteger();
					// Only report item types 3 to 10 and 16 are bill items. For example, 7 is
					// collected and 11 is not. The row is added as soon as its type is read, and
					// keys after it still fill the same object.
					if ((pageTreeData.reportitemtype >= 3 && pageTreeData.reportitemtype <= 10)
							|| pageTreeData.reportitemtype == 16) {
						cache.billItemPageTreeDatas.add(pageTreeData);
					}
					break;
				case EXPANDCOLUMNS:
					parseExpandColumns(pageTreeData);
					break;
				default:
					pageTreeData.rowData.put(key, reader.readObject());
					break;
				}
			}
			reader.endObject();
		}
		reader.endArray();
		// Runs only after the whole page array has been consumed, so every collected row is
		// complete.
		dealBillItem(cache);
	}
	
	public static class Expandcolumn{
		public String description;
		public String expandcolumnid;
		public String value;
	}

	private void parseExpandColumns(PageTreeData pageTreeData) {
		String key = null;
		List<Expandcolumn> expandcolumns = Lists.newArrayList();
		// The list is placed in rowData before it is filled, and each entry is added before its
		// fields are read.
		pageTreeData.rowData.put(EXPANDCOLUMNS, expandcolumns);
		reader.startArray();
		Expandcolumn expandcolumn = null;
		while (reader.hasNext()) {
			expandcolumn = new Expandcolumn();
			expandcolumns.add(expandcolumn);
			reader.startObject();
			while (reader.hasNext()) {
				key = reader.readString();
				switch (key) {
				case DESCRIPTION:
					expandcolumn.description = reader.readString();
					break;
				case EXPANDCOLUMNID:
					expandcolumn.expandcolumnid = reader.readString();
					break;
				case VALUE:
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
	
	/**
	 * Returns true when rowData has flag 3 or StaticConsts.OTHERS. A missing flag gives false, and
	 * the cast requires flag to be read as an integer.
	 */
	private boolean isOhters(PageTreeData billItemPageTreeData) {
		if (billItemPageTreeData.rowData.containsKey(FLAG)) {
			int flag = (int) billItemPageTreeData.rowData.get(FLAG);
			if (flag == 3 || flag == StaticConsts.OTHERS) {
				return true;
			}
		}
		return false;
	}

	private void dealBillItem(final EvaluationFileBeanCache cache) {
		try {
			cache.billItemPageTreeDatas.forEach((PageTreeData billItemPageTreeData) -> {
				// A row is processed when it is flagged as others, or when addcontinueflag is
				// missing or false. For example, flag 3 with addcontinueflag true is processed,
				// but no flag with addcontinueflag true is skipped.
				if (isOhters(billItemPageTreeData)
						|| (!billItemPageTreeData.rowData.containsKey(ADDCONTINUEFLAG)
								|| !(boolean) billItemPageTreeData.rowData.get(ADDCONTINUEFLAG))) {
					
				} else {
					return;
				}
				
				Billitem bi = new Billitem();
				// Only rows with a billitemid are registered in billItemTreeDataTreeMap.
				if (billItemPageTreeData.rowData.containsKey(BILLITEMID)) {
					bi.setTbqbillitemid(((Integer) billItemPageTreeData.rowData.get(BILLITEMID)));
					cache.billItemTreeDataTreeMap.put(bi.getTbqbillitemid(), bi);
				}
				if (billItemPageTreeData.rowData.containsKey(BILLITEMPID)) {
					bi.setTbqpbillitemid((int) billItemPageTreeData.rowData.get(BILLITEMPID));
				}
				if (billItemPageTreeData.rowData.containsKey(RATETYPE)) {
					bi.setPricetype(Byte.valueOf(String.valueOf(billItemPageTreeData.rowData.get(RATETYPE))));
				}
				bi.setDescription("");
				bi.setNetrate("");
				bi.setAdjustnetrate("");
				if (billItemPageTreeData.rowData.containsKey(UNIT)) {
					bi.setUnit((String) billItemPageTreeData.rowData.get(UNIT));
				} else {
					bi.setUnit("");
				}
				if (billItemPageTreeData.rowData.containsKey(MARKUPRATE)) {
					String rate = (String) billItemPageTreeData.rowData.get(MARKUPRATE);
					// Scales percent rates only for numeric rates from sourceFrom 1 with price
					// type 7 and unit "%". For example, "15" becomes "0.15".
					if (DataUtil.isNumber(rate) && cache.tenderProjectInfo.sourceFrom == 1 && !StringUtils.isEmpty(rate)) {
						if (bi.getPricetype().byteValue() == 7 && Objects.equal(bi.getUnit(), "%")) {
							rate = String.valueOf(Double.valueOf(rate)/100);
						}
					}
					bi.setNetrate(rate);
					bi.setAdjustnetrate(bi.getNetrate());
				}
				switch (billItemPageTreeData.reportitemtype) {
				// Every collected report item type (3 to 10 or 16) has a case, so the type is
				// always set for these rows.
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
				default:
					break;
				}
				// The exp copies take netrate after percent scaling but before the empty-quantity
				// clearing below, so they keep the rate even when netrate is later cleared.
				bi.setNetrateexp(bi.getNetrate());
				bi.setAdjustnetrateexp(bi.getNetrate());
				bi.setNetamount("");
				bi.setAdjustnetamount("");

				// True for unit "item" in any case, price type 1 and type 2, which comes from
				// report item type 7 or 8.
				boolean isNormal_Item = !StringUtils.isEmpty(bi.getUnit())
						&& bi.getUnit().toLowerCase().equals("item")
						&& bi.getPricetype().byteValue() == 1
						&& bi.getType().byteValue() == 2;
				
				if (billItemPageTreeData.rowData.containsKey(EXPANDCOLUMNS)) {
					JSONObject qtyJson = new JSONObject();
					JSONObject amountJson = new JSONObject();
					AtomicBoolean isEmptyQty = new AtomicBoolean(true);
					AtomicBoolean isFirst = new AtomicBoolean(true);
					((List<Expandcolumn>) billItemPageTreeData.rowData.get(EXPANDCOLUMNS))
					.forEach(expandcolumn->{
						// On pages whose category itemkind is 2 or 3, every column is an amount.
						// Otherwise columns alternate between quantity and amount: for columns A,
						// B, C, D, A and C go to qty and B and D go to amount. A non-numeric
						// quantity is stored as "", and isEmptyQty becomes false on the first
						// non-empty raw quantity value.
						if (cache.pageElementTreeMap.get(billItemPageTreeData.pageId).pagecategoryinfo != null && (
								Objects.equal(cache.pageElementTreeMap.get(billItemPageTreeData.pageId).pagecategoryinfo.get("itemkind"), 2) ||
								Objects.equal(cache.pageElementTreeMap.get(billItemPageTreeData.pageId).pagecategoryinfo.get("itemkind"), 3))) {
							amountJson.put(expandcolumn.expandcolumnid, expandcolumn.value);
						} else if (isFirst.get()){
							isFirst.set(false);
							qtyJson.put(expandcolumn.expandcolumnid, DataUtil.isNumeric(expandcolumn.value) ? expandcolumn.value : "");
							if (isEmptyQty.get() && !expandcolumn.value.equals("")) {
								isEmptyQty.set(false);
							}
						} else if(!isFirst.get()){
							isFirst.set(true);
							amountJson.put(expandcolumn.expandcolumnid, expandcolumn.value);
						}
					});

					/**
					 *  单位是"item"的普通清单项且工程量为空时，清空单价
					 * */
					if (isNormal_Item && isEmptyQty.get()) {
						bi.setNetrate("");
						bi.setAdjustnetrate("");
					}
					// Quantity and amount are stored as JSON text keyed by expandcolumnid, for
					// example {"c1":"10"}; on itemkind pages qty stays {}.
					bi.setQty(qtyJson.toJSONString());
					bi.setNetamount(amountJson.toJSONString());
					bi.setAdjustnetamount(bi.getNetamount());
				} else {
					// Without expand columns, qty is the rowData qty when numeric, otherwise "".
					bi.setQty(DataUtil.isNumeric(String.valueOf(billItemPageTreeData.rowData.get(QTY))) ? String.valueOf(billItemPageTreeData.rowData.get(QTY)) : "");
					boolean isEmptyQty = bi.getQty().equals("");
					
					/**
					 *  单位是"item"的普通清单项且工程量为空时，清空单价
					 * */
					if (isNormal_Item && isEmptyQty) {
						bi.setNetrate("");
						bi.setAdjustnetrate("");
					}
					
					// String.valueOf turns a missing amount into the text "null".
					bi.setNetamount(String.valueOf(billItemPageTreeData.rowData.get(AMOUNT)));
					bi.setAdjustnetamount(bi.getNetamount());
				}

				if (billItemPageTreeData.rowData.containsKey(REMARK)) {
					bi.setRemark((String) billItemPageTreeData.rowData.get(REMARK));
				}
				if (billItemPageTreeData.rowData.containsKey(TRADE)) {
					bi.setTrade((String) billItemPageTreeData.rowData.get(TRADE));
				} else {
					bi.setTrade("");
				}
				if (billItemPageTreeData.rowData.containsKey(CHANGEFLAG)) {
					String changeflag = (String) billItemPageTreeData.rowData.get(CHANGEFLAG);
					// Any non-empty changeflag string marks the item as changed; a missing or
					// empty one leaves the default.
					if (!StringUtils.isEmpty(changeflag)) {
						bi.setChangeflag(true);
					}
				}
				
				if(billItemPageTreeData.rowData.containsKey(FLAG)) {
					bi.setItemType((int) billItemPageTreeData.rowData.get(FLAG));
					// Flag 3 records the item as the page's others header. Flag 31 adds it to the
					// page's othersList with orderindex 1000 plus its position, so the first gets
					// 1001 and the second 1002, and maps its billitemid to the source row in
					// othersMap.
					if(bi.getItemType() == 3) {
						cache.othersHeardMap.put(billItemPageTreeData.pageId, bi.getTbqbillitemid());
					} else if(Objects.equal(bi.getItemType(), 31)){
						bi.setDescription(billItemPageTreeData.description);
						List<Billitem> list =cache.othersList.get(billItemPageTreeData.pageId);
						if(list == null) {
							list = Lists.newArrayList();
							cache.othersList.put(billItemPageTreeData.pageId, list);
						}
						list.add(bi);
						bi.setOrderindex(1000 +list.size());
						cache.othersMap.put(bi.getTbqbillitemid(), billItemPageTreeData);
					}
				}
				if(bi.getType().byteValue() == 9) {
					// Type 9 (report item type 16) parses its itembreakdown array, flagging the
					// first entry through f == 0. Rates are copied whenever importBqs is set,
					// which parsePageData always does before calling this method.
					bi.itembreakdown =Lists.newArrayList();
					JSONArray itembreakdowns = (JSONArray) billItemPageTreeData.rowData.get(ITEMBREAKDOWN);
					if(itembreakdowns != null) {
						for(int f = 0; f < itembreakdowns.size(); f++) {
							JSONObject itembreakdown = itembreakdowns.getJSONObject(f);
							Itembreakdown itemDown = new Itembreakdown(itembreakdown, f == 0);
							
							if(cache.importBqs) {
								itemDown.rate =itembreakdown.getString("rate");
							}
							bi.itembreakdown.add(itemDown);
						}
					}
				}
				
				bi.setDescription("");
			});
		} catch (Exception e) {
			// Any failure in a row aborts the whole pass as a RuntimeException.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * 把json文件转换成cache
	 */
	public EvaluationFileBeanCache doConvert(SubMissionFileConvertTask bean)
			throws Exception {
		if (rootFile == null) {
			throw new FileNotFoundException();
		}
		// A fresh project info object is created for each call and shared with the cache, which
		// also takes projectId and mutiRoundsId from the task.
		tenderProjectInfo = new EvaluationProjectInfo();
		EvaluationFileBeanCache cache = ProjectFileUtil.instanceEvaluation();
		cache.tenderProjectInfo =tenderProjectInfo;
		cache.tenderProjectInfo.projectid=bean.projectId;
		cache.mutiRoundsId = bean.mutiRoundsId;
		// The file is decoded as UTF-8.
		reader = new JSONReader(new InputStreamReader(new FileInputStream(rootFile), "UTF-8"));
		try {
			parseTenderJsonFile(tenderProjectInfo, cache, bean);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// The reader is closed whether parsing succeeds or throws.
			reader.close();
		}
		return cache;
	}
}
