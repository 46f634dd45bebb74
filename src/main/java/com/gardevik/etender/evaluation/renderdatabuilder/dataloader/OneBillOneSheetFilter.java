/*
 * Merges the B and C pages of each bill into their A page and resets every remaining page's column
 * layout to the layout of the bill it belongs to. doFilter walks the ElementTree once to record
 * which B/C page ids hang under which A page, to unhook those pages from the tree, and to map each
 * page id to its bill's ColType. filterDatas then removes the B/C ColType and PageData entries
 * from tableData. It splices their extension columns and group headers into the A page's ColType
 * and copies their row values into the A page's rows by row position. Finally it trims collection
 * pages down to collection and town-house rows and points each page at its bill's ColType. All
 * work mutates elementTree and tableData in place, and clean() drops the lookup maps so an
 * instance serves a single doFilter call.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.dataloader;

import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.GroupHeader;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageData;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.dto.FileCache.TenderTableData;
import com.gardevik.etender.dto.UserColName;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class OneBillOneSheetFilter {

    private ElementTree elementTree;
    private TenderTableData tableData;
    /**
     * Key is the A page id (the B/C page's pid); value lists its B/C page ids in traversal order.
     */
    private Map<Integer, List<Integer>> bcRelationMap;
    /**
     * Page id string to the ColType of the bill the page belongs to; filled during traversal and
     * used by filterDatas and resetColType.
     */
    private Map<String, ColType> billPageRelations;
    
    /**
     * Prefixes matched against extendCols keys and colModel names; QTY also serves as the pMap key
     * for the qty insert position.
     */
    private static final String QTY = "qty";
    private static final String AMOUNT = "amount";
    private static final String PTE = "pte";
    
    /**
     * Infixes used in colModel names of the difference columns, e.g. "pte.%3" and
     * "pte.Difference3".
     */
    private static final String DIFFPERCENT = ".%";
    private static final String DIFF = ".Difference";
    /**
     * Display names of inserted difference columns; "%" is also the suffix of pMap keys for
     * difference positions, e.g. "pte%".
     */
    private static final String DIFFPERCENTCONTENT = "%";
    private static final String DIFFCONTENT = "Difference";
    
    /**
     * Key prefix of the adjusted net amount entry summed for final summary town-house rows.
     */
    private static final String ADJUSTNETAMOUNT = "adjustnetamount_";
    
    /**
     * Convenience entry point that builds a one-shot filter and runs it.
     */
    public static void filterData(ElementTree elementTree, TenderTableData tableData){
		new OneBillOneSheetFilter(elementTree, tableData).doFilter();
	}
    
    
    public OneBillOneSheetFilter(ElementTree elementTree, TenderTableData tableData) {
    	bcRelationMap = Maps.newHashMap();
    	billPageRelations = Maps.newHashMap();
    	this.elementTree = elementTree;
    	this.tableData = tableData;
    }
    
    /**
     * 查找BC中对应各自子项的关系
     * @param elementTree
     * @param pNeedRemoves
     */
    private void findBCElement(ElementTree elementTree, List<ElementTree> pNeedRemoves){
    	// A page with a pid other than -1 is treated as a B or C page under the A page whose id is
    	// pid.
    	if(elementTree.pid != -1){//判断是B或C页
    		List<Integer> bcList = null;
    		if(bcRelationMap.containsKey(elementTree.pid)){
    			bcList = bcRelationMap.get(elementTree.pid);
    		}else{
    			bcList = Lists.newArrayList();
    			bcRelationMap.put(elementTree.pid, bcList);
    		}
    		
    		bcList.add(elementTree.id);
    		// pNeedRemoves is null only when the root node itself is passed in from doFilter, so a
    		// root page is recorded but not removed.
    		if(pNeedRemoves != null)
    			pNeedRemoves.add(elementTree);//需要删除的B、C页
    	}
    	
    }
    
    /**
     * 查找单个清单的所属工作表
     * @param elementTree
     * @param billPageRelations
     * @param billColType
     */
    private void findOneBillOneColType(ElementTree elementTree,
    		Map<String, ColType> billPageRelations,
    		AtomicReference<ColType> billColType){
    	// The AtomicReference carries the current bill's ColType across sibling and nested calls.
    	// The first page after a reset fixes it, and later pages inherit it. Example: pages 5, 6
    	// and 7 in one bill with page 5's ColType X all map to X.
    	String pageId = String.valueOf(elementTree.id);
    	// A final collection page always starts a new bill and takes its own ColType.
    	if(PageTypeConvertor.isFinalCollection(elementTree.pageType)){
    		billColType.set(null);
    	}
    	if(billColType.get() == null){
    		billColType.set(tableData.colTypeMap.pageDatas.get(pageId));
    	}
    	
    	// B/C pages are also recorded here, but their ids are later removed from colTypeMap, so
    	// resetColType never touches them.
    	billPageRelations.put(pageId, billColType.get());
    }
    
	/**
	 * 循环ElementTree
	 * 
	 * @param elementTree
	 * @param pNeedRemoves
	 * @param billColType
	 */
	private void loopElementTree(ElementTree elementTree, List<ElementTree> pNeedRemoves, AtomicReference<ColType> billColType){

		if(elementTree.isPage){//是Sheet
			
			//查找是否存在BC
			findBCElement(elementTree, pNeedRemoves);
			
			//查找单个清单所在的page
			findOneBillOneColType(elementTree, billPageRelations, billColType);
			
		}else{
			// A non-page node with reportType 1 ends the current bill, so the next page below it
			// picks up a fresh ColType.
			if (elementTree.reportType == 1) {
				billColType.set(null);
			}
			
			// B/C children are collected and removed after the forEach finishes, because removing
			// them during iteration would break the iteration over children.
			List<ElementTree> needRemoves = Lists.newArrayList();
			elementTree.children.forEach(child -> {
				loopElementTree(child, needRemoves, billColType);
			});
			
			//删除B、C页的ElementTree
			if(!needRemoves.isEmpty()){
				needRemoves.forEach(et -> {
					elementTree.children.remove(et);
				});
			}
		} 
	}
	
	/**
	 * 对数据进行拼接和删除
	 */
	private void filterDatas(){
		//不需要处理
		if(tableData.colTypeMap == null || tableData.pageDataMap == null)
			return ;
		
        //Key：A页id，value：对应的B、C页id
        bcRelationMap.forEach((aId, bcList) -> {
    		// Ids in bcRelationMap are ints while the tableData maps are keyed by strings, so each
    		// lookup converts with String.valueOf.
    		String aKey = String.valueOf(aId);
    		//UI页 工作信息
    		ColType aColType = tableData.colTypeMap.pageDatas.get(aKey);
    		//UI页 清单大树数据
    		PageData aPageData = tableData.pageDataMap.pageDatas.get(aKey);
    		
    		//有UI页数据的才处理BC
    		if(aColType != null){

        		/********************将B,C页合并成A页，并删除对应的数据************/
        		//取出对应的bc页数据
        		List<ColType> bcColTypes = Lists.newArrayList();
        		List<PageData> bcPageDatas = Lists.newArrayList();
        		// Removal happens here, before resetColType runs, so resetColType finds no B/C
        		// keys and those pages disappear from the output.
        		removeBCPageDatas(bcColTypes, bcPageDatas, bcList);
        		
        		
        		/********************处理A页和BC页的字段************/
                if(billPageRelations.get(aKey) == aColType)
                	filterColType(aColType, bcColTypes, tableData.userColumns);
                
                // Row values are merged for every A page that has a ColType, even when its columns
                // were not merged.
                filterPageData(aPageData, bcPageDatas);
    		}
        });

        // Runs after all merges and even when bcRelationMap is empty; resetColType must come last,
        // since filterDatas still reads each page's own ColType above.
        removeCollectionPageRowData();
        resetColType();
	}
	
	/**
	 * 移除汇总表的行数据
	 */
	private void removeCollectionPageRowData(){
        //汇总表只保留汇总行和镇房式行
        tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
        	// Holds null unless the page turns out to be a collection page; the type is taken from
        	// the first row with rowData.
        	AtomicReference<List<PageTreeData>> needRemove = new AtomicReference<>();
        	AtomicInteger pageType = new AtomicInteger(0);
        	pageData.pageDatas.forEach(pageTreeData -> {
        		if(pageTreeData.rowData != null)
        			addNeedRemove(pageType, pageTreeData, needRemove);
        	});

        	// Rows are removed after the forEach so the list is not modified while it is being
        	// iterated.
        	if(needRemove.get() != null)
        		pageData.pageDatas.removeAll(needRemove.get());
        });
	}
	
	/**
	 * 将每个页面的ColType重置为其所属清单的ColType
	 */
	private void resetColType(){
        tableData.colTypeMap.pageDatas.keySet().forEach(pageId -> {
        	// Every remaining page is repointed to its bill's ColType; a page missing from
        	// billPageRelations gets null.
        	ColType type = tableData.colTypeMap.pageDatas.put(pageId, billPageRelations.get(pageId));
        });
	}
	
	
	/**
	 * 获取或移走B、C页ct和pageData
	 * @param bcColTypes
	 * @param bcPageDatas
	 * @param bcList bcPage的id
	 */
	private void removeBCPageDatas(List<ColType> bcColTypes, List<PageData> bcPageDatas, List<Integer> bcList){
		bcList.forEach((bc) -> {
			String bcKey = String.valueOf(bc);
			// Removal from both maps both fetches the B/C data and drops those pages from the
			// output; ids with no entry are skipped, so the two lists may differ in length.
			ColType bcColType = tableData.colTypeMap.pageDatas.remove(bcKey);
			if(bcColType != null)
				bcColTypes.add(bcColType);
			PageData bcPageData = tableData.pageDataMap.pageDatas.remove(bcKey);
			if(bcPageData != null)
				bcPageDatas.add(bcPageData);
		});
	}
	

	/**
	 * 处理A页和BC页的清单字段
	 * @param aColType
	 * @param bcColTypes 
	 * @param userColumns 
	 */
	private void filterColType(ColType aColType, List<ColType> bcColTypes, List<UserColName> userColumns){
		// Order matters: initParams renames the B/C extension keys, mergColModel inserts the
		// columns using those names, and mergGroupHeaders widens and extends the headers by the
		// same counts.
		Params params = Params.createInstance(aColType, bcColTypes, userColumns);
		
		//初始化参数
		initParams(params);
		
		//将BC数据merge到a页工作表
		mergColModel(params);
		
		//处理列扩展后的header
		mergGroupHeaders(params);
	}
	
	
	/**
	 * Shared state of one column merge for a single A page and its B/C pages, filled by initParams
	 * and clcColModelPos and consumed by the merg methods.
	 */
	public static class Params{
		/**
		 * Maps B/C position in bcColTypes plus the original key, e.g. "0qty1", to the new key on
		 * the A page, e.g. "qty3".
		 */
		private Map<String, String> extendBCIdsMap;
		private List<String> qtyList;
		private List<String> amountList;
		private ColType aColType;
		private List<ColType> bcColTypes;
		/**
		 * Insert positions in the A colModel as it was before any insertion, keyed by "qty",
		 * prefix+"amount" or prefix+"%"; each entry is removed once used.
		 */
		private Map<String, Integer> pMap;
		/**
		 * Count of columns already inserted, added to every later pMap position so it indexes the
		 * grown list; this works only because insertions go left to right.
		 */
		private AtomicInteger skip;
		private List<UserColName> userColumns;
		
		/**
		 * Display names taken from the B/C colNames, paired by position with qtyList and
		 * amountList.
		 */
		private List<String> qtyNames;
		private List<String> amountNames;
		
		
		public static Params createInstance(ColType aColType, List<ColType> bcColTypes, List<UserColName> userColumns){
			Params p = new Params();
			p.extendBCIdsMap = Maps.newHashMap();
			p.qtyList = Lists.newArrayList();
			p.aColType = aColType;
			p.bcColTypes = bcColTypes;
			p.amountList = Lists.newArrayList();
			p.skip = new AtomicInteger(0);
			p.userColumns = userColumns;
			p.qtyNames = Lists.newArrayList();
			p.amountNames = Lists.newArrayList();
			return p;
		}
	}
	
	/**
	 * 初始化参数
	 * 
	 * @param params
	 */
	private void initParams(Params params){
		// The A counts start at 0 and the B/C counters at 1, so new keys continue after A's
		// numbering: with A holding qty1 and qty2, the first B/C qty key becomes qty3 and the next
		// qty4, across all B/C pages.
		AtomicInteger aQtyCount = new AtomicInteger();
		AtomicInteger aAmountCount = new AtomicInteger();
		AtomicInteger bcQtyCount = new AtomicInteger(1);
		AtomicInteger bcAmountCount = new AtomicInteger(1);
		
		//查找extendCols的数量
		params.aColType.extendCols.keySet().forEach((key) -> {
			if(key.startsWith(OneBillOneSheetFilter.QTY))
				aQtyCount.getAndIncrement();
			else if(key.startsWith(OneBillOneSheetFilter.AMOUNT))
				aAmountCount.getAndIncrement();
		});
		
		//遍历bc页
		AtomicInteger index = new AtomicInteger(0);
		params.bcColTypes.forEach(bcColType -> {
			//扩展列信息排序
			List<String> bcKetSort = Lists.newArrayList(bcColType.extendCols.keySet());
			// Keys are sorted as strings, so numbering follows lexicographic order of the B/C
			// keys.
			bcKetSort.sort((o1, o2) -> o1.compareTo(o2));
			
			bcKetSort.forEach((key) -> {
				//qty合并
				if(key.startsWith(OneBillOneSheetFilter.QTY)){
					String newQtyExtendKey = OneBillOneSheetFilter.QTY + (aQtyCount.get() + bcQtyCount.get());
					//key为bc页序号加原key，value为接在a页qty数量之后的新key
					params.extendBCIdsMap.put(index.get() + key, newQtyExtendKey);
					bcQtyCount.getAndIncrement();
					
					//粘合扩展列
					params.aColType.extendCols.put(newQtyExtendKey, bcColType.extendCols.get(key));
					params.qtyList.add(newQtyExtendKey);//qty扩展列表，用以更新colModel,colNames
				}else if(key.startsWith(OneBillOneSheetFilter.AMOUNT)){
					//amount合并
					String newAmountExtendKey = OneBillOneSheetFilter.AMOUNT + (aAmountCount.get() + bcAmountCount.get());
					//同qty合并
					params.extendBCIdsMap.put(index.get() + key, newAmountExtendKey);
					bcAmountCount.getAndIncrement();
					
					//同qty合并
					params.aColType.extendCols.put(newAmountExtendKey, bcColType.extendCols.get(key));
					params.amountList.add(newAmountExtendKey);
				}
			});
			
			// The index is bumped only after a page's keys are processed, so every key of the page
			// carries the same page position in extendBCIdsMap.
			index.getAndIncrement();//累计遍历过的bc页，对应List数据位置
			
			AtomicInteger colIndex = new AtomicInteger(0);
			// Names are collected in colModel order: qty columns feed qtyNames and columns
			// containing "pte.amount" feed amountNames.
			bcColType.colModel.forEach(colM -> {
				if(colM.startsWith(OneBillOneSheetFilter.QTY))
					params.qtyNames.add(bcColType.colNames.get(colIndex.get()));
				else if(colM.contains(OneBillOneSheetFilter.PTE + "." + OneBillOneSheetFilter.AMOUNT))
					params.amountNames.add(bcColType.colNames.get(colIndex.get()));
				
				colIndex.getAndIncrement();
			});
		});
		
	}
	
	/**
	 * 处理qty
	 * 
	 * @param params
	 */
	private void mergQty(Params params){
		//对colModel，colName数据进行插入merge
		if(params.pMap.containsKey(OneBillOneSheetFilter.QTY)){
			AtomicInteger index = new AtomicInteger(0);
			// Each qty key goes in one slot to the right of the previous. With qtyP 5 and qtyList
			// [qty3, qty4], they land at 5 and 6 and skip becomes 2.
			int qtyP = params.pMap.remove(OneBillOneSheetFilter.QTY);
			params.qtyList.forEach(qty -> {
				params.aColType.colModel.add(params.skip.get() + qtyP, qty);
				params.aColType.colNames.add(params.skip.get() + qtyP, params.qtyNames.get(index.get()));
				params.skip.getAndIncrement();
				index.getAndIncrement();
			});
		}
	}
	
	
	/**
	 * 处理amount
	 * @param params
	 * @param key
	 * @param base
	 */
	private void mergAmount(Params params, String key, String base){
		if(params.pMap.containsKey(key)){
			AtomicInteger index = new AtomicInteger(0);
			int amountP = params.pMap.remove(key);
			params.amountList.forEach(amount -> {
				// Column ids are built as base plus "." plus the new key, e.g. "pte.amount3".
				// Names restart from amountNames[0] for every base, and removing the key stops a
				// repeated user column index from inserting twice.
				params.aColType.colModel.add(params.skip.get() + amountP, base + "." + amount);
				params.aColType.colNames.add(params.skip.get() + amountP, params.amountNames.get(index.get()));
				params.skip.getAndIncrement();
				index.getAndIncrement();
			});
		}
	}
	
	/**
	 * 处理差额合计
	 * 
	 * @param params
	 * @param key
	 * @param base
	 */
	private void mergDiff(Params params, String key, String base ){
		if(params.pMap.containsKey(key)){
			int diffP = params.pMap.remove(key);
			params.amountList.forEach(amount -> {
				// "amount3" yields the suffix "3".
				String index = amount.replace(OneBillOneSheetFilter.AMOUNT, "");
				//差额合计%
				params.aColType.colModel.add(params.skip.get() + diffP, base + OneBillOneSheetFilter.DIFFPERCENT + index);
				params.aColType.colNames.add(params.skip.get() + diffP, OneBillOneSheetFilter.DIFFPERCENTCONTENT);
				//差额合计 差额合计
				params.aColType.colModel.add(params.skip.get() + diffP, base + OneBillOneSheetFilter.DIFF + index);
				params.aColType.colNames.add(params.skip.get() + diffP, OneBillOneSheetFilter.DIFFCONTENT);
				params.skip.getAndAdd(2);
			});
		}
	}
	
	
	/**
	 * merg用户扩展列
	 * @param p
	 */
	private void doMergColModel(Params p){
		// Qty goes first, then amount and difference per user column in userColumns order; pMap
		// positions must rise in that same order for skip to keep them correct.
		mergQty(p);
		
		//对用户扩展列数据进行插入merge
		p.userColumns.forEach(userColumn -> {
			// Both branches build the same keys when the index is "pte", matching the
			// prefix+"amount" and prefix+"%" keys made by clcColModelPos.
			if(userColumn.index.equals(OneBillOneSheetFilter.PTE)){
				mergAmount(p, OneBillOneSheetFilter.PTE + OneBillOneSheetFilter.AMOUNT, OneBillOneSheetFilter.PTE);
				mergDiff(p, OneBillOneSheetFilter.PTE + DIFFPERCENTCONTENT, OneBillOneSheetFilter.PTE);
			}else{
				mergAmount(p, userColumn.index + OneBillOneSheetFilter.AMOUNT, userColumn.index);
				mergDiff(p, userColumn.index + DIFFPERCENTCONTENT, userColumn.index);
			}
		});
	}
	
	/**
	 * 计算a页colModel的插入位置
	 * @param params
	 */
	private void clcColModelPos(Params params){
		//处理位置数据
		boolean isHaveQty = false;
		boolean isHaveAmount = false;
		boolean isHaveDiffPercent = false;
		
		String aColM = null;

		// Scans the untouched A colModel for run ends. Earlier branches win, so a column that ends
		// a qty run is not examined as an amount or difference column.
		Map<String, Integer> pMap = Maps.newHashMap();
		
		int size = params.aColType.colModel.size();
		String oldIndex = null;
		for(int i = 0; i < size; i++){
			aColM = params.aColType.colModel.get(i);
			//qty的位置
			if(aColM.startsWith(OneBillOneSheetFilter.QTY))
				isHaveQty = true;
			else if(isHaveQty){
				// The insert position is the first non-qty column after a qty run, i.e. right
				// after the last qty column.
				pMap.put(OneBillOneSheetFilter.QTY, i);
				isHaveQty = false;
			}
			else if(aColM.contains(".")){
				//当前userColumn的index
				String index = aColM.substring(0, aColM.indexOf("."));
				if(aColM.contains(OneBillOneSheetFilter.AMOUNT)){
					isHaveAmount = true;
				}else if(isHaveAmount){
					// Uses the prefix of the column that ends the amount run.
					pMap.put(index + OneBillOneSheetFilter.AMOUNT, i);
					isHaveAmount = false;
				}else if(i == size - 1){//最后一个colModel
					// The last column maps its prefix's difference insert to size, which appends
					// at the end.
					pMap.put(index + DIFFPERCENTCONTENT, size);
				}else if(aColM.contains(DIFFPERCENTCONTENT) || aColM.contains(DIFFCONTENT)){
					isHaveDiffPercent = true;
				}else if(isHaveDiffPercent){
					// Uses the prefix of the previous dotted column, i.e. the one inside the
					// difference run.
					pMap.put(oldIndex + DIFFPERCENTCONTENT, i);
					isHaveDiffPercent = false;
				}
				
				oldIndex = index;
			}
		}
		
		params.pMap = pMap;
	}
	
	/**
	 * merg colModel和colNames数据
	 * @param params
	 */
	private void mergColModel(Params params){
		//位置数据
		clcColModelPos(params);
		
		//对colModel，colName数据进行插入merge
		doMergColModel(params);
	}
	
	/**
	 * 处理L1合并表头
	 * @param params
	 */
	private void mergGroupHeaders1(Params params){
		//每个qty列合并后，当前项目的该列合并数量增加的数量就是扩展列qty的数量
		if(params.aColType.groupHeaders != null){
			params.aColType.groupHeaders.forEach(aGroupHeader -> {
				// Dotted L1 headers grow by three columns per new amount (amount, Difference and
				// %), and the others by one per new qty key.
				if(aGroupHeader.startColumnName.contains("."))
					aGroupHeader.numberOfColumns += params.amountList.size() * 3;
				else
					aGroupHeader.numberOfColumns += params.qtyList.size();
			});
		}
	}
	
	/**
	 * 处理L2合并表头
	 * @param params
	 */
	private void mergGroupHeaders2(Params params){
		if(params.aColType.groupHeadersSec != null){
			// B/C qty headers are collected and renamed first so they can be inserted after the A
			// headers have been widened.
			List<GroupHeader> bcQtyHeaders = genQtyHeader(params);
			
			//extendCol qty在L2的位置
			AtomicInteger skip = new AtomicInteger(0);
			AtomicInteger qtyPos = new AtomicInteger(0);
			params.aColType.groupHeadersSec.forEach(aGroupHeader -> {
				if(aGroupHeader.startColumnName.contains(".")){
					// Records the position of the first dotted header; the B/C qty headers are
					// inserted there, ahead of the amount and difference headers.
					if(qtyPos.get() == 0)
						qtyPos.set(skip.get());
					
					// A Difference header spans both the Difference and % columns, hence two per
					// new amount.
					if(aGroupHeader.startColumnName.contains(OneBillOneSheetFilter.DIFF))
						aGroupHeader.numberOfColumns += params.amountList.size() * 2;
					else
						aGroupHeader.numberOfColumns += params.amountList.size();
				}
				skip.getAndIncrement();
			});
			
			mergQtyHeader(params.aColType.groupHeadersSec, qtyPos, bcQtyHeaders);
		}
	}
	
	/**
	 * 生成新的qty对应的header集合
	 * @param params
	 * @return 
	 */
	private List<GroupHeader> genQtyHeader(Params params){
		//bc页qty扩展列对应的header
		List<GroupHeader> qtyHeader = Lists.newArrayList();
		AtomicInteger index = new AtomicInteger(0);
		
		params.bcColTypes.forEach(bcColType -> {
			if(bcColType.groupHeadersSec != null){
				bcColType.groupHeadersSec.forEach(group -> {
					if(group.startColumnName.startsWith(OneBillOneSheetFilter.QTY)){
						// The B/C header objects are renamed in place to the renumbered keys and
						// then reused on the A page.
						group.startColumnName = params.extendBCIdsMap.get(index.get() + group.startColumnName);
						qtyHeader.add(group);
					}
				});
			}
			
			index.getAndIncrement();
		});
		
		return qtyHeader;
	}
	
	/**
	 * merge qty对应的header
	 * @param groupHeadersSec
	 * @param qtyPos
	 * @param qtyHeaders
	 */
	private void mergQtyHeader(List<GroupHeader> groupHeadersSec, AtomicInteger qtyPos, List<GroupHeader> qtyHeaders){
		qtyHeaders.forEach(qtyHeader -> {
			// Inserted one after another starting at qtyPos, keeping B/C page order.
			groupHeadersSec.add(qtyPos.getAndIncrement(), qtyHeader);
		});
	}
	
	/**
	 * 生成bc页的L3表头，按userColumn.index分组
	 * @param params
	 * @param bcAmountHeaderList
	 * @param bcDiffHeaderList
	 */
	private void genBCGroupHeaders3(Params params, List<List<GroupHeader>> bcAmountHeaderList, List<List<GroupHeader>> bcDiffHeaderList){
		AtomicInteger index = new AtomicInteger(0);
		Map<String, List<GroupHeader>> amountIndexMap = Maps.newHashMap();
		Map<String, List<GroupHeader>> bcDiffIndexMap = Maps.newHashMap();
		
		// One amount list and one difference list per user column in userColumns order. The maps
		// point at the same lists, and a repeated index leaves only the later list in the map.
		params.userColumns.forEach(userColumn -> {
			List<GroupHeader> bcAmountHeaders = Lists.newArrayList();
			bcAmountHeaderList.add(bcAmountHeaders);
			amountIndexMap.put(userColumn.index, bcAmountHeaders);
			
			List<GroupHeader> bcDiffHeaders = Lists.newArrayList();
			bcDiffHeaderList.add(bcDiffHeaders);
			bcDiffIndexMap.put(userColumn.index, bcDiffHeaders);
		});
		
		params.bcColTypes.forEach(bcColType -> {
			if(bcColType.groupHeadersThird != null){
				bcColType.groupHeadersThird.forEach(group -> {
					if(group.startColumnName.contains(OneBillOneSheetFilter.AMOUNT)){
						List<String> sps = Splitter.on(".").splitToList(group.startColumnName);//第一个为userColumn.index，第二个为扩展列key
						// "pte.amount1" on the first B/C page is looked up as "0amount1" and
						// becomes, e.g., "pte.amount3".
						group.startColumnName = sps.get(0) + "." + params.extendBCIdsMap.get(index.get() + sps.get(1));
						amountIndexMap.get(sps.get(0)).add(group);
					}else if(group.startColumnName.contains(OneBillOneSheetFilter.DIFF)){
						List<String> sps = Splitter.on(".").splitToList(group.startColumnName);
						// "pte.Difference1" is looked up via "0amount1" and takes the number of
						// its renamed amount, e.g. "pte.Difference3".
						String key = index.get() + OneBillOneSheetFilter.AMOUNT + sps.get(1).replace(OneBillOneSheetFilter.DIFFCONTENT, "");
						group.startColumnName = sps.get(0) + OneBillOneSheetFilter.DIFF + params.extendBCIdsMap.get(key).replace(OneBillOneSheetFilter.AMOUNT, "");
						bcDiffIndexMap.get(sps.get(0)).add(group);
					}
				});
			}
			index.getAndIncrement();//bc页排序累计，与当前bc页对应
		});
	}
	
	
	
	/**
	 * 处理L3合并表头
	 * @param params
	 */
	private void mergGroupHeaders3(Params params){
		if(params.aColType.groupHeadersThird != null){
			//bc页按userColumn分组的amount、差额表头
			List<List<GroupHeader>> bcAmountHeaderList = Lists.newArrayList();
			List<List<GroupHeader>> bcDiffHeaderList = Lists.newArrayList();
			
			genBCGroupHeaders3(params, bcAmountHeaderList, bcDiffHeaderList);
				
			//用户扩展列数量
			int userSize = params.userColumns.size();
			// A's L3 headers are split into equal groups per user column, with the amount headers
			// taken as the first half of each group.
			int groupHeadersThirdSize = params.aColType.groupHeadersThird.size();
			//调整前每个userColumn所占的表头数
			int groupSize =  groupHeadersThirdSize / userSize;
			//调整前每个userColumn中amount表头所占的数量（取一半）
			int groupSize2 = groupHeadersThirdSize / userSize / 2;
			
			int insert = 0;
			int skip = 0;
			// Worked example with 8 headers and 2 user columns (groupSize 4, groupSize2 2) and one
			// B/C header per list. Pass 1 inserts amount at 2 and difference at 5, leaving skip at
			// 2. Pass 2 inserts amount at 6 and difference at 11.
			for(int i = 1; i <= userSize; i++){
				//插入userColumn.index + '.'amount累计位置
				insert = groupSize2 * i + skip;
				List<GroupHeader> bcAmountHeaders = bcAmountHeaderList.get(i - 1);
				params.aColType.groupHeadersThird.addAll(insert,  bcAmountHeaders);
				//插入位置增加
				skip += bcAmountHeaders.size();
				
				//插入userColumn.index + '.'%累计位置
				insert = groupSize * i + skip;
				List<GroupHeader> bcDiffHeaders = bcDiffHeaderList.get(i - 1);
				params.aColType.groupHeadersThird.addAll(insert, bcDiffHeaders);
				//插入位置增加
				skip += bcDiffHeaders.size();
			}
		}
	}
	
	
	/**
	 * merG GroupHeaders
	 * @param params
	 */
	private void mergGroupHeaders(Params params){
		//处理L1的合并表头
		mergGroupHeaders1(params);
		//处理L2的合并表头
		mergGroupHeaders2(params);
		//处理L3的合并表头
		mergGroupHeaders3(params);
	}

	private void addNeedRemove(AtomicInteger pageType, PageTreeData aRowData, AtomicReference<List<PageTreeData>> needRemove){
		//拿第一个元素的reportPageType
		if(pageType.get() == 0){
			// The first row with rowData decides whether this page is a collection page; a type of
			// 0 leaves the check open for the next row.
			pageType.set(aRowData.reportPageType);
			//汇总表
			if(PageTypeConvertor.isElementCollection(pageType.get())
					|| PageTypeConvertor.isBillCollection(pageType.get())
					|| PageTypeConvertor.isPreliminaryItemCollection(pageType.get())){
				// Creating the list marks the page as a collection page; other page types keep it
				// null and lose no rows.
				needRemove.set(Lists.newArrayList());
			}
		}
		//汇总表中删除非汇总行和非镇房式行
		if(needRemove.get() != null && !isCollectionOrTownHouse(aRowData))
			needRemove.get().add(aRowData);
	}
	
	/**
	 * 是否汇总行或镇房式行
	 * @param rowData
	 * @return
	 */
	private boolean isCollectionOrTownHouse(PageTreeData rowData) {
		boolean isCollectionOrTownHouse = false;
		if(isCollectionRowData(rowData)//汇总项
				|| isTownHouse(rowData.reportitemtype)) {//镇房式
			isCollectionOrTownHouse = true;
		}
		
		return isCollectionOrTownHouse;
	}

	/**
	 * 是否汇总项，即：id与collectionId相同
	 * @param rowData
	 * @return
	 */
	private boolean isCollectionRowData(PageTreeData rowData){
		// A row is a collection row when its id equals its collectionId.
		return rowData.id.intValue() == rowData.collectionId;
	}
	
	/**
	 * 是否项目汇总行
	 * @param reportitemtype
	 * @return
	 */
	public static boolean isCollection(int reportitemtype){
		return reportitemtype == 13;
	}
	
	/**
	 * 是否镇房型项
	 * @param reportitemtype
	 * @return
	 */
	public static boolean isTownHouse(int reportitemtype){
		// Rows of these four item types count as town-house rows and are kept on collection pages.
		return reportitemtype == 1029
				|| reportitemtype == 24
				|| reportitemtype == 25
				|| reportitemtype == 26;
	}
	
	/**
	 * 是否镇房型汇总项
	 * @param reportitemtype
	 * @return
	 */
	public static boolean isFinalSummayTownHouse(int reportitemtype){
		return reportitemtype == 26;
	}
	
	
	/**
	 * 拼接PageData
	 * @param aPageData
	 * @param bcPageDatas
	 */
	private void filterPageData(PageData aPageData, List<PageData> bcPageDatas){
		
		// A and B/C rows are matched by position, so each B/C page must list its rows in the same
		// order and at least as many.
		AtomicInteger idnex = new AtomicInteger(0);
		aPageData.pageDatas.forEach(pageData -> {

			PageTreeData aRowData = aPageData.pageDatas.get(idnex.get());
			if(aRowData.rowData != null)
				mergBCRowData(idnex, aRowData, bcPageDatas);
			
			idnex.getAndIncrement();
		});
	}

	private void mergBCRowData(AtomicInteger idnex, PageTreeData aRowData, List<PageData> bcPageDatas){
		bcPageDatas.forEach(bcPageData -> {
			// Only the B/C row at the same index is merged, and only when it carries rowData.
			Map<String, Object> bcPageTreeData = bcPageData.pageDatas.get(idnex.get()).rowData;
			if(bcPageTreeData != null){//必须拿到原始pageData的rowData！
				//镇房式
				if(isFinalSummayTownHouse(aRowData.reportitemtype)){
					mergBCFinalSummayTownHouse(aRowData.rowData, bcPageTreeData);
				}else{
					mergBCPageTreeData(aRowData.rowData, bcPageTreeData);
				}
			}
		});
	}
	
	
	/**
	 * 合并单位工程数据，bc页数据
	 * @param aPageTreeData
	 * @param bcPageTreeData
	 */
	private void mergBCPageTreeData(Map<String, Object> aPageTreeData, Map<String, Object> bcPageTreeData){
		bcPageTreeData.forEach((key, value) -> {

			// Only nested maps under keys starting with "C" or equal to "pte" are merged, and
			// "qty_" values are copied over; all other B/C keys are ignored.
			if(value instanceof Map && (key.startsWith("C") || key.equals(PTE))){
				mergBCMap(aPageTreeData, key, value);
			}else if(key.startsWith("qty_")){
				aPageTreeData.put(key, value);
			}
		});
	}
	
	/**
	 * 合并镇房式汇总项，bc页数据
	 * @param aPageTreeData
	 * @param bcPageTreeData
	 */
	private void mergBCFinalSummayTownHouse(Map<String, Object> aPageTreeData, Map<String, Object> bcPageTreeData){
		bcPageTreeData.forEach((key, value) -> {

			if(value instanceof Map && (key.startsWith("C") || key.equals(PTE))){
				// A pairs are skipped unless both sides hold a map under the key.
				Map<String, Object> aMap = (Map<String, Object>)aPageTreeData.get(key);
				Map<String, Object> bcMap = (Map<String, Object>)value;
				
				if(aMap != null && bcMap != null){
					mergBCFinalSummayTownHouseMap(aMap, bcMap);
				}
				
			}
		});
	}
	
	private void mergBCFinalSummayTownHouseMap(Map<String, Object> aMap, Map<String, Object> bcMap){
		//a页的调整净额合计
		AtomicReference<String> aAmout = new AtomicReference<>("");
		//a页的调整净额key
		AtomicReference<String> aAmoutKey = new AtomicReference<>("");
		
		// If A has several adjustnetamount_ entries, the last one iterated is used.
		aMap.forEach((aKey, aValue) -> {
			if(aKey.startsWith(OneBillOneSheetFilter.ADJUSTNETAMOUNT)){
				aAmout.set((String)aValue);
				aAmoutKey.set(aKey);
			}
		});

		//累加bc页的调整净额合并进来
		bcMap.forEach((bcKey, bcValue) -> {
			if(bcKey.startsWith(OneBillOneSheetFilter.ADJUSTNETAMOUNT) && bcValue != null){//包含adjustnetamount_
				// The running total is replaced by the sum from tableData.accuracy, rendered
				// through String.valueOf.
				aAmout.set(String.valueOf(tableData.accuracy.sum(aAmout.get(), (String)bcValue, "AMOUNT")));
				
				// A's entry moves to the B/C key, e.g. adjustnetamount_1 with 100 plus
				// adjustnetamount_2 with 50 leaves only adjustnetamount_2 holding the sum. The
				// next B/C page then finds that key and keeps adding to it.
				aMap.remove(aAmoutKey.get());
				aMap.put(bcKey, aAmout.get());
			}
		});
	}
	
	/**
	 * 合并具体内容
	 * @param aPageTreeData
	 * @param key
	 * @param value 是个map
	 */
	private void mergBCMap(Map<String, Object> aPageTreeData, String key, Object value){
		Map<String, Object> aMap = (Map<String, Object>)aPageTreeData.get(key);
		Map<String, Object> bcMap = (Map<String, Object>)value;
		
		if(aMap != null && bcMap != null){
			bcMap.forEach((bcKey, bcValue) -> {
				// A "quoted" list is extended with B/C items, while every other value is
				// overwritten by the B/C value.
				if(bcKey.equals("quoted") && bcValue instanceof List<?>){//quoted列表追加，其余覆盖
					((List<String>)aMap.get(bcKey)).addAll((List<String>)bcValue);
				}else
					aMap.put(bcKey, bcValue);
			});
		}
	}
	
	
	public void doFilter(){
		//遍历ElementTree，建立A页与B、C页的关系及清单所属的ColType
		AtomicReference<ColType> billPageId = new AtomicReference<>(null);
		// The root is passed a null removal list and an empty bill reference, so the first page
		// found starts the first bill.
		loopElementTree(elementTree, null, billPageId);
		
		//对数据进行拼接和删除
		filterDatas();
		
		//清理对象
		clean();
	}

	/**
	 * Nulls the maps, so a second doFilter call on the same instance would fail; use filterData
	 * for each run.
	 */
	private void clean(){
		bcRelationMap.clear();
		bcRelationMap = null;
		
		billPageRelations.clear();
		billPageRelations = null;
	}
}
