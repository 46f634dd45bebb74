/*
 * Holds the inputs gathered for exporting one project and round: settings, accuracy, marks, hidden
 * column types, the element tree and the assembled table data. The constructor sets only the two
 * ids and the export type, and every other field stays unset until a loader such as
 * MutiRoundDataService.loadData fills it.
 */
package com.gardevik.etender.evaluation.renderdatabuilder;

import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.domain.ComparePrices;
import com.gardevik.etender.evaluation.domain.OrderCols;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.gardevik.etender.evaluation.web.rest.vm.ExportExcelTypeVM;

import java.util.List;

public class EvaluationDataContext {
    public int projectId, mutiRoundsId;
    public EvaluationAccuracyService.AccuracyTool accuracy;
    public BillMark billMark;
    public ComparePrices comparePrices;
    public OrderCols orderCols;
    public boolean isMAY;
    /**
     * Column types to leave out of the export, derived from the compare-price setting and the
     * hidden entries of the column order.
     */
    public List<StaticConsts.ColumnType> hideColumnTypes;
    public TenderProjectPageIndex.ElementTree elementTree;
    public FileCache.TenderTableData tableData;
    public ExportExcelTypeVM.ExportExcelType exportExcelType; //导出类型

    public EvaluationDataContext(int projectId, int mutiRoundsId, ExportExcelTypeVM.ExportExcelType exportExcelType) {
        this.projectId = projectId;
        this.mutiRoundsId = mutiRoundsId;
        this.exportExcelType = exportExcelType;
    }
}
