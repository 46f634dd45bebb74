/*
 * Accepts an uploaded tender file, stores it and converts it through a TenderFileConvertTask, and
 * lets the client poll the task's status by id. The upload builds the task from the password, the
 * current user and both services, and registers it with TaskService. It then stores the file under
 * the returned id and only after that starts the task. Errors are printed and answered as 400 with
 * a null body.
 */
package com.gardevik.etender.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.domain.TenderFileConvertTask;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.core.i.ImportTenderService;
import com.gardevik.etender.service.core.i.TaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/server/api/tender")
public class ImportTenderResource {

    private final Logger log = LoggerFactory.getLogger(ImportTenderResource.class);

    private final StorageService storageService;
    private final  TaskService taskService;
    private final SecurityService securityService;
    private final ImportTenderService importTenderService;

    public ImportTenderResource(StorageService storageService, TaskService taskService, SecurityService securityService, ImportTenderService importTenderService ) {
        this.storageService = storageService;
        this.taskService = taskService;
        this.securityService = securityService;
        this.importTenderService = importTenderService;
    }

    @Timed
    @GetMapping("/task/{taskId}")
    @ResponseBody
    public ResponseEntity<Integer> findStatus(@PathVariable String taskId) {
        // StringUtils.isEmpty covers both null and empty ids.
        if(StringUtils.isEmpty(taskId)){
            return ResponseEntity.badRequest().body(null);
        }
        try {
            return ResponseEntity.ok().body(taskService.findStatus(taskId));
        }catch (Exception ex){
            ex.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }



    @Timed
    @PostMapping("/upload")
    @ResponseBody
    public ResponseEntity<?> upload(@RequestParam String password, @RequestParam("file") MultipartFile file) {
        // Only a null password and an empty file are rejected. Unlike the submission upload, there
        // is no project id to check.
        if(password == null || file.isEmpty()) {
            return ResponseEntity.badRequest().body(null);
        }

        try {
            log.debug("upload:");

                // getCurrentUser may return null and is passed to the task factory without a
                // check. The task id it yields is the key for both the stored file and the start
                // call.
                String taskId = taskService.createTask(TenderFileConvertTask.createFileConvertTask(password, securityService.getCurrentUser(), importTenderService, storageService));
                storageService.storeFile(file.getInputStream(), taskId, "tbq-client-source-file-dir");
                taskService.startTask(taskId);
            return ResponseEntity.ok().body(taskId);
        }catch(Exception ex){
            ex.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }
}
