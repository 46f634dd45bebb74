/*
 * Streams a tender submission JSON file through a fastjson JSONReader and fills a
 * TenderFileBeanCache. doConvert opens the reader and hands it to parseTenderJsonFile. That method
 * reads the header into TenderProjectInfo and then, depending on the import flag and a version
 * comparison, either descends into the content array or skips it. Inside content, pagetree entries
 * register pages in pageElementTreeMap and pageitem entries become PageTreeData rows. Rows of
 * bill-like report types are then turned into Quoted_Billitem4tbq records by dealBillItem. All
 * parse methods share the one reader field, and each must consume exactly the value it is
 * positioned on.
 */
package com.gardevik.etender.service.core.convertor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.SubMissionFileConvertTask;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.service.core.dto.Itembreakdown;
import com.gardevik.etender.service.core.dto.TenderProjectInfo;
import com.gardevik.etender.service.core.i.ImportEvaluationService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.gardevik.etender.service.core.util.ProjectFileUtil;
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

	private File rootFile;

	/**
	 * Set only in doConvert, so every parse method requires doConvert to have opened it first. The
	 * reader's position is the state all methods share.
	 */
	private JSONReader reader;

	/**
	 * Replaced with a fresh object on each doConvert call and also stored in the returned cache.
	 */
	public TenderProjectInfo tenderProjectInfo;

	private final static String ITEMID = "itemid";

	private final static String DESCRIPTION = "description";

	private final static String EXPANDCOLUMNID = "expandcolumnid";

	private final static String RECNO = "recno";

	private final static String PAGEID = "pageid";

	private final static String REPORTITEMTYPE = "reportitemtype";

	public final static String EXPANDCOLUMNS = "expandcolumns";

	public final static String BILLITEMID = "billitemid";

	public final static String BILLITEMPID = "billitempid";

	private final static String REMARK = "remark";

	public final static String LINKPAGE = "linkpage";

	public final static String QTY = "qty";

	public final static String AMOUNT = "amount";

	private final static String ITEMBREAKDOWN = "itembreakdown";

	private final static String HEADER = "header";

	private final static String CONTENT = "content";

	private final static String EMAIL = "email";

	private final static String USERNAME = "userName";

	private final static String PHONE = "phone";

	private final static String COMPANYNAME = "companyName";

	private final static String MARKUPRATE = "markuprate";

	private final static String FLAG = "flag";

	private final static String RATETYPE = "ratetype";

	private final static String TRADE = "trade";

	private final static String UNIT = "unit";

	private final static String VERSION = "version";

	private final static String SOFTVERSION = "tbqcversion";

	private final static String PROJECTGUID = "projectguid";

	private final static String GUID = "guid";

	private final static String TYPE = "type";

	private final static String PROJECTNAME = "projectname";

	private final static String USER = "user";

	private final static String PAGEITEM = "pageitem";

	private final static String VALUE = "value";

	private final static String CHANGEFLAG = "changeflag";

	private final static String ELEMENTTREE = "pagetree";

	private final static String CHILDREN = "children";

	private final static String PAGES = "pages";

	private final static String PAGECATEGORYINFO = "pagecategoryinfo";

	private final ImportEvaluationService importEvaluationService;

    /**
     * Only stores the file and service. Nothing is read until doConvert.
     */
    public SubMissionJsonFileConvertor(File rootFile, ImportEvaluationService importEvaluationService) {
		this.rootFile = rootFile;
		this.importEvaluationService = importEvaluationService;
    }

    /**
     * Builds a new instance for each call, so the reader and project info are not shared between
     * conversions.
     */
    public static ProjectFileUtil.TenderFileBeanCache doConvert(File rootFile, ImportEvaluationService importEvaluationService, SubMissionFileConvertTask bean)
        throws Exception {
        return new SubMissionJsonFileConvertor(rootFile, importEvaluationService).doConvert(bean);
    }

	/***
	 * 解析招标工程文件：header 和 content
	 */
	public void parseTenderJsonFile(TenderProjectInfo tenderProjectInfo, ProjectFileUtil.TenderFileBeanCache cache, SubMissionFileConvertTask bean) {
		// Expects a top-level array of objects. Each key inside an object is read and its value
		// must then be fully consumed, or the stream falls out of step.
		String key = null;

		reader.startArray();
		while(reader.hasNext()){
			reader.startObject();
			while (reader.hasNext()) {
				key = reader.readString();
				switch (key) {
				// 工程信息
				case "header":
					parseHeaderInfo(tenderProjectInfo);
					break;
				case "content":
					// When not importing, compareVersion decides what happens to content: 1 parses
					// it, while 0 and 2 set a status and skip it. When importing, content is
					// parsed without any check.
					if(!bean.isImport){
						int result = importEvaluationService.compareVersion(tenderProjectInfo, bean);
						if(result == 1){
							parseProjectData(cache, tenderProjectInfo);
						}
						if(result == 0){//相同版本的无需导入，文件状态为6
							bean.status = 6;
							reader.readObject();
						}
						// Version result 2 marks the task with status 4 and skips the content
						// value.
						if(result == 2){
							bean.status = 4;
							reader.readObject();
						}
					}
					else{
						parseProjectData(cache, tenderProjectInfo);
					}
					break;
				default:
					// Any other top-level key has its value read and discarded, which keeps the
					// reader aligned with the next key.
					reader.readObject();
					break;
				}
			}

			reader.endObject();
		}

		reader.endArray();
	}

	/**
	 * Copies the known header fields into tenderProjectInfo. The type field is read as an integer
	 * and the rest as strings. Unknown keys are skipped.
	 */
	private void parseHeaderInfo(TenderProjectInfo tenderProjectInfo) {
		reader.startObject();

		while (reader.hasNext()) {
			String key = reader.readString();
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
			default:
				reader.readObject();
				break;
			}
		}

		reader.endObject();

	}

	/**
	 * Content is an array of objects. pageitem and pagetree entries may appear in any of them, and
	 * they are handled in the order they occur in the file.
	 */
	private void parseProjectData(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo tenderProjectInfo) {
		String key = null;
		reader.startArray();
		while(reader.hasNext()){
			reader.startObject();
			while (reader.hasNext()) {
				key = reader.readString();
				switch (key) {
				case PAGEITEM:
					parsePageData(cache, tenderProjectInfo);
					break;
				case ELEMENTTREE:
					parsePageTree(cache, tenderProjectInfo);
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
	 * The tree root has the same shape as a node: children holds nested nodes and pages holds the
	 * page entries.
	 */
	private void parsePageTree(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo tenderProjectInfo) {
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
	 * Recurses through children at any depth. Only pages are kept, so the tree shape is flattened
	 * into pageElementTreeMap.
	 */
	private void parseElements(ProjectFileUtil.TenderFileBeanCache cache) {
		String key = null;
		reader.startArray();
		while (reader.hasNext()) {
			reader.startObject();
			while(reader.hasNext()){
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
	 * Each page becomes an ElementTree flagged as a page and keyed by its itemid. A repeated
	 * itemid replaces the earlier entry.
	 */
	private void parsePages(ProjectFileUtil.TenderFileBeanCache cache) {
		String key = null;
		TenderProjectPageIndex.ElementTree child = null;
		reader.startArray();
		while (reader.hasNext()) {
			reader.startObject();

			child = new TenderProjectPageIndex.ElementTree();
			child.isPage = true;
			while (reader.hasNext()) {
				key = reader.readString();
				switch (key) {
				case ITEMID:
					child.id = reader.readInteger();
					// The map is filled when itemid is read. A pagecategoryinfo that comes later
					// still lands on the same object, because the map holds that reference.
					cache.pageElementTreeMap.put(child.id, child);
					break;
				case PAGECATEGORYINFO:
					// Kept as a raw map. dealBillItem later reads its itemkind entry to decide how
					// expand columns are split.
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

	/**
	 * Each element of the pageitem array becomes one PageTreeData. Known keys go to typed fields,
	 * and every other key is kept in rowData for dealBillItem.
	 */
	private void parsePageData(ProjectFileUtil.TenderFileBeanCache cache, TenderProjectInfo tenderProjectInfo) {
		String key = null;
		TenderProjectPageIndex.PageTreeData pageTreeData = null;
		reader.startArray();
		while (reader.hasNext()) {
			reader.startObject();
			pageTreeData = new TenderProjectPageIndex.PageTreeData();
            // rowData must exist before any key is read, because both the default branch and
            // parseExpandColumns write into it.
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
				case DESCRIPTION:
                    // The description is either a plain string or an array whose first object
                    // carries a description field. In the array case the raw array is also kept in
                    // rowData.
                    Object descriptyion = reader.readObject();
                    if(descriptyion instanceof String){
                        pageTreeData.description = (String) descriptyion;
                    }
                    else{
                        String descriptionValue = ((JSONObject)((JSONArray)descriptyion).get(0)).getString(DESCRIPTION);
                        pageTreeData.description = descriptionValue;
                        pageTreeData.rowData.put(key, descriptyion);
                    }
					break;
				case PAGEID:
					pageTreeData.pageId = reader.readInteger();
					break;
				case REPORTITEMTYPE://标题、清单、注释、定额项及人材机类型才作为清单项处理
					pageTreeData.reportitemtype = reader.readInteger();
					if(pageTreeData.reportitemtype >= TBQReportItemType.ritFirstLevelHeading && pageTreeData.reportitemtype <= TBQReportItemType.ritRateItem
						|| pageTreeData.reportitemtype == TBQReportItemType.ritBreakDownItem){
						// The row is added as soon as its type is read. Keys that come after
						// reportitemtype in the same object still fill this same instance.
						cache.billItemPageTreeDatas.add(pageTreeData);
					}
					break;
				case EXPANDCOLUMNS:
					parseExpandColumns(pageTreeData);
					break;
				default:
					// Extra keys such as billitemid, unit, amount and flag are stored as parsed
					// values. dealBillItem casts them to the types it expects.
					pageTreeData.rowData.put(key, reader.readObject());
					break;
				}
			}
			reader.endObject();
		}

		reader.endArray();

        //清单项延时解析
        dealBillItem(cache);
	}

	/**
	 * One expand column entry, holding its id, description and value as strings.
	 */
	public static class Expandcolumn{
		public String description;
		public String expandcolumnid;
		public String value;
	}

	private void parseExpandColumns(TenderProjectPageIndex.PageTreeData pageTreeData) {
		String key = null;
		List<Expandcolumn> expandcolumns = Lists.newArrayList();
		// The list is put into rowData before it is filled, so the stored entry ends up with every
		// parsed column.
		pageTreeData.rowData.put(EXPANDCOLUMNS, expandcolumns);
		reader.startArray();
		Expandcolumn expandcolumn = null;
		while (reader.hasNext()) {
			expandcolumn = new Expandcolumn();
			expandcolumns.add(expandcolumn);
			reader.startObject();
			while (reader.hasNext()) {
				key = reader.readString();
				switch (key){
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
	 * Maps each collected row to a Quoted_Billitem4tbq. Items with a billitemid go into
	 * billItemTreeDataTreeMap, and items with flags 3 or 31 go into the others maps. Any exception
	 * inside the loop is rethrown as a RuntimeException.
	 */
	private void dealBillItem(ProjectFileUtil.TenderFileBeanCache cache) {
		try {
			//清单信息处理
			cache.billItemPageTreeDatas.forEach((billItemPageTreeData) ->{
						Quoted_Billitem4tbq bi = new Quoted_Billitem4tbq();
						if(billItemPageTreeData.rowData.containsKey(BILLITEMID)){
						    // billitemid must have been parsed as an integer, or the cast fails.
						    bi.setTbqbillitemid((int)billItemPageTreeData.rowData.get(BILLITEMID));
						    cache.billItemTreeDataTreeMap.put(bi.getTbqbillitemid(), bi);
                        }

						if(billItemPageTreeData.rowData.containsKey(BILLITEMPID)){
						    bi.setTbqpbillitemid((int)billItemPageTreeData.rowData.get(BILLITEMPID));
                        }

						if(billItemPageTreeData.rowData.containsKey(RATETYPE)){
							// ratetype is turned into text and then parsed as a Byte, so both
							// numeric and string forms are accepted.
							bi.setPricetype(Byte.valueOf(String.valueOf(billItemPageTreeData.rowData.get(RATETYPE))));
						}

						// Text fields start as empty strings so that later steps never see them
						// unset.
						bi.setDescription("");
						bi.setNetrate("");
						bi.setAdjustnetrate("");
						if(billItemPageTreeData.rowData.containsKey(MARKUPRATE)){
							bi.setNetrate((String)billItemPageTreeData.rowData.get(MARKUPRATE));
							bi.setAdjustnetrate(bi.getNetrate());
						}
						if(billItemPageTreeData.rowData.containsKey(UNIT)){
							bi.setUnit((String)billItemPageTreeData.rowData.get(UNIT));
						}
						else{
							bi.setUnit("");
						}

						// Maps report row types to item types: headings 3–6 become 1, bill and
						// sub-bill items become 2, notes become 4, rate items become 3, and
						// breakdown rows become 9. These are exactly the types collected in
						// parsePageData.
						switch(billItemPageTreeData.reportitemtype){
							case TBQReportItemType.ritFirstLevelHeading:
							case TBQReportItemType.ritSecondLevelHeading:
							case TBQReportItemType.ritThirdLevelHeading:
							case TBQReportItemType.ritOtherHeadding:
								bi.setType((byte) 1);//标题
								break;
							case TBQReportItemType.ritBillItem:
							case TBQReportItemType.ritSubBillItem:
								bi.setType((byte) 2);
								break;
							case TBQReportItemType.ritNote:
								bi.setType((byte) 4);
								break;
							case TBQReportItemType.ritRateItem:
								bi.setType((byte) 3);
								break;
							case TBQReportItemType.ritBreakDownItem:
								bi.setType((byte) 9);
								break;
						}

						// Copied before the item-unit branch below can blank netrate, so these
						// fields keep the original rate.
						bi.setNetrateexp(bi.getNetrate());
						bi.setAdjustnetrateexp(bi.getNetrate());

						bi.setNetamount("");
						bi.setAdjustnetamount("");
						//扩展列中数量和合价交替存放
						if(billItemPageTreeData.rowData.containsKey(EXPANDCOLUMNS)){

							JSONObject qtyJson = new JSONObject();
							JSONObject amountJson = new JSONObject();
							// Toggles between quantity and amount as columns are read. Columns c1,
							// c2, c3, c4 give qty {c1, c3} and amount {c2, c4}.
							AtomicBoolean isFirst = new AtomicBoolean(true);
							((List<Expandcolumn>)billItemPageTreeData.rowData.get(EXPANDCOLUMNS)).forEach((expandcolumn) ->{
								// Relies on pageElementTreeMap already holding this pageId. For
								// pages whose itemkind is 2 or 3 (the values of ikPreliminary and
								// ikProvisionalSums), every column goes to amount and the toggle
								// is not used.
								if(cache.pageElementTreeMap.get(billItemPageTreeData.pageId).pagecategoryinfo != null
										&& (Objects.equal(cache.pageElementTreeMap.get(billItemPageTreeData.pageId).pagecategoryinfo.get(TBQReportItemType.ITEMKIND), 2)
										|| Objects.equal(cache.pageElementTreeMap.get(billItemPageTreeData.pageId).pagecategoryinfo.get(TBQReportItemType.ITEMKIND), 3))){
									amountJson.put(expandcolumn.expandcolumnid, expandcolumn.value);
								}
								else if(isFirst.get()){
									isFirst.set(false);
									// A non-numeric quantity is stored as an empty string under
									// its column id.
									qtyJson.put(expandcolumn.expandcolumnid, DataUtil.isNumeric(expandcolumn.value) ? expandcolumn.value : "");
								}
								else if(!isFirst.get()){
									isFirst.set(true);
									amountJson.put(expandcolumn.expandcolumnid, expandcolumn.value);
								}
							});

							// Both maps are serialized as JSON text. The adjusted amount starts
							// equal to the net amount.
							bi.setQty(qtyJson.toJSONString());
							bi.setNetamount(amountJson.toJSONString());
							bi.setAdjustnetamount(bi.getNetamount());

						}
						else{//不含扩展列的
							// A missing qty becomes the text "null", which is not numeric, so qty
							// ends up empty.
							bi.setQty(DataUtil.isNumeric(String.valueOf(billItemPageTreeData.rowData.get(QTY))) ? String.valueOf(billItemPageTreeData.rowData.get(QTY)) : "");
							//单位为item的清单项只保留合价
							if(!StringUtils.isEmpty(bi.getUnit()) && bi.getUnit().toLowerCase().equals("item") && bi.getPricetype() == 1 && bi.getType() == 2){
								//如果数量和单价都是数字，则以计算的合价为准
								if(DataUtil.isNumeric(bi.getQty()) && DataUtil.isNumeric(bi.getNetrate())){
									// Applies to items with unit "item" (any case), pricetype 1
									// and type 2. When qty and rate are both numeric, the amount
									// is DataUtil.mul of the two, and qty and rate are then
									// cleared.
									bi.setNetamount(String.valueOf(DataUtil.mul(Double.valueOf(bi.getQty()), Double.valueOf(bi.getNetrate()))));
									bi.setAdjustnetamount(bi.getNetamount());
								}
								else{
									// Without numeric qty and rate, the file's amount is used. If
									// amount is absent this becomes the text "null".
									bi.setNetamount(String.valueOf(billItemPageTreeData.rowData.get(AMOUNT)));
									bi.setAdjustnetamount(bi.getNetamount());
								}
								bi.setQty("");
								bi.setNetrate("");
								bi.setAdjustnetrate("");
							}
						    else{//否则都以合价为准
								bi.setNetamount(String.valueOf(billItemPageTreeData.rowData.get(AMOUNT)));
								bi.setAdjustnetamount(bi.getNetamount());
							}
						}

						//暂估价的类型没有合价,合价为空
						if(Objects.equal((int)bi.getPricetype(), 5)){
							// Pricetype 5 clears the amount whichever branch above set it.
							bi.setNetamount("");
							bi.setAdjustnetamount(bi.getNetamount());
						}

						if(billItemPageTreeData.rowData.containsKey(REMARK)){
							bi.setRemark((String)billItemPageTreeData.rowData.get(REMARK));
						}

						if(billItemPageTreeData.rowData.containsKey(TRADE)){
							bi.setTrade((String)billItemPageTreeData.rowData.get(TRADE));
						}
						else{
							bi.setTrade("");
						}

						if(billItemPageTreeData.rowData.containsKey(CHANGEFLAG)){
                            String changeflag = (String) billItemPageTreeData.rowData.get(CHANGEFLAG);
                            // Any non-empty changeflag string sets the flag. Empty or missing
                            // leaves it unset.
                            if(!StringUtils.isEmpty(changeflag)){
                                bi.changeflag = true;
                            }
                        }

						if(billItemPageTreeData.rowData.containsKey(FLAG)){
						    bi.setItemType((int)billItemPageTreeData.rowData.get(FLAG));
						    // Flag 3 records this item's billitemid as the heading of its page in
						    // othersHeardMap.
						    if(bi.getItemType() == 3){
						        cache.othersHeardMap.put(billItemPageTreeData.pageId, bi.getTbqbillitemid());
                            }
                            else if(Objects.equal(bi.getItemType(), 31)){
                                bi.setDescription(billItemPageTreeData.description);
						        List<Quoted_Billitem4tbq> list = cache.othersList.get(billItemPageTreeData.pageId);
						        if(list == null){
						            list = Lists.newArrayList();
						            cache.othersList.put(billItemPageTreeData.pageId, list);
                                }
                                list.add(bi);
						        // Flag 31 items are listed per page, and orderindex runs 1001,
						        // 1002, and so on, in file order within each page.
						        bi.orderindex = 1000 + list.size();
						        cache.othersMap.put(bi.getTbqbillitemid(), billItemPageTreeData);
                            }
                        }

						//扩展信息写入扩展字段
						Quoted_Billitem4tbq.ExtendObject billExtendObject = new Quoted_Billitem4tbq.ExtendObject();

						// Breakdown items (type 9) carry their itembreakdown entries, where only
						// the first one is built with true. Their hash comes from
						// doBreakDownHashCode instead of doHashCode.
						if(bi.getType() == 9){
							billExtendObject.itembreakdown = Lists.newArrayList();
							JSONArray itembreakdowns = ((JSONArray)billItemPageTreeData.rowData.get(ITEMBREAKDOWN));
							if(itembreakdowns != null){
								for(int f = 0; f < itembreakdowns.size(); f++){
									JSONObject itembreakdown = itembreakdowns.getJSONObject(f);
									billExtendObject.itembreakdown.add(new Itembreakdown(itembreakdown, f == 0));
								}
							}
							billExtendObject.doBreakDownHashCode(bi);
						}
						else{
							billExtendObject.doHashCode(bi);//计算hash
						}


						// The description set for flag-31 items lasts only through the hash step
						// and is cleared before the extend object is serialized into the item.
						bi.setDescription("");
						bi.extendObjectToStr(billExtendObject);
					}
			);
		} catch(Exception e){
			// The stack trace is printed and the exception is wrapped, so callers always receive a
			// RuntimeException.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


	/***
	 * 读取招标工程文件并解析为缓存结构
	 */
	public ProjectFileUtil.TenderFileBeanCache doConvert(SubMissionFileConvertTask bean) throws Exception {
		// A null file fails before any state is created.
		if (rootFile == null)
			throw new FileNotFoundException();
		tenderProjectInfo = new TenderProjectInfo();
		// The cache starts from ProjectFileUtil.instanceTender, and the project id comes from the
		// task rather than from the file.
		ProjectFileUtil.TenderFileBeanCache cache = ProjectFileUtil.instanceTender();
		cache.tenderProjectInfo = tenderProjectInfo;
		cache.tenderProjectInfo.projectid = bean.projectId;
		// The file is read as UTF-8 text and streamed, not loaded whole into memory.
		reader = new JSONReader(new InputStreamReader(new FileInputStream(rootFile), "UTF-8"));
		try {
			parseTenderJsonFile(tenderProjectInfo, cache, bean);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Closed in finally, so the file handle is released on both success and failure.
			reader.close();
		}
		return cache;
	}

}
