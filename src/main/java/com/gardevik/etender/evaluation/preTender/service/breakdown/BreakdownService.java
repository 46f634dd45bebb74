/*
 * Walks the element tree down to page nodes and processes each page's rows in their list order.
 * For every row that has a Billitem, it finds the parent row by tbqpbillitemid and pageId.
 * Breakdown rows (type 9) go to BreakdownForBillItem, while a type-2 parent of any other row is
 * marked childIsRate 2, and rateItemBreakdown handles type-3 children. Every such row is then
 * passed to BreakdownForChapter. Order matters: a breakdown row must be recorded in breakDowns
 * before later rows on that page can receive it.
 */
package com.gardevik.etender.evaluation.preTender.service.breakdown;

import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPricecCalculation;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BreakdownService {

	/**
	 * 循环元素树，对每个页面处理分解数据.
	 * @param breakDowns  按页保存的分解行
	 */
	public void loopBreakdownData(
			TenderProjectPageIndex.ElementTree elementTree
			,BaseBillPricecCalculation tableData
			,List<TenderProjectPageIndex.PageTreeData> breakDowns
			,Contractor userColumns
	) {
		// Page nodes are not searched further; a non-page node with null children ends that
		// branch.
		if (elementTree.isPage) {
			dealBreakdownBillItem(elementTree, tableData, breakDowns,  userColumns);
		}
		else {
			if (elementTree.children != null) {
				elementTree.children.forEach(child -> {
					loopBreakdownData(child, tableData, breakDowns, userColumns);
				});
			}
		}
	}


	public void dealBreakdownBillItem(
			TenderProjectPageIndex.ElementTree elementTree
			,BaseBillPricecCalculation tableData
			,List<TenderProjectPageIndex.PageTreeData> breakDowns
			,Contractor userColumns
	) {
		// Page data is keyed by the element id as a string, and a page without data is skipped.
		final TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
		if(pageData==null){
			return;
		}
		//页面行项
		pageData.pageDatas.forEach(value -> {
			final Billitem valueBillitem = tableData.billitemMap.get(value.rId);
			// Rows whose rId has no Billitem in billitemMap skip all handling below.
			if (valueBillitem != null) {
				TenderProjectPageIndex.PageTreeData p;
				//查找本行的父项
				p = tableData.pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), value.pageId);

				final Byte type = (Byte) value.rowData.get("type");// 9 分解
				if (p != null) {
					final Byte ptype = (Byte) p.rowData.get("type");

					final boolean breakdownBill = type != null && type == 9;
					final boolean parentIsBill = ptype != null && ptype == 2;
					if (breakdownBill ) {//分解行
						Breakdown breakdown = BreakdownFactory.getBreakdown(BreakdownFactory.BILLITEM);
						// The parent goes first and the breakdown row second, as
						// assemblyForBillItem expects.
						breakdown.assemblyForBillItem(p, value, userColumns, breakDowns, pageData.pageNum);
					} else if (parentIsBill  ){
						//父项为子目时 标记子项关系为2
						p.rowData.put("childIsRate", 2);
						p.childIsRate = 2;
						// A regular child under a bill item replaces any breakdown link, so the
						// parent's "linkBreakdownId" is dropped.
						p.rowData.remove("linkBreakdownId");
						value.rowData.put("isSubItem",2);//二级子目设置为2
					}
					rateItemBreakdown(value, p);
				}
				Breakdown breakdown=BreakdownFactory.getBreakdown(BreakdownFactory.CHAPTER);
				// Reached with or without a parent, so p may be null here; the row is passed first
				// and the parent second.
				breakdown.assemblyForChapter(value, p, breakDowns, userColumns,pageData.pageNum);

			}
		});
	}


	  /**
	   * 父项为子目且本行类型为3时，清除父项单价并标记子项关系.
	   * @param value 本行当前bill
	   * @param parent 本行父项
	   */
	  public void rateItemBreakdown(TenderProjectPageIndex.PageTreeData value, TenderProjectPageIndex.PageTreeData parent) {
		  Byte type = (Byte) value.rowData.get("type");
		  Byte ptype = (Byte) parent.rowData.get("type");
		  final boolean parentIsBill = ptype != null && ptype == 2;
		  // Example: a type-2 parent with a type-3 row has its adjustnetrate set to null, its map
		  // childIsRate set to 3 (replacing the 2 set earlier) and its field set to 2. The row
		  // gets isSubItem 3.
		  if (parentIsBill && type != null && type == 3) {
			  parent.rowData.put("adjustnetrate",null);
			  parent.rowData.put("childIsRate",3);
			  parent.childIsRate=2;
			  value.rowData.put("isSubItem",3);//3级子目设置为3
		  }
	  }

}
