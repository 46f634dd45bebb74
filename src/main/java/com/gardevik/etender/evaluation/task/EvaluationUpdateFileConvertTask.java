/*
 * Converts a tender update document into an evaluation cache with
 * EvaluationJsonUpdateFileConvertor and imports it through importTBQEvaluationUpdateData. The
 * factory stores the password, the import service, a tree index service and the TaskService; run
 * reads the import service and TaskService. run picks the first file named TenderDocument.json or
 * TenderDocument.TBQE from the inherited files. It clears isAES before testing it, so the password
 * branch is skipped and the file is converted as found. The import runs only if the task status is
 * still 1 after conversion, so a task whose status changed during conversion keeps its converted
 * data out of the store. Exceptions are printed and rethrown as RuntimeException.
 */
package com.gardevik.etender.evaluation.task;

import com.gardevik.etender.common.aes.AES;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.convertor.EvaluationJsonUpdateFileConvertor;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.gardevik.etender.evaluation.service.EvaluationTreeIndexService;
import com.google.common.base.Objects;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class EvaluationUpdateFileConvertTask extends FileConvertTask {
    private static final long serialVersionUID = 1L;
    public String password;

    public ImportEvaluationService importEvaluationService;

    public EvaluationTreeIndexService tenderTreeIndexService;
    private TaskService taskService;

    /**
     * Besides the services, only createTime (current epoch millis) and isDelete=false are set;
     * files must be assigned by the caller before run.
     */
    public static FileConvertTask createFileConvertTask(String password, ImportEvaluationService importEvaluationService,
            EvaluationTreeIndexService tenderTreeIndexService, TaskService taskService) {
        EvaluationUpdateFileConvertTask bean = new EvaluationUpdateFileConvertTask();
        bean.createTime = System.currentTimeMillis();
        bean.isDelete = false;
        bean.password = password;
        bean.importEvaluationService = importEvaluationService;
        bean.tenderTreeIndexService = tenderTreeIndexService;
        bean.taskService = taskService;
        return bean;
    }

    @Override
    public void run() {
        isAES = false;
        ProjectFileUtil.EvaluationFileBeanCache cache = null;
        try {
            File rootFile = null;
            // Null or empty files leave rootFile null, which the check below turns into an
            // exception; name matching is exact and the first match is used.
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (Objects.equal(file.getName(), "TenderDocument.json")
                            || Objects.equal(file.getName(), "TenderDocument.TBQE")) {
                        rootFile = file;
                        break;
                    }
                }
            }
            boolean isCheckedPass = false;
            if (rootFile == null)
                throw new RuntimeException();
            if (isAES) {
                AES aes = new AES();
                FileInputStream input = new FileInputStream(rootFile);
                int count = 0;
                int loop = 0;
                try {
                    byte[] byteStart = new byte[1];
                    count = input.read(byteStart);
                    if (count != -1) {
                        // 密码长度
                        loop = byteStart[0];
                        // 读取密码
                        byte[] bytePass = new byte[loop];
                        count = input.read(bytePass);

                        // 获取填写的密码
                        byte[] usermd5Pass = Hashing.md5().hashBytes(aes.encrypt(password.getBytes())).asBytes();

                        if (bytePass.length == usermd5Pass.length) {
                            isCheckedPass = true;
                            for (int i = 0; i < bytePass.length; i++) {
                                if (bytePass[i] != usermd5Pass[i]) {
                                    isCheckedPass = false;
                                    break;
                                }
                            }
                            if (isCheckedPass) {
                                rootFile = new File(rootFile.getAbsolutePath() + ".aes");
                                aes.decrypt(input, rootFile);
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                } finally {
                    if (input != null)
                        input.close();
                }
            } else {
                isCheckedPass = true;
            }
            if (isCheckedPass) {
                // The convertor receives this task and the same TaskService, so its work is tied
                // to the status that is read back right after it returns.
                cache = EvaluationJsonUpdateFileConvertor.doConvert(rootFile, importEvaluationService, this, taskService);

                // 核查任务是否已经停止
                if (taskService.getTaskStatus(this) == 1) {
                    importEvaluationService.importTBQEvaluationUpdateData(cache);
                }
            } else {
                // Status 5 marks a run whose password check did not pass; no conversion or import
                // happens in that case.
                taskService.setTaskStatus(this, 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping keeps run's signature free of checked exceptions; the stack trace is
            // printed first.
            throw new RuntimeException(e);
        } finally {
            // Clearing the local and calling System.gc happens only when conversion returned a
            // cache; the collection request is advisory.
            if (cache != null) {
                cache = null;// help GC
                System.gc();
            }
        }
    }

}
