/*
 * Narrows report data to the rows or major-rate entries that match the checkbox filter stored for
 * a project and round, which FilterService supplies each time a check runs. filterAllData and
 * filterMajorRate first find which filter columns have any checked box, then run filterData once
 * per such column. Each pass shrinks the list that the previous pass left, so the active columns
 * combine. For page rows, filterData builds a tree of node wrappers, marks matching rows and their
 * ancestors, then walks the tree from the first row and removes every row that is neither matched,
 * below a match, nor an ancestor of one. Major-rate lists are filtered in one pass keyed on
 * trade-code id and parent id.
 */
package com.gardevik.etender.evaluation.service;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.gardevik.etender.domain.BillItemFilterNode;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.filter.FilterService;
import com.gardevik.etender.evaluation.major_rate.dto.MajorRate;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Service;

@Service
public class BillItemFilterService {
	/**
	 * Order matters: FILTER_DES is the only page filter below FILTER_UNIT, and filterData uses
	 * filterType >= FILTER_UNIT so that headings and breakdown rows are tested only by the
	 * description column.
	 */
	private static final int FILTER_DES = 1;

	private static final int FILTER_UNIT = 2;

	private static final int FILTER_TRADECODE = 3;

	private static final int FILTER_ELEMENTCODE = 4;

	private static final int FILTER_BQCODE = 5;
	
	/**
	 * When this checkbox name is checked, it matches a row whose value in that column is empty;
	 * the exact-match searches test for it before comparing names.
	 */
	private static final String NULL_STRING = "(Null)";

	private static final int FILTER_MJTRADECODE = 6;

	private static final int FILTER_MJDES = 7;
	
	private final FilterService filterService;

	public BillItemFilterService(FilterService filterService) {
		this.filterService = filterService;
    }

	/**
	 * Nothing happens when no filter exists for the project and round; otherwise trade code is
	 * applied before description, and each pass runs only when at least one box in its group is
	 * checked.
	 */
	public void filterMajorRate(List<MajorRate> majorRates, EvaluationDataContext mutiRoundContext) {
		boolean result[] = getMajorRateFilterCol(mutiRoundContext.projectId,mutiRoundContext.mutiRoundsId);

		if(result == null )return ;

		if (result[0]) {
			filterData(majorRates, FILTER_MJTRADECODE, mutiRoundContext.projectId,mutiRoundContext.mutiRoundsId);
		}
		if (result[1]) {
			filterData(majorRates, FILTER_MJDES, mutiRoundContext.projectId,mutiRoundContext.mutiRoundsId);
		}

	}
	/**
	 * The result indexes map to description, unit, trade code, element code and bill code in that
	 * order, as getFilterCol fills them; isSubTotalType is passed as false, so the last page row
	 * stays out of the tree on every pass.
	 */
	public void filterAllData(TenderProjectPageIndex.PageData pageData, EvaluationDataContext mutiRoundContext ) {
		boolean result[] = getFilterCol(mutiRoundContext.projectId,mutiRoundContext.mutiRoundsId);

		if(result ==null )return ;

		if (result[0]) {
			filterData(pageData, FILTER_DES, mutiRoundContext.elementTree, mutiRoundContext.projectId,mutiRoundContext.mutiRoundsId, false);
		}
		if (result[1]) {
			filterData(pageData, FILTER_UNIT, mutiRoundContext.elementTree, mutiRoundContext.projectId,mutiRoundContext.mutiRoundsId, false);
		}
		if (result[2]) {
			filterData(pageData, FILTER_TRADECODE, mutiRoundContext.elementTree, mutiRoundContext.projectId,mutiRoundContext.mutiRoundsId, false);
		}
		if (result[3]) {
			filterData(pageData, FILTER_ELEMENTCODE, mutiRoundContext.elementTree, mutiRoundContext.projectId,mutiRoundContext.mutiRoundsId, false);
		}
		if (result[4]) {
			filterData(pageData, FILTER_BQCODE, mutiRoundContext.elementTree, mutiRoundContext.projectId,mutiRoundContext.mutiRoundsId, false);
		}

	}
	/**
	 * An entry is kept when it matches, or when its parent matched earlier in the list, and a
	 * match also keeps its parent. Only one level is inherited: a kept child is not added to
	 * pNeedSave, so its own children must match on their own, and a child seen before its parent
	 * is judged alone. Example: A (id 5, pid 0) matches, then B (id 6, pid 5) does not; B is kept
	 * because 5 is in pNeedSave, and id 0 is kept as A's parent.
	 */
	public void filterData(List<MajorRate> majorRates, int filterType,int projectId,int mutiRoundsId) {

		if (majorRates == null) {
			return ;
		}

		List<MajorRate> result = Lists.newArrayList();
		Set<Integer> subNeedSave = Sets.newHashSet();
		Set<Integer> pNeedSave = Sets.newHashSet();
		majorRates.forEach(majorRate -> {
			int pId = majorRate.getTradeCode().getPid();
			int id = majorRate.getTradeCode().getId();
			String description = majorRate.getTradeCode().getDescription();
			String tradeCode = majorRate.getTradeCode().getCode();
			

			if ( filterType == FILTER_MJDES) {
				if(pNeedSave.contains(pId)){
					subNeedSave.add(id);//子目录
				}else if (searchMJDes(description, projectId,mutiRoundsId)) {//自身符合，保存自身和父目录
					subNeedSave.add(id);
					subNeedSave.add(pId);
					// Id 0 is never registered as a parent, so entries with parent id 0 are not
					// kept just because an id-0 entry matched.
					if (id!=0) pNeedSave.add(id);//父目录id
				}
			} else if (filterType == FILTER_MJTRADECODE) {
				if(pNeedSave.contains(pId)){
					subNeedSave.add(id);
				}else  if (searchMJTradeCode(tradeCode, projectId,mutiRoundsId)) {
					subNeedSave.add(id);
					subNeedSave.add(pId);
					if (id!=0) pNeedSave.add(id);
				}

			}
		});


		// If nothing matched, result stays empty and the list is emptied; the same happens for any
		// filterType other than FILTER_MJDES and FILTER_MJTRADECODE.
		if( !io.jsonwebtoken.lang.Collections.isEmpty(subNeedSave)){
			majorRates.forEach(majorRate -> {
				if (subNeedSave.contains(majorRate.getTradeCode().getId())) {
					result.add(majorRate);
				}
			});
		}

		// The caller's list is changed in place, so the next pass in filterMajorRate sees only
		// what this pass kept.
		majorRates.clear();

		majorRates.addAll(result);

	}

	/**
	 * A row's parent is the earlier row whose billitemid equals its billitempid; if no such row
	 * exists, it hangs under the most recent element row. Rows that are not kept are deleted from
	 * pageData.pageDatas in place.
	 */
	public void filterData(TenderProjectPageIndex.PageData pageData, int filterType,
			TenderProjectPageIndex.ElementTree elementTree, int projectId,int mutiRoundsId,boolean isSubTotalType) {
		// 如果页面数据不为空
		if (pageData.pageDatas != null) {

			// 是汇总表就不需要进行过滤
			boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
			if (isSum) {
				return;
			}
			// 需要删除的行  不是添加到过滤集合里面
			Set<TenderProjectPageIndex.PageTreeData> removes = Sets.newHashSet();

			// 记录过滤的bill树的根节点
			BillItemFilterNode firstNode = null;

			// 记录上一个节点 起始0值在第一个循环中会被设置成根节点
			BillItemFilterNode pNode = null;

			// billitemid 到节点的映射
			Map<Integer, BillItemFilterNode> billItemMap = new HashMap<>();

			// 循环每一行数据
			// 获取到bill的结构树
			int pageSize = isSubTotalType ? pageData.pageDatas.size() : pageData.pageDatas.size()-1;
			// pageSize drops the last row unless isSubTotalType is set, so that row gets no node
			// and can never be removed.
			for (int i = 0; i < pageSize; i++) {
				TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);

				// Every counted row gets a node and a map entry, but only element rows and the
				// types tested below are linked into the tree; loopAndGetNode never visits other
				// rows, so they are never removed. A repeated billitemid replaces the earlier map
				// entry, and a missing one is stored under 0.
				BillItemFilterNode node = new BillItemFilterNode();
				node.setPageTreeData(pageTreeData);
				node.setChildren(new ArrayList<>());

				//设置为null的时候 默认值0
				billItemMap.put(pageTreeData.rowData.get("billitemid") == null?0:(int)pageTreeData.rowData.get("billitemid"), node);

				// The first row becomes the root and the first current element; it is not tested
				// against the filter here, so refParentNode can mark it as ref when a descendant
				// matches.
				if (i == 0) {
					firstNode = node;
					pNode = node;
				} else {


					int reportitemtype = pageTreeData.reportitemtype;


					int flag = pageTreeData.rowData.get("flag") ==null? -1:(int)pageTreeData.rowData.get("flag");



					int pbillItemId = pageTreeData.rowData.get("billitempid") ==null?-1:(int)pageTreeData.rowData.get("billitempid");
					String description = pageTreeData.description == null ? "" : pageTreeData.description;
					String unit = pageTreeData.rowData.get("unit") ==null?"":pageTreeData.rowData.get("unit").toString();
					String tradeCode = pageTreeData.rowData.get("tradeCode") ==null?"":pageTreeData.rowData.get("tradeCode").toString();
					String elementCode = pageTreeData.rowData.get("elementCode") ==null?"":pageTreeData.rowData.get("elementCode").toString();
					String bqCode = pageTreeData.rowData.get("bqcode") ==null?"":pageTreeData.rowData.get("bqcode").toString();

					// 初始化线性树
					//过滤单元
					if (this.isElement(reportitemtype)) {
						// Element rows (type below 3) form a single chain: each new element
						// becomes a child of the previous one and the new current element, so
						// later rows without a known parent attach to the deepest element seen so
						// far. Element rows are never searched themselves; they are kept only
						// through ref or an inherited search.
						node.setP(pNode);
						pNode.getChildren().add(node);
						pNode = node;

					} else if (isHeading(reportitemtype) || isNote(reportitemtype) || isBreakDown(reportitemtype)|| isBillItem(reportitemtype)|| isOthers(flag)) {

						//如果是分析表
						if(isBreakDown(reportitemtype)){
							// Breakdown rows are matched on the JSON text of pte.adjustbreakdown
							// instead of their description, and only the description filter ever
							// reads it.
							description = JSON.toJSONString(((Map<String,Object>)pageTreeData.rowData.get("pte")).get("adjustbreakdown"));
						}


						// The checks run in this order: rows whose flag counts as others never
						// match, headings and breakdowns can match only under the description
						// filter, and all other rows use the column chosen by filterType.
						if(isOthers(flag)){
							node.setSearch(false);
						}else  if(isBreakDown(reportitemtype) && filterType >= FILTER_UNIT ){
							node.setSearch(false);
						}else  if(isHeading(reportitemtype) && filterType >= FILTER_UNIT ){
							node.setSearch(false);
						}else if(filterType == FILTER_DES){
							node.setSearch( searchDes(description,projectId,mutiRoundsId));
						}else if(filterType == FILTER_BQCODE){
							node.setSearch( searchBqCode(bqCode,projectId,mutiRoundsId));
						}else if(filterType == FILTER_UNIT){
							node.setSearch( searchUnit(unit,projectId,mutiRoundsId));
						}else if(filterType == FILTER_TRADECODE){
							node.setSearch( searchTradeCode(tradeCode,projectId,mutiRoundsId));
						}else if (filterType == FILTER_ELEMENTCODE){
							node.setSearch( searchElementCode(elementCode,projectId,mutiRoundsId));
						}


						//根据父单元id获取对应的node
						BillItemFilterNode pNodeColl = billItemMap.get(pbillItemId);

						// Only earlier rows can be found as parents, because the map is filled as
						// rows are read; an absent billitempid becomes -1 and normally finds
						// nothing, so such rows fall back to the current element.
						if(null == pNodeColl){
						    //找不到父单元
							node.setP(pNode);
						}else {
							node.setP(pNodeColl);
						}

						//建立子即关系
						node.getP().getChildren().add(node);

						//查找到的子节点检查祖宗节点 引用是否为false 改变非f
						if(node.isSearch()) {
							// Ancestors are marked as ref as soon as a match is found, which keeps
							// the whole path from the root to this row.
							refParentNode(node);
						}
					}

				}
			}

			// Rows are collected during the walk and removed afterwards by equality on the row
			// object, so the list is not changed while the tree is being traversed.
			loopAndGetNode(firstNode, removes);

			if (removes.size() > 0) {
				removes.forEach(remove -> {
					pageData.pageDatas.remove(remove);
				});
			}
		}
	}

	// 循环 获取删除的点
	public void loopAndGetNode(BillItemFilterNode node, Set<TenderProjectPageIndex.PageTreeData> removes) {

		if (null == node) {
			return;
		}

		// A node is kept if it is ref or search. A search node passes search to each child before
		// visiting it, so every descendant of a match is kept; a ref-only node passes nothing
		// down, so its children are judged on their own flags.
		if ( node.isRef() ||  node.isSearch()) {
			for (BillItemFilterNode cNode : node.getChildren()) {
				//参考赋值
				if (node.isSearch() ){
					cNode.search = true;
				}
				loopAndGetNode(cNode, removes);
			}
		}else{
			//不引用
			removes.add(node.getPageTreeData());
			if (null!=node.getChildren()){
				for (BillItemFilterNode cNode : node.getChildren()) {

					//参考赋值
					if (node.isSearch() ){
						cNode.search = true;
					}
					loopAndGetNode(cNode, removes);
				}
			}

		}


	}

	/**
	 * 引用父节点
	 *
	 */
	public  void refParentNode(BillItemFilterNode node){

		// The climb starts at the matched node, sets ref on each ancestor and stops at the first
		// parent already marked, because an earlier match marked everything above it; each node is
		// marked at most once.
		while(!Objects.isNull(node) && !Objects.isNull(node.getP()) && !node.getP().isRef()){
			node = node.getP();
			node.ref = true;
		}
	}

	/**
	 * A match is any checked box equal to the value ignoring case, or a checked (Null) box when
	 * the value is empty; with no checked box or no filter, the row does not match.
	 */
	public boolean searchBqCode(String bqcode, int projectId,int mutiRoundsId) {
		EvaluationProjectManage.EvaluationProjectCacheBean.Filter filter = getFilter(projectId, mutiRoundsId);
		if (filter == null) {
			return false;
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.bqCode) {
			if (cb.checked) 
			{
				//判空
				if (NULL_STRING.equals(cb.name)&&bqcode.equals("")) {
					return true;
				}
				
				if (cb.name.equalsIgnoreCase(bqcode)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unlike the exact-match searches, every checked box must appear in the description as a
	 * case-insensitive substring, so boxes combine as AND; with no checked box it returns true,
	 * and an empty description fails once any box is checked. Example: with boxes pipe and steel
	 * checked, Steel Pipe 50 matches and Pipe 50 does not.
	 */
	public boolean searchDes(String des, int projectId,int mutiRoundsId) {
		EvaluationProjectManage.EvaluationProjectCacheBean.Filter filter = getFilter(projectId, mutiRoundsId);
		if (filter == null) {
			return false;
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.description) {
			boolean notContain = des.toLowerCase().indexOf(cb.name.toLowerCase()) <= -1;
			if (cb.checked && (StringUtils.isEmpty(des) || notContain)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same substring rule as searchDes, every checked box required, over the major-rate
	 * description boxes.
	 */
	public boolean searchMJDes(String des, int projectId,int mutiRoundsId) {
		EvaluationProjectManage.EvaluationProjectCacheBean.Filter filter = getFilter(projectId, mutiRoundsId);
		if (filter == null) {
			return false;
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.mjDescription) {
			boolean notContain = des.toLowerCase().indexOf(cb.name.toLowerCase()) <= -1;
			if (cb.checked && (StringUtils.isEmpty(des) || notContain)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same exact-match rule as searchBqCode, over the unit boxes.
	 */
	public boolean searchUnit(String unit, int projectId,int mutiRoundsId) {
		EvaluationProjectManage.EvaluationProjectCacheBean.Filter filter = getFilter(projectId, mutiRoundsId);
		if (filter == null)
			return false;

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.unit) {
			if (cb.checked) {
				//判空
				if (NULL_STRING.equals(cb.name)&&unit.equals("")) {
					return true;
				}
				//字符串相同
				if (cb.name.equalsIgnoreCase(unit)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Uses the same exact-match rule as searchBqCode, over the trade-code boxes.
	 */
	public boolean searchTradeCode(String tradeCode, int projectId, int mutiRoundsId) {
		EvaluationProjectManage.EvaluationProjectCacheBean.Filter filter = getFilter(projectId, mutiRoundsId);
		if (filter == null) {
			return false;
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.tradeCode) {
			if (cb.checked) {
				//判空
				if (NULL_STRING.equals(cb.name)&&tradeCode.equals("")) {
					return true;
				}
				//字符串相同
				if (cb.name.equalsIgnoreCase(tradeCode)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Uses the same exact-match rule as searchBqCode, over the major-rate trade-code boxes that
	 * filterData applies to major rates.
	 */
	public boolean searchMJTradeCode(String tradeCode, int projectId, int mutiRoundsId) {
		EvaluationProjectManage.EvaluationProjectCacheBean.Filter filter = getFilter(projectId, mutiRoundsId);
		if (filter == null) {
			return false;
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.mjTradeCode) {
			if (cb.checked) {
				//判空
				if (NULL_STRING.equals(cb.name)&&tradeCode.equals("")) {
					return true;
				}
				//字符串相同
				if (cb.name.equalsIgnoreCase(tradeCode)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Uses the same exact-match rule as searchBqCode, over the element-code boxes.
	 */
	public boolean searchElementCode(String elementCode, int projectId, int mutiRoundsId) {
		EvaluationProjectManage.EvaluationProjectCacheBean.Filter filter = getFilter(projectId, mutiRoundsId);
		if (filter == null) {
			return false;
		}
		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.elementCode) {
			if (cb.checked) {
				//判空
				if (NULL_STRING.equals(cb.name)&&elementCode.equals("")) {
					return true;
				}
				//字符串相同
				if (cb.name.equalsIgnoreCase(elementCode)) {
					return true;
				}
			}
		}
		return false;
	}

	//判断是否为单元
	public boolean isElement(int type) {
		// Types 0, 1 and 2, and any negative type, count as element rows.
		return type < 3;

	}
	public void treeNode(List<TenderProjectPageIndex.PageTreeData> pageDatas) {
		pageDatas.forEach(pageTreeData -> {
			

		});
	}


	//判断分析表头
	public boolean isBreakDown(int type) {
		return type == 19
				|| type == 17
				|| type == 16
				|| type == 18;
	}

	public boolean isBillItem(int type) {
		return type == 7
				|| type == 8
				|| type == 10
				|| type == 28;
	}

	public boolean isHeading(int type) {
		return type == 3
				|| type == 4
				|| type == 5
				|| type == 6;
	}

	public boolean isMajorRateHeading(int type) {
		return type == 1;
	}

	/**
	 * filterData calls this with the row's flag value rather than its reportitemtype.
	 */
	public boolean isOthers(int type){
		return  type == 31 || type == 3;
	}

	public boolean isNote(int type) {
		return type == 9;
	}

	//获取主材单价的状态
	private boolean[] getMajorRateFilterCol(int projectId,int mutiRoundsId) {
		// Returns null when no filter exists, which filterMajorRate treats as nothing to do;
		// otherwise index 0 is set if any trade-code box is checked, and index 1 if any
		// description box is.
		boolean result[] = { false, false };

		EvaluationProjectManage.EvaluationProjectCacheBean.Filter filter = getFilter(projectId, mutiRoundsId);

		if (filter == null) {
			return null;
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.mjTradeCode) {
			if (cb.checked) {
				result[0] = true;
				break;
			}
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.mjDescription) {
			if (cb.checked) {
				result[1] = true;
				break;
			}
		}

		return result;
	}

	//获取和单价的状态
	public boolean[] getFilterCol(int projectId,int mutiRoundsId) {
		// Uses the same scheme with five flags in the order description, unit, trade code, element
		// code and bill code, and filterAllData reads them by these positions.
		boolean result[] = { false, false, false, false, false };

		EvaluationProjectManage.EvaluationProjectCacheBean.Filter filter = getFilter(projectId, mutiRoundsId);

		if (filter == null) {
			return null;
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.description) {
			if (cb.checked) {
				result[0] = true;
				break;
			}
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.unit) {
			if (cb.checked) {
				result[1] = true;
				break;
			}
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.tradeCode) {
			if (cb.checked) {
				result[2] = true;
				break;
			}
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.elementCode) {
			if (cb.checked) {
				result[3] = true;
				break;
			}
		}

		for (EvaluationProjectManage.EvaluationProjectCacheBean.Filter.CheckBox cb : filter.bqCode) {
			if (cb.checked) {
				result[4] = true;
				break;
			}
		}

		return result;
	}

	public EvaluationProjectManage.EvaluationProjectCacheBean.Filter getFilter(int projectId,int mutiRoundsId) {

		// Every search method calls this once per tested row, so one filterData pass asks
		// FilterService once for each tested row.
		return this.filterService.getFilter(projectId,mutiRoundsId);
	}

}
