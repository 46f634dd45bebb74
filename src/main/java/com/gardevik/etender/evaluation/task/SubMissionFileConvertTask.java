/*
 * Converts a submission document into an evaluation cache with SubMissionJsonFileConvertor and
 * imports it through importSubMissionData. run branches on isImport. run2 takes the rootFile field
 * as the caller set it, marks status 1, then converts and imports without checking status again.
 * run1 derives rootFile from the inherited files and, when isAES is set, checks the password hash
 * stored at the head of the file before decrypting and converting. run1 imports only if the status
 * is still 1 after conversion. Both paths set status 3 on any exception and rethrow it wrapped.
 */
package com.gardevik.etender.evaluation.task;

import com.gardevik.etender.common.aes.AES;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.convertor.SubMissionJsonFileConvertor;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.google.common.base.Objects;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubMissionFileConvertTask extends FileConvertTask {

    /**
     * An instance logger; it is used only by run2's progress messages.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;
    public String password;
    public int projectId;
    public boolean isImport;
    public ImportEvaluationService importEvaluationService;
    /**
     * Public so a caller can point run2 at a file directly; run1 overwrites it from files.
     */
    public File rootFile;
    public int mutiRoundsId;//评标轮次id

    public boolean isTestAccount;

    private TaskService taskService;

    /**
     * Fills every field except isImport and rootFile, which stay false and null. With the factory
     * alone, run therefore takes run1.
     */
    public static FileConvertTask createFileConvertTask(String password, ImportEvaluationService importEvaluationService, int projectId,
            boolean isTestAccount, int mutiRoundsId, TaskService taskService) {
        SubMissionFileConvertTask bean = new SubMissionFileConvertTask();
        bean.createTime = System.currentTimeMillis();
        bean.isDelete = false;
        bean.password = password;
        bean.importEvaluationService = importEvaluationService;
        bean.projectId = projectId;
        bean.mutiRoundsId = mutiRoundsId;
        bean.isTestAccount = isTestAccount;
        bean.taskService = taskService;
        return bean;
    }

    @Override
    public void run() {
        if (isImport) {
            run2();
        } else {
            run1();
        }
    }

    private void run1() {
        ProjectFileUtil.EvaluationFileBeanCache cache = null;
        try {
            if (files != null && files.length > 0) {
                // A single file is used whatever its name. With several files, only an exact
                // TenderDocument.json or TenderDocument.TBQE is accepted, and a non-matching set
                // leaves rootFile as it was.
                if (files.length == 1) {
                    rootFile = files[0];
                } else {
                    for (File file : files) {
                        if (Objects.equal(file.getName(), "TenderDocument.json")
                                || Objects.equal(file.getName(), "TenderDocument.TBQE")) {
                            rootFile = file;
                            break;
                        }
                    }
                }
            }
            boolean isCheckedPass = false;
            if (rootFile == null)
                throw new RuntimeException();
            // Unlike the other tasks, run1 does not clear isAES, so this branch runs when the
            // inherited flag is true.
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

                        // A length mismatch leaves isCheckedPass false without comparing any
                        // bytes; otherwise any differing byte stops the loop and rejects the
                        // password.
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
                                // The stream is already past the length byte and the hash, so
                                // decrypt reads only the remaining content. It writes that content
                                // beside the source with an .aes suffix, and that new file is what
                                // gets converted.
                                aes.decrypt(input, rootFile);
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                } finally {
                    // The stream is closed once decryption has written its output, before
                    // conversion opens the decrypted file.
                    if (input != null)
                        input.close();
                }
            } else {
                isCheckedPass = true;
            }
            if (isCheckedPass) {
                cache = SubMissionJsonFileConvertor.doConvert(rootFile, importEvaluationService, this, taskService);

                // 核查任务是否已经停止
                if (taskService.getTaskStatus(this) == 1) {
                    importEvaluationService.importSubMissionData(cache);
                }
            } else {
                taskService.setTaskStatus(this, 5);
            }
        } catch (Exception e) {
            // Status 3 is recorded before rethrowing, so the failure is visible through
            // TaskService even if the thrown exception is lost.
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

    /**
     * run2 sets status 1 itself and imports unconditionally, so a status change during conversion
     * does not stop the import here.
     */
    private void run2() {

        try {
            taskService.setTaskStatus(this, 1);
            ProjectFileUtil.EvaluationFileBeanCache cache = SubMissionJsonFileConvertor.doConvert(rootFile, importEvaluationService, this, taskService);
            log.info("SubMissionJsonFileConvertor.doConvert finish");
            this.importEvaluationService.importSubMissionData(cache);
            log.info("importSubMissionData finish");
        } catch (Exception e) {
            taskService.setTaskStatus(this, 3);
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

}
