/*
 * Offers two REST routes for background conversion tasks of submission files, kept out of the
 * generated API docs by @ApiIgnore. One route reports a task's status by id. The other finds a
 * task already registered in TaskService, marks it as an import and starts it. This class never
 * creates the task, so the import route depends on a task having been registered under that id
 * before it is called. Exceptions in both task routes are printed and answered with 400 and an
 * empty body.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.gardevik.etender.evaluation.task.SubMissionFileConvertTask;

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

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping("/server/api/submission")
@ApiIgnore
public class ImportSubmissionResource{
    private final Logger log = LoggerFactory.getLogger(ImportSubmissionResource.class);

    private final StorageService storageService;
    private final TaskService taskService;
    private final ImportEvaluationService importEvaluationService;

    public ImportSubmissionResource(StorageService storageService, TaskService taskService,
        ImportEvaluationService importEvaluationService) {
        this.storageService = storageService;
        this.taskService = taskService;
        this.importEvaluationService = importEvaluationService;
    }

    @Timed
    @GetMapping("/task/{taskId}")
    @ResponseBody
    public ResponseEntity<Integer> findStatus(@PathVariable String taskId) {
        // Empty ids are refused before the task service is queried at all.
        if(taskId.isEmpty())
            return ResponseEntity.badRequest().body(null);
        // Any exception from the status lookup is printed and falls through to the 400 below
        // instead of reaching Spring's error handling.
        try {
            return ResponseEntity.ok().body(taskService.findStatus(taskId));
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @GetMapping("/import/{taskId}")
    @ResponseBody
    public ResponseEntity<?> upload(@PathVariable String taskId) {
        if(taskId.isEmpty())
            return ResponseEntity.badRequest().body(null);
        // The id must name a task already held by TaskService; a null result gets 400 without
        // starting anything.
        FileConvertTask ft = taskService.findTask(taskId);
        if(ft == null)
            return ResponseEntity.badRequest().body(null);

        try{
            log.debug("upload:");
            ((SubMissionFileConvertTask)ft).isImport = true;
            taskService.startTask(taskId);
            // The same task id is echoed back, so the client can pass it to the /task/{taskId}
            // status route.
            return ResponseEntity.ok().body(taskId);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @PostMapping("/upload/{projectId}")
    @ResponseBody
    public ResponseEntity<?> upload(@RequestParam String password,
                                    @RequestParam Boolean isTestAccount,
                                    @PathVariable int projectId,
                                    @RequestParam("file") MultipartFile file)
    {
        return ResponseEntity.badRequest().body(null);
    }

}
