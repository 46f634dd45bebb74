/*
 * Attaches the breakdown row recorded for the current page to a later row when all these
 * conditions hold: the row has pricetype 1 or 2, has type 2, has no childIsRate, shares the
 * breakdown row's billitempid, and its unit matches, ignoring case, the applyUnit of the last
 * entry in the breakdown's description list. It depends on BreakdownForBillItem having filled that
 * page's slot earlier in the same walk over rows. Its assemblyForBillItem does nothing.
 */
package com.gardevik.etender.evaluation.preTender.service.breakdown;

import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.evaluation.preTender.PublicService;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;
import com.google.common.base.Objects;

import java.util.List;

public class BreakdownForChapter extends PublicService implements  Breakdown{


    @Override
    public void assemblyForChapter(TenderProjectPageIndex.PageTreeData billItem, TenderProjectPageIndex.PageTreeData parentBill, List<TenderProjectPageIndex.PageTreeData> breakDowns, Contractor userColumns, int pageId) {
        Byte type = (Byte) billItem.rowData.get("type");
        final Byte pricetype = (Byte) billItem.rowData.get("pricetype");
        // childIsRate is read as an Integer; parents already marked by BreakdownService or
        // BreakdownForBillItem hold a boxed int there and so are skipped.
        final Integer childIsRate = (Integer) billItem.rowData.get("childIsRate");
        if (null != pricetype && (pricetype == 2 || pricetype == 1)) {//过滤
            unitSameBill(breakDowns, pageId, type, billItem, userColumns, childIsRate);//子目单位和分解中单位相等
        }
    }


    /**
     * 子目单位和分解中单位相等时添加分解
     * breakDowns 为按页保存的分解行
     */
    private void unitSameBill(List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum, Byte type, TenderProjectPageIndex.PageTreeData value, Contractor userColumns, Integer childIsRate) {
        // A page with no recorded breakdown row, a row that is not type 2, or a row already marked
        // with a child relation gets nothing.
        if (breakDowns.get(pageNum) != null//本页已有分解行
                && type == 2 //2 标准子目
                && childIsRate == null//未设置子项关系
        ) {
            final TenderProjectPageIndex.PageTreeData breakDown = breakDowns.get(pageNum);
            if (Objects.equal(breakDown.rowData.get("billitempid"), value.rowData.get("billitempid"))) {//父项相同
                // The breakdown row's "description" holds a list of Itembreakdown entries, and
                // only the last one's applyUnit is compared.
                final List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDown.rowData.get("description");
                if (breakdownList.get(breakdownList.size() - 1) != null) {
                    final String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;
                    final String billItemUnit = (String) value.rowData.get("unit");
                    final Byte pricetype = (Byte) value.rowData.get("pricetype");
                    String breakdownUnitUp = null;
                    String billItemUnitUp = null;
                    if (null != breakdownUnit) {//转为大写
                        breakdownUnitUp = breakdownUnit.toUpperCase();
                    }
                    if (null != billItemUnit) {//转为大写
                        billItemUnitUp = billItemUnit.toUpperCase();
                    }
                    final boolean sumItemParent = value.rowData.containsKey("billitemmode") ? 1 == ((int) value.rowData.get("billitemmode")) : false;
                    //value2级子目
                    if (Objects.equal(breakdownUnitUp, billItemUnitUp)//与二级子目单位相等
                            && !Objects.equal(breakdownUnit, "[Null]")//单位非null时 添加分解
                            && !(//当费用+工程量为一条龙 且工程量为空时 不添加分解
                            (pricetype == 1 && Objects.equal(billItemUnitUp, "ITEM")&& isEmptyQty(value.rowData))
                           )
                            && !sumItemParent//且工程量模式不为一条龙

                    ) {
                        // Argument order matches BreakdownForBillItem: the receiving row is passed
                        // second and the breakdown row third.
                        setEvaluationBreakDown(userColumns, value, breakDowns.get(pageNum));
                    }

                }
            }
        }
    }

    @Override
    public void assemblyForBillItem(TenderProjectPageIndex.PageTreeData parentBill, TenderProjectPageIndex.PageTreeData billItem, Contractor userColumns, List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum) {

    }
}
