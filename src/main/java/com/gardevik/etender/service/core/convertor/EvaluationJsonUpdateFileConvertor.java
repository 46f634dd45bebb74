/*
 * Streams a tender project's JSON export and turns its bill-item rows into Quoted_Billitem4tbq
 * objects held in a TenderFileBeanCache. doConvert opens the file with a fastjson JSONReader and
 * walks the top-level array, where header keys fill TenderProjectInfo. The content section is
 * parsed only when importEvaluationService.compareVersion returns 1; for 0 or 2, bean.status is
 * set and the content is skipped. Page rows are collected as PageTreeData, filtered by flag and
 * report item type, then dealBillItem maps each row's fields, expand columns and breakdowns onto a
 * bill item. The reader is shared instance state, so the parse methods must run in nesting order,
 * each consuming exactly the value it starts.
 */
package com.gardevik.etender.service.core.convertor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.gardevik.etender.domain.EvaluationUpdateFileConvertTask;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.service.core.dto.Itembreakdown;
import com.gardevik.etender.service.core.dto.TenderProjectInfo;
import com.gardevik.etender.service.core.i.ImportEvaluationService;
import com.gardevik.etender.service.core.impl.TenderTreeIndexService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.gardevik.etender.service.core.util.ProjectFileUtil;
import com.gardevik.etender.service.core.util.ProjectFileUtil.TenderFileBeanCache;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.util.StringUtils;

/**
 * Holds one streaming reader per conversion; the static doConvert builds a fresh instance for
 * every file, so parse state never carries over between files.
 */
public class EvaluationJsonUpdateFileConvertor {
	private File rootFile;//表单文件
	/**
	 * Created in doConvert and closed in its finally block, so the parse methods only work while
	 * doConvert is running.
	 */
	private JSONReader reader;
	/**
	 * Replaced on each doConvert call and also attached to the cache, so header values parsed here
	 * are visible through cache.tenderProjectInfo.
	 */
	public TenderProjectInfo tenderProjectInfo;
	/**
	 * Used only by dealBillItem, to load the element tree of the old project.
	 */
	private TenderTreeIndexService tenderTreeIndexService;
	
	/**
	 * Matched against JSON key strings in the switch statements below; row keys not matched there
	 * are stored raw in rowData under their own name.
	 */
	private static final String ITEMID = "itemid";
	public static final String DESCRIPTION = "description";
	private static final String EXPANDCOLUMNID = "expandcolumnid";
	private static final String RECNO = "recno";
	private static final String PAGEID = "pageid";
	private static final String REPORTITEMTYPE = "reportitemtype";
	public static final String EXPANDCOLUMNS = "expandcolumns";
	public static final String ADDCONTINUEFLAG = "addcontinueflag";
	public static final String BILLITEMID = "billitemid";
	public static final String BILLITEMPID = "billitempid";
	private static final String RATETYPE = "ratetype";
	private static final String REMARK = "remark";
	private static final String TRADECODE = "tradecode";
	private static final String ELEMENTCODE = "elementcode";
	private static final String UNIT = "unit";
	private static final String ITEMTYPE = "itemtype";
	public static final String LINKPAGE = "linkpage";
	public static final String QTY = "qty";
	public static final String AMOUNT = "amount";
	private static final String ITEMBREAKDOWN = "itembreakdown";
	public static final String MARKUPRATE = "markuprate";
	
	/**
	 * FLAG and CHANGEFLAG are never matched in a switch; they are read back from rowData after the
	 * row has been stored.
	 */
	private static final String HEADER = "header";
	private static final String CONTENT = "content";
	private static final String FLAG = "flag";
	private static final String VERSION = "version";
	private static final String SOFTVERSION = "tbqcversion";
	private static final String PROJECTGUID = "projectguid";
	private static final String GUID = "guid";
	private static final String TYPE = "type";
	private static final String PROJECTNAME = "projectname";
	private static final String USER = "user";
	private static final String CHANGEFLAG = "changeflag";
	private static final String PAGEITEM = "pageitem";
	private static final String VALUE = "value";
	
	public EvaluationJsonUpdateFileConvertor(File rootFile,TenderTreeIndexService tenderTreeIndexService) {
		this.rootFile = rootFile;
		this.tenderTreeIndexService = tenderTreeIndexService;
	}
	
	public static TenderFileBeanCache doConvert(File rootFile, ImportEvaluationService importEvaluationService, TenderTreeIndexService tenderTreeIndexService, EvaluationUpdateFileConvertTask bean) throws Exception {
		return new EvaluationJsonUpdateFileConvertor( rootFile,tenderTreeIndexService).doConvert(importEvaluationService,bean);
	}
	
	//解析json,里面的所有的key如果修改,这段代码体就要修改,不能单纯的通过 if 判断key是否相等
	public void parseTenderJsonFile(TenderProjectInfo tenderProjectInfo,TenderFileBeanCache cache,ImportEvaluationService importEvaluationService,EvaluationUpdateFileConvertTask bean) {
		String key = null;
		// The file must start with an array of objects; each key is read with readString, and
		// every branch must consume the value after it, or the next readString would read a value
		// as a key.
		reader.startArray();
		while(reader.hasNext()) {
			reader.startObject();
			while(reader.hasNext()) {
				key = reader.readString();
				switch(key){
					case HEADER:
						parseHeaderInfo(tenderProjectInfo);
						break;
					case CONTENT:
						// Compares the versions held in tenderProjectInfo, so the header must come
						// before content for the comparison to see parsed values; only 1 parses
						// the content, while 0 and 2 set bean.status to 6 or 4 and skip the whole
						// value.
						int compareVersion = importEvaluationService.compareVersion(tenderProjectInfo, bean);
						if(compareVersion == 1) {
							parseProjectData(cache, tenderProjectInfo);
						} else if(compareVersion == 0) {
							bean.status = 6;
							reader.readObject();
						} else if(compareVersion == 2) {
							bean.status = 4;
							reader.readObject();//消耗掉剩余的数据
						}
						break;
					default:
						reader.readObject();//消耗掉无用的值
						break;
				}
			}
			reader.endObject();
		}
		reader.endArray();
	}
	
	//解析定制信息
	private void parseHeaderInfo(TenderProjectInfo tenderProjectInfo) {
		// type is read as an integer and every other known key as a string; unknown header keys
		// are consumed with readObject and ignored.
		reader.startObject();
		while(reader.hasNext()) {
			String key = reader.readString();
			switch(key){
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
			default:
				reader.readObject();
				break;
			}
		}
		reader.endObject();
	}
	
	//解析项目
	private void parseProjectData(TenderFileBeanCache cache,TenderProjectInfo tenderProjectInfo) {
		String key = null;
		
		// Content is an array of objects in which only pageitem is parsed; each parsePageData call
		// ends with dealBillItem over the whole cache list, including rows added by earlier
		// pageitem arrays.
		reader.startArray();
		while(reader.hasNext()) {
			reader.startObject();
			while(reader.hasNext()) {
				key = reader.readString();
				switch(key){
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
	
	//解析清单以及分部分项
	private void parsePageData(TenderFileBeanCache cache,TenderProjectInfo tenderProjectInfo) {
		String key = null;
		PageTreeData pageTreeData = null;
		
		reader.startArray();
		while(reader.hasNext()) {
			reader.startObject();
			// Known keys go into fields, description is skipped and expandcolumns becomes a list;
			// every other key is stored via readObject, so dealBillItem's later casts to int or
			// String throw ClassCastException if the JSON type differs.
			pageTreeData = new PageTreeData();
			pageTreeData.rowData = Maps.newHashMap();
			while(reader.hasNext()) {
				key = reader.readString();
				switch(key){
					case ITEMID:
						pageTreeData.id = reader.readInteger();
						break;
					case RECNO:
						pageTreeData.recno = reader.readInteger();;
						break;
					case DESCRIPTION:
						reader.readObject();//不转换描述,跳过
						break;
					case PAGEID:
						pageTreeData.pageId = reader.readInteger();
						break;
					case REPORTITEMTYPE:
						pageTreeData.reportitemtype = reader.readInteger();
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
			// A row without flag counts as flag 0; rows are kept when flag is not 31 and
			// reportitemtype is 3..10 or 16, e.g. type 9 with no flag is kept, type 5 with flag 31
			// or type 2 is dropped.
			int flag = 0;
			if(pageTreeData.rowData.containsKey(FLAG))
				flag = (Integer) pageTreeData.rowData.get(FLAG);
			//跳过flag为31的项,只保留清单类报表项
			if(flag != 31 && ((pageTreeData.reportitemtype >= 3 && pageTreeData.reportitemtype <= 10) || pageTreeData.reportitemtype == 16))
				cache.billItemPageTreeDatas.add(pageTreeData);
		}
		reader.endArray();
		dealBillItem(cache);
	}
	
	/**
	 * One entry of an expandcolumns array, with all three values read as strings.
	 */
	public static class Expandcolumn{
		public String description;
		public String expandcolumnid;
		public String value;
	}
	
	/**
	 * The list is put into rowData before reading, so even an empty array makes dealBillItem take
	 * the expand-column branch, which then yields "{}" for quantities and amounts.
	 */
	private void parseExpandColumns(PageTreeData pageTreeData) {
		String key = null;
		List<Expandcolumn> expandcolumns = Lists.newArrayList();
		pageTreeData.rowData.put(EXPANDCOLUMNS, expandcolumns);
		reader.startArray();
		Expandcolumn expandcolumn = null;
		while(reader.hasNext()) {
			expandcolumn = new Expandcolumn();
			expandcolumns.add(expandcolumn);
			reader.startObject();
			while(reader.hasNext()) {
				key = reader.readString();
				switch(key){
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
	 * Flattens the tree depth-first into an id-keyed map; a later node with a duplicate id
	 * overwrites the earlier one, and null nodes or children lists are skipped.
	 */
	private void elementEvaluationTreeToMap(ElementTree elementTree,Map<Integer,ElementTree> elementTreeMap){
		if(elementTree != null){
			elementTreeMap.put(elementTree.id, elementTree);
			if(elementTree.children != null){
				for (ElementTree child : elementTree.children) {
					elementEvaluationTreeToMap(child,elementTreeMap);
				}
			}
		}
	}

	//处理分部分项
	private void dealBillItem(TenderFileBeanCache cache)  {
		// Any exception in one row, such as a bad cast or an unparsable number, stops the
		// remaining rows and is rethrown as a RuntimeException.
		try {
			cache.billItemPageTreeDatas.forEach(billItemPageTreeData -> {
				Quoted_Billitem4tbq bi = new Quoted_Billitem4tbq();
				//单价项ID
				if(billItemPageTreeData.rowData.containsKey(BILLITEMID)){
					bi.setTbqbillitemid((int)billItemPageTreeData.rowData.get(BILLITEMID));
					// Stored before its other fields are set; the map holds the same reference, so
					// the setters below are visible through it.
					cache.billItemTreeDataTreeMap.put(bi.getTbqbillitemid(), bi);
				}
					
				//对应父项ID
				if(billItemPageTreeData.rowData.containsKey(BILLITEMPID))
					bi.setTbqpbillitemid((int)billItemPageTreeData.rowData.get(BILLITEMPID));
				
				//计价类型
				if(billItemPageTreeData.rowData.containsKey(RATETYPE))
					bi.setPricetype(Byte.valueOf(String.valueOf(billItemPageTreeData.rowData.get(RATETYPE))));
				
				// Empty-string defaults keep these values non-null for rows that have no
				// markuprate.
				bi.setDescription("");
				bi.setNetrate("");
				bi.setAdjustnetrate("");
				
				//定额编号
				if(billItemPageTreeData.rowData.containsKey(ELEMENTCODE))
					bi.setElementcode((String)billItemPageTreeData.rowData.get(ELEMENTCODE));
				else
					bi.setElementcode("");
				
				//专业名称
				if(billItemPageTreeData.rowData.containsKey(TRADECODE))
					bi.setTrade((String)billItemPageTreeData.rowData.get(TRADECODE));
				else
					bi.setTrade("");
				
				//工程量单位
				if(billItemPageTreeData.rowData.containsKey(UNIT))
					bi.setUnit((String)billItemPageTreeData.rowData.get(UNIT));
				else
					bi.setUnit("");
				
				//投标综合单价 
				if(billItemPageTreeData.rowData.containsKey(MARKUPRATE)) {
					String rate = (String)billItemPageTreeData.rowData.get(MARKUPRATE);
					//如果是费率项,单位是%,需要除以100,特殊处理
					if(!StringUtils.isEmpty(rate)) {
						// Rate items (pricetype 7) with unit "%" store a fraction, e.g. markuprate
						// "5" becomes "0.05"; a non-numeric rate makes Double.valueOf throw and
						// aborts the conversion.
						if(bi.getPricetype() == 7) {
							if(Objects.equal(bi.getUnit(), "%")) {
								rate = String.valueOf(Double.valueOf(rate) / 100.0);
							}
						}
						
					}
					bi.setNetrate(rate);
					bi.setAdjustnetrate(bi.getNetrate());
				}
				// Copied before the lump-sum branches clear netrate, so these two fields keep the
				// bid rate.
				bi.setNetrateexp(bi.getNetrate());
				bi.setAdjustnetrateexp(bi.getNetrate());
				
				bi.setNetamount("");
				bi.setAdjustnetamount("");
				
				//备注
				if(billItemPageTreeData.rowData.containsKey(REMARK))
					bi.setRemark((String)billItemPageTreeData.rowData.get(REMARK));
				
				// When both keys exist, flag wins because it is applied second, e.g. itemtype 2
				// with flag 31 gives item type 31.
				if(billItemPageTreeData.rowData.containsKey(ITEMTYPE))
					bi.setItemType((int)billItemPageTreeData.rowData.get(ITEMTYPE));
				if(billItemPageTreeData.rowData.containsKey(FLAG))
					bi.setItemType((int)billItemPageTreeData.rowData.get(FLAG));
				
				// Any non-empty changeflag string marks the item as changed; an empty or missing
				// value leaves the field untouched.
				if(billItemPageTreeData.rowData.containsKey(CHANGEFLAG)) {
					String changeflag = (String)billItemPageTreeData.rowData.get(CHANGEFLAG);
					if(!StringUtils.isEmpty(changeflag)) {
						bi.changeflag = true;
					}
				}
				
				//报表项类型 comboItem: 3; code: 4; general: 5; node: 6; provItem: 7; subtotal: 8; total: 9; text: 10;labelItem:16
				switch(billItemPageTreeData.reportitemtype){
					case 3:
					case 4:
					case 5:
					case 6:
						bi.setType((byte)1);//分部分项
						break;
					case 7:
					case 8:
						bi.setType((byte)2);//措施
						break;
					case 9:
						bi.setType((byte)4);//费率
						break;
					case 10:
						bi.setType((byte)3);//其他(补充项)
						break;
					case 16:
						bi.setType((byte)9);//暂估价
						break;
				}
				if(billItemPageTreeData.rowData.containsKey(EXPANDCOLUMNS)){
					JSONObject qtyJson = new JSONObject();
					JSONObject amountJson = new JSONObject();
					TenderProjectFilePageIndex tenderProjectFilePageIndexTmp = null;
					ElementTree eleTmp = null;
					try {
						// The element tree is reloaded for each row that has expand columns, and
						// an IOException aborts the conversion.
						tenderProjectFilePageIndexTmp = tenderTreeIndexService.findTenderProjectFilePageIndex(cache.tenderProjectInfo.oldProject.getQueryprojectid());
						eleTmp = tenderProjectFilePageIndexTmp.elementTree;
					} catch (IOException e1) {
						e1.printStackTrace();
						throw new RuntimeException(e1);
					}
					ElementTree elementTreeTmp = eleTmp;
					Map<Integer, ElementTree> elementTreeMapTmp = Maps.newHashMap();
					if(elementTreeTmp != null){
						elementEvaluationTreeToMap(elementTreeTmp,elementTreeMapTmp);
					}
					//分步综合单价
					if(!StringUtils.isEmpty(bi.getUnit()) && bi.getUnit().toLowerCase().equals("item") && bi.getPricetype() == 1){
						Map<String,String> qtyAmountMap = Maps.newHashMap();
						AtomicReference<String> qty = new AtomicReference<String>(null);//工程量
						AtomicBoolean isFirst = new AtomicBoolean(true);
						((List<Expandcolumn>)billItemPageTreeData.rowData.get(EXPANDCOLUMNS)).forEach(expandcolumn -> {
							ElementTree curElementTree = elementTreeMapTmp.get(billItemPageTreeData.pageId);//这里是必定有父节点的
							if(curElementTree.pagecategoryinfo == null || (!Objects.equal(curElementTree.pagecategoryinfo.get("itemkind"), 2) && !Objects.equal(curElementTree.pagecategoryinfo.get("itemkind"), 3))){
								if(isFirst.get()){
									isFirst.set(false);
									// Quantities are kept only when numeric and amounts only when
									// numeric or pricetype is 5; the remembered quantity column id
									// lets the next amount column be paired with it.
									qtyJson.put(expandcolumn.expandcolumnid, (DataUtil.isNumeric(expandcolumn.value) ? expandcolumn.value : ""));
									qty.set(expandcolumn.expandcolumnid);
								}else if(!isFirst.get()){
									isFirst.set(true);
									amountJson.put(expandcolumn.expandcolumnid,((bi.getPricetype().byteValue() == (byte) 5) || DataUtil.isNumeric(expandcolumn.value)) ? expandcolumn.value : "");
									qtyAmountMap.put(qty.get(), expandcolumn.expandcolumnid);
								}
							}else{
								amountJson.put(expandcolumn.expandcolumnid, ((bi.getPricetype().byteValue() == (byte) 5) || DataUtil.isNumeric(expandcolumn.value)) ? expandcolumn.value : "");
							}
						});
						// For each paired quantity, the amount is recomputed as quantity times
						// netrate when both are numeric, e.g. qty "2" and netrate "150" give
						// "300.0"; for item type 31 the paired quantities are then blanked.
						qtyJson.keySet().forEach(qtyKey -> {
							String qtyA = null;
							String amountA = null;
							String amountKey = qtyAmountMap.get(qtyKey);
							if(amountKey != null){
								qtyA = qtyJson.getString(qtyKey);
								if(DataUtil.isNumeric(qtyA) && DataUtil.isNumeric(bi.getNetrate()))
								{
									amountA = String.valueOf(Double.valueOf(qtyA) * Double.valueOf(bi.getNetrate()));
									amountJson.put(amountKey, amountA);
								}
								if(Objects.equal(bi.getItemType(), 31))
									qtyJson.put(qtyKey, "");
							}
						});
						// The quantity JSON is kept only for item type 31, with its paired values
						// already blanked; other lump-sum items carry no quantity.
						if(Objects.equal(bi.getItemType(), 31))
							bi.setQty(qtyJson.toJSONString());
						else
							bi.setQty("");
						// Rate fields are cleared, so a lump-sum item carries only the amount
						// JSON, which is also copied to the adjusted amount.
						bi.setNetrate("");
						bi.setAdjustnetrate("");
						bi.setNetamount(amountJson.toJSONString());
						bi.setAdjustnetamount(bi.getNetamount());
					}else{
						// Uses the same alternating split, but without pairing or recomputing
						// amounts; the page node is looked up once, outside the loop.
						AtomicBoolean isFirst = new AtomicBoolean(true);
						ElementTree curElementTree = elementTreeMapTmp.get(billItemPageTreeData.pageId);//这里是必定有父节点的
						((List<Expandcolumn>)billItemPageTreeData.rowData.get(EXPANDCOLUMNS)).forEach(expandcolumn -> {
							if(curElementTree.pagecategoryinfo == null || (!Objects.equal(curElementTree.pagecategoryinfo.get("itemkind"), 2) && !Objects.equal(curElementTree.pagecategoryinfo.get("itemkind"), 3))){
								if(isFirst.get()){
									isFirst.set(false);
									qtyJson.put(expandcolumn.expandcolumnid, (DataUtil.isNumeric(expandcolumn.value) ? expandcolumn.value : ""));
								}else if(!isFirst.get()){
									isFirst.set(true);
									amountJson.put(expandcolumn.expandcolumnid,((bi.getPricetype().byteValue() == (byte) 5) || DataUtil.isNumeric(expandcolumn.value)) ? expandcolumn.value : "");
								}
							}else{
								amountJson.put(expandcolumn.expandcolumnid, ((bi.getPricetype().byteValue() == (byte) 5) || DataUtil.isNumeric(expandcolumn.value)) ? expandcolumn.value : "");
							}
						});
						bi.setQty(qtyJson.toJSONString());
						bi.setNetamount(amountJson.toJSONString());
						bi.setAdjustnetamount(bi.getNetamount());
					}
				}else{
					// String.valueOf turns a missing qty into the text "null", which is then
					// passed to DataUtil.isNumeric.
					bi.setQty(DataUtil.isNumeric(String.valueOf(billItemPageTreeData.rowData.get(QTY))) ? String.valueOf(billItemPageTreeData.rowData.get(QTY)) : "");
					if(!StringUtils.isEmpty(bi.getUnit()) && bi.getUnit().toLowerCase().equals("item") && bi.getPricetype() == 1){
						if(DataUtil.isNumeric(bi.getQty()) && DataUtil.isNumeric(bi.getNetrate())){
							// Lump-sum amount comes from DataUtil.mul, e.g. qty "3" and netrate
							// "20" give mul(3.0, 20.0); quantity and rates are then cleared, so
							// only the amount remains.
							bi.setNetamount(String.valueOf(DataUtil.mul(Double.valueOf(bi.getQty()), Double.valueOf(bi.getNetrate()))));
							bi.setAdjustnetamount(bi.getNetamount());
						}
						else{
							// Falls back to the raw amount, where a missing key becomes the text
							// "null".
							bi.setNetamount(String.valueOf(billItemPageTreeData.rowData.get(AMOUNT)));
							bi.setAdjustnetamount(bi.getNetamount());
						}
						bi.setQty("");
						bi.setNetrate("");
						bi.setAdjustnetrate("");
					}
					else{
						// Non-lump-sum items take amount as given; a missing key becomes the text
						// "null".
						bi.setNetamount(String.valueOf(billItemPageTreeData.rowData.get(AMOUNT)));
						bi.setAdjustnetamount(bi.getNetamount());
					}
				}
				//备注为空时再取一次
				if(billItemPageTreeData.rowData.containsKey(REMARK) && StringUtils.isEmpty(bi.getRemark()))
					bi.setRemark((String)billItemPageTreeData.rowData.get(REMARK));
				
				Quoted_Billitem4tbq.ExtendObject billExtendObject = new Quoted_Billitem4tbq.ExtendObject();
				// Provisional-sum rows turn each itembreakdown entry into an Itembreakdown, with
				// true passed for the first entry only, and hash through doBreakDownHashCode; all
				// other rows use doHashCode.
				if(billItemPageTreeData.reportitemtype == 16) {//暂估价分项
					billExtendObject.itembreakdown = Lists.newArrayList();
					JSONArray itembreakdowns = (JSONArray)billItemPageTreeData.rowData.get(ITEMBREAKDOWN);
					if(itembreakdowns != null) {
						for (int f = 0;f<itembreakdowns.size();f++) {
							JSONObject itembreakdown = itembreakdowns.getJSONObject(f);
							billExtendObject.itembreakdown.add(new Itembreakdown(itembreakdown, f == 0));
						}
					}
					billExtendObject.doBreakDownHashCode(bi);
				}
				else
					billExtendObject.doHashCode(bi);
				
				bi.extendObjectToStr(billExtendObject);
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A null file throws FileNotFoundException; a missing or unreadable file throws from
	 * FileInputStream before the try block, so it is not wrapped. The cache is returned even when
	 * content was skipped, in which case this file added no rows.
	 */
	public TenderFileBeanCache doConvert(ImportEvaluationService importEvaluationService,EvaluationUpdateFileConvertTask bean) throws Exception {
		if (rootFile == null)
			throw new FileNotFoundException();
		
		tenderProjectInfo = new TenderProjectInfo();
		TenderFileBeanCache cache = ProjectFileUtil.instanceTender();
		cache.tenderProjectInfo = tenderProjectInfo;
		
		//读json文件
		reader = new JSONReader(new InputStreamReader(new FileInputStream(rootFile),"UTF-8"));
		try{
			parseTenderJsonFile(tenderProjectInfo,cache,importEvaluationService,bean);
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			reader.close();
		}
		
		return cache;
	}

}
