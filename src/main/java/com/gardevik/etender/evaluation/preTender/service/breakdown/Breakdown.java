/*
 * Contract for the two breakdown handlers that BreakdownFactory creates. BreakdownService calls
 * one for breakdown rows and the other for every row that has a Billitem. breakDowns holds one
 * recorded breakdown row per page, indexed by pageNum.
 */
package com.gardevik.etender.evaluation.preTender.service.breakdown;

import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;

import java.util.List;

public interface Breakdown {

    /**
     * parentBill is the row's parent and billItem the breakdown row itself.
     */
    public void assemblyForBillItem(
            TenderProjectPageIndex.PageTreeData parentBill,
            TenderProjectPageIndex.PageTreeData billItem,
            Contractor userColumns,
            List<TenderProjectPageIndex.PageTreeData> breakDowns,
            int pageNum
    ) ;
    /**
     * Unlike assemblyForBillItem, the row comes first here and its parent second, which may be
     * null.
     */
    public void assemblyForChapter(    TenderProjectPageIndex.PageTreeData value,
                                           TenderProjectPageIndex.PageTreeData p,
                                           List<TenderProjectPageIndex.PageTreeData> breakDowns,
                                           Contractor userColumns,
                                            int pageNum);
}
