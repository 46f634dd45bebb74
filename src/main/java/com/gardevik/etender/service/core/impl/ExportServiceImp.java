/*
 * Implements ExportService by handing each export to POIHelper, which writes the output into the
 * given HttpServletResponse. Only export4tbq2evaluation adds its own step: it builds a file name
 * from treeData and returns it.
 */
package com.gardevik.etender.service.core.impl;

import com.gardevik.etender.service.core.i.ExportService;
import com.gardevik.etender.service.util.POIHelper;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The type Export service imp.
 */
@Service
public class ExportServiceImp implements ExportService {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Injected through the constructor and shared by every export call.
     */
    private final POIHelper poiHelper;

    /**
     * Instantiates a new Export service imp.
     *
     * @param poiHelper the poi helper
     */
    public ExportServiceImp(POIHelper poiHelper) {
        this.poiHelper = poiHelper;
    }

    @Override
    public void export4tbq2quote(String treeData, String tableData, String summary, String totalAmount, String sheetName, HttpServletResponse response) {
        this.poiHelper.export4tbq2quote_poi(treeData, tableData, summary, totalAmount, sheetName, response);
    }

    @Override
    public String export4tbq2evaluation(String treeData, String supplierData, String tableData, String statisticData, String adopted, String pte, String sheetName, HttpServletResponse response) {
        // treeData serves only as the base file name, so "Stage1" becomes "Stage1.xlsx". String
        // concatenation turns null into "null.xlsx".
        String fileName = treeData + ".xlsx";
        // The same built name is passed for both of the helper's name parameters, and treeData
        // itself is not passed on.
        poiHelper.export4tbq2evaluation_poi(supplierData, tableData, statisticData, adopted, pte, fileName, fileName, response);
        return fileName;
    }

    @Override
    public void exportSubmissionQuoted(int projectId, String leftElementId, String leftElementType, HttpServletResponse response) {
        this.poiHelper.exportSubmissionQuoted(projectId, leftElementId, leftElementType, response);
    }

    @Override
    public void exportSubmissionEval(int projectId, HttpServletResponse response) {
        this.poiHelper.exportSubmissionEval(projectId, response);
    }
}
