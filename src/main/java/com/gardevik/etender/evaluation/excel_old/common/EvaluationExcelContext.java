/*
 * Holds per-project state for building the evaluation workbook. Values are copied from an
 * EvaluationDataContext at construction. Several AtomicReference slots, each starting null, hold
 * JSON objects that callers set later. othersBill classifies a row map by its flag field.
 */
package com.gardevik.etender.evaluation.excel_old.common;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.domain.ComparePrices;
import com.gardevik.etender.evaluation.domain.OrderCols;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class EvaluationExcelContext {

    public int projectId;

    public TenderProjectPageIndex.ElementTree elementTree;

    public FileCache.TenderTableData tableData;

    public BillMark billMark;

    public ComparePrices comparePrices;

    public OrderCols orderCols;

    public boolean isHaveAccuracy;

    public AtomicReference<JSONObject> billitemParent = new AtomicReference<>(null);

    public AtomicReference<JSONObject> preliminaryItem= new AtomicReference<>(null);

    public AtomicReference<JSONObject> preliminaryItemCollection = new AtomicReference<>(null);

    public AtomicReference<JSONObject> elementCollection= new AtomicReference<>(null);

    public AtomicReference<JSONObject> billCollection= new AtomicReference<>(null);

    public AtomicReference<JSONObject> finalSummaryCollection= new AtomicReference<>(null);

    public EvaluationExcelContext(EvaluationDataContext dataContext){
        this.projectId= dataContext.projectId;

        this.billMark = dataContext.billMark;

        this.comparePrices = dataContext.comparePrices;

        this.orderCols = dataContext.orderCols;

        this.elementTree = dataContext.elementTree;

        this.tableData = dataContext.tableData;

        // Only the presence of accuracy is kept, not its value.
        this.isHaveAccuracy = dataContext.accuracy != null;
    }

    /**
     * A row is an others bill when its flag, in string form, is "3" or "31", so the Integer 31 and
     * the String "31" both match while 30 does not. A missing or null flag gives false.
     */
    public static boolean othersBill(Map<String, Object> result){
        if(Objects.isNull(result.get("flag"))){
            return false;
        }
        return String.valueOf(result.get("flag")).equals("3")||String.valueOf(result.get("flag")).equals("31");
    }
}
