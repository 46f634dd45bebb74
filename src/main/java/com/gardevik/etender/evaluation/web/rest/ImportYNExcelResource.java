/*
 * Takes an uploaded Excel file for a project and turns it into a background
 * YNExcelFileConvertTask. It registers the task with TaskService, stores the file under the new
 * task id and then starts the task. The id is returned so the client can poll the status route.
 * The order of steps matters: the task must exist first because its id is the key the file is
 * stored under, and starting comes last. The task is built with the import and Excel comparison
 * cache services plus TaskService itself. Any exception along the way is printed and answered with
 * 400.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.gardevik.etender.evaluation.service.ExcelCompareCacheService;
import com.gardevik.etender.evaluation.task.YNExcelFileConvertTask;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags="印尼评标-导入工程相关接口")
@RestController
@RequestMapping("/server/api/ynexcel")
public class ImportYNExcelResource {
    private final Logger log = LoggerFactory.getLogger(ImportYNExcelResource.class);

    private final StorageService storageService;
    private final TaskService taskService;
    private final ImportEvaluationService importEvaluationService;
    private final ExcelCompareCacheService excelCompareCacheService;

    public ImportYNExcelResource(StorageService storageService, TaskService taskService,
        ImportEvaluationService importEvaluationService, ExcelCompareCacheService excelCompareCacheService) {
        this.storageService = storageService;
        this.taskService = taskService;
        this.importEvaluationService = importEvaluationService;
        this.excelCompareCacheService = excelCompareCacheService;
    }

    @Timed
    @GetMapping("/task/{taskId}")
    @ResponseBody
    @ApiOperation("查询任务状态")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "taskId", value = "任务id")
    })
    public ResponseEntity<Integer> findStatus(@PathVariable String taskId) {
        // Empty ids are refused before TaskService is asked; an exception from the status lookup
        // is printed and also ends in the 400 at the bottom.
        if(taskId.isEmpty())
            return ResponseEntity.badRequest().body(null);
        try {
            return ResponseEntity.ok().body(taskService.findStatus(taskId));
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @PostMapping("/upload/{projectId}")
    @ResponseBody
    @ApiOperation("导入工程数据")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "password", value = "密码"),
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "fileName", value = "文件名")
    })
    public ResponseEntity<?> upload(
        @RequestParam String password,
        @PathVariable int projectId,
        @RequestParam("file") MultipartFile file,
        @RequestParam String fileName)
    {
        // An empty upload or a project id of 0 is refused before any task exists; negative project
        // ids pass this check.
        if (file.isEmpty() || projectId == 0) {
            return ResponseEntity.badRequest().body(null);
        }
        try{
            log.debug("upload:");
            // Creating the task first yields the id used as the storage key below; the password
            // and file name are handed to the task as given, with no checks here.
            String taskId = taskService.createTask(YNExcelFileConvertTask.createFileConvertTask
                (password, fileName, importEvaluationService, excelCompareCacheService, projectId,
                    taskService));
            // The upload stream is written under the task id into the named storage directory
            // before startTask runs.
            storageService.storeFile(file.getInputStream(), taskId, "tbq-client-source-file-dir");
            taskService.startTask(taskId);

            return ResponseEntity.ok().body(taskId);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseEntity.badRequest().body(null);
    }
}
