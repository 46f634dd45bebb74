/*
 * Handles a breakdown row given its parent. When the parent's type is 2 it may attach the
 * breakdown to the parent through setEvaluationBreakDown, and in every such case it marks the
 * parent childIsRate 9. Otherwise it stores the row in breakDowns at pageNum, where
 * BreakdownForChapter later reads it for the rest of that page. Its assemblyForChapter does
 * nothing.
 */
package com.gardevik.etender.evaluation.preTender.service.breakdown;

import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.preTender.PublicService;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;
import com.google.common.base.Objects;

import java.util.List;

public class BreakdownForBillItem extends PublicService implements Breakdown {

    public void assemblyForBillItem(
            TenderProjectPageIndex.PageTreeData parentBill,
            TenderProjectPageIndex.PageTreeData billItem,
            Contractor userColumns,
            List<TenderProjectPageIndex.PageTreeData> breakDowns,
            int pageNum
    ) {

        Byte ptype = (Byte) parentBill.rowData.get("type");
        // For a parent of any other type, the else branch writes this row into slot pageNum of
        // breakDowns. That index must already exist in the list, and a later breakdown row on the
        // same page overwrites it.
        if (ptype != null && ptype == 2) {
            //不使用的子目不参与分解
            final boolean isNotUsedItem = isNotUsedItem(parentBill.rowData);
            // billitemmode is read as an int; a missing key counts as not 1, and a value of 1
            // blocks the breakdown.
            final boolean sumItemParent = parentBill.rowData.containsKey("billitemmode") ? 1 == ((int) parentBill.rowData.get("billitemmode")) : false;
            //父项为使用的子目
            if (!isNotUsedItem) {
                if (!sumItemParent) {//且工程量模式不为一条龙
                    final Byte ppricetype = (Byte) parentBill.rowData.get("pricetype");
                    String billItemUnit = (String) parentBill.rowData.get("unit");
                    if (null != billItemUnit) {//转为大写
                        billItemUnit = billItemUnit.toUpperCase();
                    }
                    // Example: pricetype 1 with unit "item" (upper-cased to "ITEM") and an empty
                    // quantity gets no breakdown, while pricetype 2 with the same unit still gets
                    // one.
                    if (null != ppricetype && (ppricetype == 2 || ppricetype == 1)) {//只有2费用 和 1 费用+工程量 可以添加分解数据
                        if (!(//当费用+工程量为一条龙 且父项工程量为空时 不添加分解
                           ( ppricetype == 1 && Objects.equal(billItemUnit, "ITEM")&& isEmptyQty(parentBill.rowData))

                                )) {
                            setEvaluationBreakDown(userColumns, parentBill, billItem);//设置行的分解
                        }
                    }

                }
            }

            // The parent is marked 9, in both the map and the field, even when no breakdown was
            // attached because it is unused or in mode 1.
            parentBill.rowData.put("childIsRate", 9);
            parentBill.childIsRate = 9;
        } else {
            //记录本页的分解行
            breakDowns.set(pageNum, billItem);

        }
    }

    @Override
    public void assemblyForChapter(TenderProjectPageIndex.PageTreeData billItem, TenderProjectPageIndex.PageTreeData parentBill, List<TenderProjectPageIndex.PageTreeData> breakDowns, Contractor userColumns, int pageId) {
    }
}
