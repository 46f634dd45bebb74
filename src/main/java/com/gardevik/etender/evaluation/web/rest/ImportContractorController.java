/*
 * Handles bqs import through background tasks kept by TaskService. An upload creates a
 * SubMissionFileConvertTask, stores the file under the new task id and starts the task. Status and
 * user-id lookups read that task back by its id. A re-import endpoint marks an existing task as an
 * import and starts it. The task id returned by the upload links all later calls, so it must exist
 * before the file is stored, and the task is started only after that.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.gardevik.etender.evaluation.task.SubMissionFileConvertTask;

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

@Api(tags="评标-导入bqs相关")
@RestController
@RequestMapping("/server/api/consultants-evaluation")
public class ImportContractorController {

  private final Logger log = LoggerFactory.getLogger(ImportContractorController.class);

  private final StorageService storageService;

  private final TaskService taskService;

  private final ImportEvaluationService importEvaluationService;

  public ImportContractorController(
          StorageService storageService,
          TaskService taskService,
          ImportEvaluationService importEvaluationService
  ) {
    this.storageService = storageService;
    this.taskService = taskService;
    this.importEvaluationService = importEvaluationService;
  }

  /**
   * 查询解析任务状态
   *
   * @param taskId 任务id
   */
  @Timed
  @GetMapping("/task/{taskId}")
  @ResponseBody
  @ApiOperation(value = "查询解析任务状态")
  @ApiImplicitParams({@ApiImplicitParam(name = "taskId", value = "任务id") })
  public ResponseEntity<Integer> findStatus(@PathVariable String taskId) {
    // An empty id gets 400 without asking TaskService. Any exception from findStatus is also
    // turned into 400.
    if (taskId.isEmpty()) {
      return ResponseEntity.badRequest().body(null);
    }
    try {
      return ResponseEntity.ok().body(taskService.findStatus(taskId));
    } catch (Exception e) {
      e.printStackTrace();
      return ResponseEntity.badRequest().body(null);
    }
  }

  /**
   * 通过任务id查询userid
   */
  @Timed
  @GetMapping("/userId/{taskId}")
  @ResponseBody
  @ApiOperation(value = "通过任务id查询userid")
  @ApiImplicitParams({@ApiImplicitParam(name = "taskId", value = "任务id") })
  public ResponseEntity<?> findUserId(@PathVariable String taskId) throws Exception {
    // Unlike findStatus, this handler does not catch exceptions from findTask; they leave the
    // method, as its throws clause allows.
    if (taskId.isEmpty()) {
      return ResponseEntity.badRequest().body(null);
    }

    FileConvertTask task = taskService.findTask(taskId);
    if (task != null) {
      // The user id is read from the task's userId field, and an unknown task gets 400.
      return ResponseEntity.ok().body(task.userId);
    } else {
      return ResponseEntity.badRequest().body(null);
    }
  }


  /**
   * Shares the name upload with the POST handler below but is mapped to GET /import/{taskId}. It
   * starts an existing task again rather than taking a file.
   */
  @Timed
  @GetMapping("/import/{taskId}")
  @ResponseBody
  @ApiOperation(value = "bqs重复导入接口")
  @ApiImplicitParams({@ApiImplicitParam(name = "taskId", value = "任务id") })
  public ResponseEntity<?> upload(@PathVariable String taskId) {
    if (taskId.isEmpty()) {
      return ResponseEntity.badRequest().body(null);
    }
    // An unknown id gets 400. This lookup sits outside the try block, so an exception from it is
    // not turned into 400.
    FileConvertTask task = taskService.findTask(taskId);
    if(task==null){
      return ResponseEntity.badRequest().body(null);
    }
    try {
          log.debug("upload:");
          ((SubMissionFileConvertTask) task).isImport = true;
          // The line above casts the task to SubMissionFileConvertTask. Any other FileConvertTask
          // type throws ClassCastException, which the catch turns into 400. isImport is set before
          // startTask so the task has the flag when it runs.
          taskService.startTask(taskId);
          return ResponseEntity.ok().body(taskId);
    } catch (Exception e) {
      e.printStackTrace();
      return ResponseEntity.badRequest().body(null);
    }
  }

  /**
   * 上传bqs文件并获取任务Id
   *
   * @param password 密码
   * @param isTestAccount 测试使用
   * @param file 上传文件
   */
  @Timed
  @PostMapping("/{projectId}/mutiRounds/{mutiRoundId}/bqs")
  @ResponseBody
  @ApiOperation(value = "上传bqs文件并获取任务Id")
  @ApiImplicitParams({
      @ApiImplicitParam(name = "password", value = "密码"),
      @ApiImplicitParam(name = "isTestAccount", value = "测试使用"),
      @ApiImplicitParam(name = "projectId", value = "工程id"),
      @ApiImplicitParam(name = "mutiRoundId", value = "轮次id") })
  public ResponseEntity<?> upload(@RequestParam String password,
                                  @RequestParam Boolean isTestAccount, @PathVariable int projectId,
                                  @RequestParam("file") MultipartFile file, @PathVariable int mutiRoundId) {

    // A null password, an empty file or a projectId of 0 gets 400. mutiRoundId is not checked
    // here, and Spring itself rejects a request that lacks the required isTestAccount parameter.
    if (password == null || file.isEmpty() || projectId == 0) {
      return ResponseEntity.badRequest().body(null);
    }
    try {
      log.debug("upload:");
      // The task is created first because its id names the stored file. The factory receives the
      // request values together with the import service and TaskService.
      String taskId = taskService.createTask(
              SubMissionFileConvertTask.createFileConvertTask(password,importEvaluationService, projectId, isTestAccount, mutiRoundId, taskService)
      );
      // The upload stream is stored under the task id in the tbq-client-source-file-dir location
      // before the task starts, so the file is in place when the task begins.
      storageService.storeFile(
              file.getInputStream(),
              taskId,
              "tbq-client-source-file-dir"
      );
      // If storing throws, this line is skipped: the task exists but never starts, and the client
      // gets 400 with no task id.
      taskService.startTask(taskId);
      return ResponseEntity.ok().body(taskId);
    } catch (Exception e) {
      e.printStackTrace();
      return ResponseEntity.badRequest().body(null);
    }
  }
}
