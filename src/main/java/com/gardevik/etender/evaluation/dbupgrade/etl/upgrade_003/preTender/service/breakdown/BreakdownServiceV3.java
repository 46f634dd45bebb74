/*
 * Walks an element tree during upgrade 003 and, for each page node, links breakdown rows (type 9)
 * in that page's rows to the bill items they belong to. tableData resolves the rows: page rows by
 * element id, bill items by row id, and parents by bill item parent id plus page id. A breakdown
 * under a standard item (type 2) is attached to that parent. Otherwise it is held in breakDowns at
 * its page number, where later rows of the same page with a matching parent and unit pick it up.
 * Parents are marked through childIsRate so later steps can see how their children were
 * classified.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.breakdown;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.PublicServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPricecCalculationV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.ContractorV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ElementTree;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageData;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageTreeData;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.Itembreakdown;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.BillItem_v3;
import com.google.common.base.Objects;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 升级 003 用: 按页处理清单的分解行 (版本 3 的数据)
 */
@Service
public class BreakdownServiceV3 extends PublicServiceV3 {

    /**
     * 循环元素树，对每个页面处理分解数据.
     *
     * @param breakDowns 按页保存的分解行
     */
    public void loopBreakdownData(ElementTree elementTree, BaseBillPricecCalculationV3 tableData,
                                  List<PageTreeData> breakDowns, ContractorV3 userColumns) {
        // A page node is processed and its children are not visited; only non-page nodes recurse,
        // and null children end that branch.
        if (elementTree.isPage) {
            dealBreakdownBillItem(elementTree, tableData, breakDowns, userColumns);
        } else if (elementTree.children != null) {
            elementTree.children.forEach(child -> loopBreakdownData(child, tableData, breakDowns, userColumns));
        }
    }

    private void dealBreakdownBillItem(ElementTree elementTree, BaseBillPricecCalculationV3 tableData,
                                       List<PageTreeData> breakDowns, ContractorV3 userColumns) {
        // Page data is keyed by the element id as a string; an element with no page data is
        // skipped without error.
        final PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData == null) {
            return;
        }
        //页面行项
        pageData.pageDatas.forEach(value -> {
            final BillItem_v3 valueBillitem = tableData.billitemMap.get(value.rId);
            if (valueBillitem != null) {
                //查找本行的父项
                PageTreeData p = tableData.pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), value.pageId);

                // The type and other rowData values are cast to Byte, so they must be stored as
                // Byte; an Integer there would throw ClassCastException.
                final Byte type = (Byte) value.rowData.get("type");// 9 分解
                if (p != null) {
                    final Byte ptype = (Byte) p.rowData.get("type");
                    final boolean breakdownBill = type != null && type == 9;
                    final boolean parentIsBill = ptype != null && ptype == 2;
                    if (breakdownBill) {//分解行
                        assemblyForBillItem(p, value, userColumns, breakDowns, pageData.pageNum);
                    } else if (parentIsBill) {
                        //父项为子目时 标记子项关系为2
                        p.rowData.put("childIsRate", 2);
                        // The field gets the same value as the rowData entry just written.
                        // assemblyForChapter reads the map entry, where the int literal is stored
                        // as an Integer, matching its cast.
                        p.childIsRate = 2;
                        p.rowData.remove("linkBreakdownId");
                        value.rowData.put("isSubItem", 2);//二级子目设置为2
                    }
                    // Runs for each row that has a parent, after the branch above, so a type 3 row
                    // under a standard item still clears the parent's rate.
                    rateItemBreakdown(value, p);
                }
                // Runs even when no parent was found; for a breakdown row it returns at its type
                // check, since only type 2 rows pass.
                assemblyForChapter(value, breakDowns, userColumns, pageData.pageNum);
            }
        });
    }

    /**
     * 分解行: 父项为子目时设置父项的分解, 否则记录为本页的分解行
     */
    private void assemblyForBillItem(PageTreeData parentBill, PageTreeData billItem, ContractorV3 userColumns,
                                     List<PageTreeData> breakDowns, int pageNum) {
        Byte ptype = (Byte) parentBill.rowData.get("type");
        if (ptype != null && ptype == 2) {
            //不使用的子目不参与分解
            final boolean isNotUsedItem = isNotUsedItem(parentBill.rowData);
            // When billitemmode is present it must be an Integer: the cast to int unboxes it and
            // throws on another type or on a null value.
            final boolean sumItemParent = parentBill.rowData.containsKey("billitemmode") && 1 == ((int) parentBill.rowData.get("billitemmode"));
            //父项为使用的子目, 且工程量模式不为一条龙
            if (!isNotUsedItem && !sumItemParent) {
                // Example: a parent with pricetype 1, unit "item" and an empty quantity gets no
                // breakdown, because the unit is uppercased to ITEM first; the same parent with
                // unit "m3" gets one.
                final Byte ppricetype = (Byte) parentBill.rowData.get("pricetype");
                String billItemUnit = (String) parentBill.rowData.get("unit");
                if (null != billItemUnit) {//转为大写
                    billItemUnit = billItemUnit.toUpperCase();
                }
                //只有2费用 和 1 费用+工程量 可以添加分解数据; 费用+工程量为一条龙 且父项工程量为空时 不添加分解
                if (null != ppricetype && (ppricetype == 2 || ppricetype == 1)
                    && !(ppricetype == 1 && Objects.equal(billItemUnit, "ITEM") && isEmptyQty(parentBill.rowData))) {
                    setEvaluationBreakDown(userColumns, parentBill, billItem);//设置行的分解
                }
            }
            // The parent is marked 9 whether or not a breakdown was set, for example also when the
            // item is unused.
            parentBill.rowData.put("childIsRate", 9);
            parentBill.childIsRate = 9;
        } else {
            //记录本页的分解行
            breakDowns.set(pageNum, billItem);
        }
    }

    /**
     * 子目单位和本页分解行的单位相等时添加分解
     */
    private void assemblyForChapter(PageTreeData value, List<PageTreeData> breakDowns, ContractorV3 userColumns, int pageNum) {
        final Byte type = (Byte) value.rowData.get("type");
        final Byte pricetype = (Byte) value.rowData.get("pricetype");
        final Integer childIsRate = (Integer) value.rowData.get("childIsRate");
        if (null == pricetype || (pricetype != 2 && pricetype != 1)) {
            return;
        }
        // breakDowns must have at least pageNum + 1 slots, because neither this get nor the set in
        // assemblyForBillItem grows the list. Each slot holds the latest breakdown row seen on
        // that page, so a later one replaces an earlier one.
        final PageTreeData breakDown = breakDowns.get(pageNum);
        if (breakDown == null//本页没有分解行
            || type == null || type != 2 //2 标准子目
            || childIsRate != null//已设置子项关系
            || !Objects.equal(breakDown.rowData.get("billitempid"), value.rowData.get("billitempid"))) {//父项不同
            return;
        }
        @SuppressWarnings("unchecked")
        final List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDown.rowData.get("description");
        // Only the last entry of the description list is used; the list must be non-empty, because
        // get(size - 1) on an empty list throws.
        if (breakdownList.get(breakdownList.size() - 1) == null) {
            return;
        }
        final String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;
        final String billItemUnit = (String) value.rowData.get("unit");
        String breakdownUnitUp = null;
        String billItemUnitUp = null;
        if (null != breakdownUnit) {//转为大写
            breakdownUnitUp = breakdownUnit.toUpperCase();
        }
        if (null != billItemUnit) {//转为大写
            billItemUnitUp = billItemUnit.toUpperCase();
        }
        final boolean sumItemParent = value.rowData.containsKey("billitemmode") && 1 == ((int) value.rowData.get("billitemmode"));
        // Units match case-insensitively, for example "m2" against "M2", and two null units also
        // count as equal. The [Null] test uses the unconverted unit, so it matches only that exact
        // spelling.
        if (Objects.equal(breakdownUnitUp, billItemUnitUp)//与二级子目单位相等
            && !Objects.equal(breakdownUnit, "[Null]")//单位非null时 添加分解
            //当费用+工程量为一条龙 且工程量为空时 不添加分解
            && !(pricetype == 1 && Objects.equal(billItemUnitUp, "ITEM") && isEmptyQty(value.rowData))
            && !sumItemParent) {//且工程量模式不为一条龙
            setEvaluationBreakDown(userColumns, value, breakDown);
        }
    }

    /**
     * 父项为子目且本行类型为3时，清除父项单价并标记子项关系.
     */
    private void rateItemBreakdown(PageTreeData value, PageTreeData parent) {
        Byte type = (Byte) value.rowData.get("type");
        Byte ptype = (Byte) parent.rowData.get("type");
        final boolean parentIsBill = ptype != null && ptype == 2;
        if (parentIsBill && type != null && type == 3) {
            // Puts null instead of removing, so the adjustnetrate key stays in rowData with no
            // value.
            parent.rowData.put("adjustnetrate", null);
            parent.rowData.put("childIsRate", 3);
            parent.childIsRate = 2;
            value.rowData.put("isSubItem", 3);//3级子目设置为3
        }
    }
}
