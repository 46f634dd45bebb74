/*
 * Loads everything an evaluation export needs for one project and round into an
 * EvaluationDataContext. loadData first points the thread's JSON DB at the project, then reads the
 * compare-price settings, column order, project area type, bill mark and accuracy. It derives the
 * hidden column types from the first two, loads the element tree, and finally builds the table
 * data. getTableData reads the element tree and accuracy from the context, so those two must
 * already be set when it runs.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.dataloader;

import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.cols.OrderColsService;
import com.gardevik.etender.evaluation.common.TBQProjectAreaType;
import com.gardevik.etender.evaluation.comparePrices.ComparePricesService;
import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.ComparePrices;
import com.gardevik.etender.evaluation.domain.OrderCols;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.mark.BillMarkService;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.gardevik.etender.evaluation.staticSourceData.ColHeaderHyper;
import com.gardevik.etender.evaluation.staticSourceData.StaticResourceService;
import com.gardevik.etender.evaluation.web.rest.vm.ExportExcelTypeVM;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class MutiRoundDataService {
    private final StaticResourceService staticResourceService;
    private final EvaluationAccuracyService tenderAccuracyService;
    private final MutiRoundUserColumnService mutiRoundUserColumnService;
    private final ExcelPageData excelData;
    private final OrderColsService orderColsService;
    private final ComparePricesService comparePricesService;
    private final BillMarkService billMarkService;
    private final ColHeaderHyper colHeaderHyper;
    private final ProjectDao projectDao;

    public MutiRoundDataService(StaticResourceService staticResourceService, EvaluationAccuracyService tenderAccuracyService, MutiRoundUserColumnService mutiRoundUserColumnService, ExcelPageData excelData, OrderColsService orderColsService, ComparePricesService comparePricesService, BillMarkService billMarkService, ColHeaderHyper colHeaderHyper, ProjectDao projectDao) {
        this.staticResourceService = staticResourceService;
        this.tenderAccuracyService = tenderAccuracyService;
        this.mutiRoundUserColumnService = mutiRoundUserColumnService;
        this.excelData = excelData;
        this.orderColsService = orderColsService;
        this.comparePricesService = comparePricesService;
        this.billMarkService = billMarkService;
        this.colHeaderHyper = colHeaderHyper;
        this.projectDao = projectDao;
    }

    /**
     * The steps run in a fixed order because later steps read fields set by earlier ones, and the
     * lookups run after the DB switch.
     */
    public EvaluationDataContext loadData(int projectId, int mutiRoundsId, ExportExcelTypeVM.ExportExcelType exportExcelType) throws Exception {
        EvaluationDataContext context = new EvaluationDataContext(projectId, mutiRoundsId, exportExcelType);
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        context.comparePrices = comparePricesService.find(projectId, mutiRoundsId);
        context.orderCols = orderColsService.findOne(projectId, mutiRoundsId);
        // True when the project's area type equals the MAY value. The project looked up by id is
        // dereferenced directly.
        context.isMAY = projectDao.findOne(projectId).getAreaType() == TBQProjectAreaType.MAY.getValue();
        context.billMark = billMarkService.findOne(projectId, mutiRoundsId);
        context.accuracy = tenderAccuracyService.findOne(projectId);
        context.hideColumnTypes = getHideColumnTypes(context.comparePrices, context.orderCols);
        context.elementTree = staticResourceService.getTreeNode(projectId);
        // This must stay last, because it reads context.elementTree.pageId and context.accuracy.
        context.tableData = getTableData(projectId, mutiRoundsId, context);
        return context;
    }

    /**
     * DOTS is hidden when compare-price settings exist with their status off, and null settings
     * add nothing. Each column marked not shown is matched case-insensitively, and unknown names
     * are ignored. For example, an unshown "Unit" plus a shown "qty", with status off, gives
     * [DOTS, UNIT]. "compare with benchmark" hides both difference columns.
     */
    private List<StaticConsts.ColumnType> getHideColumnTypes(ComparePrices comparePrices, OrderCols orderCols) {
        List<StaticConsts.ColumnType> ret = Lists.newArrayList();
        if (comparePrices != null && !comparePrices.isComparePricesStatus()) {
            ret.add(StaticConsts.ColumnType.DOTS);
        }
        if (orderCols != null && orderCols.colInfos != null) {
            for (OrderCols.ColInfo ci : orderCols.colInfos) {
                if (ci.show) continue;
                if (ci.colName.equalsIgnoreCase("unit")) ret.add(StaticConsts.ColumnType.UNIT);
                else if (ci.colName.equalsIgnoreCase("qty")) ret.add(StaticConsts.ColumnType.QTY);
                else if (ci.colName.equalsIgnoreCase("trade code")) ret.add(StaticConsts.ColumnType.TRADECODE);
                else if (ci.colName.equalsIgnoreCase("element code")) ret.add(StaticConsts.ColumnType.ELEMENTCODE);
                else if (ci.colName.equalsIgnoreCase("remarks")) ret.add(StaticConsts.ColumnType.REMARKS);
                else if (ci.colName.equalsIgnoreCase("compare with benchmark")) {
                    ret.add(StaticConsts.ColumnType.DIFFERENCE);
                    ret.add(StaticConsts.ColumnType.DIFFERENCEPERCENT);
                }
            }
        }
        return ret;
    }

    /**
     * Column headers and page data are built from the same user column list, so user indexes match
     * between them. rateItemMap starts empty.
     */
    private FileCache.TenderTableData getTableData(int projectId, int mutiRoundsId, EvaluationDataContext context) throws Exception {
        List<UserColName> userColumns = mutiRoundUserColumnService.getUserColName(projectId, mutiRoundsId);
        FileCache.TenderTableData tableData = new FileCache.TenderTableData();
        tableData.projectId = projectId;
        tableData.rateItemMap = Maps.newHashMap();
        tableData.colTypeMap = colHeaderHyper.getColDataWithCon(projectId, userColumns);
        tableData.pageDataMap = excelData.getPageData(projectId, userColumns);
        tableData.rootPageId = String.valueOf(context.elementTree.pageId);
        tableData.userColumns = userColumns;
        tableData.accuracy = context.accuracy;
        tableData.userColumnsMap = getUsersMap(tableData.userColumns);
        return tableData;
    }

    /**
     * Indexes columns by their index label. Guava's uniqueIndex returns an immutable map and
     * throws on a duplicate label. A null or empty list yields an empty mutable map.
     */
    private Map<String, UserColName> getUsersMap(List<UserColName> userColumns) {
        Map<String, UserColName> o = Maps.newHashMap();
        if (!Objects.isNull(userColumns) && !userColumns.isEmpty()) {
            o = Maps.uniqueIndex(userColumns, userColumn -> userColumn.index);
        }
        return o;
    }
}
