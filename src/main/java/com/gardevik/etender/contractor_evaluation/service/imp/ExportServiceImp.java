/*
 * Implements the export service by handing the quote, evaluation and submission exports to
 * POIHelper, which writes them to the HTTP response. The error-file export instead looks up a file
 * conversion task through TaskService, casts it to YNExcelFileConvertTask and streams that task's
 * error file as the response body. IOExceptions from that stream are printed, not rethrown, so the
 * caller gets no error signal.
 */
package com.gardevik.etender.contractor_evaluation.service.imp;

import com.gardevik.etender.common.excel.POIHelper;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.contractor_evaluation.service.i.ExportService;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.task.YNExcelFileConvertTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ExportServiceImp implements ExportService {
    private Logger log = LoggerFactory.getLogger(getClass());

    private final POIHelper poiHelper;
    private final TaskService taskService;

    public ExportServiceImp(POIHelper poiHelper, TaskService taskService) {
        this.poiHelper = poiHelper;
        this.taskService = taskService;
    }

    @Override
    public void export4tbq2quote(String treeData, String tableData, String summary,
                                 String totalAmount, String sheetName, HttpServletResponse response) {
        poiHelper.export4tbq2quote_poi(treeData, tableData, summary,
            totalAmount, sheetName, response);
    }

    @Override
    public String export4tbq2evaluation(String treeData, String supplierData,
                                        String tableData, String statisticData,
                                        String adopted, String pte,
                                        String projectName, HttpServletResponse response) {
        // The workbook name is treeData plus the .xlsx suffix, e.g. treeData "A" gives "A.xlsx".
        // It is returned to the caller and passed to POIHelper as both of its name arguments.
        String fileName = treeData + ".xlsx";
        poiHelper.export4tbq2evaluation_poi(supplierData, tableData, statisticData,
            adopted, pte, fileName, fileName, response);
        return fileName;
    }

    @Override
    public void exportSubmissionQuoted(int projectId, String id, String state, HttpServletResponse response) {
        poiHelper.exportSubmissionQuoted(projectId, id, state, response);
    }

    @Override
    public void exportSubmissionEval(int projectId, HttpServletResponse response) {
    }

    @Override
    public void exportErrorExcel(String taskId, int zt, HttpServletResponse response) {
        OutputStream outputStream = null;
        try{
            FileConvertTask fileConvertTask = taskService.findTask(taskId);
            // With no task for this id nothing is written. outputStream stays null, so the finally
            // block does nothing either.
            if (fileConvertTask == null)return;
            // Tasks found here must be YNExcelFileConvertTask instances. Any other type throws
            // ClassCastException, which the IOException handler below does not catch.
            File file = ((YNExcelFileConvertTask)fileConvertTask).errorRootFile;
            // The output stream is opened before the existence check. As a result, the finally
            // block flushes and closes it even when the error file is missing and the body stays
            // empty.
            outputStream = response.getOutputStream();
            if(file.exists()){
                // The file name's bytes in the platform default charset are re-read as ISO-8859-1,
                // so each byte becomes one header character.
                response.addHeader("Content-Disposition", "attachment; filename="+ new String(file.getName().getBytes(),"iso-8859-1"));
                response.setContentType("application/x-excel;charset=GBK");
                FileInputStream fispo = new FileInputStream(file);
                // The whole file is read into one in-memory buffer, sized by available(), before
                // it is written to the response.
                byte[] buf = new byte[fispo.available()];
                fispo.read(buf);
                fispo.close();
                outputStream.write(buf);
            }
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This flush and close runs on both success and failure. A failure while closing is
            // only printed.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
