/*
 * Runs a YN Excel import. The file list yields the workbook and a sibling -error file path.
 * YNReadExcelConvertor turns them into UserDetailRowData rows, and importYNExcelData stores them.
 * Status is set to 1 before conversion and read again afterward. Import is skipped when the status
 * has become UNIMPORTFULL or 5. Any exception sets status 3 and is rethrown wrapped.
 */
package com.gardevik.etender.evaluation.task;

import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.excel_old.YNReadExcelConvertor;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.gardevik.etender.evaluation.service.ExcelCompareCacheService;

import java.io.File;
import java.util.List;

public class YNExcelFileConvertTask extends FileConvertTask {
    /**
     * Status codes written through TaskService; UNIMPORTHALFULL (10) does not block the import,
     * UNIMPORTFULL (11) does.
     */
    public static final int UNIMPORTHALFULL = 10;
    public static final int UNIMPORTFULL = 11;
    private static final long serialVersionUID = 1L;
    public String password;
    public int projectId;
    public ImportEvaluationService importEvaluationService;
    public ExcelCompareCacheService excelCompareCacheService;
    private TaskService taskService;

    public File rootFile;
    public File errorRootFile;
    public String fileName;

    public static FileConvertTask createFileConvertTask(String password, String fileName,
            ImportEvaluationService importEvaluationService, ExcelCompareCacheService excelCompareCacheService, int projectId,
            TaskService taskService) {
        YNExcelFileConvertTask bean = new YNExcelFileConvertTask();
        bean.createTime = System.currentTimeMillis();
        bean.isDelete = false;
        bean.password = password;
        bean.importEvaluationService = importEvaluationService;
        bean.projectId = projectId;
        // The regex strips only the last extension: "bid.xlsx" becomes "bid", "a.b.xlsx" becomes
        // "a.b", and a name with no dot is kept whole. A null fileName throws here.
        bean.fileName = fileName.replaceAll("[.][^.]+$", "");
        bean.isZip = false;
        bean.excelCompareCacheService = excelCompareCacheService;
        bean.taskService = taskService;
        return bean;
    }

    public void setUnImportFull() {
        taskService.setTaskStatus(this, UNIMPORTFULL);
    }

    public void setUnImportHalFull() {
        taskService.setTaskStatus(this, UNIMPORTHALFULL);
    }

    @Override
    public void run() {
        List<UserDetailRowData> cache = null;
        try {
            // Only exactly one file sets rootFile and errorRootFile; otherwise the public fields
            // keep whatever the caller assigned.
            if (files != null && files.length == 1) {
                rootFile = files[0];
                errorRootFile = new File(rootFile.getAbsolutePath() + "-error");
            }

            taskService.setTaskStatus(this, 1);
            // The convertor receives this task and the TaskService, and the status is read again
            // after it returns.
            cache = YNReadExcelConvertor.doConvert(excelCompareCacheService, this, taskService);

            // 核查任务是否已经停止
            if (taskService.getTaskStatus(this) != UNIMPORTFULL && taskService.getTaskStatus(this) != 5)
                importEvaluationService.importYNExcelData(this, cache);
        } catch (Exception e) {
            // Status 3 replaces whatever status the conversion had set, then the exception is
            // printed and rethrown wrapped.
            taskService.setTaskStatus(this, 3);
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (cache != null) {
                cache = null;// help GC
                System.gc();
            }
        }
    }

}
